/*
 * Wraps one Universal Image Loader request in an RxJava 1 Observable that emits the decoded
 * bitmap. loadImage builds disk-caching options, and each subscription asks the shared ImageLoader
 * instance to load the URI. The listener callbacks turn success, failure and cancellation into
 * onNext plus onCompleted, onError, or a bare onCompleted for that subscriber. Each of those
 * callbacks first checks whether the subscriber has unsubscribed, so a load that finishes after
 * unsubscription delivers nothing.
 */
package com.veltadex.moocmate.core.rx;

import android.graphics.Bitmap;
import android.view.View;

import com.veltadex.moocmate.core.util.GKLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import rx.Observable;
import rx.Subscriber;

public class RxImageLoader {

    private RxImageLoader() {
    }

    /**
     * Each subscription starts its own load, because the load only begins inside call(). A
     * subscriber gets one bitmap and then completion, or an error with the failure cause (an
     * exception named by the failure type when there is no cause). A cancelled load completes with
     * no item.
     */
    public static Observable<Bitmap> loadImage(final String uri) {
        // Options are built once per loadImage call and shared by every subscription to the
        // returned Observable; only disk caching is set here.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(final Subscriber<? super Bitmap> subscriber) {
                ImageLoader.getInstance().loadImage(uri, options, new ImageLoadingListener() {
                    // No event is emitted when the load begins; the subscriber sees nothing until
                    // success, failure or cancellation.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Unsubscribing does not cancel the load itself; this check only stops
                        // events from reaching a subscriber that has left.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(failReason.getCause() != null ? failReason.getCause()
                                    : new Exception(failReason.getType().toString()));
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (!subscriber.isUnsubscribed()) {
                            GKLog.i("RxImageLoader", "load completed: " + uri);
                            subscriber.onNext(loadedImage);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }
}
