/*
 * Process-wide image cache and loader. init creates the image cache directory, starts a pool of
 * three worker threads and indexes the files already in that directory. Download and decode tasks
 * run on the pool through loadTask, and a finished download registers its file through
 * putLocalPath so findLocalPath can return it later. init must run before loadTask, findLocalPath
 * or putLocalPath, since the pool and the map are created there.
 */
package com.veltadex.moocmate.core.image;

import android.content.Context;

import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.image.task.ImageTask;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageManager {


    public interface ProgressListener<T> {

        public void start();

        public void progress(int bytes, int curBytes, int totalBytes);

        public void done(T arg);

        public void failed();
    }



    private static final int DEFAULT_CORE_POOL_SIZE = 3;

    private Executor taskExecutor;


    private String DEFAULT_CACHE_DIR;

    private HashMap<String, String> localImages;

    public static ImageManager getInstance(){
        return InstantHolder.instance;
    }

    public static class InstantHolder{
        public static ImageManager instance =  new ImageManager();
    }

    private ImageManager() {

    }

    public void init(Context context) {
        initCacheDir(context);
        initExecutors();
        initLocalImages();
    }

    private void initCacheDir(Context context) {
        // mkdir creates only the final folder, so the parent path must already exist.
        File file = new File(DeviceControl.FOLDER_NAME_CACHE + "image");
        if (!file.exists()) {
            file.mkdir();
        }
        DEFAULT_CACHE_DIR = file.getAbsolutePath();
    }

    /**
     * Replaces the whole map with one entry per file now in the cache directory, keyed by file
     * name. ImageDownloadTask instead keys its entries by the MD5 of the URL.
     */
    public synchronized void initLocalImages() {
        localImages = new HashMap<>();
        File file = new File(DEFAULT_CACHE_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        for (File file1 : file.listFiles()) {
            localImages.put(file1.getName(), file1.getAbsolutePath());
        }
    }

    private void initExecutors() {
        // Core and maximum size are both three and the queue is unbounded, so at most three tasks
        // run at once and extra tasks wait in order instead of being rejected.
        taskExecutor = new ThreadPoolExecutor(DEFAULT_CORE_POOL_SIZE, DEFAULT_CORE_POOL_SIZE,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new SimpleThreadFactory());

    }

    public void loadTask(ImageTask task) {
        taskExecutor.execute(task);
    }

    public String getCacheDir() {
        return DEFAULT_CACHE_DIR;
    }

    public synchronized String findLocalPath(String url) {
        // Returns null for an unknown key.
        return localImages.containsKey(url)? localImages.get(url) : null;
    }

    public synchronized void putLocalPath(String url, String localPath) {
        localImages.put(url, localPath);
    }


    private static class SimpleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // New workers join the calling thread's group and are forced to be non-daemon.
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            Thread thread = new Thread(group, r);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            return thread;
        }
    }
}
