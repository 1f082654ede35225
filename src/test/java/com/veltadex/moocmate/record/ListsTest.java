/*
 * Walks the drawer's posts list and favourites list and the in-app browser as a signed-in user.
 * main signs in and lets the host run, top returns the fragment in the top container, and
 * favouritePage adds a fresh page favourite through CollectionServer. rowWith finds a list row by
 * gathering its visible texts with collect. The lists and the detail screen are matched against
 * POST, the text of a post that must already exist on the server.
 */
package com.veltadex.moocmate.record;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.request.CollectionReq;
import com.veltadex.moocmate.server.CollectionServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.fragment.share.ShareToMOOCFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 my posts, J27 my favourites, J28 the in-app browser; all as alice, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The text of the existing post that the posts list, the favourites list and the detail screen
     * are all checked against.
     */
    private static final String POST = "Welcome! We start with lecture 1 on Monday.";

    /** Signs in; the splash has finished, and its onDestroy (not run by the host) drops its handler. */
    static AppCompatActivity main() throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppHost.signIn("alice");
        AppHost.run(1000);
        return main;
    }

    static Fragment top(AppCompatActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.top_container);
    }

    /** A page favourite of alice's with an address no other test uses, through the app's own call. */
    static String favouritePage() {
        // System.nanoTime keeps every address unique, so a favourite left by an earlier test in
        // the same JVM never matches it.
        String url = "http://pages.example/lists/" + System.nanoTime();
        CollectionServer.getInstance().collectWebPage(0, url, null);
        // Runs 500 ms so the favourite is stored before a list is opened.
        AppHost.run(500);
        return url;
    }

    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The texts are gathered fresh for each row, so a match belongs to that row alone.
            List<String> texts = new java.util.ArrayList<String>();
            collect(row, texts);
            // The whole text must match exactly; a substring does not count.
            if (texts.contains(text)) {
                return row;
            }
        }
        // Only rows that are attached children are searched, and a RecyclerView attaches only the
        // rows it has laid out, so a row that was not laid out gives null.
        return null;
    }

    private static void collect(View v, List<String> out) {
        // Only TextViews that are shown count, so hidden labels inside a row never make it match.
        if (v instanceof android.widget.TextView && v.isShown()) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        // Walks depth-first into every child of each ViewGroup.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void myPostsFromTheDrawerOpenTheirPost() throws Exception {
        AppCompatActivity main = main();
        main.findViewById(R.id.record_ripple).performClick();
        AppHost.run(2000);

        assertTrue(AppHost.texts(main).contains("发言记录"));
        View row = rowWith((RecyclerView) main.findViewById(R.id.recyclerView), POST);
        assertNotNull(row);
        // The row's label names the author and the room.
        assertTrue(AppHost.texts(main).contains("alice 发布于 Linear Algebra"));
        // The empty placeholder is gone because the list has rows.
        assertEquals(View.GONE, main.findViewById(R.id.empty_layout).getVisibility());
        row.performClick();
        AppHost.run(1500);
        assertTrue(top(main) instanceof PostDetailFragment);
        assertTrue(AppHost.texts(main).contains(POST));
    }

    @Test
    public void myFavouritesOpenAPostAndDeleteOnLongPress() throws Exception {
        AppCompatActivity main = main();
        // Makes the existing post a favourite, as a post favourite with relation id 1 in room 1,
        // so the list has a post row to open.
        CollectionReq req = new CollectionReq();
        req.setGenre("post");
        req.setRelation_id(1);
        req.setRoom_id(1);
        // May already be a favourite (server state is shared in the JVM): either way it is one.
        CollectionServer.getInstance().collect(req, new DefaultBackHandler<com.veltadex.moocmate.model.Collection>());
        String url = favouritePage();

        main.findViewById(R.id.collection_ripple).performClick();
        AppHost.run(2000);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        assertTrue(AppHost.texts(main).contains("来自 Linear Algebra"));
        View page = rowWith(list, url);
        assertNotNull(page);

        // A long press opens a dialog of actions, and its first item deletes the favourite.
        page.performLongClick();
        AppHost.run(300);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
        shadowOf(items).performItemClick(0);
        AppHost.run(1000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the delete, the page address no longer appears anywhere on screen.
        assertFalse(AppHost.texts(main).contains(url));

        // The post favourite is still listed after the page was removed, and opening it shows the
        // post's detail.
        rowWith(list, POST).performClick();
        AppHost.run(1500);
        assertTrue(top(main) instanceof PostDetailFragment);
    }

    @Test
    public void browserFavouritesCopiesAndSharesThePage() throws Exception {
        AppCompatActivity main = main();
        String url = favouritePage();
        main.findViewById(R.id.collection_ripple).performClick();
        AppHost.run(2000);
        rowWith((RecyclerView) main.findViewById(R.id.recyclerView), url).performClick();
        AppHost.run(1500);

        BrowserFragment browser = (BrowserFragment) top(main);
        WebView web = (WebView) main.findViewById(R.id.web_view);
        assertEquals(url, web.getUrl());
        // Calls the client's onPageFinished by hand, so the browser reacts as if the page had
        // loaded and checks whether it is a favourite.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppHost.run(1000);
        Drawable star = browser.toolbar.getMenu().findItem(R.id.web_collect).getIcon();
        // A colour filter on the star icon marks the page as a favourite. The two taps below
        // remove it, which clears the filter, and then add it back.
        assertNotNull(star.getColorFilter());

        browser.toolbar.getMenu().performIdentifierAction(R.id.web_collect, 0);
        AppHost.run(1000);
        assertEquals("已从收藏夹移除", ShadowToast.getTextOfLatestToast());
        assertNull(star.getColorFilter());
        browser.toolbar.getMenu().performIdentifierAction(R.id.web_collect, 0);
        AppHost.run(1000);
        assertEquals("已添加收藏夹", ShadowToast.getTextOfLatestToast());
        assertNotNull(star.getColorFilter());

        browser.toolbar.getMenu().performIdentifierAction(R.id.web_copy_url, 0);
        // Copying needs no host run: the toast and the clipboard are checked at once.
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());

        browser.toolbar.getMenu().performIdentifierAction(R.id.web_share_to_room, 0);
        AppHost.run(1500);
        // Sharing to a room opens the room chooser, which lists the user's rooms.
        assertTrue(top(main) instanceof ShareToMOOCFragment);
        assertTrue(AppHost.texts(main).contains("Linear Algebra"));
    }

    @Test
    public void browserShowsInvalidLinkForTextWithoutAnAddress() throws Exception {
        AppCompatActivity main = main();
        BrowserFragment.newInstance("这里没有链接").showMe();
        AppHost.run(1500);
        // For text without an address, the web view is hidden and the invalid-link message is
        // shown.
        assertEquals(View.GONE, main.findViewById(R.id.web_view).getVisibility());
        assertTrue(AppHost.texts(main).contains("无效链接"));
    }
}
