/*
 * Builds a share card for one classroom. The room id comes in through the fragment arguments, and
 * the room is read from the RoomServer cache or fetched from the server. bindData then fills the
 * name, synopsis, icon, header color and a QR code for the room's page URL. Once the room is
 * present, each share or save button renders the card view into a white-bordered bitmap through
 * getShareImage and passes it to a share helper or to ImageUtil.saveToLocal; the Weibo path also
 * adds a title and URL. Share progress comes back through authCallback as toasts or an error
 * message.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.Network;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.ShareContent;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.server.helper.AccountDataCallback;
import com.veltadex.moocmate.server.helper.WeiboAccount;
import com.veltadex.moocmate.server.helper.WeixinAccount;
import com.veltadex.moocmate.server.helper.WeixinCircle;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * 自习室分享
 * <p>
 * Shows a classroom's share card (name, synopsis, icon, QR code) with buttons to share it to
 * Weixin moments, Weixin, Weibo or save it as an image.
 */
public class ShareClassroomFragment extends BaseFragment{
    private static final String TAG = ShareClassroomFragment.class.getSimpleName();

    /**
     *
     * @param roomId  自习室id
     */
    public static ShareClassroomFragment newInstance(int roomId){

        // The id is stored in the arguments Bundle under room_id, so it survives fragment
        // recreation; initData reads the same key back.
        ShareClassroomFragment fragment = new ShareClassroomFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("room_id", roomId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private View shareToWeixinCircle;

    private View shareToWeixin;

    private View shareToWeibo;

    private View saveToLocal;

    /**
     * Card container that getShareImage renders into the shared and saved image.
     */
    private View shareImage;

    private TextView roomName;

    private TextView roomSummary;

    ImageView roomIcon;

    private ImageView roomQRCode;

    private View topBg;

    /**
     * Total extra pixels added around the card image, split between both sides in getShareImage.
     */
    private int shareCardMargin;

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_share_classroom;
    }

    @Override
    protected void init() {
        shareToWeixinCircle = rootView.findViewById(R.id.share_to_weixin_circle);
        shareToWeixin = rootView.findViewById(R.id.share_to_weixin);
        shareToWeibo = rootView.findViewById(R.id.share_to_weibo);
        saveToLocal = rootView.findViewById(R.id.save_to_local);
        shareImage = rootView.findViewById(R.id.share_image);

        roomName = (TextView)rootView.findViewById(R.id.room_name);
        roomSummary = (TextView)rootView.findViewById(R.id.room_summary);
        roomIcon = (ImageView)rootView.findViewById(R.id.room_icon);
        roomQRCode = (ImageView)rootView.findViewById(R.id.qr_code_image);

        topBg = rootView.findViewById(R.id.image_top_bg);

        TextView toolbarText = (TextView)rootView.findViewById(R.id.toolbar_text);
        toolbarText.setText("分享自习室");

        // One listener handles the back icon and all four action buttons, dispatching on the view
        // id.
        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(onClick);
        shareToWeixinCircle.setOnClickListener(onClick);
        shareToWeixin.setOnClickListener(onClick);
        shareToWeibo.setOnClickListener(onClick);
        saveToLocal.setOnClickListener(onClick);

        // The data is bound before shareCardMargin is read below; this order works because only
        // getShareImage uses the margin, and that runs on a click.
        initData();


        SpannableString spannableString = new SpannableString("保存图片，使用 MOOC同学 扫描图中二维码");
        // The bold span covers characters 8 to 13, the word between the two spaces; the end index
        // 14 is exclusive and falls on the second space.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 8, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.share_hint)).setText(spannableString);

        shareCardMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.class_room_share_card_margin);

    }

    /**
     * Room id from the arguments, kept for the analytics events even when mRoom arrives later from
     * the server.
     */
    int mRoomID ;
    /**
     * Null until the cached lookup or the server fetch succeeds; every click action checks it
     * first.
     */
    Room mRoom;
    private void initData(){

        if(getArguments()!=null){
            mRoomID = getArguments().getInt("room_id");

            // The in-memory lookup is tried first; only when it returns null is the room
            // requested, with binding done in the success callback, so the card stays empty until
            // the reply arrives.
            mRoom = RoomServer.getInstance().getRoomByID(mRoomID);
            if(mRoom==null){
                RoomServer.getInstance().getRoomByID(true, mRoomID, new DefaultBackHandler<Room>(){
                    @Override
                    public void onRequestSuccess(Room room) {
                        super.onRequestSuccess(room);
                        mRoom = room;
                        bindData();
                    }
                });
            }else{
                bindData();
            }

        }

    }

