/*
 * Scans a QR code, either live through the camera view or from an image the user picks, and acts
 * on the decoded text. Camera results arrive through mCallback. A picked image is loaded, then
 * decoded on a worker thread into mScanResult. The result comes back through a handler message
 * that calls checkQrCode. checkQrCode pulls a room id out of a matching link and looks the room up
 * to open its chat, its post list or its join page. Any other text opens in a browser fragment.
 * Successful room lookups and scans that find no room are reported as scan_qrcode analytics
 * events.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner.BarcodeCallback;
import com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner.BarcodeResult;
import com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner.BarcodeView;
import com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner.ViewfinderView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrCodeScanFragment extends BaseFragment {
    /**
     * Tag used when checkQrCode logs the decoded text.
     */
    private static final String TAG = QrCodeScanFragment.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to pick up the image chosen in
     * SelectImageActivity.
     */
    private static final int REQUEST_SELECT_QRCODE = 1113;

    private BarcodeView mBarcodeView;

    /**
     * Draws over mBarcodeView and collects the candidate points that mCallback passes in.
     */
    ViewfinderView mViewFinder;
    /**
     * Waiting dialog shown while a picked image is decoded; while it is showing,
     * onScanImageSelected ignores further picks.
     */
    AlertDialog mDialog;
    /**
     * Set by the decode thread before it posts QRCODE_IMAGE_RESULT; an empty string means no code
     * was found, and checkQrCode reports that as no room.
     */
    String mScanResult;

    /**
     * Receives decoded results and candidate points from continuous decoding; a null result or
     * null text is treated as no room found.
     */
    private BarcodeCallback mCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result == null || result.getText() == null) {
                noRoomFound();
                return;
            }

            checkQrCode(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Each candidate point is forwarded so the viewfinder can mark where a code may be.
            for (ResultPoint point : resultPoints) {
                mViewFinder.addPossibleResultPoint(point);
            }
        }
    };

    /**
     * The back arrow pops this fragment; the bottom button opens the image picker so a saved QR
     * image can be decoded instead.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_leftimage:
                    mActivity.getSupportFragmentManager().popBackStack();
                    break;
                case R.id.bottom_btn:
                    Intent intent = SelectImageActivity.setIntentParams(mActivity, SelectImageActivity.SELECT_QRCODE);
                    startActivityForResult(intent, REQUEST_SELECT_QRCODE);
                    break;
            }
        }
    };

    /**
     * init calls this first, so the processor and handler key exist before any image decode can
     * post its message.
     */
    private void initHandler() {
        // QRCODE_IMAGE_RESULT is posted by the picked-image path once mScanResult is set, and on
        // load failure or cancel. It is handled through the QRSCAN_FRAGMENT handler, and the
        // waiting dialog is dismissed here.
        addEventProcessor(HandlerUtil.MessageCode.QRCODE_IMAGE_RESULT, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // checkQrCode runs before the dialog is dismissed; a null or empty mScanResult
                // ends in the no-room toast.
                checkQrCode(mScanResult);
                mDialog.dismiss();
            }
        });

        registerEventHandler(HandlerUtil.HandlerKey.QRSCAN_FRAGMENT);
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_scan_qrcode;
    }

    @Override
    protected void init() {
        initHandler();

        mBarcodeView = (BarcodeView) findViewById(R.id.zxing_barcode_surface);

        mViewFinder = (ViewfinderView) findViewById(R.id.zxing_viewfinder_view);
        // Links the viewfinder to mBarcodeView.
        mViewFinder.setCameraPreview(mBarcodeView);

        TextView textView = (TextView) rootView.findViewById(R.id.toolbar_text);
        textView.setText("扫描二维码");

        rootView.findViewById(R.id.topbar_rightbtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.topbar_leftimage).setOnClickListener(mOnClick);
        rootView.findViewById(R.id.bottom_btn).setOnClickListener(mOnClick);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Decoding continues until checkQrCode calls stopDecoding on a decoded link.
        mBarcodeView.decodeContinuous(mCallback);
        mViewFinder.setScanAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview is resumed and paused together with the fragment, so it runs only while the
        // fragment is in the foreground.
        mBarcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the handler so a late scan result from the worker thread is not delivered.
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.QRSCAN_FRAGMENT);

        // mDialog stays null until an image has been picked at least once.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or any other request code, is ignored.
        if (requestCode == REQUEST_SELECT_QRCODE && resultCode == Activity.RESULT_OK) {
            Uri uri = (Uri) data.getParcelableExtra("image_uri_key");
            // Percent escapes are decoded before the path goes to ImageLoader, so "%20" becomes a
            // space.
            String path = Uri.decode(uri.toString());
            onScanImageSelected(path);
        }
    }

    /**
     * Builds a new dialog on each call and replaces mDialog with it.
     */
    public void showDialog() {
        mDialog = new AlertDialog.Builder(mActivity).create();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_qrscan_waiting, null);
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.loading_rotate);
        view.findViewById(R.id.dialog_image).startAnimation(anim);
        // The waiting dialog cannot be closed by an outside touch; only the scan result or
        // onDestroy dismisses it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        // The width and the custom view are applied after show(), so they replace the alert's own
        // layout.
        Window window = mDialog.getWindow();
        window.getAttributes().width = mActivity.getResources().getDimensionPixelSize(R.dimen.classroom_confirm_dialog_width);
        window.setContentView(view);
    }

    public void onScanImageSelected(String path) {

        // A second pick while a decode is still running is dropped.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        showDialog();

        ImageLoader.getInstance().loadImage(path, ImageServer.options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // Decoding a full bitmap is slow, so it runs on a separate thread and reports back
                // through QRCODE_IMAGE_RESULT.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment has been detached by the time the thread runs, nothing
                        // is decoded and no message is sent; the dialog is then left for onDestroy
                        // to close.
                        if (isAdded()) {
                            Result result = scanningBitmap(loadedImage);
                            if (result != null && !TextUtils.isEmpty(result.getText())) {
                                mScanResult = result.getText();
                            } else {
                                mScanResult = "";
                            }
                            HandlerUtil.getInstance().sendMessage(
                                    HandlerUtil.HandlerKey.QRSCAN_FRAGMENT, HandlerUtil.MessageCode.QRCODE_IMAGE_RESULT);
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Load failure and cancellation still post the result so the waiting dialog is
                // dismissed.
                HandlerUtil.getInstance().sendMessage(
                        HandlerUtil.HandlerKey.QRSCAN_FRAGMENT, HandlerUtil.MessageCode.QRCODE_IMAGE_RESULT);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                HandlerUtil.getInstance().sendMessage(
                        HandlerUtil.HandlerKey.QRSCAN_FRAGMENT, HandlerUtil.MessageCode.QRCODE_IMAGE_RESULT);
            }
        });
    }

    /**
     * Copies the bitmap into an ARGB int array of width times height values, for example 800000
     * ints for a 1000x800 image. The array is binarized with HybridBinarizer and passed to
     * MultiFormatReader. Returns null for a null bitmap or when no code is found.
     */
    final Result scanningBitmap(Bitmap picBitmap) {
        if (picBitmap == null) {
            return null;
        }

        int width = picBitmap.getWidth();
        int height = picBitmap.getHeight();
        int[] pixels = new int[width * height];
        picBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bitmap is recycled once its pixels are copied, so the caller must not use it again.
        picBitmap.recycle();
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        Result result;
        try {
            result = reader.decode(binaryBitmap);
        } catch (NotFoundException e) {
            result = null;
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("result", "false");
            MobclickAgent.onEvent(mActivity, "scan_qrcode", hashMap);
        }

        return result;
    }

    /**
     * Routes decoded text. Empty text means no room. A room link stops decoding and fetches the
     * room by id. Any other text opens in the browser.
     */
    final void checkQrCode(String qr_string) {
        if (TextUtils.isEmpty(qr_string)) {
            noRoomFound();
            return;
        }

        GKLog.i(TAG, qr_string);

        // The host must be preceded by at least one character, and find() allows text around the
        // match. Text containing "classroom.example/room?room_id=42" yields room 42.
        String regex = ".+classroom\\.example/room\\?room_id=(\\d+)";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(qr_string);
        // Only the first match is used.
        if (matcher.find()) {
            // Decoding stops so that no further results arrive while the room request is in
            // flight.
            mBarcodeView.stopDecoding();

            // A digit run beyond int range makes parseInt throw NumberFormatException.
            RoomServer.getInstance().getRoomByID(false, Integer.parseInt(matcher.group(1)),
                    new DefaultBackHandler<Room>() {
                        @Override
                        public void onRequestSuccess(Room room) {
                            // A member goes to the chat when the room has a chat group id and to
                            // the post list otherwise; a non-member sees the join page.
                            if (room.is_member()) {
                                if (TextUtil.isEmpty(room.getChatgroup_id())) {
                                    PostListFragment.newInstance(room.getId()).showMe();
                                } else {
                                    ChatFragment.newInstance(room.getId()).showMe();
                                }
                            } else {
                                ClassRoomUnjoinInfoFragment.newInstance(room).showMe();
                            }

                            // The success event is sent only after the room page has been opened.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("result", "true");
                            MobclickAgent.onEvent(mActivity, "scan_qrcode", hashMap);
                        }

                        @Override
                        public void onNetError(String msg) {
                            showShortToast(msg);
                            // The scanner reads codes again after a failed lookup.
                            mBarcodeView.decodeContinuous(mCallback);
                        }

                        @Override
                        public void onRequestError(int resCode, ErrorData error) {
                            // An error response counts as no room found, and scanning starts
                            // again.
                            noRoomFound();
                            mBarcodeView.decodeContinuous(mCallback);
                        }
                    });
        } else {
            // Maybe Url. The scanner stops here too, and onStart starts it again on the way back.
            mBarcodeView.stopDecoding();
            BrowserFragment.newInstance(qr_string).showMe();
        }
    }

    final void noRoomFound() {
        // The toast appears only when ClickableCheck.checkClickable() returns true, but the
        // failed-scan event is sent every time.
        if (ClickableCheck.checkClickable()) {
            Toast.makeText(mActivity, "没有找到自习室", Toast.LENGTH_SHORT).show();
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("result", "false");
        MobclickAgent.onEvent(mActivity, "scan_qrcode", hashMap);
    }
}
