/*
 * Static image helpers. They read a local image's size without decoding its pixels, scale bitmaps
 * and crop them to an oval, and write bitmaps or copy files to storage with a media-scanner
 * broadcast and a toast. They also read size hints from an image URL's query, append a thumbnail
 * operation for long images, and look for a QR code with ZXing on a background thread. The private
 * helpers prepare, close and parseInt are shared by the public methods: they create parent
 * directories, close quietly and fall back on bad numbers. isImageWeibo is the single rule for a
 * long image, used by both the ImageItem check and the thumbnail URL.
 */
package com.veltadex.moocmate.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具: local image info, resizing, rounding, saving, long ("weibo") images and their Qiniu
 * thumbnail URLs, QR codes in a bitmap, and image loader options.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * An image at least this many times as high as it is wide counts as a long (weibo) image.
     */
    private static final int WEIBO_RATIO = 3;
    /**
     * Width of the Qiniu thumbnail of a long image.
     */
    private static final int WEIBO_THUMB_WIDTH = 720;

    /**
     * Decodes only the bounds: outWidth and outHeight are -1 when the image cannot be read.
     */
    public static BitmapFactory.Options getLocalImageInfo(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding returns no bitmap and only fills outWidth,
        // outHeight and the MIME type.
        options.inJustDecodeBounds = true;
        // A content Uri can only be read through the ContentResolver; any other Uri is decoded as
        // a file path.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close(is);
            }
        } else {
            BitmapFactory.decodeFile(uri.getPath(), options);
        }
        return options;
    }

    /**
     * File size in bytes, 0 when there is no such file.
     */
    public static long getLocalImageSize(Uri uri) {
        String path = uri.getPath();
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Scales down so that the longer side is at most maxSide; a smaller bitmap is returned as is.
     */
    public static Bitmap resizeBitmapLessThan(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSide) {
            return bitmap;
        }
        // Example: 4000x3000 with maxSide 1280 gives scale 0.32 and a 1280x960 bitmap. For 10000x2
        // the short side rounds to 0, so Math.max raises it to 1 and createScaledBitmap gets a
        // valid size.
        float scale = 1.0f * maxSide / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    public static boolean isImageWeibo(int width, int height) {
        // Example: 1000x3000 counts as long, while 1000x2999 does not. A width of 0 from a missing
        // size never counts.
        return width > 0 && height >= width * WEIBO_RATIO;
    }

    public static boolean isImageWeibo(ImageItem item) {
        return isImageWeibo(item.width, item.height);
    }

    public static DisplayImageOptions getAvatarDisplayOptions(int radius) {
        return ImageServer.getAvatarDisplayOptions(radius);
    }

    /**
     * Chat pictures: cached in memory and on disk, scaled to the view.
     */
    public static DisplayImageOptions getChatDisplayOptions(Context context) {
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha channel. EXACTLY
        // scales the image down to the target view's size.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * The bitmap scaled to width x height and cut to the oval (a circle when square) inside.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF dst = new RectF(0, 0, width, height);
        // The oval is drawn first as a mask. SRC_IN is only set afterwards, so the bitmap then
        // keeps only the pixels inside the oval and the corners stay transparent.
        canvas.drawOval(dst, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into dst, so the aspect ratio is not kept when the two
        // sizes differ.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
        return output;
    }

    /**
     * Saves the bitmap as a JPEG at path, tells the media scanner and shows the outcome.
     */
    public static void saveToLocal(Context context, Bitmap bitmap, String path) {
        boolean saved = false;
        if (bitmap != null) {
            OutputStream os = null;
            try {
                os = new FileOutputStream(prepare(path));
                // saved takes compress's own result. An exception leaves it false, and a null
                // bitmap skips the write and shows the failure toast.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close(os);
            }
        }
        // onSaved shows a Toast, so this must be called on a thread with a Looper, normally the
        // main thread.
        onSaved(context, path, saved);
    }

    /**
     * Copies the image file at srcPath to path, tells the media scanner and shows the outcome.
     */
    public static void saveToLocal(Context context, String srcPath, String path) {
        boolean saved = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(srcPath);
            os = new FileOutputStream(prepare(path));
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // Set only after the whole copy succeeds. A failure partway leaves a partial file at
            // path and reports failure.
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close swallows its own IOException, so the output stream is still closed when
            // closing the input fails.
            close(is);
            close(os);
        }
        onSaved(context, path, saved);
    }

    /**
     * Writes the bitmap to path as a JPEG, without telling anyone (used for temporary files).
     */
    public static void downloadImage(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(prepare(path));
            // The compress result is not checked, and callers get no feedback either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(os);
        }
    }

    /**
     * Reads the original size from the query of an image URL ("...?w=1080&h=4000&size=123456"),
     * when it carries one; otherwise the item is left as it is.
     */
    public static void getImageInfoFromQiniuUrl(String url, ImageItem item) {
        // getQueryParameter throws UnsupportedOperationException on an opaque Uri such as
        // "mailto:x", so such URLs are returned from first.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return;
        }
        // Each field keeps its old value when its parameter is missing or not a number. For
        // "?w=1080&h=abc", width becomes 1080 and height is unchanged; a size beyond the int range
        // also keeps the old value.
        item.width = parseInt(uri.getQueryParameter("w"), item.width);
        item.height = parseInt(uri.getQueryParameter("h"), item.height);
        item.fileSize = parseInt(uri.getQueryParameter("size"), item.fileSize);
    }

    /**
     * For a long image, the Qiniu thumbnail URL (imageView2, at most 720 wide, same ratio); any
     * other image keeps its URL.
     */
    public static String getImageWeiboQiniuUrl(String url, int width, int height) {
        if (TextUtils.isEmpty(url) || !isImageWeibo(width, height)) {
            return url;
        }
        // Example: a.jpg at 1000x4000 becomes "a.jpg?imageView2/2/w/720". A 600-wide image gets
        // "/w/600", so it is never widened. A URL that already has a query gets "&" instead of
        // "?".
        return url + (url.contains("?") ? "&" : "?") + "imageView2/2/w/"
                + Math.min(width, WEIBO_THUMB_WIDTH);
    }

    /**
     * Looks for a QR code in the bitmap on a background thread. The handler gets the text when it
     * is a web address, an error when the code holds something else, and nothing when there is
     * no code.
     */
    public static void parseQRCodeURL(final Bitmap bitmap, final BackHandler<String> handler) {
        // Starts a new thread for each call, and the handler is called on that thread, so it must
        // move any UI work to the main thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = decodeQRCode(bitmap);
                // A null or recycled bitmap, or one without a code, ends here and the handler is
                // never called.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                String lower = text.trim().toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    // The trimmed text is handed on with its original case; only the check uses
                    // lower case.
                    handler.onRequestSuccess(text.trim());
                } else {
                    handler.onRequestError(0, new ErrorData("0", "二维码内容不是网址"));
                }
            }
        }).start();
    }

    private static String decodeQRCode(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Needs one int per pixel; for example, 1080x1920 takes about 2 million ints, roughly 8
        // MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // With no hints, MultiFormatReader tries every format it supports, so a barcode that
            // is not a QR code can also yield text.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (Exception e) {
            GKLog.i(TAG, "no QR code found: " + e);
            return null;
        }
    }

    private static void onSaved(Context context, String path, boolean saved) {
        if (saved) {
            // The broadcast asks the media scanner to index the new file, so it shows up in
            // galleries.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
            Toast.makeText(context, "图片已保存至" + path, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static File prepare(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If it fails, opening the FileOutputStream throws
        // FileNotFoundException, which the callers catch as an IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // Null maps to the default without going through the exception.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
