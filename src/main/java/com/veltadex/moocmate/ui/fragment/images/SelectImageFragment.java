/*
 * Shows the device's external MediaStore images in a three-column grid and lets the user pick from
 * it according to a mode read from the host activity. A CursorLoader queries all images newest
 * first. onLoadFinished groups the result by parent directory into folders, puts an all-images
 * folder at index 0 and points the grid at it. The bottom bar opens a popup listing those folders,
 * and picking one swaps the grid's data set. Grid taps reach a mode-specific callback that either
 * sends a message to the activity's handler, adds to the activity's selection list and finishes,
 * or launches the camera. The top-bar label is recomputed from the size of that selection list.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.core.util.UriUtil;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.adapter.SelectImageAdapter;
import com.veltadex.moocmate.ui.adapter.SelectImageFolderAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid picker for MediaStore images, grouped by parent folder and switchable through a bottom-bar
 * popup. SELECT_IMAGES allows several picks confirmed from the top bar, SELECT_AVATAR hands each
 * picked or captured image to the activity, and SELECT_QRCODE takes one image and finishes.
 */
public class SelectImageFragment extends BaseFragment {

    private static final String TAG = SelectImageFragment.class
            .getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the camera capture started by either
     * onCameraClicked.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 0x99;

    /**
     * Name given to the folder holding every loaded image; that folder is rebuilt under this name
     * on each load and listed first in the popup.
     */
    private static final String SELECT_IMAGE_FOLDER_DEFAULT = "全部图片";

    /**
     * Loader id passed to initLoader in onActivityCreated; onCreateLoader answers it with the
     * unfiltered all-images query.
     */
    private static final int LOADER_ID_ALL = 0x2766;

    /**
     * onCreateLoader answers this id with a query limited to paths containing the "path" string
     * from the loader's arguments.
     */
    private static final int LOADER_ID_FOLDER = 0x271A;

    /**
     * Every image from the last load, in cursor order (newest first); cleared and refilled on each
     * onLoadFinished.
     */
    ArrayList<Uri> mTotalImages = new ArrayList<>();

    /**
     * The host activity's selection list, fetched in init; captured photos and QR picks are added
     * to it here, and its size drives the top-bar label.
     */
    ArrayList<Uri> mSelectImages;

    /**
     * MediaStore row inserted just before the camera is launched and passed as EXTRA_OUTPUT; a
     * successful capture may swap it for a file Uri, while a cancelled one has its row deleted.
     */
    Uri mCaptureImageUri;

    RecyclerView mGridRecyclerView;
    SelectImageAdapter mAdapter;

    TextView mBottomText;
    PopupWindow mPopupWindow;
    SelectImageFolderAdapter mFolderAdapter;
    /**
     * Folder built last in onLoadFinished from every image; setShowCamera compares against it by
     * reference.
     */
    SelectImageFolderAdapter.ImageFolder mDefaultFolder;
    /**
     * Folder currently shown; the folder callback compares against it by reference, so picking the
     * same folder again only closes the popup.
     */
    SelectImageFolderAdapter.ImageFolder mSelectImageFolder;
    /**
     * Popup folder list: the all-images folder first, then parent directories in the order they
     * first appear in the cursor.
     */
    ArrayList<SelectImageFolderAdapter.ImageFolder> mImageFolders = new ArrayList<>();
    /**
     * The list the grid shows, aliased to the current folder's image list; onImageClicked computes
     * the tapped index within it.
     */
    ArrayList<Uri> mCurrDisImages;
    private SelectImageAdapter.OnImageSelectCallback mImageCallback;
    private int mMaxSelectImageCount = ImageServer.MAX_SELECT_IMAGE_COUNT;

    private TextView mTopbarBtn;

    /**
     * Placeholder until init replaces it with the activity's mode, before any callback or view is
     * built from it.
     */
    private int mMode = SelectImageActivity.SELECT_IMAGES;

