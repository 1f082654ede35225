/*
 * Handles the two top-bar clicks of the avatar clip screen. Back pops the fragment stack. The
 * right button clips the shown image, writes it as a PNG into the device media store under the
 * title "avatar", records its byte size, adds its Uri to the activity's selection, sets the result
 * and finishes. It reads the fragment's activity and its mCutImageLayout, so clicks only work once
 * the fragment's init has run.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.UriUtil;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

class ClipAvatarClickListener implements View.OnClickListener {
    final ClipAvatarFragment fragment;

    ClipAvatarClickListener(ClipAvatarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_leftimage:
                fragment.mActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.topbar_rightbtn: {
                final Bitmap bitmap = fragment.mCutImageLayout.clip();
                final ContentValues values = new ContentValues();
                final ContentResolver resolver = fragment.mActivity.getContentResolver();
                // Any earlier avatar is removed from the media store (matched on its title)
                // before the new row is inserted. Each save therefore leaves a single entry. The
                // media store picks the file itself: writing DATA is refused since Android 10.
                final String where = MediaStore.Images.Media.TITLE + " = ?";
                final String selectionArgs[] = {"avatar"};
                final Cursor old = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, selectionArgs, null);
                // A null cursor skips the delete, so any earlier row is left in place and a second
                // "avatar" entry is inserted beside it.
                if (old != null) {
                    if (old.getCount() > 0) {
                        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                    }
                    old.close();
                }
                values.put(MediaStore.Images.Media.TITLE, "avatar");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "avatar");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // If insert returns null, nothing is written, setResult is not called, and the
                // activity still finishes.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    final OutputStream outputStream;
                    try {
                        outputStream = resolver.openOutputStream(uri);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        // Clearing the values makes the update write only SIZE, leaving the title,
                        // name and MIME type from the insert untouched.
                        values.clear();
                        // The size is read from the file path UriUtil resolves for the new Uri,
                        // after the stream is closed, so it counts the full PNG.
                        values.put(MediaStore.Images.Media.SIZE, new File(UriUtil.getPath(fragment.mActivity, uri)).length());
                        resolver.update(uri, values, null, null);

                        ((SelectImageActivity) fragment.mActivity).getSelectImages().add(uri);
                        ((SelectImageActivity) fragment.mActivity).setResult();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the row just inserted so a failed write leaves no empty avatar
                        // entry behind.
                        resolver.delete(uri, null, null);
                    }
                }
                // Runs in every branch of this case, whether the save worked, failed or was never
                // tried.
                fragment.mActivity.finish();
            }
            break;
        }
    }
}
