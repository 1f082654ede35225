/*
 * Keeps one process-wide cache of classroom rooms, seeded from RoomDao when first used and then
 * kept current by the REST calls below. allRooms holds one Room object per id, and userRoomList,
 * remoteRoomList and categoryRoomList hold references to those same objects. Each network success
 * merges the server copy into the cached object with setValues, changes the lists, then tells
 * registered RecyclerView adapters through ServerDataObservable or posts a HandlerUtil message
 * before passing the result to the caller's BackHandler. Per-room notification switches are stored
 * as JSON in SPUtil, and cacheData writes rooms back to RoomDao with their cached post counts.
 */
package com.veltadex.moocmate.server;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.RoomByTimeComparator;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Carousels;
import com.veltadex.moocmate.model.Course;
import com.veltadex.moocmate.model.Member;
import com.veltadex.moocmate.model.NoticeSwitch;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.RoomTag;
import com.veltadex.moocmate.model.dao.RoomDao;
import com.veltadex.moocmate.model.request.RoomReq;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.observer.ServerDataObservable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomServer {
  private static final String TAG = RoomServer.class.getSimpleName();
  /**
   * Values for room creation that are only read and written through the getters and setters below;
   * no other method of this class uses them.
   */
  private String createRoomImageUrl = "";
  private Bitmap createRoomImageBitmap;
  private int createRoomBgColor;
  /**
   * Notification switches keyed by room id; a room with no entry counts as switched on, and the
   * whole map is saved under NOTICE_LIST after each change.
   */
  private HashMap<Integer, NoticeSwitch> noticeSwitchMap;
  /**
   * Page size for the public list, the joined list and the course search; getRoomListByTag takes
   * its own limit from the caller.
   */
  private static final int LIMIT = 20;
  Gson gson = new Gson();

  /**
   * Holds the single cached Room for each id: every response is merged into the existing object so
   * that all lists holding that object see the change, and a new Room is used only when the id is
   * not cached yet.
   */
  SparseArray<Room> allRooms = new SparseArray<>();
  /**
   * Adapters get this exact list from registerJoinedAdapter, so it is cleared and refilled in
   * place and never replaced.
   */
  ArrayList<Room> userRoomList = new ArrayList<>();
  /**
   * Shared with adapters from registerRoomListAdapter in the same way; its size is the offset for
   * the next page in getRoomList.
   */
  ArrayList<Room> remoteRoomList = new ArrayList<>();
  /**
   * Rooms grouped by tag name, filled from the DAO and from getRoomListByTag; one room can sit
   * under several tags.
   */
  HashMap<String, List<Room>> categoryRoomList = new HashMap<>();
  /**
   * Post counts are kept apart from the Room objects, with 0 when unknown, and are copied into the
   * rooms only when cacheData saves them.
   */
  SparseArray<Integer> postCountCache = new SparseArray<>();

  /**
   * Adapters registered here are told to redraw after userRoomList changes; remoteAdapters does
   * the same for remoteRoomList.
   */
  ServerDataObservable joinedAdapters;
  ServerDataObservable remoteAdapters;

  /**
   * The holder class is initialized only on the first getInstance call, and JVM class
   * initialization runs the constructor exactly once.
   */
  private static class InstanceHolder {
    public static RoomServer holder = new RoomServer();
  }

  /**
   * Runs on the thread that first calls getInstance and reads SharedPreferences and the DAO there
   * before returning.
   */
  private RoomServer() {
    initNoticeSwitchList();
    joinedAdapters = new ServerDataObservable();
    remoteAdapters = new ServerDataObservable();
    retrieveData();
  }

  /**
   * Returns the live list, not a copy, so the adapter sees later changes once joinedAdapters
   * notifies it.
   */
  public List<Room> registerJoinedAdapter(RecyclerView.Adapter adapter) {
    joinedAdapters.registerObserver(adapter);
    return userRoomList;
  }

  public void unregisterJoinedAdapter(RecyclerView.Adapter adapter) {
    // Unregisters only while at least one observer is present.
    if (joinedAdapters.hasObservers()) {
      joinedAdapters.unregisterObserver(adapter);
    }
  }

  public List<Room> registerRoomListAdapter(RecyclerView.Adapter adapter) {
    remoteAdapters.registerObserver(adapter);
    return remoteRoomList;
  }

  public void unregisterRoomListAdapter(RecyclerView.Adapter adapter) {
    if (remoteAdapters.hasObservers()) {
      remoteAdapters.unregisterObserver(adapter);
    }
  }


  /**
   * Starts with an empty map and replaces it with the stored map when a saved JSON string exists.
   */
  private void initNoticeSwitchList() {
    if (noticeSwitchMap == null)
      noticeSwitchMap = new HashMap<Integer, NoticeSwitch>();
    String switchListStr = SPUtil.getInstance().getString("NOTICE_LIST", null);
    if (switchListStr != null) {
      noticeSwitchMap = (new Gson()).fromJson(switchListStr,
              new TypeToken<HashMap<Integer, NoticeSwitch>>(){}.getType());
    }
  }

  /**
   * Serializes the whole map every time rather than only the entry that changed.
   */
  private void saveSwitch(){
    String switchListStr = (new Gson()).toJson(noticeSwitchMap);
    SPUtil.getInstance().putString("NOTICE_LIST", switchListStr);
  }

  /**
   * For a room with no entry this gives true, so notifications are on by default; after
   * setNoticeSwitch(7, false) room 7 gives false.
   */
  public boolean checkNoticeSwitch(int roomId) {
    NoticeSwitch noticeSwitch = noticeSwitchMap.get(roomId);
    return noticeSwitch == null || noticeSwitch.isOpen();
  }

  /**
   * Creates the entry on first use, sets the flag and saves to SPUtil at once, so each call writes
   * to storage.
   */
  public void setNoticeSwitch(int roomId, boolean open) {
    NoticeSwitch noticeSwitch = noticeSwitchMap.get(roomId);
    if (noticeSwitch == null) {
      noticeSwitch = new NoticeSwitch();
      noticeSwitch.setRoomId(roomId);
      noticeSwitch.setOpen(open);
      noticeSwitchMap.put(roomId, noticeSwitch);
    }
    noticeSwitch.setOpen(open);
    saveSwitch();
  }

  public static RoomServer getInstance() {
    return InstanceHolder.holder;
  }

  /**
   * On a background thread, gives every cached room the post count from postCountCache, or 0 if
   * none, and stores it through RoomDao.
   */
  public void cacheData() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < allRooms.size(); i++) {
          Room room = allRooms.valueAt(i);
          //更新PostCount
          room.setPosts_count(postCountCache.get(room.getId(), 0));
          RoomDao.putRoom(room);
        }
      }
    }).start();
  }

  /**
   * Loads every stored room into allRooms and remoteRoomList, seeds postCountCache from each
   * stored count, files the room under each of its tag names and adds it to userRoomList when
   * is_member is set; a room tagged "math" and "art" lands in both lists.
   */
  private void retrieveData() {
    List<Room> rooms = RoomDao.getRooms(0, 0, true);
    for (Room room : rooms) {
      allRooms.put(room.getId(), room);
      postCountCache.put(room.getId(), room.getPosts_count());
      remoteRoomList.add(room);
      for (RoomTag tag : room.getTags()) {
        // This local shadows the field, which is reached through this; a newly made list is put
        // into the map only at the put below.
        List<Room> categoryRoomList = this.categoryRoomList.get(tag.getName());
        if (categoryRoomList == null) {
          categoryRoomList = new ArrayList<>();
        }
        categoryRoomList.add(room);
        this.categoryRoomList.put(tag.getName(), categoryRoomList);
      }
      if (room.is_member()) {
        userRoomList.add(room);
      }
    }
  }

  /**
   * Empties every list and unregisters all adapters, so screens must register again to get
   * updates; notice switches and the room-creation values stay.
   */
  public void clearCache() {
    userRoomList.clear();
    remoteRoomList.clear();
    categoryRoomList.clear();
    allRooms.clear();
    postCountCache.clear();
    joinedAdapters.unregisterAll();
    remoteAdapters.unregisterAll();
  }

  public String getCreateRoomImageUrl() {
    return createRoomImageUrl;
  }

  public void setCreateRoomImageUrl(String createRoomImageUrl) {
    this.createRoomImageUrl = createRoomImageUrl;
  }

  public Bitmap getCreateRoomImageBitmap() {
    return createRoomImageBitmap;
  }

  public void setCreateRoomImageBitmap(Bitmap createRoomImageBitmap) {
    this.createRoomImageBitmap = createRoomImageBitmap;
  }

  public int getCreateRoomBgColor() {
    return createRoomBgColor;
  }

  public void setCreateRoomBgColor(int createRoomBgColor) {
    this.createRoomBgColor = createRoomBgColor;
  }

  /**
   * Used by cacheData, which copies these counts into the rooms before saving.
   */
  public void updateCachePostCount(int roomID, int postCount) {
    postCountCache.put(roomID, postCount);
  }

  public int getCachePostCount(int roomID) {
    return postCountCache.get(roomID, 0);
  }

  /**
   * An unknown id falls back to a new Room, so no null check is needed; the answer is then
   * whatever a new Room reports.
   */
  public boolean isJoined(int roomID) {
    return allRooms.get(roomID, new Room()).is_member();
  }

  public int getMemberID(int roomID) {
    return allRooms.get(roomID, new Room()).getCurrent_member().getId();
  }

  /**
   * Gives null when the id is not cached; the overload with a BackHandler also fetches from the
   * server.
   */
  public Room getRoomByID(int roomID) {
    return allRooms.get(roomID);
  }

  /**
   * 获取app中所有的公开教室列表
   * @param refresh
   * @param handler
   */
  public void getRoomList(final boolean refresh, @NonNull final BackHandler<BaseResponse> handler) {
    // A refresh starts at 0, otherwise paging continues after what is loaded: with 40 rooms cached
    // the request asks for offset 40 and limit 20.
    int offset = refresh ? 0 : remoteRoomList.size();
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addQuery("offset", String.valueOf(offset))
           .addQuery("limit", String.valueOf(LIMIT))
           .addQuery("with_post_count", "0");
    // The order_by query is added only while isJoined(2) is false, which reads the cached room
    // whose id is 2.
    if (!isJoined(2)) {
      builder.addQuery("order_by", "first_time");
    }
    NetManager.getInstance().request(Request.Method.GET, "/room/public", builder.build(), new DataListener<List<Room>>() {
      @Override
      public void onRequestSuccess(List<Room> list) {
        // The list is cleared only after a successful response, so a failed refresh keeps the old
        // rooms on screen.
        if (refresh) {
          remoteRoomList.clear();
        }
        for (Room room : list) {
          // Merges into the cached object, or a new one, so that rooms already in other lists show
          // the new values.
          Room temp = allRooms.get(room.getId(), new Room());
          temp.setValues(room);
          allRooms.put(temp.getId(), temp);
          remoteRoomList.add(temp);
        }
        // Adapters are told before the caller, and the caller gets null because the data is
        // already in remoteRoomList.
        remoteAdapters.notifyDataSetChanged();
        handler.onRequestSuccess(null);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * Gives the live cached list for the tag, or null if that tag was never loaded.
   */
  public List<Room> getRoomListByTagCache(String category) {
    return categoryRoomList.get(category);
  }

  /**
   * 通过类别获取教室
   * @param tag
   * @param offset
   * @param limit
   * @param handler
   */
  public void getRoomListByTag(final String tag, final int offset, int limit, @NonNull final BackHandler<List<Room>> handler) {
    // An empty tag returns at once and the handler is never called.
    if (TextUtils.isEmpty(tag))
      return;
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addQuery("offset", String.valueOf(offset))
        .addQuery("limit", String.valueOf(limit))
        .addQuery("with_post_count", "0");
    try {
      // The tag is URL-encoded before it goes in the query; if the encoding fails the method
      // returns without calling the handler.
      builder.addQuery("tag", URLEncoder.encode(tag, "utf-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return;
    }
    NetManager.getInstance().
        request(Request.Method.GET, "/room/public", builder.build(), new DataListener<List<Room>>() {
          @Override
          public void onRequestSuccess(List<Room> rooms) {
            // Offset 0 starts the tag's list again; any other offset appends, so offset 20 adds to
            // the rooms loaded at offset 0.
            if (offset == 0) {
              categoryRoomList.put(tag, new ArrayList<Room>());
            }
            // Covers a tag first loaded at a nonzero offset, for which no list exists yet.
            List<Room> roomList = categoryRoomList.get(tag);
            if (roomList == null) {
              roomList = new ArrayList<Room>();
            }
            for (Room room : rooms) {
              //在所有的课程这个Map中添加课程对象
              Room temp = allRooms.get(room.getId(), new Room());
              temp.setValues(room);
              allRooms.put(temp.getId(), temp);

              //在指定类别下添加课程
              roomList.add(temp);
            }
            categoryRoomList.put(tag, roomList);
            // The handler gets the rooms as the server sent them, while the category list holds
            // the merged cached objects.
            handler.onRequestSuccess(rooms);
          }

          @Override
          public void onRequestError(int code, ErrorData errorData) {
            handler.onRequestError(code, errorData);
          }

          @Override
          public void onNetError(String message) {
            handler.onNetError(message);
          }
        });

  }

  /**
   * 获取用户加入的教室列表
   * @param refresh    是否是刷新列表
   * @param handler    网络请求回调
   */
  public void getJoinedRoomList(final boolean refresh, @NonNull final BackHandler<BaseResponse> handler) {
    // Same paging rule as getRoomList; here with_post_count is 1, so joined rooms come with post
    // counts.
    int offset = refresh ? 0 : userRoomList.size();
    Parameter.Builder builder = Parameter.Builder.getInstance();
    // The path needs the current user from UserServer, so a user must be set before this is
    // called.
    List<Parameter> parameter = builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()))
                                 .addQuery("offset", String.valueOf(offset))
                                 .addQuery("limit", String.valueOf(LIMIT))
                                 .addQuery("with_post_count", "1")
                                 .build();
    NetManager.getInstance().request(Request.Method.GET, "/user/{user_id}/room", parameter, new DataListener<List<Room>>() {
      @Override
      public void onRequestSuccess(List<Room> list) {
        if (refresh) {
          userRoomList.clear();
        }
        for (Room room : list) {
          Room temp = allRooms.get(room.getId(), new Room());
          temp.setValues(room);
          allRooms.put(temp.getId(), temp);
          userRoomList.add(temp);
        }
        joinedAdapters.notifyDataSetChanged();
        handler.onRequestSuccess(null);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * 加入指定的教室
   * @param roomID    教室ID
   * @param handler    网络请求回调
   */
  public void joinClassroom(final int roomID, final BackHandler<BaseResponse> handler) {
    Parameter.Builder builder = Parameter.Builder.getInstance();
    List<Parameter> parameter = builder.addPath("room_id", String.valueOf(roomID))
                                 .addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()))
                                 .build();
    NetManager.getInstance().request(Request.Method.POST, "/room/{room_id}/user/{user_id}", parameter, new DataListener<Member>() {
      @Override
      public void onRequestSuccess(Member member) {
        // If the room is not cached, no local state changes, but adapters, the handler and
        // MY_CLASSROOM are still notified.
        final Room temp = allRooms.get(roomID);
        if (temp != null) {
          temp.setCurrent_member(member);
          // The member count is raised locally rather than fetched again, and the room goes first
          // in the joined list.
          temp.setMembers_count(temp.getMembers_count() + 1);
          userRoomList.add(0, temp);

          // The chat group is joined only for rooms that have a chat group id.
          if (!TextUtil.isEmpty(temp.getChatgroup_id())) {
            IMServer.getInstance().joinGroup(temp.getChatgroup_id());
            // The join hint is posted 1500 ms after joinGroup is called rather than at once.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                IMServer.getInstance().sendJoinRoomHint(roomID, temp.getChatgroup_id());
              }
            }, 1500);
          }
        }
        joinedAdapters.notifyDataSetChanged();
        handler.onRequestSuccess(new BaseResponse());
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, HandlerUtil.MessageCode.UPDATE_ROOM_GUIDE);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * 将成员移出指定教室
   * @param roomID
   * @param uid
   * @param handler
   */
  public void kickOutSomeone(final int roomID, final int uid, final BackHandler<BaseResponse> handler) {
    // A uid of 0 or less sends nothing and never calls the handler; the handler itself may be
    // null.
    if (uid > 0) {
      Parameter.Builder builder = Parameter.Builder.getInstance();
      List<Parameter> parameter = builder.addPath("room_id", String.valueOf(roomID))
                                   .addPath("user_id", String.valueOf(uid))
                                   .build();
      NetManager.getInstance().request(Request.Method.DELETE, "/room/{room_id}/user/{user_id}", parameter, new DataListener<BaseResponse>() {
        @Override
        public void onRequestSuccess(BaseResponse baseResponse) {
          onKickSomeoneOut(roomID);
          if (handler != null)
            handler.onRequestSuccess(null);
        }

        @Override
        public void onRequestError(int code, ErrorData errorData) {
          if (handler != null)
            handler.onRequestError(code, errorData);
        }

        @Override
        public void onNetError(String message) {
          if (handler != null)
            handler.onNetError(message);
        }
      });
    }
  }

  /**
   * The count is lowered by one but never below zero: 5 becomes 4 and 0 stays 0.
   */
  public void onKickSomeoneOut(int roomID) {
    Room room = getRoomByID(roomID);
    if (room != null) {
      room.setMembers_count(Math.max(room.getMembers_count() - 1, 0));
    }
  }

  /**
   * Clears the current membership and removes the room from userRoomList without a server call,
   * then posts UPDATE_DATA with arg1 -1 to MY_CLASSROOM; joinedAdapters is not notified here.
   */
  public void onKickedByDeputy(int roomID) {
    Room room = getRoomByID(roomID);
    if(room != null) {
      room.setCurrent_member(null);
      for (int i = 0; i < userRoomList.size(); i++) {
        if(userRoomList.get(i).getId() == roomID)
          userRoomList.remove(i);
      }
      Message message = Message.obtain();
      message.what = HandlerUtil.MessageCode.UPDATE_DATA;
      message.arg1 = -1;
      HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, message);
    }
  }

  /**
   * Leaves the room as the logged-in user by passing that user's id to the overload below.
   */
  public void quitClassroom(final int roomID, final BackHandler<BaseResponse> handler) {
    quitClassroom(roomID, UserServer.getInstance().getUser().getId(), handler);
  }

  /**
   * 退出教室
   * @param roomID
   * @param handler
   */
  public void quitClassroom(final int roomID, final int uid, @NonNull final BackHandler<BaseResponse> handler) {
    Parameter.Builder builder = Parameter.Builder.getInstance();
    List<Parameter> parameter = builder.addPath("room_id", String.valueOf(roomID))
                                 .addPath("user_id", String.valueOf(uid))
                                 .build();
    NetManager.getInstance().request(Request.Method.DELETE, "/room/{room_id}/user/{user_id}", parameter, new DataListener<BaseResponse>() {
      @Override
      public void onRequestSuccess(BaseResponse baseResponse) {
        final Room temp = allRooms.get(roomID);
        // Local state changes only when the removed user is the logged-in user; removing someone
        // else calls the handler without touching the cache.
        if (temp != null && uid == UserServer.getInstance().getUser().getId()) {
          temp.setCurrent_member(null);
          temp.setIs_member(false);
          userRoomList.remove(temp);
          joinedAdapters.notifyDataSetChanged();
          HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, HandlerUtil.MessageCode.UPDATE_ROOM_GUIDE);
        }
        handler.onRequestSuccess(null);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * 获取Room的信息
   * @param roomID
   */
  public void getRoomByID(final boolean needFullInfo, final int roomID, final BackHandler<Room> handler) {
    // A cached room is given to the handler at once and then fetched again; the second callback
    // comes only when the room was not cached or needFullInfo is true, so a cached room with
    // needFullInfo true reaches the handler twice.
    final boolean noSuchRoom = allRooms.get(roomID) == null;
    if (!noSuchRoom)
      handler.onRequestSuccess(allRooms.get(roomID));
    Parameter.Builder builder = Parameter.Builder.getInstance();
    List<Parameter> parameter = builder.addPath("room_id", String.valueOf(roomID))
                                 .build();
    NetManager.getInstance().request(Request.Method.GET, "/room/{room_id}", parameter, new DataListener<Room>() {
      @Override
      public void onRequestSuccess(Room temp) {
        // Merges into the cached object so earlier holders of it see the full data.
        Room room = allRooms.get(temp.getId(), new Room());
        room.setValues(temp);
        allRooms.put(room.getId(), room);
        if (handler != null && (noSuchRoom || needFullInfo))
          handler.onRequestSuccess(room);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        if (handler != null && (noSuchRoom || needFullInfo))
          handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        if (handler != null && (noSuchRoom || needFullInfo))
          handler.onNetError(message);
      }
    });
  }

  /**
   * 获取教室成员的信息
   * @param roomID
   */
  public void getRoomMember(final int roomID, int offset, final BackHandler<List<Member>> handler) {
    // Sends only the room id and offset; the member list is stored on the cached room, which must
    // already be in allRooms.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addPath("room_id", String.valueOf(roomID));
    builder.addQuery("offset", String.valueOf(offset));
    NetManager.getInstance().request(Request.Method.GET, "/room/{room_id}/user/{user_id}", builder.build(), new DataListener<List<Member>>() {
      @Override
      public void onRequestSuccess(List<Member> roomMember) {
        Room temp = allRooms.get(roomID);
        temp.setRoomMember(roomMember);
        handler.onRequestSuccess(roomMember);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });

  }

  /**
   * 获取首页左右滑动的图片和文本
   *
   * @param handler
   */
  public void getCarousel(final BackHandler<Carousels> handler) {
    // Asks for the carousel named homepage; only success reaches the handler, because both error
    // callbacks are empty.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addPath("carousel_name", "homepage");
    NetManager.getInstance().request(Request.Method.GET, "/carousel/{carousel_name}", builder.build(), new DataListener<Carousels>() {
      @Override
      public void onRequestSuccess(Carousels carousels) {
        handler.onRequestSuccess(carousels);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {

      }

      @Override
      public void onNetError(String message) {

      }
    });
  }

  /**
   * 创建一个新的教室
   * @param roomReq
   * @param handler
   */
  public void createNewRoom(RoomReq roomReq, final BackHandler<BaseResponse> handler) {
    // The request body is the RoomReq serialized by Gson, and the cache is not updated, so the new
    // room appears only after a later list fetch.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addBody(new Gson().toJson(roomReq));
    NetManager.getInstance().request(Request.Method.POST, "/room/{room_id}", builder.build(), new DataListener<BaseResponse>() {
      @Override
      public void onRequestSuccess(BaseResponse baseResponse) {
        handler.onRequestSuccess(baseResponse);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * 编辑教室信息
   * @param roomReq
   * @param handler
   */
  public void editRoom(final RoomReq roomReq, final BackHandler<BaseResponse> handler) {
    // The room id goes into the path and the whole RoomReq into the body.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addBody(new Gson().toJson(roomReq));
    builder.addPath("room_id", String.valueOf(roomReq.getId()));
    NetManager.getInstance().request(Request.Method.PUT, "/room/{room_id}", builder.build(), new DataListener<BaseResponse>() {
      @Override
      public void onRequestSuccess(BaseResponse baseResponse) {
        // Copies the edited fields into the cached room instead of fetching it again; fields not
        // set here, such as tags or counts, keep their old values.
        Room room = allRooms.get(roomReq.getId());
        room.setName(roomReq.getName());
        room.setIcon(roomReq.getIcon());
        room.setSynopsis(roomReq.getSynopsis());
        room.setCategory(roomReq.getCategory());
        room.setBackground_color(roomReq.getBackground_color());
        room.setAcademy_course_id(roomReq.getAcademy_course_id());
        room.setAcademy_course_info(roomReq.getAcademy_course_info());
        room.setPlan(roomReq.getPlan());
        allRooms.put(roomReq.getId(), room);
        // Posts UPDATE_DATA to ROOM_LIST before the caller's handler runs.
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.ROOM_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
        handler.onRequestSuccess(baseResponse);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * 获取所有已申请的教室
   * @param handler
   */
  public void getCheckedRoom(@NonNull final BackHandler<List<Room>> handler) {
    // Lists the user's rooms with verify=new; the result goes straight to the handler and is not
    // cached.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()));
    builder.addQuery("verify", "new");
    NetManager.getInstance().request(Request.Method.GET, "/user/{user_id}/room", builder.build(), new DataListener<List<Room>>() {
      @Override
      public void onRequestSuccess(List<Room> rooms) {
        handler.onRequestSuccess(rooms);
      }

      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * Gives false for a room that is not cached.
   */
  public boolean isDeputy(int roomID, int memberID) {
    return getRoomByID(roomID) != null && getRoomByID(roomID).isDeputy(memberID);
  }

  /**
   * 获取用户加入的教室，并按最近消息时间排序
   */
  public void getMyRoomListForSort(@NonNull final BackHandler<BaseResponse> handler) {
    // Rebuilds the whole joined list from the lite endpoint rather than one page, ordered by
    // RoomByTimeComparator.
    Parameter.Builder builder = Parameter.Builder.getInstance();
    builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()));
    NetManager.getInstance().request(Request.Method.GET, "/user/{user_id}/room/lite", builder.build(), new DataListener<List<Room>>() {
      @Override
      public void onRequestSuccess(List<Room> list) {
        for (int i=0;i<list.size();i++){
          // Each room is merged into the cache and marked as a member, since this endpoint lists
          // only the user's rooms.
          Room temp = allRooms.get(list.get(i).getId(), new Room());
          temp.setValues(list.get(i));
          temp.setIs_member(true);
          allRooms.put(temp.getId(), temp);
          if (list.get(i).getChatgroup_id() != null) {
            // The last message time is set on the response item, which is what the sort reads, and
            // only when a chat group id exists.
            list.get(i).setDate_notice(IMServer.getInstance().getLastMessageTime(list.get(i).getChatgroup_id()));
          }
        }
        Collections.sort(list, new RoomByTimeComparator());
        if(userRoomList!=null){
          userRoomList.clear();
        }
        // After sorting, userRoomList is filled with the cached objects in the sorted order, so
        // adapters keep seeing the shared instances.
        for (Room room : list) {
          Room temp = allRooms.get(room.getId());
          userRoomList.add(temp);
        }
        joinedAdapters.notifyDataSetChanged();
        handler.onRequestSuccess(null);
      }
      @Override
      public void onRequestError(int code, ErrorData errorData) {
        handler.onRequestError(code, errorData);
      }

      @Override
      public void onNetError(String message) {
        handler.onNetError(message);
      }
    });
  }

  /**
   * Course search goes to the academy service through a direct Volley request instead of
   * NetManager.request; the keywords are URL-encoded, and if that fails they are sent as given.
   */
  public void getMatchingCourseByKeywords(String keywords, int offset, final BackHandler<List<Course>> handler) {
    String url;
    try {
      url = String.format("https://academy.example/apis/academy/course_prefix_search.json?offset=%d&limit=%d&text=%s",
              offset, LIMIT, URLEncoder.encode(keywords, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      url = String.format("https://academy.example/apis/academy/course_prefix_search.json?offset=%d&limit=%d&text=%s",
              offset, LIMIT, keywords);
    }
    CourseRequest request = new CourseRequest(url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          // Only the result array is read; a parse failure and a Volley error both reach the
          // handler as code 0 with null error data.
          JSONObject result = new JSONObject(response);
          String s = result.getJSONArray("result").toString();
          List<Course> courses = gson.fromJson(s, new TypeToken<ArrayList<Course>>(){}.getType());
          handler.onRequestSuccess(courses);
        } catch (JSONException e) {
          e.printStackTrace();
          handler.onRequestError(0, null);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        handler.onRequestError(0, null);
      }
    });
    NetManager.getInstance().addRequest(request);
  }

  /**
   * A StringRequest that sends the user's access token as a Bearer Authorization header.
   */
  private class CourseRequest extends StringRequest {
    private Map<String, String> headers = new HashMap<>();

    public CourseRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
      super(url, listener, errorListener);
      // The token is read once when the request is built, so each request carries the token held
      // at that moment.
      headers.put("Authorization", "Bearer " + UserServer.getInstance().getAccessToken());
    }

    @Override
    public Map<String, String> getHeaders() {
      return headers;
    }
  }
}
