/*
 * A front that turns a Uri into a file path and returns null for a null Uri; TextUtil does the
 * actual resolution.
 */
package com.veltadex.moocmate.core.util;

import android.content.Context;
import android.net.Uri;

/**
 * Uri 转文件路径
 */
public class UriUtil {

    /**
     * A content Uri resolves through MediaStore; any other Uri gives its path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        return TextUtil.parseMediaUriToFilePath(context, uri);
    }
}
