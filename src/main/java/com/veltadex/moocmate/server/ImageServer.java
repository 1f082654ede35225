/*
 * Turns images into upload bytes, sends them to Qiniu, and hands back the resulting URL through
 * BackHandler callbacks. A bitmap or a local URI is resized and compressed first. An upload token
 * is then fetched from the backend with a POST through NetManager, unless the caller supplies one.
 * The upload runs through Qiniu's UploadManager, and the result URL is QINIU_PREFIX plus the "key"
 * field of Qiniu's JSON response. Local failures and empty responses are reported as error 0 with
 * null data. The shared instance also keeps an in-memory map of image sizes by URL, a list of
 * image paths, and Universal Image Loader display options.
 */
package com.veltadex.moocmate.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.MD5Util;
import com.veltadex.moocmate.core.util.UriUtil;
import com.veltadex.moocmate.model.UploadImageToken;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.android.http.Proxy;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageServer {
    static final String TAG = ImageServer.class.getSimpleName();
    public static final int MAX_SELECT_IMAGE_COUNT = 6;

    /**
     * Target for the longest side in calculateInSampleSize; sampling only steps in powers of two,
     * so a decoded side can still end up above it.
     */
    private static final int MAX_IMAGE_SIDE_PIX_SIZE = 1280;
    /**
     * JPEG quality for images that are decoded and re-encoded before upload.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 30;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; an original file of this size or larger is not uploaded
     * as is.
     */
    private static final int MAX_IMAGE_FILE_SIZE = 10 * 1024 * 1024;

    public static final String LOCAL_IMAGE_PREFIX = "file://";
    /**
     * uploadImageToQiniu(Context, String, ...) treats a string with this prefix as already
     * uploaded and returns it unchanged.
     */
    public static final String HTTP_PREFIX="http://";

    /**
     * Base placed in front of the key from each upload response to form the URL given to handlers.
     */
    static String QINIU_PREFIX = "http://image-cdn.example/";

    /**
     * The Qiniu SDK connects by itself and does not follow the JVM's proxy settings, so these are
     * handed on to it when they are set. Its HTTP client always sets proxy credentials, which take
     * no null user name.
     */
    private static UploadManager newUploadManager() {
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost == null) {
            return new UploadManager();
        }
        // The port defaults to 80 when http.proxyPort is unset; a non-numeric value throws
        // NumberFormatException.
        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        return new UploadManager(new Configuration.Builder()
                .proxy(new Proxy(proxyHost, proxyPort, "", "")).build());
    }

    /**
     * Field of Qiniu's upload response that holds the stored file name.
     */
    static String IMAGE_NAME_KEY = "key";

    public static final String tempFileName = DeviceControl.FOLDER_NAME_TEMP + "temp.veltadex.avatar.0";
    /**
     * The getter returns this same list, so callers read and change its contents directly.
     */
    private final ArrayList<String> mUploadImages = new ArrayList<>();
    /**
     * A plain HashMap keyed by image URL, not synchronized, with no eviction in this class.
     */
    private HashMap<String,ImgSize> imgSizeCache = new HashMap<>();

    public ArrayList<String> getUploadImages() {
        return mUploadImages;
    }

    /**
     * Never returns null. An empty URL or a cache miss yields a new ImgSize of 0 by 0, so a width
     * of 0 means no size is known.
     */
    public ImgSize getCacheImgSize(String imgUrl)
    {
        ImgSize imgSize = new ImgSize();
        if(!TextUtils.isEmpty(imgUrl) && imgSizeCache.get(imgUrl)!=null)
        {
            imgSize = imgSizeCache.get(imgUrl);
        }

        return imgSize;
    }
    /**
     * Overwrites any size already stored for this URL.
     */
    public void updateCacheImgSize(String imgUrl,int width,int height)
    {
        ImgSize imgSize = new ImgSize();
        imgSize.width = width;
        imgSize.height = height;
        imgSizeCache.put(imgUrl,imgSize);
    }


    /**
     * A non-static inner class, so each instance is created through, and tied to, an ImageServer.
     */
    public class ImgSize
    {
        public int width;
        public int height;
    }
    /**
     * Shared options: reset the view before loading, decode as ARGB_8888, scale exactly, follow
     * EXIF orientation, and fade in over 300 ms.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(300))
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true).build();

    private ImageServer() {
    }

    public static ImageServer getInstance() {
        return InstanceHolder.holder;
    }

    private static class InstanceHolder {
        public static ImageServer holder = new ImageServer();
    }

    /**
     * On success, passes on only the token string. Server and network errors are forwarded
     * unchanged, and a null handler is tolerated.
     */
    public void getUploadImageToken(final BackHandler<String> handler) {
        DataListener<UploadImageToken> dataListener = new DataListener<UploadImageToken>() {
            @Override
            public void onRequestSuccess(UploadImageToken data) {
                if (handler != null) {
                    handler.onRequestSuccess(data.getToken());
                }
            }

            @Override
            public void onRequestError(int statusCode, ErrorData errorData) {
                if (handler != null) {
                    handler.onRequestError(statusCode, errorData);
                }
            }

            @Override
            public void onNetError(String message) {
                if (handler != null) {
                    handler.onNetError(message);
                }
            }
        };
        NetManager.getInstance().request(Request.Method.POST, "/qiniu/token", null, dataListener);
    }

    /**
     * Uses a token the caller already holds, unlike the overloads below, which fetch a fresh one
     * first. A file that cannot be decoded ends with error 0.
     */
    public void uploadImageToQiniu(String localPath, String token, final BackHandler<String> handler) {
        // Decoding runs synchronously on the caller's thread.
        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
        if (bitmap == null) {
            if (handler != null) {
                handler.onRequestError(0, null);
            }
            return;
        }
        bitmap = ImageUtil.resizeBitmapLessThan(bitmap,960);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80, unlike the URI path (30) and the bitmap path (PNG).
        bitmap.compress(Bitmap.CompressFormat.JPEG,80,stream);
        byte[] data = stream.toByteArray();
        try {
            // The object key is the MD5 of the current millisecond time, so two uploads started in
            // the same millisecond get the same key.
            String keyName = MD5Util.getMD5(System.currentTimeMillis()+"");
            Map<String,String> maps = new HashMap<>();
            // Qiniu passes parameters with the "x:" prefix through as custom variables, so the
            // user's access token travels with the upload.
            maps.put("x:access_token",UserServer.getInstance().getAccessToken());
            // Arguments in order: custom parameters, no MIME type, no CRC check, no progress
            // handler, no cancellation signal.
            UploadOptions options = new UploadOptions(maps, null, false, null, null);
            UploadManager uploadManager = newUploadManager();

            uploadManager.put(data, keyName, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // Logged on every completion, failures included.
                    GKLog.i("upload success", key + "|" + response + "|" + info.toString());
                    if (response == null) {
                        if (handler != null) {
                            handler.onRequestError(0, null);
                        }
                        return;
                    }
                    try {
                        // If the response has no key field, the JSONException is only printed and
                        // the handler is never called.
                        String imgUrl = QINIU_PREFIX + response.getString(IMAGE_NAME_KEY);
                        if (handler != null) {
                            handler.onRequestSuccess(imgUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, options);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, no upload starts and the handler is not called.
            e.printStackTrace();
        }

    }

    public void uploadImageToQiniu(final Context context, final String imgUrl, final BackHandler<String> handler)
    {
        if(!imgUrl.startsWith(HTTP_PREFIX)) {

            new Thread(){
                public void run() {
                    uploadImageToQiniu(context,Uri.parse(imgUrl),handler);
                }
            }.start();
        }else {
            // Already a remote URL, so the handler is called synchronously; here it must not be
            // null.
            handler.onRequestSuccess(imgUrl);
        }
    }
    public void uploadImageToQiniu(final Bitmap bitmap, final BackHandler<String> handler){
        byte[] bytes = null;
        // A null bitmap ends at once with error 0; this overload calls the handler without a null
        // check.
        if(bitmap==null)
        {
            handler.onRequestError(0,null);
        }else
        {
            Bitmap outBitmap = ImageUtil.resizeBitmapLessThan(bitmap,960);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100.
            outBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            bytes = baos.toByteArray();

            final byte[] finalBytes = bytes;
            // The token is fetched first, and the upload starts only inside its success callback;
            // token errors pass straight to the caller's handler.
            getUploadImageToken(new DefaultBackHandler<String>() {
                @Override
                public void onRequestSuccess(String token) {
                    try {

                        String keyName = MD5Util.getMD5(System.currentTimeMillis()+"");
                        Map<String,String> maps = new HashMap<>();
                        maps.put("x:access_token", UserServer.getInstance().getAccessToken());
                        UploadOptions options = new UploadOptions(maps, null, false, null, null);
                        UploadManager uploadManager = newUploadManager();
                        uploadManager.put(finalBytes, keyName, token, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if(response!=null) {
                                    try {
                                        String imgUrl = QINIU_PREFIX + response.getString(IMAGE_NAME_KEY);
                                        if (handler != null) {
                                            handler.onRequestSuccess(imgUrl);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else
                                {
                                    if (handler!=null)
                                    {
                                        handler.onRequestError(0, null);
                                    }
                                }
                            }
                        }, options);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestError(int statusCode, ErrorData errorData) {
                    if (handler != null) {
                        handler.onRequestError(statusCode, errorData);
                    }
                }

                @Override
                public void onNetError(String message) {
                    if (handler != null) {
                        handler.onNetError(message);
                    }
                }
            });
        }
    }
    /**
     * Blocks on file I/O and decoding, which is why the String overload calls it from a worker
     * thread.
     */
    public void uploadImageToQiniu(final Context context, final Uri imgUri, final BackHandler<String> handler) {

        if (TextUtils.isEmpty(imgUri.toString())) {
            handler.onRequestError(0, null);
            return;//early return
        }

        byte[] bytes = null;
        try {
            // An IOException and a null result both end as error 0, so the caller cannot tell them
            // apart.
            bytes = compressImageBeforeUpload(context, imgUri);
        } catch (IOException e) {
            e.printStackTrace();
            handler.onRequestError(0,null);
            return;
        }

        if (bytes == null)
        {
            handler.onRequestError(0,null);
            return;
        }

        final byte[] finalBytes = bytes;
        getUploadImageToken(new DefaultBackHandler<String>() {
            @Override
            public void onRequestSuccess(String token) {
                try {

                    String keyName = MD5Util.getMD5(System.currentTimeMillis()+"");
                    Map<String,String> maps = new HashMap<>();
                    maps.put("x:access_token", UserServer.getInstance().getAccessToken());
                    UploadOptions options = new UploadOptions(maps, null, false, null, null);
                    UploadManager uploadManager = newUploadManager();
                    uploadManager.put(finalBytes, keyName, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            if(response!=null) {
                                try {
                                    String imgUrl = QINIU_PREFIX + response.getString(IMAGE_NAME_KEY);
                                    GKLog.i(TAG,"test01 url="+imgUrl);
                                    if (handler != null) {
                                        handler.onRequestSuccess(imgUrl);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else
                            {
                                if (handler!=null)
                                {
                                    handler.onRequestError(0, null);
                                }
                            }
                        }
                    }, options);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(int statusCode, ErrorData errorData) {
                if (handler != null) {
                    handler.onRequestError(statusCode, errorData);
                }
            }

            @Override
            public void onNetError(String message) {
                if (handler != null) {
                    handler.onNetError(message);
                }
            }
        });

    }

    /**
     * Decodes twice: first only the bounds, then a sampled bitmap sized against the screen.
     */
    public Bitmap readImageFromLocal(Context context, Uri imageUri) {
        Bitmap bm = null;
        int screenWidth = DeviceControl.getInstance().getDevice().SCREENWIDTH;
        int screenHeight = DeviceControl.getInstance().getDevice().SCREENHEIGHT;
        InputStream is = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            if ("content".equalsIgnoreCase(imageUri.getScheme())) {
                is = context.getContentResolver().openInputStream(imageUri);
                // The first stream is consumed by the bounds pass, so a fresh stream is opened for
                // the real decode.
                BitmapFactory.decodeStream(is, null, opts);
                if (is != null) {
                    is.close();
                }
            } else {
                BitmapFactory.decodeFile(imageUri.getPath(), opts);
            }

            int picWidth =  opts.outWidth;
            int picHeight = opts.outHeight;
            opts.inJustDecodeBounds = false;
            final int maxSize = Math.max(picWidth / screenWidth, picHeight
                    / screenHeight);
            // The sample is always at least 2, and the decoder rounds it down to a power of two. A
            // 4000×3000 image on a 1080×1920 screen gives max(3, 1) = 3, then 6, which becomes 4,
            // giving 1000×750. An 800×600 image still gets 2.
            int sampleSize = Math.max(1, maxSize) * 2;
            opts.inSampleSize = sampleSize;

            if ("content".equalsIgnoreCase(imageUri.getScheme())) {
                is = context.getContentResolver().openInputStream(imageUri);
                bm = BitmapFactory.decodeStream(is, null, opts);
                if (is != null) {
                    is.close();
                }
            } else {
                bm = BitmapFactory.decodeFile(imageUri.getPath(), opts);
            }
        } catch (IOException e) {
            // An unreadable content URI leaves bm null, which is returned.
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Returns null for an empty URI, an unresolvable path, a weibo-type file that is missing or
     * too large, or a file that cannot be decoded. The caller reports each of these as an error.
     */
    private byte[] compressImageBeforeUpload(Context context, Uri localPath) throws IOException {
        byte[] uploadData = null;
        Log.i(TAG, "test01 in localpath=" + localPath.toString());
        // An empty URI string leaves uploadData null.
        if (TextUtils.isEmpty(localPath.toString())) {
            //do nothing early return null
        } else {
            String path = UriUtil.getPath(context, localPath);
            if (!TextUtils.isEmpty(path)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Reads only the dimensions, with no pixel memory allocated, so isImageWeibo can
                // decide from them.
                BitmapFactory.decodeFile(path, opts);

                if (ImageUtil.isImageWeibo(opts.outWidth, opts.outHeight)) {
                    // upload the original file as is, if it is small enough
                    File file = new File(path);
                    Log.i(TAG, "test01 in imageweibo fileLength=" + file.length());
                    // A missing file or one of 10 MiB or more leaves uploadData null, which the
                    // caller reports as an error.
                    if (file.exists() && file.length() < MAX_IMAGE_FILE_SIZE) {
                        FileInputStream inputStream = new FileInputStream(file);
                        final byte[] data = new byte[inputStream.available()];
                        inputStream.read(data, 0, data.length);
                        inputStream.close();
                        uploadData = data;
                    }

                } else {
                    // See calculateInSampleSize for how the factor is picked from the bounds read
                    // above.
                    opts.inSampleSize = calculateInSampleSize(opts, MAX_IMAGE_SIDE_PIX_SIZE, MAX_IMAGE_SIDE_PIX_SIZE);
                    opts.inJustDecodeBounds = false;
                    Bitmap bm = BitmapFactory.decodeFile(path, opts);
                    if (bm == null) {
                        return null;
                    }
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Re-encoded as JPEG at quality 30, whatever the source format was.
                    bm.compress(Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESS_QUALITY, outputStream);
                    uploadData = outputStream.toByteArray();
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return uploadData;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images that fit within both limits decode at full size with a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            // Double the sample size while both sides still exceed the requested size
            while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The radius goes to RoundedBitmapDisplayer. The default avatar shows while loading, for an
     * empty URI and on failure, and images are cached in memory and on disk.
     */
    public static DisplayImageOptions getAvatarDisplayOptions(int radius) {
        return new DisplayImageOptions.Builder().showImageOnFail(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnLoading(R.drawable.avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(radius)).build();
    }

    /**
     * Same caching as the avatar options, with the link icon as placeholder and no rounding.
     */
    public static DisplayImageOptions getArticleCoverDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.link_icon)
                .showImageForEmptyUri(R.drawable.link_icon)
                .showImageOnLoading(R.drawable.link_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

}