    /**
     * Fills every card view from mRoom and sets url, which getShareContent later shares; it does
     * nothing when mRoom is null.
     */
    final void bindData(){
        if(mRoom==null){
            return;
        }

        roomName.setText(mRoom.getName());
        roomSummary.setText(mRoom.getSynopsis());

        int itemBgColor;

        // Only a background_color that parses to exactly 0, or a missing one, selects the
        // dark-text style; any other number, and anything unparseable (caught and set to 1), is
        // treated as a hex color.
        try{
            itemBgColor = Integer.valueOf(mRoom.getBackground_color());
        }catch(Exception e){
            itemBgColor = mRoom.getBackground_color().isEmpty() ? 0 : 1 ;
        }


        // A value of 0 keeps the layout's own top background, uses black name text and grey
        // synopsis, and rounds the icon by hand; the else branch paints the header with the room
        // color and shows the icon unrounded.
        if (itemBgColor == 0) {
            roomName.setTextColor(getResources().getColor(R.color.color_000000));
            roomSummary.setTextColor(Color.parseColor("#FF94A5AF"));

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage(mRoom.getIcon(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The image loads asynchronously, so the fragment may already have left its
                    // activity.
                    if (!isAdded()) return;
                    // The loaded bitmap is rounded into a square whose side is the list item's
                    // icon size in pixels.
                    int mIconWidth = getResources().getDimensionPixelSize(R.dimen.myclassroom_item_iconsize);

                    Bitmap result = ImageUtil.getRoundedBitmap(loadedImage, mIconWidth, mIconWidth);
                    roomIcon.setImageBitmap(result);
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }else{
            // The raw value is read as hex. For example, 123456 parses as a nonzero int and
            // arrives here as #123456, while FF8800 fails to parse, becomes 1 and also arrives
            // here as #FF8800.
            topBg.setBackgroundColor(Color.parseColor("#"+mRoom.getBackground_color()));
            ImageLoader.getInstance().displayImage(mRoom.getIcon(), roomIcon);
        }

        // The QR target depends on Network.DEBUG; both forms append the room id as the room_id
        // query value.
        if(Network.DEBUG){
            url = "http://www.qa01.classroom.example/room?room_id="+mRoom.getId() ;

        }else{
            url = "http://www.classroom.example/room?room_id="+mRoom.getId() ;
        }


        // Null when encoding fails; in that case the QR view keeps whatever it showed before.
        Bitmap codeBitmap =  createQRCode(url);
        if(codeBitmap!=null)
            roomQRCode.setImageBitmap(codeBitmap);

    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch(view.getId()){
                case R.id.toolbar_icon:
                    // Pops the top entry off the activity's back stack.
                    mActivity.getSupportFragmentManager().popBackStack();
                    break;
                case R.id.share_to_weixin_circle:
                    // This case and the WeixinAccount case both request image-only content (true);
                    // only the WeiboAccount case gets a title and URL.
                    if(mRoom!=null && ClickableCheck.checkClickable())
                        WeixinCircle.getInstance().shareTo(mActivity, ShareClassroomFragment.this.getShareContent(true), authCallback);
                    break;
                case R.id.share_to_weixin:
                    if(mRoom!=null && ClickableCheck.checkClickable()){
                    	WeixinAccount.getInstance().shareTo(mActivity, ShareClassroomFragment.this.getShareContent(true), authCallback);
                    	// The share_room_qrcode event carries the room id and the channel name;
                    	// the circle case logs no event.
                    	HashMap<String, String> param = new HashMap<String, String>();
                    	param.put("room_id", String.valueOf(mRoomID));
                    	param.put("social_channel", "Weixin");
                    	MobclickAgent.onEvent(mActivity, "share_room_qrcode", param);
                    }
                    break;
                case R.id.share_to_weibo:
                    if(mRoom!=null && ClickableCheck.checkClickable()){
                        WeiboAccount.getInstance().shareTo(mActivity, ShareClassroomFragment.this.getShareContent(false), authCallback);
                    	HashMap<String, String> param = new HashMap<String, String>();
                    	param.put("room_id", String.valueOf(mRoomID));
                    	param.put("social_channel", "Weibo");
                    	MobclickAgent.onEvent(mActivity, "share_room_qrcode", param);
                    }
                    break;
                case R.id.save_to_local:

                    if(mRoom!=null && ClickableCheck.checkClickable()){
                        // The file name is the room name prefixed with QR_, so a room named Math
                        // is saved as FOLDER_NAME_QRCODE + QR_Math.jpg.
                        String  name = "QR_"+mRoom.getName();
                        String fullName = DeviceControl.FOLDER_NAME_QRCODE+name+".jpg";
                        ImageUtil.saveToLocal(mActivity, getShareImage(), fullName);
                    }

                    break;
            }
        }
    };

    /**
     * Renders the shareImage view as currently drawn, then centers it on a white card larger by
     * shareCardMargin in each dimension. For example, a 600x800 view with a 40px margin gives a
     * 640x840 card with the view drawn at (20, 20); with an odd margin, the extra pixel goes to
     * the right and bottom. The view must already be laid out, because a zero width or height
     * makes createBitmap throw.
     */
    final Bitmap getShareImage(){
        Bitmap shareBitmap = Bitmap.createBitmap(shareImage.getWidth(), shareImage.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(shareBitmap);
        shareImage.draw(canvas);

        Bitmap cardBitmap = Bitmap.createBitmap(shareImage.getWidth() + shareCardMargin,
                                                 shareImage.getHeight() + shareCardMargin, Bitmap.Config.ARGB_4444);
        Canvas cardCanvas = new Canvas(cardBitmap);
        cardCanvas.drawColor(Color.parseColor("#FFFFFF"));
        cardCanvas.drawBitmap(shareBitmap, shareCardMargin/2, shareCardMargin/2, null);

        // The intermediate copy is released once it has been drawn onto the card; only the card
        // bitmap is returned.
        shareBitmap.recycle();
        return cardBitmap ;
    }
    /**
     * Set by bindData. Because mRoom is assigned only right before bindData runs, the mRoom check
     * in each click case also ensures url is set.
     */
    private String url ;
    /**
     * With isCircle true, the content holds only the card image. Otherwise it also carries url and
     * a title built from the share_classroom format string and the room name. Each call renders a
     * fresh card bitmap.
     */
    final ShareContent getShareContent(boolean isCircle){

        String title = String.format(mActivity.getString(R.string.share_classroom), mRoom.getName());
        if(isCircle)
            return new ShareContent(null, null, getShareImage());
        else
            return new ShareContent(title, url, getShareImage());
    }

    // 授权流程
    AccountDataCallback authCallback = new AccountDataCallback() {

        // Every stage except completion just toasts the tag it receives.
        @Override
        public void onStart(String tag) {
            showShortToast(tag);
        }

        @Override
        public void onFlying(String tag) {
            showShortToast(tag);
        }

        @Override
        public void onComplete(AccountVerifyInfo info, String tag) {
            // On completion, the tag goes to ErrorHelper instead of a toast, and the
            // AccountVerifyInfo is not used.
            ErrorHelper.getInstance().showErrorMessage(tag);
        }

        @Override
        public void onError(String tag) {
            showShortToast(tag);
        }

        @Override
        public void onCancel(String tag) {
            showShortToast(tag);
        }
    };

    public Bitmap createQRCode(String content) {
        // Uses the share_classroom_qr_size dimension as the square side and the logo drawable,
        // decoded on each call, as the center overlay.
        return createQRCode(content, mActivity.getResources().getDimensionPixelSize(R.dimen.share_classroom_qr_size), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.logo));
    }
    public Bitmap createQRCode(String content, int widthAndHeight, Bitmap overlayBitmap) {
        QRCodeWriter writer = new QRCodeWriter();
        Bitmap bitmap = null;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Margin 0 drops the quiet zone, so the code fills the whole bitmap. Level H is the
        // highest QR error correction, which lets the code still scan with its center covered by
        // the logo.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            // If encode throws WriterException, bitmap is still null here, so the method returns
            // null.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
            bitmap = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
            // Copies each matrix cell to one pixel, with i as x and j as y: black for set cells,
            // white otherwise.
            for (int i = 0; i < widthAndHeight; i++) {
                for (int j = 0; j < widthAndHeight; j++) {
                    bitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

            bitmap = decorateQrCenter(bitmap, overlayBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * 装饰二维码
     */
    private Bitmap decorateQrCenter(Bitmap src, Bitmap logoBitmap) {
        if (src == null) {
            return null;
        }
        if (logoBitmap == null) {
            return src;
        }

        int qrWidth = src.getWidth();
        int qrHeight = src.getHeight();

        // The logo takes a quarter of each side, one sixteenth of the area; a 400px code gets a
        // 100px logo drawn at (150, 150).
        int logoWidth = qrWidth / 4;
        int logoHeight = qrHeight / 4;

        // A code under 4px on a side yields a zero logo size, so it is returned undecorated.
        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        Bitmap scaleLogobitmap = Bitmap.createScaledBitmap(logoBitmap, logoWidth, logoHeight, false);
        // Draws straight onto src, which is mutable because createQRCode made it with
        // createBitmap, so the returned bitmap is the same object that was passed in.
        Canvas canvas = new Canvas(src);
        canvas.drawBitmap(scaleLogobitmap, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);

        return src;
    }

    /**
     * ********************分享********************
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

}
