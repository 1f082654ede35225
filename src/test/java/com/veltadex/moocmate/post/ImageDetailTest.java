/*
 * Drives a post's pictures under Robolectric with native graphics. Helpers build the test
 * pictures: a QR code PNG in the cache, noise PNGs and gallery rows. Another helper finds the
 * ScaleImageView inside a page, and the tests reach the viewers through PostFlow and AppHost.
 * longPress waits for a page's picture to load, holds a touch for a second and returns the list of
 * the dialog that opens; the QR test calls it twice on one viewer. widths reads back the picture
 * widths the long-picture pages hold, so a change in what the server serves can be seen from width
 * alone.
 */
package com.veltadex.moocmate.post;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.fragment.post.PostNewFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.widget.LongImageView;
import com.veltadex.moocmate.ui.widget.ScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/** J29: a post's picture full screen: long-press offers saving it and reading the QR code in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDetailTest {

    /**
     * Each cell of the 200×200 matrix becomes one pixel, black when set and white otherwise. The
     * bitmap is then written as a lossless PNG named qr.png in the app's cache dir, and that
     * file's URI is returned. Every call writes to the same file, so a later call replaces an
     * earlier picture.
     */
    static String qrPicture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file).toString();
    }

    static ListView longPress(final ImageDetailFragment viewer) throws Exception {
        final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.view_pager);
        // Loading starts when the page is drawn, so the wait draws the image by hand onto a
        // throwaway canvas whenever it has been laid out. It ends once the image holds a drawable,
        // so the touch below lands on a picture that is actually shown.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ScaleImageView image = find(pager);
                if (image != null && image.getWidth() > 0) {
                    // the screen draws the page, which starts its picture's loading
                    image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                            Bitmap.Config.ARGB_8888)));
                }
                return image != null && image.getDrawable() != null;
            }
        });
        ScaleImageView image = find(pager);
        // Down and up share one down time and the same point, 50,50. Running 1000 ms between them
        // keeps the finger still long enough to count as a long press rather than a tap.
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        AppHost.run(1000);
        image.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        // The item list is read from the most recent dialog Robolectric recorded, the one the long
        // press opened.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
    }

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a ScaleImageView,
     * otherwise the first match among its children in order, or null when the subtree has none.
     */
    static ScaleImageView find(View view) {
        if (view instanceof ScaleImageView) {
            return (ScaleImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScaleImageView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Puts a picture into the phone's gallery. */
    static void gallery(Activity activity, String name, String mime, Bitmap png) throws Exception {
        // Inserts a gallery row with the given name and MIME type, then writes the picture into
        // the stream opened on the URI that insert returns. With a null bitmap, a blank 100×1000
        // RGB GIF is written through ImageIO instead.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, mime);
        OutputStream out = activity.getContentResolver().openOutputStream(
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        if (png != null) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            ImageIO.write(new java.awt.image.BufferedImage(100, 1000, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", out);
        }
        out.close();
    }

    /** Tall pictures picked for a post, seen large: a drag moves one with the finger. */
    @Test
    public void aTallPickedPictureFollowsTheFinger() throws Exception {
        PostListFragment board = PostFlow.board("alice", "Linear Algebra");
        PostNewFragment editor = PostNewTest.openEditor(board);
        // rows 0-49 red, 50-149 white, then black; and a GIF, which the region decoder cannot read
        int width = board.getResources().getDisplayMetrics().widthPixels;
        // The picture is as wide as the screen and four times as tall. Erasing it black, then
        // painting white over rows 0-149 and red over rows 0-49, leaves three bands in that order.
        Bitmap tall = Bitmap.createBitmap(width, width * 4, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(tall).drawRect(0, 0, width, 150, paint);
        paint.setColor(Color.RED);
        new Canvas(tall).drawRect(0, 0, width, 50, paint);
        gallery(board.getActivity(), "tall.png", "image/png", tall);
        gallery(board.getActivity(), "tall.gif", "image/gif", null);
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_add_image));
        // AppHost.follow returns the picker activity that the tap started. Tapping the grid's
        // second cell then opens the large view of the picked pictures.
        Activity picker = AppHost.follow(board.getActivity());
        AppHost.run(500);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.post_selectimage_recyclerview);
        grid.getChildAt(1).findViewById(R.id.id_item_image).performClick();
        AppHost.run(1000);

        ViewGroup pages = (ViewGroup) picker.findViewById(R.id.post_image_viewpager);
        // shown counts the pages whose image ends up with a drawable. Only the PNG can get one, so
        // exactly one is expected.
        int shown = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            // the screen draws each page, which decodes its picture's first rows
            ScaleImageView image = find(pages.getChildAt(i));
            image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
            long now = SystemClock.uptimeMillis();
            // The drag goes from y 300 to y 200 within 100 ms. Checking that pixel 0,0 is white
            // tells the moved view apart from the unmoved one, whose top row would be red.
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 200, 0));
            AppHost.run(300);
            if (image.getDrawable() != null) {
                // moved up by 100 px: the top row shown is now row 100
                assertEquals(Color.WHITE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
                shown++;
            }
        }
        // the GIF shows nothing, and a drag on it changes nothing
        assertEquals(1, shown);
    }

    @Test
    public void aPictureOpensFullScreenAndItsQrCodeOpensTheBrowser() throws Exception {
        // The post carries one picture, the file URI of the generated QR code, whose code holds a
        // web address.
        PostListFragment board = PostFlow.boardWith("alice", "Linear Algebra", 1, "post with a qr picture",
                qrPicture("http://news.example/from-qr"));
        View row = PostFlow.row((RecyclerView) board.getView().findViewById(R.id.recyclerView), "post with a qr picture");
        // Tapping the first thumbnail in the post's row opens the full-screen viewer.
        PostFlow.tap(((ViewGroup) row.findViewById(R.id.post_content_images)).getChildAt(0));
        ImageDetailFragment viewer = PostFlow.await(board.getActivity(), ImageDetailFragment.class);

        ListView items = longPress(viewer);
        // Item 0 saves the picture. After 500 ms, the folder named by
        // DeviceControl.FOLDER_NAME_IMAGE must hold exactly one file, so it is expected to start
        // empty.
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppHost.run(500);
        File saved = new File(com.veltadex.moocmate.core.device.DeviceControl.FOLDER_NAME_IMAGE);
        assertEquals(1, saved.listFiles().length);

        // On the second long press, the list is polled until it has two items. Item 1 must open
        // the code's address, which brings up the browser page.
        final ListView again = longPress(viewer);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getAdapter().getCount() == 2;
            }
        });
        again.performItemClick(again.getChildAt(1), 1, 1);
        PostFlow.await(board.getActivity(), BrowserFragment.class);
    }

    /** A picture of noise, so that it does not compress: a large one takes a while to download. */
    static byte[] png(int width, int height) {
        // The pixels come from a Random seeded with 1, so equal sizes always give equal bytes.
        // OR-ing with 0xff000000 makes every pixel fully opaque.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xff000000;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The widths of the pictures the viewer's long-picture pages show. */
    static List<Integer> widths(ViewPager pager) {
        // Only the pager's current children are read. Each child must hold a LongImageView under
        // R.id.image whose first child is the ImageView. Pages with no drawable yet, whether still
        // loading or failed, are left out, so the list's size counts the loaded pages.
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            LongImageView page = (LongImageView) pager.getChildAt(i).findViewById(R.id.image);
            Drawable shown = ((ImageView) page.getChildAt(0)).getDrawable();
            if (shown != null) {
                out.add(shown.getIntrinsicWidth());
            }
        }
        return out;
    }

    /** Long pictures: each page's original loads from its button, also when the page is left early or the load fails. */
    @Test
    public void theOriginalOfEachLongPictureLoadsOnItsPage() throws Exception {
        // Both pictures first serve 10×100 noise. long-c.png is never put on the server, so its
        // page gets no picture and every load of it fails.
        AppHost.server().putImage("long-a.png", png(10, 100));
        AppHost.server().putImage("long-b.png", png(10, 100));
        PostListFragment board = PostFlow.boardWith("alice", "Linear Algebra", 1, "post with long pictures",
                "http://image-cdn.example/long-a.png?w=10&h=100&size=4096",
                "http://image-cdn.example/long-b.png?w=10&h=100&size=4096",
                "http://image-cdn.example/long-c.png?w=10&h=100&size=4096");
        View row = PostFlow.row((RecyclerView) board.getView().findViewById(R.id.recyclerView), "post with long pictures");
        // Opening from the second thumbnail puts the viewer at index 1. The wait for two widths
        // means pictures a and b have loaded, while c never does.
        PostFlow.tap(((ViewGroup) row.findViewById(R.id.post_content_images)).getChildAt(1));
        ImageDetailFragment viewer = PostFlow.await(board.getActivity(), ImageDetailFragment.class);
        final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.view_pager);
        final View button = viewer.getView().findViewById(R.id.load_original_pic_btn);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return widths(pager).size() == 2;
            }
        });
        // the originals are larger than the thumbnails shown so far
        AppHost.server().putImage("long-a.png", png(300, 2000));
        AppHost.server().putImage("long-b.png", png(30, 300));

        // opened at the second picture: its page gets its original
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when page b shows the 30-wide original and the button, which
                // follows the current page, is gone.
                return widths(pager).contains(30) && button.getVisibility() == View.GONE;
            }
        });

        // the first picture's button works too, and its page is left before its large original is in
        pager.setCurrentItem(0);
        button.performClick();
        // Jumping back to page 1 without animation right after the click leaves page 0 mid-load.
        // The wait shows that the 300-wide original still arrives, and going back to page 0 finds
        // its button hidden.
        pager.setCurrentItem(1, false);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return widths(pager).contains(300);
            }
        });
        pager.setCurrentItem(0);
        assertEquals(View.GONE, button.getVisibility());

        // a failed load (the server has no such picture) is told and can be tried again
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        // There are two rounds. Each click must raise a new toast with the expected failure text
        // and leave the button visible, so the second round shows that a retry after a failure is
        // accepted.
        for (int i = 1; i <= 2; i++) {
            final int toasts = ShadowToast.shownToastCount();
            button.performClick();
            AppHost.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() > toasts;
                }
            });
            assertEquals("原图加载失败", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }
}
