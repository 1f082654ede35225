/*
 * Lists image folders in a RecyclerView, with each row showing the folder name, its image count, a
 * thumbnail of its first image and a mark on the current folder. The current folder is held in
 * mCurrFolder and matched by reference. It is set either through setCurrFolder or when a row is
 * tapped, and the tap is passed on to OnFolderSelectCallback.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectImageFolderAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private final List<ImageFolder> mImageFolders;

    private ImageLoader mImageLoader;


    public interface OnFolderSelectCallback {
        void onFolderSelected(ImageFolder imageFolder);
    }

    /**
     * A folder is a name plus a list of image URIs, both filled in by whoever builds the folder
     * list.
     */
    public static class ImageFolder {
        private String mName;   //图片夹名

        /**
         * 该图夹中所有图片的Uri
         */
        private ArrayList<Uri> mImages = new ArrayList<>();

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        /**
         * Returns the folder's own list, so adding to the returned list changes the folder.
         */
        public ArrayList<Uri> getImages() {
            return mImages;
        }
    }

    /**
     * This is compared with == in onBindViewHolder, so only the same ImageFolder instance gets the
     * mark, not one that merely looks equal.
     */
    ImageFolder mCurrFolder;

    OnFolderSelectCallback mCallback;

    public static class ImageFolderHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView folderIcon;
        TextView folderTitle;
        TextView folderImageCount;
        ImageView folderMark; //选择标记

        public ImageFolderHolder(View v) {
            super(v);
            itemView = v;
            folderIcon = (ImageView) v.findViewById(R.id.post_folder_image);
            folderTitle = (TextView) v.findViewById(R.id.post_folder_text);
            folderImageCount = (TextView) v.findViewById(R.id.post_folder_image_count);
            folderMark = (ImageView) v.findViewById(R.id.post_folder_mark);

        }
    }


    public SelectImageFolderAdapter(Context context, List<ImageFolder> imageFolderList, OnFolderSelectCallback callback) {
        mImageFolders = imageFolderList;
        mContext = context;
        mCallback = callback;

        initImageLoader();
    }

    private void initImageLoader() {
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_selectimagefolder, parent, false);

        return new ImageFolderHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageFolderHolder folderHolder = (ImageFolderHolder) holder;
        final ImageFolder folder = mImageFolders.get(position);
        folderHolder.folderTitle.setText(folder.getName());
        // The count is concatenated into a String because setText with an int would look it up as
        // a string resource id.
        folderHolder.folderImageCount.setText(folder.getImages().size() + "");

        // The first URI, percent-decoded, serves as the thumbnail; an empty folder makes no load
        // call.
        if (folder.getImages().size() > 0) {
            String url = Uri.decode(folder.getImages().get(0).toString());

            mImageLoader.displayImage(url, folderHolder.folderIcon);
        }


        if (folder == mCurrFolder) {
            folderHolder.folderMark.setVisibility(View.VISIBLE);
        } else {
            folderHolder.folderMark.setVisibility(View.GONE);
        }

        folderHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before the folder is recorded as current, and the mark itself
                // changes only on each row's next bind.
                mCallback.onFolderSelected(folder);
                mCurrFolder = folder;
            }
        });

    }


    @Override
    public int getItemCount() {
        return mImageFolders.size();
    }


    public void setCurrFolder(ImageFolder curr) {
        mCurrFolder = curr;
    }

}
