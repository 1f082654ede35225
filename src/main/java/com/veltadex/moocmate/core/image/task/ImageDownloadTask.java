/*
 * Downloads one URL on a pool thread, writing the body to localPath while keeping a copy in
 * memory. It reports start, per-chunk progress and then done or failed to the listener on that
 * same thread. After a successful download the file is registered in ImageManager under the MD5 of
 * the URL.
 */
package com.veltadex.moocmate.core.image.task;

import android.net.Uri;

import com.veltadex.moocmate.core.image.ImageManager;
import com.veltadex.moocmate.core.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

public class ImageDownloadTask extends ImageTask {

    private String url;

    private String localPath;

    private ImageManager.ProgressListener<InputStream> listener;

    public ImageDownloadTask(final String url, final String localPath, final ImageManager.ProgressListener<InputStream> listener) {
        this.url = url;
        this.listener = listener;
        this.localPath = localPath;
    }


    @Override
    public void run() {
        try {
            // start, done and failed are called without a null check, so a listener is required.
            listener.start();
            HttpURLConnection connection = createConnection(url);
            // Only status 200 is downloaded. Any other status is reported as failed.
            if (connection.getResponseCode() == 200) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                FileOutputStream foos = new FileOutputStream(localPath);
                // getContentLength gives -1 when the server sends no length, and that -1 reaches
                // progress as totalBytes.
                int length = connection.getContentLength();
                int readBytes = 0;
                int readSum = 0;
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[2048];
                while ((readBytes = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, readBytes);
                    foos.write(buffer, 0, readBytes);
                    readSum += readBytes;
                    if (listener != null) {
                        // Example: a 5000-byte body read in full 2048-byte chunks gives
                        // progress(2048, 2048, 5000), then (2048, 4096, 5000), then (904, 5000,
                        // 5000).
                        listener.progress(readBytes, readSum, length);
                    }
                }
                bos.flush();
                bos.close();
                foos.close();
                // By this point the whole body has been written to localPath and the file is
                // closed. The listener reads the body from the bytes kept in memory.
                listener.done(new ByteArrayInputStream(bos.toByteArray()));
                try {
                    // Registered only after done returns, so a lookup made inside done does not
                    // yet find this file.
                    ImageManager.getInstance().putLocalPath(MD5Util.getMD5(url), localPath);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            } else {
                listener.failed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // failed is also reported for an IOException, and start has always been called before
            // it.
            listener.failed();
        }
    }

    private HttpURLConnection createConnection(String url) throws IOException {
        // Characters in the allowed list pass through, so existing % escapes and URL separators
        // stay intact. Spaces and non-ASCII text are percent-encoded.
        String encodeUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(encodeUrl).openConnection());
        // Only the connect timeout is set; reading keeps HttpURLConnection's default.
        urlConnection.setConnectTimeout(3000);
        return urlConnection;
    }
}
