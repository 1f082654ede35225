/*
 * Binds the messages of one chat group, as held by IMServer, to RecyclerView rows. Each row's view
 * type is a direction code (10 sent, 20 received) plus a content code (text, image, info card,
 * join hint). onCreateViewHolder picks a layout from that sum, and onBindViewHolder fills in the
 * time separator, sender name and avatar, send status and content. Failed sent rows ask to resend
 * when tapped, and long-press opens a copy/delete popup through showPopupMenu. The message list is
 * re-read from IMServer only by the constructor and refreshData, and click listeners look messages
 * up by the position captured at bind time.
 */
package com.veltadex.moocmate.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.image.ImageManager;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.EmojiUtil;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.MD5Util;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String TAG = ChatMessageAdapter.class.getSimpleName();

    /**
     * Direction codes are tens and content codes are units, so a view type is their sum: a
     * received image is 20 + 2 = 22 and a sent text is 10 + 1 = 11. getMsgDirect and
     * getMsgContentType split such a value back into its two parts.
     */
    private static final int DIRECT_SEND = 10; //发送
    private static final int DIRECT_RECV = 20; //接收

    /**
     * Content code 0 is what getItemViewType leaves for text messages whose sub_type is
     * "join_room" and for message types other than text and image; rows with this code get a
     * placeholder layout and are not bound.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_TXT = 1;
    private static final int TYPE_IMG = 2;
    private static final int TYPE_INFO = 3;
    private static final int TYPE_HINT = 4;

    Context mContext;
    /**
     * Stays null when the constructor gets an empty ID; mData is then never loaded and the list
     * shows no rows.
     */
    String mGroupID;
    /**
     * Messages in display order as returned by IMServer; adapter positions index straight into
     * this list, both when binding and inside listeners that run later.
     */
    List<EMMessage> mData;

    /**
     * Pixel size used for the emoji spans inserted into text messages.
     */
    private int emojiSize;

    public ChatMessageAdapter(Context context, String groupID) {
        this.mContext = context;
        // With an empty group ID nothing is fetched, so mData stays null and getItemCount returns
        // 0.
        if (!TextUtil.isEmpty(groupID)) {
            this.mGroupID = groupID;
            mData = IMServer.getInstance().getMessages(groupID);
        }
        emojiSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_emoji_size);
    }

    /**
     * Re-reads the group's list from IMServer so that positions match its current contents, then
     * redraws every row; the redraw happens even when no group is set.
     */
    public void refreshData() {
        if (!TextUtil.isEmpty(mGroupID)) {
            mData = IMServer.getInstance().getMessages(mGroupID);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
        final RecyclerView.ViewHolder holder;
        // Each direction and content pair has its own layout. Hint rows use one layout for both
        // directions and are built as received, so their holder never looks up a send-status view.
        switch (type) {
            case DIRECT_SEND + TYPE_TXT: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_send, parent, false);
                holder = new ChatMessageHolder(view, TYPE_TXT, DIRECT_SEND);
                break;
            }
            case DIRECT_SEND + TYPE_IMG: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_send_img, parent, false);
                holder = new ChatMessageHolder(view, TYPE_IMG, DIRECT_SEND);
                break;
            }
            case DIRECT_SEND + TYPE_INFO: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_send_info, parent, false);
                holder = new ChatMessageHolder(view, TYPE_INFO, DIRECT_SEND);
                break;
            }
            case DIRECT_RECV + TYPE_TXT: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_receive, parent, false);
                holder = new ChatMessageHolder(view, TYPE_TXT, DIRECT_RECV);
                break;
            }
            case DIRECT_RECV + TYPE_IMG: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_receive_img, parent, false);
                holder = new ChatMessageHolder(view, TYPE_IMG, DIRECT_RECV);
                break;
            }
            case DIRECT_RECV + TYPE_INFO: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_receive_info, parent, false);
                holder = new ChatMessageHolder(view, TYPE_INFO, DIRECT_RECV);
                break;
            }
            case DIRECT_RECV + TYPE_HINT:
            case DIRECT_SEND + TYPE_HINT: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_join_hint, parent, false);
                holder = new ChatMessageHolder(view, TYPE_HINT, DIRECT_RECV);
                break;
            }
            // View types with content code 0, such as 10 or 20, land here; the holder is built as
            // a hint, and onBindViewHolder returns before touching it.
            default: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.unknow_item_layout, parent, false);
                holder = new ChatMessageHolder(view, TYPE_HINT, DIRECT_RECV);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The view type is recomputed from the message, so an unknown row (content code 0) is left
        // exactly as inflated.
        int type = getItemViewType(position);
        if (getMsgContentType(type) == TYPE_UNKNOWN) {
            return;
        }
        ChatMessageHolder chatHolder = (ChatMessageHolder) holder;
        
        final EMMessage message = mData.get(position);
        final EMMessage.Type msgType = message.getType();
        final MessageBody messageBody = message.getBody();
        // Fields that do not apply to the message's type keep these defaults: text rows have empty
        // image URLs and zero size, image rows have empty text.
        String msgTxt = "";
        String imgThumbUrl = "";
        String imgRemoteUrl = "";
        String imgLocalUrl = "";
        int itemWidth = 0;
        int itemHeight = 0;

        if (msgType == EMMessage.Type.TXT) {
            msgTxt = ((TextMessageBody) messageBody).getMessage();
        } else if (msgType == EMMessage.Type.IMAGE) {
            imgThumbUrl = ((ImageMessageBody) messageBody).getThumbnailUrl();
            imgRemoteUrl = ((ImageMessageBody) messageBody).getRemoteUrl();
            imgLocalUrl = ((ImageMessageBody) messageBody).getLocalUrl();
            itemWidth = ((ImageMessageBody) messageBody).getWidth();
            itemHeight = ((ImageMessageBody) messageBody).getHeight();
        }

        // Sender details come from message attributes; a missing nickname falls back to the sender
        // account from getFrom, a missing avatar to the bundled default drawable, and a missing
        // room ID to "0".
        String userId = message.getStringAttribute("author_mooc_id", "");
        String userName = message.getStringAttribute("author_nickname", message.getFrom());
        String avatarUrl = message.getStringAttribute("author_avatar", "drawable://" + R.drawable.avatar_default);
        String roomId = message.getStringAttribute("room_id", "0");

        String subType = message.getStringAttribute("sub_type", "");
        String postId = message.getStringAttribute("post_id", "0");
        String title = message.getStringAttribute("title", "");
        String subject = message.getStringAttribute("content", "");
        String coverUrl = message.getStringAttribute("cover", "");
        // A default cover is chosen only when sub_type is set and no cover was sent: "post" gets
        // the app logo, "post_link" the link icon, and any other sub_type keeps an empty cover.
        if (!TextUtil.isEmpty(subType) && TextUtil.isEmpty(coverUrl)) {
            if ("post".equalsIgnoreCase(subType)) {
                coverUrl = "drawable://" + R.drawable.logo;
            }
            if ("post_link".equalsIgnoreCase(subType)) {
                coverUrl = "drawable://" + R.drawable.link_icon;
            }
        }
        final String linkUrl = message.getStringAttribute("url", "");

        // Hidden first because a recycled holder keeps the visibility from the row it showed
        // before. The separator appears only when TimeUtil judges the gap since the previous
        // message long enough, so the first row never has one.
        chatHolder.hintHolder.setVisibility(View.GONE);
        if (position > 0) {
            EMMessage lastMsg = mData.get(position - 1);
            if (TimeUtil.isLongEnoughForChat(lastMsg.getMsgTime(), message.getMsgTime())) {
                chatHolder.hintHolder.setVisibility(View.VISIBLE);
                chatHolder.hint.setText(TimeUtil.getPostDisplayTime(message.getMsgTime()));
            }
        }

        // Join-hint rows show only the message text; avatar, name, status and listeners are
        // skipped.
        if (getMsgContentType(type) == TYPE_HINT) {
            chatHolder.joinHint.setText(msgTxt);
        } else {
            // An unparsable or missing author ID becomes 0. The user cached by UserServer is
            // preferred; when none is found, a User built from the message's own attributes still
            // lets a name and avatar be shown.
            int userIdInt = parseIntAttribute(userId, 0);
            User user = UserServer.getInstance().getUserInfo(userIdInt);
            if (user == null) {
                user = new User(userIdInt, userName, avatarUrl);
            }
            ImageLoader.getInstance().displayImage(user.getAvatar(), chatHolder.avatar,
                    ImageUtil.getAvatarDisplayOptions(mContext.getResources().getDimensionPixelSize(R.dimen.char_avatar_size)));
            // The deputy suffix is drawn at 10 dip. The span covers only the suffix: for a
            // 3-character nickname plus the 5-character suffix, the text is 8 long and the span
            // runs from 3 to 8.
            if (RoomServer.getInstance().isDeputy(parseIntAttribute(roomId, 0), userIdInt)) {
                String agentString = "(课代表)";    // TODO i18n
                SpannableString spString = new SpannableString(user.getNickname() + agentString);
                spString.setSpan(new AbsoluteSizeSpan(10, true), spString.length() - agentString.length(),
                        spString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                chatHolder.nickname.setText(spString);
            } else {
                chatHolder.nickname.setText(user.getNickname());
            }

            // Only holders built for the send direction look up this view, so received rows skip
            // the status display.
            if (chatHolder.progressBar != null) {
                if (message.status == EMMessage.Status.FAIL) {
                    chatHolder.progressBar.setVisibility(View.VISIBLE);
                    chatHolder.progressBar.clearAnimation();
                    chatHolder.progressBar.setImageResource(R.drawable.icon_failed);
                } else if (message.status == EMMessage.Status.INPROGRESS){
                    chatHolder.progressBar.setVisibility(View.VISIBLE);
                    // The spin is started only when no animation is attached, so rebinding a row
                    // that is still sending does not restart it.
                    if (chatHolder.progressBar.getAnimation() == null) {
                        chatHolder.progressBar.setImageResource(R.drawable.loading_circle);
                        Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                        chatHolder.progressBar.startAnimation(rotate);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the status slot's space, so bubbles do not
                    // shift when sending ends.
                    chatHolder.progressBar.setVisibility(View.INVISIBLE);
                    chatHolder.progressBar.clearAnimation();
                }
            }
            // A sent message that failed gets a tap listener offering to resend it; the listener
            // goes on the part of the row that holds its content.
            if (message.status == EMMessage.Status.FAIL && getMsgDirect(type) == DIRECT_SEND) {
                switch (type % 10) {
                    case TYPE_TXT: {
                        chatHolder.msgContentHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SimpleConfirmDialog(mContext, "确定要重新发送吗？").setPositiveButtonBlue(mContext.getResources().getString(R.string.dialog_pos_normal),
                                        new BaseConfirmDialog.OnButtonClickListener() {
                                            @Override
                                            public void onButtonClick(Dialog dialog, Bundle data) {
                                                dialog.dismiss();
                                                // position is the one captured at bind time, so the
                                                // message resent is whatever mData holds at that
                                                // index when the user confirms.
                                                IMServer.getInstance().resendAMessage(mGroupID, mData.get(position),
                                                        new DataListener<EMMessage>() {
                                                            @Override
                                                            public void onRequestSuccess(EMMessage emMessage) {
                                                                // Posting through a Handler on the main looper makes
                                                                // notifyDataSetChanged run on the UI thread whatever
                                                                // thread delivers this callback.
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onRequestError(int i, ErrorData errorData) {
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onNetError(String s) {

                                                            }
                                                        });
                                                // Runs right after the resend is started, before
                                                // either callback, so the list is re-read and the
                                                // row redrawn with the status IMServer reports at
                                                // that moment.
                                                refreshData();
                                            }
                                        }).setNegativeButton(null).show();
                            }
                        });
                        // Status here is not SUCCESS, so the popup from showPopupMenu offers
                        // delete, and copy as well for text.
                        chatHolder.msgContentHolder.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showPopupMenu(message.getType(), message.status, v, position);
                                return true;
                            }
                        });
                        break;
                    }
                    case TYPE_IMG: {
                        // Same resend flow as for text rows, but the listeners are attached to the
                        // image view instead of the content holder.
                        chatHolder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SimpleConfirmDialog(mContext, "确定要重新发送吗？").setPositiveButtonBlue(mContext.getResources().getString(R.string.dialog_pos_normal),
                                        new BaseConfirmDialog.OnButtonClickListener() {
                                            @Override
                                            public void onButtonClick(Dialog dialog, Bundle data) {
                                                dialog.dismiss();
                                                IMServer.getInstance().resendAMessage(mGroupID, mData.get(position),
                                                        new DataListener<EMMessage>() {
                                                            @Override
                                                            public void onRequestSuccess(EMMessage emMessage) {
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onRequestError(int i, ErrorData errorData) {
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onNetError(String s) {

                                                            }
                                                        });
                                                refreshData();
                                            }
                                        }).setNegativeButton(null).show();
                            }
                        });
                        chatHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showPopupMenu(message.getType(), message.status, v, position);
                                return true;
                            }
                        });
                        break;
                    }
                    case TYPE_INFO: {
                        // Same resend flow again, attached to the info card holder.
                        chatHolder.infoHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SimpleConfirmDialog(mContext, "确定要重新发送吗？").setPositiveButtonBlue(mContext.getResources().getString(R.string.dialog_pos_normal),
                                        new BaseConfirmDialog.OnButtonClickListener() {
                                            @Override
                                            public void onButtonClick(Dialog dialog, Bundle data) {
                                                dialog.dismiss();
                                                IMServer.getInstance().resendAMessage(mGroupID, mData.get(position),
                                                        new DataListener<EMMessage>() {
                                                            @Override
                                                            public void onRequestSuccess(EMMessage emMessage) {
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onRequestError(int i, ErrorData errorData) {
                                                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onNetError(String s) {

                                                            }
                                                        });
                                                refreshData();
                                            }
                                        }).setNegativeButton(null).show();
                            }
                        });
                        chatHolder.infoHolder.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showPopupMenu(message.getType(), message.status, v, position);
                                return true;
                            }
                        });
                        break;
                    }
                }
            } else {
                // Each check guards against views that only some layouts have. For text rows, the
                // setOnLongClickListener call further down makes the content long-clickable again,
                // so only image and info rows end up without long-press here.
                if (chatHolder.msgContentHolder != null) {
                    chatHolder.msgContentHolder.setLongClickable(false);
                }
                if (chatHolder.image != null) {
                    chatHolder.image.setLongClickable(false);
                }
                if (chatHolder.infoHolder != null) {
                    chatHolder.infoHolder.setLongClickable(false);
                }
            }
            switch (type % 10) {
                case TYPE_TXT: {
                    if (!TextUtils.isEmpty(msgTxt)) {
                        // parse URLs as links
                        chatHolder.txt.setText(msgTxt);
                        // The text is set first so customClickableSpan can work on the TextView's
                        // own text; the cast expects that call to return a SpannableString.
                        SpannableString sp;
                        // Sent bubbles use a lighter link color than received ones.
                        if (message.direct == EMMessage.Direct.SEND) {
                            sp = (SpannableString) TextUtil.customClickableSpan(chatHolder.txt.getText(), mContext.getResources().getColor(R.color.color_a7dff9));
                        } else {
                            sp = (SpannableString) TextUtil.customClickableSpan(chatHolder.txt.getText(), mContext.getResources().getColor(R.color.color_0b98d9));
                        }
                        // parse emoji
                        EmojiUtil.appendEmoji(mContext, sp, emojiSize);
                        // Set again so the view shows both the link spans and the emoji spans
                        // added to the same SpannableString.
                        chatHolder.txt.setText(sp);
                    }
                    // Text rows always get the popup: a sent-successfully message offers copy
                    // only, any other status offers copy and delete.
                    chatHolder.msgContentHolder.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showPopupMenu(msgType, message.status, v, position);
                            return true;
                        }
                    });
                    break;
                }
                case TYPE_IMG: {
                    // Sizes the view from the dimensions stored in the message body before the
                    // image loads.
                    adjustImage(chatHolder.image, itemWidth, itemHeight);
                    String imgUrl = "";
                    if (!TextUtils.isEmpty(imgLocalUrl)) {
                        imgUrl = "file://" + fillEMThumbLocalUrl(imgLocalUrl);
                    } else if (!TextUtils.isEmpty(imgRemoteUrl)) {
                        imgUrl = imgRemoteUrl;
                    } else if (!TextUtils.isEmpty(imgThumbUrl)) {
                        imgUrl = imgThumbUrl;
                    }
                    ImageLoader.getInstance().displayImage(imgUrl, chatHolder.image, ImageUtil.getChatDisplayOptions(mContext));
                    final String remoteUrlFinal = imgRemoteUrl;
                    final String thumbUrlFinal = imgThumbUrl;
                    final String localUrlFinal = imgLocalUrl;
                    // Tapping the image opens a detail view fed with all known URLs, the body's
                    // dimensions and the byte size from "image_file_size" (0 when missing or
                    // unparsable).
                    chatHolder.msgContentHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageItem imgItem = new ImageItem();
                            imgItem.netUri = remoteUrlFinal;
                            imgItem.thumbNetUri = thumbUrlFinal;
                            imgItem.thumbFileUri = fillEMThumbLocalUrl(localUrlFinal);
                            imgItem.width = ((ImageMessageBody) messageBody).getWidth();
                            imgItem.height = ((ImageMessageBody) messageBody).getHeight();
                            imgItem.fileSize = parseIntAttribute(message.getStringAttribute("image_file_size", "0"), 0);
                            GKLog.i(TAG, "what local path=" + imgItem.thumbFileUri + " emlocal=" + localUrlFinal);

                            try {
                                imgItem.fileUri = ((ImageMessageBody) messageBody).getLocalUrl();
                                GKLog.i(TAG, "what local file before fileUri=" + imgItem.fileUri
                                        + " contain=" + imgItem.fileUri.contains("veltadex#student"));
                                // A path under "veltadex#student", or an empty one, is replaced by
                                // the cached file found under the MD5 of netUri. If MD5 is
                                // unavailable, the local URL from the body is kept.
                                if (imgItem.fileUri.contains("veltadex#student") || TextUtils.isEmpty(imgItem.fileUri)) {
                                    imgItem.fileUri = ImageManager.getInstance().findLocalPath(MD5Util.getMD5(imgItem.netUri));
                                }
                                GKLog.i(TAG, "what local file fileUri=" + imgItem.fileUri);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }

                            // Shown even when the MD5 lookup failed, in which case fileUri keeps
                            // the body's local URL.
                            ImageDetailFragment.newInstance(imgItem).showMe();
                        }
                    });
                    break;
                }
                case TYPE_INFO: {
                    // The summary line is hidden when there is no content text, and shown again on
                    // rows that have one, since holders are reused.
                    if (TextUtil.isEmpty(subject)) {
                        chatHolder.content.setVisibility(View.GONE);
                    } else {
                        chatHolder.content.setVisibility(View.VISIBLE);
                        chatHolder.content.setText(subject);
                    }
                    chatHolder.title.setText(title);
                    // The cover is either the sent attribute or the sub_type default chosen
                    // earlier; it stays empty when neither applies.
                    ImageLoader.getInstance().displayImage(coverUrl, chatHolder.cover,
                            ImageUtil.getChatDisplayOptions(mContext));
                    // Without a URL the card opens the post inside the app, using room and post
                    // IDs that become 0 when unparsable; with a URL it opens a browser view on
                    // that link.
                    if (TextUtil.isEmpty(linkUrl)) {
                        final int roomIdInt = parseIntAttribute(roomId, 0);
                        final int postIdInt = parseIntAttribute(postId, 0);
                        chatHolder.infoHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PostDetailFragment.newInstance(roomIdInt, postIdInt, false).showMe();
                            }
                        });
                    } else {
                        chatHolder.infoHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BrowserFragment.newInstance(linkUrl).showMe();
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    /**
     * Paths under "veltadex#student", which also covers "veltadex#studenttest", get "th" before the file
     * name unless it already starts with it. For example, "a/veltadex#student/b.jpg" becomes
     * "a/veltadex#student/thb.jpg". Other paths are returned unchanged.
     */
    final String fillEMThumbLocalUrl(String localUrl) {
        if (localUrl.contains("veltadex#studenttest") || localUrl.contains("veltadex#student")) {
            // The file name is the last segment of the path split on the platform separator.
            String name = localUrl.split(File.separator)[localUrl.split(File.separator).length - 1];
            if (!name.startsWith("th")) {
                // String.replace rewrites every occurrence of the name in the path, not only the
                // last segment.
                name = localUrl.replace(name, "th"+name);
                return name;
            } else {
                return localUrl;
            }
        }
        return localUrl;
    }

    /**
     * The units digit of a view type: 22 gives 2 (image), 13 gives 3 (info card).
     */
    private int getMsgContentType(int type) {
        return type % 10;
    }

    /**
     * The tens digit scaled back to a direction code: 22 gives 2 * 10 = 20, and a bare 4 would
     * give 0.
     */
    private int getMsgDirect(int type) {
        return type % 100 / 10 * 10;
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null or text such as "abc" gives defaultValue.
     */
    private static int parseIntAttribute(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public int getItemCount() {
        // mData is null when no group was set, which shows an empty list.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Messages are received unless their direction is SEND; the content code starts at 0 and
        // stays there for types other than text and image.
        EMMessage emMessage = mData.get(position);
        int dType = DIRECT_RECV;

        int subType = 0;
        String subCategory = emMessage.getStringAttribute("sub_type", "");
        if (emMessage.getType() == EMMessage.Type.TXT) {
            if (TextUtil.isEmpty(subCategory)) {
                subType = TYPE_TXT;
            } else if("join_room_local".equalsIgnoreCase(subCategory)) {
                subType = TYPE_HINT;
            } else if(!"join_room".equalsIgnoreCase(subCategory)) {
                subType = TYPE_INFO;
            }
        }
        if (emMessage.getType() == EMMessage.Type.IMAGE) {
            subType = TYPE_IMG;
        }
        if (emMessage.direct == EMMessage.Direct.SEND) {
            dType = DIRECT_SEND;
        }
        return dType + subType;
    }

    /**
     * Decides which actions apply from the message's type and status, then shows a small popup
     * next to the pressed view; nothing is shown when no action applies.
     */
    final void showPopupMenu(final EMMessage.Type type, EMMessage.Status status, View view, final int position) {
        boolean canCopy = false;
        boolean canDelete = false;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // A message sent successfully can only be copied, and only if it is text; for any other
        // status it can be deleted, and text can also be copied. A successful image therefore gets
        // no popup.
        if (status == EMMessage.Status.SUCCESS) {
            if (type == EMMessage.Type.TXT) {
                canCopy = true;
            }
        } else {
            canDelete = true;
            if (type == EMMessage.Type.TXT) {
                canCopy = true;
            }
        }

        if (canCopy || canDelete) {
            View popupView = LayoutInflater.from(mContext).inflate(R.layout.chat_msg_popup_top, null);
            final PopupWindow window = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View copyBtn = popupView.findViewById(R.id.copy);
            View deleteBtn = popupView.findViewById(R.id.delete);

            if (canCopy) {
                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the message at tap time by the captured position, so it copies
                        // whatever mData holds there then.
                        EMMessage msg = mData.get(position);
                        TextUtil.putOnClipBoard(mContext, ((TextMessageBody) msg.getBody()).getMessage());
                        window.dismiss();
                        Toast.makeText(mContext, "已复制到剪贴板", Toast.LENGTH_SHORT).show();    //FIXME i18n
                    }
                });
            } else {
                copyBtn.setVisibility(View.GONE);
            }

            if (canDelete) {
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EMMessage msg = mData.get(position);
                        // Removes the message by ID from IMServer's store, then redraws; the popup
                        // is dismissed afterwards.
                        IMServer.getInstance().removeMessage(mGroupID, msg.getMsgId());
                        notifyDataSetChanged();
                        window.dismiss();
                    }
                });
            } else {
                deleteBtn.setVisibility(View.GONE);
            }

            window.setTouchable(true);
            window.setOutsideTouchable(true);
            // A background drawable is set so that touches outside the popup dismiss it.
            window.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
            // Places the popup 50 pixels left of the pressed view's horizontal centre and 50
            // pixels above its top edge, in screen coordinates.
            window.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] + view.getWidth() / 2 - 50,
                    location[1] - 50);
        }
    }

    private void adjustImage(ImageView image, Bitmap bitmap) {
        adjustImage(image, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Scales so the longer side equals the maximum size. With a maximum of 300, a 600x400 image
     * gets scale 0.5 and a 300x200 view; a 100x50 image is enlarged by 3 to 300x150.
     */
    private void adjustImage(ImageView image, int width, int height) {
        int maxSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_max_image_size);
        Matrix matrix = new Matrix();
        float scale = (float) maxSize / Math.max(width, height);
        matrix.postScale(scale, scale);
        image.setImageMatrix(matrix);
        ViewGroup.LayoutParams param = image.getLayoutParams();
        if (param != null) {
            // When both sides are 0, the scale is float infinity and infinity times 0 is NaN,
            // which casts to 0, so the view gets zero size.
            param.width = (int) (scale * width);
            param.height = (int) (scale * height);
            image.requestLayout();
        }
    }

    /**
     * Holds the views of one row. Which fields are filled depends on the content code and
     * direction passed in; the rest stay null, so binding code checks or knows the row kind before
     * using them.
     */
    public static class ChatMessageHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nickname;
        public TextView txt;
        public View msgContentHolder;
        public View hintHolder;
        public TextView hint;
        public ImageView progressBar;
        public ImageView image;
        public TextView content;
        public ImageView cover;
        public TextView title;
        public View infoHolder;
        public TextView joinHint;

        /**
         * Views common to all layouts are looked up for every holder; findViewById returns null
         * for any id the inflated layout lacks.
         */
        public ChatMessageHolder(View itemView, int contentType, int direction) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            msgContentHolder = itemView.findViewById(R.id.message_content);
            hintHolder = itemView.findViewById(R.id.time_hint);
            hint = (TextView) itemView.findViewById(R.id.hint_content);
            if (direction == DIRECT_SEND) {
                progressBar = (ImageView) itemView.findViewById(R.id.sending_status);
            }
            if (contentType == TYPE_TXT) {
                txt = (TextView) itemView.findViewById(R.id.message_txt);
            }
            if (contentType == TYPE_IMG) {
                image = (ImageView) itemView.findViewById(R.id.message_image);
            }
            if (contentType == TYPE_INFO) {
                content = (TextView) itemView.findViewById(R.id.info_summary);
                cover = (ImageView) itemView.findViewById(R.id.info_icon);
                title = (TextView) itemView.findViewById(R.id.info_title);
                infoHolder = itemView.findViewById(R.id.message_info_holder);
            }
            if (contentType == TYPE_HINT) {
                joinHint = (TextView) itemView.findViewById(R.id.join_room_hint);
            }
        }
    }
}