    private HashMap<String, List<Uri>> folderCache = new HashMap<>();

    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_leftimage:
                    mActivity.finish();
                    break;
                case R.id.topbar_rightbtn:
                    ((SelectImageActivity) mActivity).setResult();
                    mActivity.finish();
                    break;
                // The folder adapter and popup are created only by initPopupWindow, which runs
                // after a load, hence the null checks; the shown folder is marked before the list
                // appears.
                case R.id.post_selectimage_bottombar_btn:
                    if (mFolderAdapter != null) {
                        mFolderAdapter.setCurrFolder(mSelectImageFolder);
                        mFolderAdapter.notifyDataSetChanged();
                    }
                    if (mPopupWindow != null) {
                        mPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                        mPopupWindow.showAsDropDown(
                                rootView.findViewById(R.id.post_selectimage_bottombar),
                                0,
                                0);
                    }
                    // Dims the grid while the popup is open; the dismiss listener set in
                    // initPopupWindow restores full alpha.
                    mGridRecyclerView.setAlpha(0.3f);
                    break;
                default:
                    break;
            }
        }
    };

    private SelectImageFolderAdapter.OnFolderSelectCallback mFolderCallback
            = new SelectImageFolderAdapter.OnFolderSelectCallback() {
        @Override
        public void onFolderSelected(SelectImageFolderAdapter.ImageFolder f) {
            // Reference comparison: re-picking the folder already shown skips the rebuild and only
            // dismisses the popup.
            if (f != mSelectImageFolder) {
                mSelectImageFolder = f;
                mCurrDisImages = f.getImages();
                // Recomputed on every folder change because the camera cell belongs only to the
                // all-images folder.
                setShowCamera(mAdapter, mSelectImageFolder);
                mAdapter.setDataSet(mCurrDisImages);
                mAdapter.notifyDataSetChanged();
                mBottomText.setText(f.getName());
            }

            mPopupWindow.dismiss();
        }
    };

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_selectimage;
    }

    @Override
    protected void init() {
        // The selection list and mode are read first: the callback switch and initView both branch
        // on mMode, and initView's updateTopBarBtn reads mSelectImages.
        mSelectImages = ((SelectImageActivity) getActivity()).getSelectImages();
        mMode = ((SelectImageActivity) getActivity()).getSelectMode();

        // mImageCallback has to exist before initView passes it to the adapter's constructor.
        initImageSelectCallback();

        initView();

        initHandler();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Scroll listeners are removed here and a new pause listener is added in onStart, so they
        // don't pile up across restarts; resuming the loader keeps it from staying paused if the
        // fragment stopped mid-scroll.
        if (mGridRecyclerView != null) {
            mGridRecyclerView.clearOnScrollListeners();
            ImageLoader.getInstance().resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the grid and the top-bar count each time the fragment becomes visible.
        mAdapter.notifyDataSetChanged();
        updateTopBarBtn();
        addPauseLoadScrollListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        // Undoes the registerEventHandler call made in initHandler under the same key.
        HandlerUtil.getInstance().removeHandler(
                HandlerUtil.HandlerKey.SELECT_IMAGE_FRAGMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Resolves the inserted content Uri to a file path; when one comes back the Uri
                // becomes a file Uri, the same form the loader produces for grid images.
                String path = UriUtil.getPath(mActivity, mCaptureImageUri);
                if (!TextUtil.isEmpty(path)) {
                    mCaptureImageUri = Uri.fromFile(new File(path));
                }

                // SELECT_IMAGES adds the photo to the selection and finishes at once. SELECT_AVATAR
                // sends it under "image_uri_key" with GOTO_SETTINGS_AVATARDETAIL, the same message a
                // grid tap sends in that mode.
                if (mMode == SelectImageActivity.SELECT_IMAGES) {

                    mSelectImages.add(mCaptureImageUri);

                    ((SelectImageActivity) mActivity).setResult();
                    mActivity.finish();
                } else if (mMode == SelectImageActivity.SELECT_AVATAR) {

                    Message msg = new Message();
                    msg.what = HandlerUtil.MessageCode.GOTO_SETTINGS_AVATARDETAIL;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("image_uri_key",
                            mCaptureImageUri);
                    msg.setData(bundle);

                    HandlerUtil.getInstance().sendMessage(
                            HandlerUtil.HandlerKey.SELECT_IMAGE_ACTIVITY, msg);
                }
            } else {
                // Reached only after onCameraClicked, since QR mode has no camera cell; the
                // placeholder row inserted for the capture is removed when no photo was kept.
                if (mActivity != null) {
                    mActivity.getContentResolver().delete(mCaptureImageUri, null,
                            null);
                }
            }
        }
    }

    /**
     * Updates the top-bar label limit at any time, but the adapter receives the value only when
     * initView constructs it, so later calls leave the adapter's limit unchanged.
     */
    public void setMaxSelectImageCount(int n) {
        mMaxSelectImageCount = n;
    }

    private void initView() {
        rootView.findViewById(R.id.topbar_leftimage).setOnClickListener(
                mOnClick);

        mGridRecyclerView = (RecyclerView) rootView
                .findViewById(R.id.post_selectimage_recyclerview);
        mGridRecyclerView.setHasFixedSize(true);
        // Three columns; ItemSpacing supplies the gaps between cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 3);
        mGridRecyclerView.setLayoutManager(gridLayoutManager);
        mGridRecyclerView.addItemDecoration(new SelectImageAdapter.ItemSpacing(mActivity));
        mTopbarBtn = (TextView) rootView.findViewById(R.id.topbar_rightbtn);
        mTopbarBtn.setOnClickListener(mOnClick);
        // Only SELECT_IMAGES is multi-select and keeps the top-bar confirm button; the other modes
        // act on a single tap.
        boolean isMultiMode = false;
        if (mMode == SelectImageActivity.SELECT_IMAGES) {
            isMultiMode = true;
        } else {
            mTopbarBtn.setVisibility(View.GONE);
        }

        mBottomText = (TextView) rootView
                .findViewById(R.id.post_selectimage_bottombar_text);

        rootView.findViewById(R.id.post_selectimage_bottombar_btn)
                .setOnClickListener(mOnClick);
        rootView.findViewById(R.id.post_selectimage_bottombar)
                .setOnClickListener(mOnClick);

        // Starts with an empty list; onLoadFinished swaps in the all-images folder's list once the
        // cursor arrives.
        mAdapter = new SelectImageAdapter(mActivity, new ArrayList<Uri>(), mMaxSelectImageCount, isMultiMode,
                mImageCallback);

        // Before the first load mDefaultFolder is still null and so is the argument. The check
        // therefore passes and the camera cell shows unless the mode is SELECT_QRCODE.
        setShowCamera(mAdapter, mDefaultFolder);

        mGridRecyclerView.setAdapter(mAdapter);
        updateTopBarBtn();
    }

    /**
     * The camera cell appears only in the all-images folder and never in SELECT_QRCODE mode.
     */
    final void setShowCamera(SelectImageAdapter adapter, SelectImageFolderAdapter.ImageFolder f) {
        // Reference equality: a directory folder is never treated as the default, even if it holds
        // the same images.
        if (f == mDefaultFolder
                && mMode != SelectImageActivity.SELECT_QRCODE)
            adapter.setShowCamera(true);
        else
            adapter.setShowCamera(false);
    }

    private void initHandler() {
        // SETTINGS_LOADIMAGE redraws the grid from the current folder's list and rebuilds the folder
        // popup.
        addEventProcessor(HandlerUtil.MessageCode.SETTINGS_LOADIMAGE,
                new EventProcessor() {
                    @Override
                    public void process(Message msg) {
                        mAdapter.setDataSet(mCurrDisImages);
                        mAdapter.notifyDataSetChanged();
                        // Rebuilds the popup so it reflects the current mImageFolders, replacing
                        // mPopupWindow and mFolderAdapter with new instances.
                        initPopupWindow();
                    }
                });
        registerEventHandler(HandlerUtil.HandlerKey.SELECT_IMAGE_FRAGMENT);
    }

    final void initPopupWindow() {
        int h = mActivity.getResources().getDimensionPixelSize(
                R.dimen.item_selectfolder_heigh);
        int n = mImageFolders.size();
        // One row height per folder, capped at five rows: 3 folders give 3 rows, while 12 folders
        // give 5 rows and the list scrolls. After a load n is at least 1, because the all-images
        // folder is always added.
        h = h * (n >= 5 ? 5 : n);
        View contentView = LayoutInflater.from(mActivity).inflate(
                R.layout.fragment_select_imagefolder, null);

        // Focusable popup; the transparent background lets an outside touch or the back key
        // dismiss it.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, h, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(mActivity
                .getResources().getColor(android.R.color.transparent)));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mGridRecyclerView.setAlpha(1f);
            }
        });


        RecyclerView folderListView = (RecyclerView) contentView
                .findViewById(R.id.select_folder_recyclerview);
        folderListView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        folderListView.setLayoutManager(linearLayoutManager);
        // Folder taps go to mFolderCallback, which swaps the grid's data set and dismisses this
        // popup.
        mFolderAdapter = new SelectImageFolderAdapter(mActivity, mImageFolders,
                mFolderCallback);
        folderListView.setAdapter(mFolderAdapter);
    }

    final void updateTopBarBtn() {

        // With a limit of 9 and two picks the label reads "完成2/9" and is tappable; with none
        // picked it reads "完成" at half alpha and ignores taps.
        if (mSelectImages.size() != 0) {
            mTopbarBtn.setText("完成" + mSelectImages.size() + "/"
                    + mMaxSelectImageCount);
            mTopbarBtn.setAlpha(1f);
            mTopbarBtn.setClickable(true);
        } else {
            mTopbarBtn.setText("完成");
            mTopbarBtn.setAlpha(0.5f);
            mTopbarBtn.setClickable(false);
        }
    }

    boolean folderInit = false;


    private void initImageSelectCallback() {
        switch (mMode) {
            // Multi-select: a capture joins the selection, a tap opens the detail screen over the
            // current folder, and toggling a cell only refreshes the top-bar count.
            case SelectImageActivity.SELECT_IMAGES:
                mImageCallback = new SelectImageAdapter.OnImageSelectCallback() {
                    @Override
                    public void onCameraClicked() {
                        // A placeholder MediaStore row is inserted first so the camera writes into
                        // it via EXTRA_OUTPUT; onActivityResult then keeps or deletes it.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DESCRIPTION,
                                "Image capture by MOOCMATE");
                        mCaptureImageUri = mActivity.getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mCaptureImageUri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                        startActivityForResult(intent,
                                REQUEST_CODE_CAPTURE_IMAGE);
                    }

                    @Override
                    public void onImageClicked(Uri u) {
                        Message msg = new Message();
                        msg.what = HandlerUtil.MessageCode.GOTO_SELECTIMAGE_DETAIL;
                        Bundle bundle = new Bundle();
                        // The whole current folder list plus the tapped index is sent so the
                        // detail screen works over the same images; indexOf gives -1 if u is not
                        // in the list.
                        bundle.putParcelableArrayList(
                                "image_list_uri_key",
                                mCurrDisImages);
                        bundle.putInt("image_index_key",
                                mCurrDisImages.indexOf(u));
                        msg.setData(bundle);

                        HandlerUtil.getInstance().sendMessage(
                                HandlerUtil.HandlerKey.SELECT_IMAGE_ACTIVITY,
                                msg);
                    }

                    @Override
                    public void onImageSelected(Uri u) {
                        updateTopBarBtn();
                    }
                };
                break;

            // QR mode never shows the camera cell, so onCameraClicked and onImageSelected are left
            // empty; a single tap adds the image and ends the activity.
            case SelectImageActivity.SELECT_QRCODE:
                mImageCallback = new SelectImageAdapter.OnImageSelectCallback() {
                    @Override
                    public void onCameraClicked() {
                    }

                    @Override
                    public void onImageClicked(Uri u) {
                        mSelectImages.add(u);
                        ((SelectImageActivity) mActivity).setResult();
                        mActivity.finish();
                    }

                    @Override
                    public void onImageSelected(Uri u) {
                    }
                };
                break;

            // Avatar mode never touches mSelectImages; a grid tap forwards just that one Uri to
            // the activity's handler.
            case SelectImageActivity.SELECT_AVATAR:
                mImageCallback = new SelectImageAdapter.OnImageSelectCallback() {
                    @Override
                    public void onCameraClicked() {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DESCRIPTION,
                                "Image capture by MOOCMATE");
                        mCaptureImageUri = mActivity.getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mCaptureImageUri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                        startActivityForResult(intent,
                                REQUEST_CODE_CAPTURE_IMAGE);
                    }

                    @Override
                    public void onImageClicked(Uri u) {
                        Message msg = new Message();
                        msg.what = HandlerUtil.MessageCode.GOTO_SETTINGS_AVATARDETAIL;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("image_uri_key", u);
                        msg.setData(bundle);

                        HandlerUtil.getInstance().sendMessage(
                                HandlerUtil.HandlerKey.SELECT_IMAGE_ACTIVITY,
                                msg);
                    }

                    @Override
                    public void onImageSelected(Uri u) {
                    }
                };
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader runs under the activity's LoaderManager, and a CursorLoader re-delivers
        // through onLoadFinished when the queried data changes.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID_ALL, null, loaderCallbacks);
    }

    LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: index 0 is the file path and index 2 the date added used for
        // sorting, and the code reads columns by these indices.
        private final String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            if (id == LOADER_ID_ALL) {
                // No selection clause: every external image, newest first.
                return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[2] + " DESC");

            } else if (id == LOADER_ID_FOLDER) {
                // The LIKE pattern wraps the path in %, so any path containing it matches,
                // including ones in subdirectories.
                String folderPath = args.getString("path");

                // the folder path is passed as an argument so quotes in it cannot break the query
                return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        IMAGE_PROJECTION[0] + " like ?", new String[]{"%" + folderPath + "%"}, IMAGE_PROJECTION[2] + " DESC");
            }
            // Ids other than the two above get no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                GKLog.i("loader", "size=" + data.getCount());
                // With an empty cursor the loop is skipped. The block below still runs, so the
                // "全部图片" entry is always built, then from no images.
                mTotalImages.clear();
                // Both lists are rebuilt from scratch on every delivery, so a re-query after a
                // MediaStore change does not duplicate entries.
                mImageFolders.clear();
                if (data.getCount() > 0) {

                    data.moveToFirst();

                    HashMap<String, SelectImageFolderAdapter.ImageFolder> hash = new HashMap<>();
                    SelectImageFolderAdapter.ImageFolder imageFol = null;
                    File parentFile;

                    do {
                        String path = data.getString(data
                                .getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                        data.getString(data
                                .getColumnIndexOrThrow(IMAGE_PROJECTION[1]));

                        // Grid items are file Uris built from the DATA path, not content Uris.
                        Uri imageUri = Uri.fromFile(new File(path));

                        mTotalImages.add(imageUri);

                        parentFile = new File(path).getParentFile();

                        // Folders are keyed by absolute parent path, so /a/Camera and /b/Camera
                        // give two separate entries, both named Camera.
                        if (!hash.containsKey(parentFile.getAbsolutePath())) {

                            imageFol = new SelectImageFolderAdapter.ImageFolder();
                            imageFol.setName(parentFile.getName());
                            hash.put(parentFile.getAbsolutePath(), imageFol);
                            mImageFolders.add(imageFol);
                        }

                        // Images land in their folder in cursor order, so each folder is also
                        // newest first.
                        hash.get(parentFile.getAbsolutePath()).getImages()
                                .add(imageUri);
                    } while (data.moveToNext());
                }
                {
                    SelectImageFolderAdapter.ImageFolder f = new SelectImageFolderAdapter.ImageFolder();
                    f.setName(SELECT_IMAGE_FOLDER_DEFAULT);
                    f.getImages().addAll(mTotalImages);
                    // Inserted at index 0 after the loop so it heads the popup list ahead of every
                    // directory folder.
                    mImageFolders.add(0, f);
                    mDefaultFolder = f;
                    // Each load resets the shown folder to this new all-images folder, dropping
                    // any folder picked earlier.
                    mSelectImageFolder = mDefaultFolder;
                    mCurrDisImages = mDefaultFolder.getImages();
                    mAdapter.setDataSet(mCurrDisImages);
                    mAdapter.notifyDataSetChanged();

                    // Rebuilt because the popup height depends on the new folder count.
                    initPopupWindow();

                    folderInit = true;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    private void addPauseLoadScrollListener() {
        if (mGridRecyclerView != null) {
            mGridRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Image loading pauses while the list is dragged or settling and resumes once
                    // scrolling goes idle.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            imageLoader.resume();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            imageLoader.pause();
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            imageLoader.pause();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }
}
