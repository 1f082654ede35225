/*
 * Application subclass that sets up every app-wide singleton once per process, in a fixed order,
 * and exposes the LeakCanary RefWatcher. SPUtil is initialised before AppConfig.init and
 * checkUpdate, since both read preferences through it. The setup also configures the image loader,
 * creates the external folders and starts the message, notification, user and error helpers.
 */
package com.veltadex.moocmate;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.veltadex.moocmate.core.db.DBManager;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.image.ImageManager;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.util.GlobalException;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.NotificationServer;
import com.veltadex.moocmate.server.UserServer;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class MoocMate extends Application {
    private static final String TAG = MoocMate.class.getSimpleName();
    private RefWatcher refWatcher;

    /**
     * Goes through getApplicationContext, so any Context in this process reaches the MoocMate
     * instance and its watcher.
     */
    public static RefWatcher getRefWatcher(Context context) {
        MoocMate application = (MoocMate) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        refWatcher = LeakCanary.install(this);
        GlobalException.getInstance().init(getApplicationContext());
        Fabric.with(this, new Crashlytics());
        DBManager.getInstance().init(getApplicationContext());
        // SPUtil must be ready before the next two calls, which both read from it.
        SPUtil.getInstance().init(getApplicationContext());
        AppConfig.init(this);
        checkUpdate();
        NetManager.getInstance().init(getApplicationContext());
        IMServer.getInstance().init(getApplicationContext());

        // The image cache folder sits inside the app's private cache directory, and mkdir creates
        // only this last level.
        File cacheDir = new File(getCacheDir(), "imgcachedir");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        // The memory cache is capped at one eighth of the VM's maximum heap, e.g. 32 MB for a 256
        // MB heap, and five threads load images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPoolSize(5)
                .memoryCache(new LRULimitedMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8)))
                .build();
        ImageLoader.getInstance().init(config);


        DeviceControl.getInstance().initPaths();

        NotificationServer.getInstance().init(this);
        UserServer.getInstance().init(this);
        ErrorHelper.getInstance().init(this);
        // This is the same value AppConfig caches, copied here for code that reads AppConstant.
        AppConstant.packageName = getApplicationContext().getPackageName();
        ImageManager.getInstance().init(this);
    }

    public void initNotification() {

    }

    /**
     * When the installed versionCode exceeds the stored one (0 if none is stored), isfirststart is
     * set to false, and the stored code is then overwritten. For example, going from 124 to 125
     * does this once, and the next launch sees 125 against 125 and leaves the flag alone.
     */
    public void checkUpdate() {
        try {

            int vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (vc > SPUtil.getInstance().getInt("current_versioncode", 0)) {
                SPUtil.getInstance().putBoolean("isfirststart", false);
            }
            SPUtil.getInstance().putInt("current_versioncode", vc);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
