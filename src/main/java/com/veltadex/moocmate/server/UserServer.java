/*
 * Keeps the signed-in user's identity, OAuth tokens and per-degree education records in SPUtil
 * storage, mirrors them into memory, and wraps the matching REST calls made through NetManager. On
 * success, createToken, createUser, modifyUserInfo and getUserInfo write to SPUtil first and then
 * call loadUserInfo. loadUserInfo re-reads those values into mUser and the token fields, re-keys
 * mUser in the user cache and resets the JPush alias; refreshToken instead sets the token fields
 * directly. Education data lives under one college, major and id key per degree, found through the
 * three static maps, and an id of -1 marks a degree with no server record. mUser exists only after
 * init or loadUserInfo has run, so the checks and getters that read it need one of those first.
 */
package com.veltadex.moocmate.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.AuthorMeta;
import com.veltadex.moocmate.model.Nickname;
import com.veltadex.moocmate.model.Token;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.model.UserEducation;
import com.veltadex.moocmate.model.dao.RoomDao;
import com.veltadex.moocmate.model.request.CreateTokenReq;
import com.veltadex.moocmate.model.request.FeedbackReq;
import com.veltadex.moocmate.model.request.UserEduInfoReq;
import com.veltadex.moocmate.server.backhandler.BackHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide singleton reached through getInstance; all callers share the same mUser, tokens and
 * user cache.
 */
public class UserServer {
    private static final String TAG = "UserServer";

    private Context mContext;
    /**
     * Cache of users keyed by id. It is filled by loadUserInfo, by putUserInfo and by IM message
     * parsing, and is never cleared as a whole here.
     */
    private SparseArray<User> userInfo = new SparseArray<>();

    /**
     * The current user, created once by loadUserInfo and then updated in place, so references
     * handed out by getUser see later reloads.
     */
    private User mUser;
    /**
     * Filled from SPUtil by loadUserInfo and replaced directly by refreshToken; createToken
     * updates it only through the reload.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * Holds the last request passed to createToken.
     */
    private CreateTokenReq tempToken;
    /**
     * All three maps share the six degree names doctor, master, bachelor, senior, junior and
     * other, so one degree string finds its college, major and id keys; for example "master" maps
     * to user_master_college, user_master_major and user_master_id.
     */
    public static HashMap<String, String> degreeToCollegeKey = new HashMap<>();
    public static HashMap<String, String> degreeToMajorKey = new HashMap<>();
    public static HashMap<String, String> degreeToEduIdKey = new HashMap<>();

    static {
        degreeToCollegeKey.put("doctor", "user_doctor_college");
        degreeToCollegeKey.put("master", "user_master_college");
        degreeToCollegeKey.put("bachelor", "user_bachelor_college");
        degreeToCollegeKey.put("senior", "user_senior_middle_school");
        degreeToCollegeKey.put("junior", "user_junior_middle_school");
        degreeToCollegeKey.put("other", "user_other_school");

        degreeToMajorKey.put("doctor", "user_doctor_major");
        degreeToMajorKey.put("master", "user_master_major");
        degreeToMajorKey.put("bachelor", "user_bachelor_major");
        degreeToMajorKey.put("senior", "user_senior_middle_major");
        degreeToMajorKey.put("junior", "user_junior_middle_major");
        degreeToMajorKey.put("other", "user_other_major");

        degreeToEduIdKey.put("doctor", "user_doctor_id");
        degreeToEduIdKey.put("master", "user_master_id");
        degreeToEduIdKey.put("bachelor", "user_bachelor_id");
        degreeToEduIdKey.put("senior", "user_senior_middle_id");
        degreeToEduIdKey.put("junior", "user_junior_middle_id");
        degreeToEduIdKey.put("other", "user_other_id");
    }

    /**
     * Private so the only instance is the one built in InstanceHolder.
     */
    private UserServer() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and the JVM's class-initialisation locking makes that creation happen once even across
     * threads.
     */
    private static class InstanceHolder {
        public static UserServer holder = new UserServer();
    }

    public static UserServer getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * Must run before isLogin, isCurrentUser, isCurrentUserValid or getUser, because those
     * dereference mUser, which loadUserInfo creates.
     */
    public void init(Context context) {
        this.mContext = context;
        loadUserInfo();
    }

    /**
     * Any nonzero stored id counts as logged in; logout removes user_id, and the reload then gives
     * whatever SPUtil returns for a missing key.
     */
    public boolean isLogin() {
        return mUser.getId() != 0;
    }

