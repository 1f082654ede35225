/*
 * Shows a set of images full screen in a swipeable pager, with a dot per image and a button that
 * downloads an image's full-size file. The arguments supply either URI strings, which
 * initImageItems turns into ImageItem entries, or a single ImageItem. The adapter inflates one of
 * two page layouts per item, and its page-change callback keeps currentPos, the dots and the
 * button in step. The button's download writes to the image cache and reports progress on the
 * button text; when it finishes, the item's fileUri is set and the matching page is redrawn. A
 * long press offers saving the image, plus opening a QR code link once one is decoded from the
 * bitmap.
 */
package com.veltadex.moocmate.ui.fragment.post;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.image.ImageManager;
import com.veltadex.moocmate.core.image.task.ImageDownloadTask;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.MD5Util;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.widget.LongImageView;
import com.veltadex.moocmate.ui.widget.ScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailFragment extends BaseFragment {

    private static final String TAG = "ImageDetailFragment";

    ViewPager viewPager;
    private LinearLayout dotContainer;
    private ImagesAdapter pagerAdapter;
    TextView showOriginalBtn;
    // The button's own listener, put back once a download ends
    View.OnClickListener loadOriginalClick;

    /**
     * Index in this list is both the pager position and the dot index; every lookup by currentPos
     * or position relies on that.
     */
    private List<ImageItem> imageSources;
    private DisplayImageOptions options;
    /**
     * Shared by the button listener, the download callbacks and onPageSelected; it always names
     * the page the button currently describes.
     */
    int currentPos;

    /**
     * currentItem is stored unchecked and later used as a list index, so it must lie within
     * imageUris.
     */
    public static ImageDetailFragment newInstance(final ArrayList<String> imageUris, int currentItem) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("images", imageUris);
        args.putInt("select_position", currentItem);
        fragment.setArguments(args);
        return fragment;
    }

    public static ImageDetailFragment newInstance(final ArrayList<String> imageUris) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("images", imageUris);
        args.putInt("select_position", 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No select_position is stored here, so init falls back to 0, which is the only valid index
     * for this single-item list.
     */
    public static ImageDetailFragment newInstance(ImageItem item) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("image_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_image_detail;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void init() {
        // set empty list
        Bundle bundle = getArguments();
        // The list is built before any view work because the dot loop, the adapter and
        // checkShowOriginalBtn all read its size or entries.
        imageSources = new ArrayList<>();
        if (bundle != null) {
            // The single-item form takes precedence; when image_item is present, any images list
            // in the same bundle is ignored.
            if (bundle.containsKey("image_item")) {
                ImageItem item = bundle.getParcelable("image_item");
                imageSources.add(item);
            } else {
                ArrayList<String> imageUris = bundle.getStringArrayList("images");
                initImageItems(imageUris);
            }
            currentPos = bundle.getInt("select_position", 0);
        } else {
            imageSources = new ArrayList<>();
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        dotContainer = (LinearLayout) rootView.findViewById(R.id.dot_indicator_container);
        showOriginalBtn = (TextView) rootView.findViewById(R.id.load_original_pic_btn);

        loadOriginalClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                GKLog.i(TAG, "what 点击加载原图");
                LoadOriginalImage(currentPos);

            }
        };
        showOriginalBtn.setOnClickListener(loadOriginalClick);

        // One dot per image, so dotContainer's child index lines up with page position when
        // onPageSelected updates it.
        for (int i = 0; i < imageSources.size(); i++) {
            View dot = new View(mActivity);
            int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_padding);
            int size = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = padding;
            lp.rightMargin = padding;
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.image_detail_dot_indicator);
            // The active drawable replaces the plain one just set, so exactly one dot starts
            // highlighted.
            if (i == currentPos) {
                dot.setBackgroundResource(R.drawable.image_detail_dot_indicator_active);
            }
            dotContainer.addView(dot);
        }

        // The adapter is also the page-change listener. setCurrentItem runs after both are
        // attached so the pager opens on the requested page.
        pagerAdapter = new ImagesAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        viewPager.setCurrentItem(currentPos);

        // The button check runs last and needs imageSources to hold an entry at currentPos, or get
        // throws.
        initImageLoader();

        // 检查是否需要显示查看大图按钮
        checkShowOriginalBtn(currentPos);
    }

    /**
     * Each URI becomes an ImageItem whose fileUri points at an already-cached copy when one
     * exists, which is what hides the button later.
     */
    private void initImageItems(ArrayList<String> imageUris) {
        for (int i = 0; i < imageUris.size(); i++) {
            ImageItem item = new ImageItem();
            item.netUri = imageUris.get(i);

            // 七牛参数
            ImageUtil.getImageInfoFromQiniuUrl(item.netUri, item);

            // If MD5 is unavailable, md5 stays null and that null is passed to findLocalPath.
            String md5 = null;
            try {
                md5 = MD5Util.getMD5(item.netUri);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            item.fileUri = ImageManager.getInstance().findLocalPath(md5);
            // This call must follow the info parse above, since it reads the width and height that
            // parse filled into item.
            item.thumbNetUri = ImageUtil.getImageWeiboQiniuUrl(item.netUri, item.width, item.height);
            item.thumbFileUri = null;
            imageSources.add(item);
        }
    }

    // 检查是否需要显示查看原图按钮
    private void checkShowOriginalBtn(int pos) {
        // The button appears only for items where isImageWeibo holds and no local file is known
        // yet; downloaded items keep it hidden.
        ImageItem item = imageSources.get(pos);
        if (ImageUtil.isImageWeibo(item) && TextUtils.isEmpty(item.fileUri)) {
            if (showOriginalBtn != null) {
                showOriginalBtn.setVisibility(View.VISIBLE);
                showOriginalBtn.setText(getSizeString(item.fileSize));
            }
        } else {
            if (showOriginalBtn != null) {
                showOriginalBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: 2,097,152 bytes exceeds 921,600, so the label shows 2.00M; 512,000 bytes shows 500K
     * through integer division; 0 means the size is unknown and yields the bare label.
     */
    private String getSizeString(int fileSize) {

        if (fileSize == 0) {
            return "查看大图";
        } else if (fileSize > 1024 * 900) {
            // Sizes above 900K switch to megabytes with two decimals, so values just under 1M do
            // not appear as 900-something K.
            return String.format("查看大图 (%.2fM)", ((float) fileSize / 1024 / 1024));
        } else {
            return String.format("查看大图 (%dK)", fileSize / 1024);
        }
    }

    /**
     * Built in init but not read anywhere in this file.
     */
    private void initImageLoader() {
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
    }

    /**
     * 加载原始图片
     */
    public void LoadOriginalImage(final int position) {

        // Position is captured, rather than read from currentPos later, so the result lands on the
        // image that was requested even if the user swipes away.
        final ImageItem item = imageSources.get(position);
        String md5 = null;
        try {
            md5 = MD5Util.getMD5(item.netUri);
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the current time in milliseconds becomes the file name, so each such
            // download gets a fresh name instead of reusing a cache entry.
            md5 = String.valueOf(System.currentTimeMillis());
        }
        // The same MD5-of-netUri name that initImageItems looks up through findLocalPath, so a
        // finished download is found on the next open.
        final String filePath = ImageManager.getInstance().getCacheDir() + File.separator + md5;
        ImageDownloadTask task = new ImageDownloadTask(item.netUri, filePath, new
                ImageManager.ProgressListener<InputStream>() {

                    // Bound to the main looper, so posted runnables touch views on the UI thread.
                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void start() {

                        // A no-op listener replaces the button's click handler once the download
                        // starts, so further taps do not queue another download of the same image;
                        // done and failed put the handler back.
                        findViewById(R.id.load_original_pic_btn).setOnClickListener(new
                                View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                    }

                    @Override
                    public void progress(int taskId, final int progress, final int total) {
                        // Example: 512 of 2048 gives 512/2048*100 = 25.0 and the text "25.0%";
                        // when progress equals total, a done label replaces the percentage.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (progress == total) {
                                    ((TextView) findViewById(R.id.load_original_pic_btn)).setText
                                            ("完成");
                                } else {
                                    ((TextView) findViewById(R.id.load_original_pic_btn)).setText
                                            (String.format("%.1f", (float) progress / (float)
                                                    total * 100) + "%");
                                }
                            }
                        });
                    }

                    @Override
                    public void failed() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The button takes taps again and shows the shown page's label.
                                showOriginalBtn.setOnClickListener(loadOriginalClick);
                                // Rechecking currentPos rather than position shows the label of
                                // whatever page is on screen now.
                                checkShowOriginalBtn(currentPos);
                                showShortToast("原图加载失败");
                            }
                        });
                    }

                    @Override
                    public void done(InputStream result) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Setting fileUri makes checkShowOriginalBtn hide the button
                                // for this item from now on, and lets long-press saving copy
                                // the downloaded file, whichever page is shown by now.
                                item.fileUri = filePath;
                                // Child index is not page position: each page carries its
                                // position as its tag (instantiateItem).
                                for (int i = 0; i < viewPager.getChildCount(); i++) {
                                    View page = viewPager.getChildAt(i);
                                    // Every attached child carrying this position as its tag is
                                    // redrawn, so a page kept alive by destroyItem is updated too.
                                    if (Integer.valueOf(position).equals(page.getTag())) {
                                        View image = page.findViewById(R.id.image);
                                        if (image instanceof ScaleImageView) {
                                            ((ScaleImageView) image).drawImageItem(item);
                                        }

                                        if (image instanceof LongImageView) {
                                            ((LongImageView) image).setImageItem(item);
                                        }
                                    }
                                }
                                // Restores the real listener that start swapped out.
                                showOriginalBtn.setOnClickListener(loadOriginalClick);
                                // The shown page's button: hidden if it is this one.
                                checkShowOriginalBtn(currentPos);
                            }
                        });

                    }
                });
        // The download begins only when the image manager runs the task; the listener above drives
        // all UI updates from then on.
        ImageManager.getInstance().loadTask(task);
    }

    /**
     * Shared by every page's image view; single tap closes the viewer, long press opens the save
     * dialog.
     */
    private ScaleImageView.OnImageClickListener onClick = new ScaleImageView.OnImageClickListener
            () {

        @Override
        public void onClick(View v) {
            // Popping the back stack removes this fragment, which is how a tap exits the viewer.
            mActivity.getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onDoubleClick(View v) {
        }

        @Override
        public void onLongClick(View v, final ImageItem imageItem) {

            // A bitmap is taken only from ScaleImageView pages, and the cast expects a
            // BitmapDrawable; for long-image pages it stays null, which also skips the QR scan
            // below.
            Bitmap bitmap = null;
            if (v instanceof ScaleImageView) {
                bitmap = ((BitmapDrawable) ((ScaleImageView) v).getDrawable()).getBitmap();
            }

            final SimpleListDialog dialog = new SimpleListDialog(mActivity,
                    SimpleListDialog.SelectMode.NORMAL, new String[]{"保存图片"});
            final Bitmap finalBitmap = bitmap;
            dialog.setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {

                @Override
                public void onButtonClick(Dialog dialog, Bundle data) {

                    dialog.dismiss();
                    // Position 0 is the save entry; position 1 exists only after a QR result has
                    // added the second entry.
                    switch (data.getInt("position", 0)) {
                        case 0:
                            String fileName = DeviceControl.FOLDER_NAME_IMAGE + System
                                    .currentTimeMillis() + ".jpg";
                            // For items with a downloaded file, the file itself is copied;
                            // otherwise the on-screen bitmap is saved. The name uses the current
                            // time in milliseconds, so repeated saves do not collide.
                            if (ImageUtil.isImageWeibo(imageItem) && !TextUtils.isEmpty
                                    (imageItem.fileUri)) {
                                ImageUtil.saveToLocal(mActivity, imageItem.fileUri, fileName);
                            } else {
                                ImageUtil.saveToLocal(mActivity, finalBitmap, fileName);
                            }
                            break;
                        // Opens the link held in curURLString, which the QR success callback set
                        // before adding this entry.
                        case 1:
                            // 查看URL
                            BrowserFragment.newInstance(curURLString).showMe();
                            break;
                        default:
                            break;
                    }
                }
            });
            dialog.show();
            // 寻找QRCode
            if (finalBitmap != null) {
                // The scan runs after the dialog is shown, and its result is posted to the UI
                // thread to update that same open dialog.
                ImageUtil.parseQRCodeURL(finalBitmap, new DefaultBackHandler<String>() {

                    @Override
                    public void onRequestSuccess(final String result) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Stored on the fragment, not in the dialog, so entry 1's click
                                // reads the latest decoded link.
                                curURLString = result;
                                String[] items = {"保存图片", "识别图中二维码"};
                                dialog.updateListItem(items);
                            }
                        });
                    }

                    @Override
                    public void onRequestError(int errorCode, final ErrorData errorData) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Cleared so a link from an earlier long press is not opened for
                                // this image.
                                curURLString = "";
                                showShortToast(errorData.getMessage());
                            }
                        });
                    }
                });
            }
        }
    };
    /**
     * Holds the most recent decoded QR link across long presses; empty or null when none was
     * found.
     */
    String curURLString;

    /**
     * Serves pages straight from imageSources and also handles page changes, so it is the one
     * place where the selection drives currentPos, the dots and the button.
     */
    private class ImagesAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return imageSources.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageItem item = imageSources.get(position);
            View view = null;
            // Items passing isImageWeibo get the long-image layout; all others get the zoomable
            // ScaleImageView layout.
            if (ImageUtil.isImageWeibo(item)) {
                // 长图
                view = LayoutInflater.from(mActivity).inflate(R.layout.item_image_detail_long,
                        null);
                LongImageView imageView = (LongImageView) view.findViewById(R.id.image);
                imageView.setImageItem(item);
                imageView.setClickListener(onClick);
            } else {
                view = LayoutInflater.from(mActivity).inflate(R.layout.item_image_detail, null);
                ScaleImageView imageView = (ScaleImageView) view.findViewById(R.id.image);
                imageView.setClickListener(onClick);
                imageView.setImageItem(item);
            }

            // The same view is returned as the page key, which isViewFromObject compares by
            // identity. The tag lets a finished download find this position's page.
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages stay attached until the pager holds more than six children; only then is the
            // page being destroyed removed.
            if (container.getChildCount() > 6) {
                container.removeView((View) object);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Updated before the button check so a later tap or download callback reads this
            // page's index.
            currentPos = position;
            // Every dot is reset first, then the selected one is highlighted, so exactly one dot
            // stays active whatever the previous page was.
            for (int i = 0; i < dotContainer.getChildCount(); i++) {
                dotContainer.getChildAt(i).setBackgroundResource(R.drawable
                        .image_detail_dot_indicator);
                if (position == i) {
                    dotContainer.getChildAt(i).setBackgroundResource(R.drawable
                            .image_detail_dot_indicator_active);
                }
            }
            // 检查是否需要显示查看原图按钮
            checkShowOriginalBtn(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