    /**
     * Matches by id only, so a different User object with the same id also counts; null gives
     * false.
     */
    public boolean isCurrentUser(User user) {
        return user != null && user.getId() == mUser.getId();
    }

    public boolean isCurrentUser(AuthorMeta authorMeta) {
        return authorMeta != null && authorMeta.getId() == mUser.getId();
    }

    /**
     * True if either token is non-empty or the id is positive, so a user holding tokens but no
     * stored id yet, as right after createToken, is still valid.
     */
    public boolean isCurrentUserValid() {
        return !TextUtils.isEmpty(accessToken)
                || !TextUtils.isEmpty(refreshToken)
                || mUser.getId() > 0;
    }

    public User getUser() {
        return mUser;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Safe to call repeatedly: it reuses the existing mUser rather than creating a new one, so
     * references held elsewhere stay current.
     */
    public void loadUserInfo() {
        if (mUser == null) {
            mUser = new User();
        }

        // The entry under the id held so far goes, so that id no longer resolves to mUser.
        userInfo.remove(mUser.getId());
        // Each field is overwritten from storage, including with empty or default values after
        // logout has removed the keys.
        mUser.setId(SPUtil.getInstance().getInt("user_id"));
        mUser.setGender(SPUtil.getInstance().getString("user_gender"));
        mUser.setAvatar(SPUtil.getInstance().getString("user_avatar"));
        mUser.setNickname(SPUtil.getInstance().getString("user_nickname"));
        accessToken = SPUtil.getInstance().getString("access_token");
        refreshToken = SPUtil.getInstance().getString("refresh_token");

        // The entry is keyed by the id read just above, and the cached object is mUser itself.
        userInfo.put(mUser.getId(), mUser);

        // 更新JPush的alias
        NotificationServer.getInstance().setJPushAlias(String.valueOf(mUser.getId()));
    }

    // =========== Token ==========================================================================
    public void createToken(CreateTokenReq createTokenReq, final BackHandler<Token> handler) {
        // Kept before the request is sent, so it reflects this call even if the request fails.
        this.tempToken = createTokenReq;

        Parameter.Builder builder = Parameter.Builder.getInstance();
        // The client credential header from getHashKey goes on this request only; the body is the
        // request object serialized by Gson.
        builder.addHeader("Authorization", getHashKey()).addBody(new Gson().toJson(createTokenReq));
        NetManager.getInstance().request(Request.Method.POST,
                "/oauth/token",
                builder.build(),
                new DataListener<Token>() {
                    @Override
                    public void onRequestSuccess(Token data) {
                        // Only SPUtil is written here; the in-memory accessToken and refreshToken
                        // change when loadUserInfo reads them back on the next line.
                        SPUtil.getInstance().putString("access_token", data.getAccess_token());
                        SPUtil.getInstance().putString("refresh_token", data.getRefresh_token());
                        GKLog.i(TAG, "createToken response received");

                        // Runs before the handler so that getAccessToken and isCurrentUserValid
                        // already reflect the new tokens inside the callback.
                        loadUserInfo();

                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        // Errors leave stored and in-memory tokens unchanged.
                        handler.onRequestError(errorCode, response);
                    }

                    @Override
                    public void onNetError(String error) {
                        handler.onNetError(error);
                    }
                });
    }

    /**
     * The handler is required here and is called without a null check.
     */
    public void refreshToken(@NonNull final BackHandler<Token> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();

        JsonObject object = new JsonObject();
        object.addProperty("grant_type", "refresh_token");
        // Sends the refresh token loaded or last refreshed; null or empty if none was stored.
        object.addProperty("refresh_token", refreshToken);
        // The body is built by hand with grant_type set to refresh_token; unlike createToken, no
        // Authorization header is added here.
        builder.addBody(object.toString());
        NetManager.getInstance().request(Request.Method.POST,
                "/oauth/token/refresh",
                builder.build(),
                new DataListener<Token>() {
                    @Override
                    public void onRequestSuccess(Token data) {
                        // Both new tokens are stored and held in memory before the handler runs.
                        SPUtil.getInstance().putString("access_token", data.getAccess_token());
                        SPUtil.getInstance().putString("refresh_token", data.getRefresh_token());
                        accessToken = data.getAccess_token();
                        refreshToken = data.getRefresh_token();
                        // loadUserInfo is not called, so the cached user and the JPush alias are
                        // left as they were.
                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        handler.onRequestError(errorCode, response);
                    }

                    @Override
                    public void onNetError(String error) {
                        handler.onNetError(error);
                    }
                });
    }

    /**
     * Undoes all local login state and always returns true; nothing is sent to the server apart
     * from the IM logout call.
     */
    public boolean logout(Context context) {
        SPUtil.getInstance().remove("user_id");
        SPUtil.getInstance().remove("user_nickname");
        SPUtil.getInstance().remove("user_gender");
        SPUtil.getInstance().remove("user_avatar");
        SPUtil.getInstance().remove("access_token");
        SPUtil.getInstance().remove("refresh_token");

        // Each degree's id is set to -1 and its college and major to null, so delEduInfo and
        // modifyEduInfo then treat every degree as having no record.
        saveEduInfo("doctor", null, null, -1);
        saveEduInfo("master", null, null, -1);
        saveEduInfo("bachelor", null, null, -1);
        saveEduInfo("senior", null, null, -1);
        saveEduInfo("junior", null, null, -1);
        saveEduInfo("other", null, null, -1);

        // Re-reading after the removals resets mUser and the token fields in place, moves its
        // cache entry to the new id and resets the JPush alias from that id.
        loadUserInfo();

        // 将推送设为空alias和标签
        JPushInterface.setAliasAndTags(context, "", new HashSet<String>());

        // 删除缓存
        RoomDao.deleteRooms();
        // Local caches of the other servers are cleared after the room table is deleted; the IM
        // session is closed last.
        RoomServer.getInstance().clearCache();
        PostServer.getInstance().clearCache();
        MessageServer.getInstance().clearCache();
        RecordServer.getInstance().clearCache();
        CollectionServer.getInstance().clearCache();
        IMServer.getInstance().logout();

        return true;
    }

    // =========== User ==========================================================================
    public void createUser(User user, final BackHandler<User> handler) {
        // The whole User is serialized as the body; on success the returned id, nickname, avatar
        // and gender are stored and then reloaded.
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addBodyObject(user);
        NetManager.getInstance().request(Request.Method.POST,
                "/user/{user_id}",
                builder.build(),
                new DataListener<User>() {
                    @Override
                    public void onRequestSuccess(User data) {
                        // The id comes from the response, so the stored id is the server-assigned
                        // one rather than whatever the input User held.
                        SPUtil.getInstance().putInt("user_id", data.getId());
                        SPUtil.getInstance().putString("user_nickname", data.getNickname());
                        SPUtil.getInstance().putString("user_avatar", data.getAvatar());
                        SPUtil.getInstance().putString("user_gender", data.getGender());

                        loadUserInfo();

                        // The handler gets the server's User object, not mUser.
                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        handler.onRequestError(errorCode, response);
                    }

                    @Override
                    public void onNetError(String error) {
                        handler.onNetError(error);
                    }
                });
    }

    /**
     * On success the handler receives the nickname from the response, which the server sends with
     * is_suggest=true.
     */
    public void checkUsernameUsable(String nickname, final BackHandler<String> handler) {
        try {
            Parameter.Builder builder = Parameter.Builder.getInstance();
            builder.addQuery("is_suggest", "true");
            // The nickname is URL-encoded as UTF-8 before going into the path, so spaces and
            // non-ASCII characters survive.
            builder.addPath("nickname", URLEncoder.encode(nickname, "UTF-8"));
            NetManager.getInstance().request(Request.Method.GET,
                    "/user/check/{nickname}",
                    builder.build(),
                    new DataListener<Nickname>() {
                        @Override
                        public void onRequestSuccess(Nickname data) {
                            // 建议的nickname
                            handler.onRequestSuccess(data.getNickname());
                        }

                        @Override
                        public void onRequestError(int errorCode, ErrorData response) {
                            handler.onRequestError(errorCode, response);
                        }

                        @Override
                        public void onNetError(String error) {
                            handler.onNetError(error);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler may be null; each callback checks before forwarding.
     */
    public void modifyUserInfo(User user, final BackHandler<Object> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addBodyObject(user);
        NetManager.getInstance().request(Request.Method.PUT,
                "/user/current",
                builder.build(),
                new DataListener<User>() {
                    @Override
                    public void onRequestSuccess(User data) {
                        // The saved values come from the response, so server-side normalisation of
                        // nickname or avatar is what ends up in storage.
                        SPUtil.getInstance().putString("user_nickname", data.getNickname());
                        SPUtil.getInstance().putString("user_avatar", data.getAvatar());
                        SPUtil.getInstance().putString("user_gender", data.getGender());
                        SPUtil.getInstance().putInt("user_id", data.getId());

                        loadUserInfo();

                        if (handler != null) {
                            handler.onRequestSuccess(data);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    /**
     * Sends no parameters; the server resolves the current user from the request.
     */
    public void getUserInfo(final BackHandler<User> handler) {
        NetManager.getInstance().request(Request.Method.GET,
                "/user/current",
                null,
                new DataListener<User>() {
                    @Override
                    public void onRequestSuccess(User data) {
                        SPUtil.getInstance().putInt("user_id", data.getId());
                        SPUtil.getInstance().putString("user_nickname", data.getNickname());
                        SPUtil.getInstance().putString("user_avatar", data.getAvatar());
                        SPUtil.getInstance().putString("user_gender", data.getGender());
                        SPUtil.getInstance().putInt("user_id", data.getId());
                        // Reloads profile fields and tokens before education data is rewritten.
                        loadUserInfo();

                        // All six degrees are reset first so a degree the server no longer returns
                        // does not keep a stale record; the loop below then writes only the
                        // degrees present.
                        saveEduInfo("doctor", null, null, -1);
                        saveEduInfo("master", null, null, -1);
                        saveEduInfo("bachelor", null, null, -1);
                        saveEduInfo("senior", null, null, -1);
                        saveEduInfo("junior", null, null, -1);
                        saveEduInfo("other", null, null, -1);
                        // A null education list leaves every degree reset to -1.
                        if (data.getEducations() != null) {
                            for (UserEducation education : data.getEducations()) {
                                // The degree string from the server must be one of the six map
                                // keys for the SPUtil lookups to find the intended keys.
                                saveEduInfo(education.getDegree(), education.getCollege(), education.getMajor(), education.getId());
                            }
                        }
                        if (handler != null) {
                            handler.onRequestSuccess(data);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    // =========== Education ======================================================================
    public void createEduInfo(final UserEduInfoReq education, final BackHandler<Object> handler) {
        // The user id path value is read from the singleton's current user at call time.
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId())).addBody(new Gson().toJson(education));
        NetManager.getInstance().request(Request.Method.POST,
                "/user/{user_id}/education",
                builder.build(),
                new DataListener<UserEducation>() {
                    @Override
                    public void onRequestSuccess(UserEducation resp) {
                        // Saved from the response, so the server-assigned id is stored and later
                        // drives modifyEduInfo and delEduInfo for that degree.
                        saveEduInfo(resp.getDegree(), resp.getCollege(), resp.getMajor(), resp.getId());
                        if (handler != null) {
                            handler.onRequestSuccess(resp);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    /**
     * Deletes by the id stored for this degree; for example "bachelor" reads user_bachelor_id,
     * defaulting to -1.
     */
    public void delEduInfo(final String degree, final BackHandler<Object> handler) {
        int eduId = SPUtil.getInstance().getInt(degreeToEduIdKey.get(degree), -1);
        // With no stored record this returns without a request and without calling the handler, so
        // callers get no callback in that case.
        if (eduId == -1) {
            return;
        }

        NetManager.getInstance().request(Request.Method.DELETE,
                "/education/{education_id}",
                Parameter.singletonList("education_id", String.valueOf(eduId)),
                new DataListener<UserEducation>() {
                    @Override
                    public void onRequestSuccess(UserEducation resp) {
                        // The local record is cleared only after the server confirms the delete;
                        // errors leave it in place.
                        saveEduInfo(degree, null, null, -1);
                        if (handler != null) {
                            handler.onRequestSuccess(resp);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });

    }

    /**
     * Updates an existing record by id, or falls back to creating one when id is -1, the value
     * saveEduInfo stores for a degree with no record.
     */
    public void modifyEduInfo(final UserEduInfoReq education,
                              final int id,
                              final BackHandler<Object> handler) {
        // For example, after logout every degree id is -1, so the first edit of any degree takes
        // this branch.
        if (id == -1) {
            createEduInfo(education, handler);
            return;
        }

        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("education_id", String.valueOf(id)).addBody(new Gson().toJson(education));
        NetManager.getInstance().request(Request.Method.PUT,
                "/education/{education_id}",
                builder.build(),
                new DataListener<UserEducation>() {
                    @Override
                    public void onRequestSuccess(UserEducation resp) {
                        // The saved values come from the request and the passed id, not from the
                        // response, so the stored record equals what was sent.
                        saveEduInfo(education.getDegree(), education.getCollege(), education.getMajor(), id);
                        if (handler != null) {
                            handler.onRequestSuccess(resp);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    /**
     * Unlike getUserInfo, nothing is reset first, so a degree missing from the response keeps its
     * previously stored values.
     */
    public void getEduInfo(final BackHandler<Object> handler) {
        NetManager.getInstance().request(Request.Method.GET,
                "/user/{user_id}/education",
                Parameter.singletonList("user_id", String.valueOf(getUser().getId())),
                new DataListener<List<UserEducation>>() {
                    @Override
                    public void onRequestSuccess(List<UserEducation> datas) {
                        // A later entry with the same degree overwrites an earlier one, leaving
                        // the last entry's values stored.
                        for (UserEducation education : datas) {
                            saveEduInfo(education.getDegree(), education.getCollege(), education.getMajor(), education.getId());
                        }
                        if (handler != null) {
                            handler.onRequestSuccess(datas);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    // =========== Feedback =======================================================================
    public void sendFeedback(FeedbackReq request, final BackHandler<Object> handler) {
        // Stamps the current user id into the caller's request object, changing it, before it is
        // serialized.
        request.setUser_id(mUser.getId());
        NetManager.getInstance().request(Request.Method.POST,
                "/feedback",
                Parameter.singletonList("json", new Gson().toJson(request), Parameter.Type.BODY),
                new DataListener<Object>() {

                    @Override
                    public void onRequestSuccess(Object data) {
                        if (handler != null) {
                            handler.onRequestSuccess(data);
                        }
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData response) {
                        if (handler != null) {
                            handler.onRequestError(errorCode, response);
                        }
                    }

                    @Override
                    public void onNetError(String error) {
                        if (handler != null) {
                            handler.onNetError(error);
                        }
                    }
                });
    }

    /**
     * String constants for token scopes; nothing in this class reads them.
     */
    public interface TokenScope {
        String REGISTER = "register";
        String OPEN = "open";
    }

    // 性别
    public interface Gender {
        String MALE = "male";
        String FEMALE = "female";
        String GUESS = "guess";
    }

    /**
     * Builds an HTTP Basic value: the prefix, then the Base64 of a fixed credential string's
     * bytes, with NO_WRAP keeping the header on one line.
     */
    public String getHashKey() {
        // "Basic " 后面接上 Base64 编码的 client 凭据
        return "Basic " + Base64.encodeToString("android:CLIENT_SECRET_PLACEHOLDER".getBytes(), Base64.NO_WRAP);
    }

    /**
     * Writes college and major under the keys mapped for the degree; callers pass null for both
     * when clearing a degree.
     */
    private void saveEduInfo(String degree, String college, String major) {
        SPUtil.getInstance().putString(degreeToCollegeKey.get(degree), college);
        SPUtil.getInstance().putString(degreeToMajorKey.get(degree), major);
    }

    /**
     * Writes the id first, then college and major; -1 is the value every other method reads as "no
     * record".
     */
    final void saveEduInfo(String degree, String college, String major, int id) {
        SPUtil.getInstance().putInt(degreeToEduIdKey.get(degree), id);
        saveEduInfo(degree, college, major);
    }

    /**
     * Returns null for an id never put into the cache.
     */
    public User getUserInfo(int id) {
        return userInfo.get(id);
    }

    /**
     * Replaces any cached user with the same id, so the latest message or call wins.
     */
    public void putUserInfo(User user) {
        if (userInfo != null) {
            userInfo.put(user.getId(), user);
        }
    }

    /**
     * Takes the sender id, nickname and avatar from IM message attributes and caches them as a
     * User.
     */
    public void parseUserInfo(EMMessage message) {
        // 提取发送者的信息
        int id = Integer.parseInt(message.getStringAttribute("author_mooc_id", "0"));
        // Only positive ids are cached, so messages without a sender id never add an entry under
        // 0.
        if (id > 0) {
            // Defaults are built from the id and a drawable resource, so for example id 42 without
            // attributes caches nickname 用户42 and the default avatar path.
            String nickname = message.getStringAttribute("author_nickname", "用户" + id);
            String avatar = message.getStringAttribute("author_avatar", "drawable://" + R.drawable.avatar_default);
            // If the id equals the current user's, this replaces mUser in the cache with a new
            // User object until the next loadUserInfo.
            putUserInfo(new User(id, nickname, avatar));
        }
    }
}
