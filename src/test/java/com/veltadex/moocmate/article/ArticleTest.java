/*
 * Tests highlights and notes on an article. Helpers sign in, create an article from a URL and
 * return its id, long-press a character in article_content to get the popup the selection opened,
 * and fetch the article's remarks from the server. The tests store remarks through ArticleServer
 * and open ArticleFragment. They then check the spans drawn on the text and the remarks the server
 * holds after popup buttons are clicked.
 */
package com.veltadex.moocmate.article;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Article;
import com.veltadex.moocmate.model.ArticleRemark;
import com.veltadex.moocmate.model.request.CreateArticleRemark;
import com.veltadex.moocmate.server.ArticleServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.article.ArticleFragment;
import com.veltadex.moocmate.ui.widget.mooctextview.CommentLabelSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics, so text layout gives real offsets for touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTest {

    /**
     * Signs in and runs 1000 ms so the main screen's start-up requests settle before a test adds
     * its own.
     */
    static Activity main(String user) throws Exception {
        Activity main = AppHost.signIn(user);
        AppHost.run(1000);
        return main;
    }

    /** An article from a shared link, opened in ArticleFragment; returns its id. */
    static int open(String url) throws Exception {
        // A one-element array lets the anonymous handler hand back the result, since a captured
        // local must be final.
        final Article[] article = {null};
        ArticleServer.getInstance().createArticleByUrl(url, new DefaultBackHandler<Article>() {
            @Override
            public void onRequestSuccess(Article data) {
                article[0] = data;
            }
        });
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return article[0] != null;
            }
        });
        // article[0] is set here, because runUntil returned only once the handler had filled it.
        return article[0].getId();
    }

    /** A long press on the character at offset, then the popup the selection opens. */
    static PopupWindow select(TextView content, int offset) {
        // getPrimaryHorizontal gives the offset's x inside the layout; adding the left padding
        // turns it into view coordinates, and 1 more puts the touch inside that character, while y
        // = 5 lies on the first line.
        float x = content.getLayout().getPrimaryHorizontal(offset) + content.getTotalPaddingLeft() + 1;
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // 800 ms between down and up is longer than the long-press timeout, so the press selects
        // text.
        AppHost.run(800);
        // The up event is stamped 900 ms after the down, past the time run let pass.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 5, 0));
        AppHost.run(300);
        // The latest popup the application recorded is the one the selection opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static List<ArticleRemark> remarks(int articleId) {
        final List<ArticleRemark> out = new ArrayList<ArticleRemark>();
        // Returns whatever arrived within 1000 ms, which is an empty list if the request has not
        // answered.
        ArticleServer.getInstance().getArticleRemarks(articleId, new DefaultBackHandler<List<ArticleRemark>>() {
            @Override
            public void onRequestSuccess(List<ArticleRemark> data) {
                out.addAll(data);
            }
        });
        AppHost.run(1000);
        return out;
    }

    @Test
    public void storedHighlightsShowAndANewOneIsSaved() throws Exception {
        Activity main = main("alice");
        int id = open("https://notes.example/highlights");
        CreateArticleRemark stored = new CreateArticleRemark();
        stored.setStart(0);
        stored.setEnding(6);
        stored.setColor("9fffd8");
        // A highlight over characters 0 to 6, stored before the fragment opens, so it must show
        // when the article loads.
        ArticleServer.getInstance().createArticleRemark(id, stored, new DefaultBackHandler<ArticleRemark>());
        AppHost.run(1000);

        ArticleFragment.getInstance(String.valueOf(id), 1).showMe();
        // 3000 ms lets the fragment load the article and its remarks.
        AppHost.run(3000);
        assertTrue(AppHost.texts(main).contains("notes.example/highlights"));
        TextView content = (TextView) main.findViewById(R.id.article_content);
        Spanned text = (Spanned) content.getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one background span, from 0 to 6, matches the stored remark's start and ending.
        assertEquals(1, marks.length);
        assertEquals(0, text.getSpanStart(marks[0]));
        assertEquals(6, text.getSpanEnd(marks[0]));

        // A long press at offset 9, past the stored range, then lable_button3 saves a new
        // highlight; the server list then has two, with the new one second.
        select(content, 9).getContentView().findViewById(R.id.lable_button3).performClick();
        AppHost.run(1500);
        List<ArticleRemark> saved = remarks(id);
        assertEquals(2, saved.size());
        assertEquals(9, saved.get(1).getStart());
        assertEquals("ffc1f1", saved.get(1).getColor());

        // a tap on the stored highlight and another colour change that highlight on the server
        float x = content.getLayout().getPrimaryHorizontal(2) + content.getTotalPaddingLeft() + 1;
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // 50 ms between down and up keeps it a tap, below the long-press timeout.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        AppHost.run(300);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lable_button1).performClick();
        AppHost.run(1500);
        saved = remarks(id);
        // Still two remarks, so the tap changed the first one rather than adding one.
        assertEquals(2, saved.size());
        assertEquals("f8f259", saved.get(0).getColor());
    }

    @Test
    public void aNoteIsWrittenOnItsOwnPageAndSaved() throws Exception {
        Activity main = main("alice");
        int id = open("https://notes.example/note");
        ArticleFragment.getInstance(String.valueOf(id), 1).showMe();
        AppHost.run(3000);
        TextView content = (TextView) main.findViewById(R.id.article_content);

        // A long press at offset 7, then text_lable opens the note page instead of saving a plain
        // highlight.
        select(content, 7).getContentView().findViewById(R.id.text_lable).performClick();
        AppHost.run(1500);
        // The note page's heading text is among the screen's texts, so the page is showing.
        assertTrue(AppHost.texts(main).contains("笔记"));
        ((EditText) main.findViewById(R.id.article_label_edit)).setText("worth rereading");
        main.findViewById(R.id.article_label_save).performClick();
        AppHost.run(3000);

        List<ArticleRemark> saved = remarks(id);
        assertEquals(1, saved.size());
        assertEquals(7, saved.get(0).getStart());
        // The one remark starts at offset 7 and carries the typed label.
        assertEquals("worth rereading", saved.get(0).getLabel());

        // a stored note that ends with the text shows its marker when the article opens again
        int end = content.length();
        CreateArticleRemark last = new CreateArticleRemark();
        last.setStart(end - 4);
        last.setEnding(end);
        last.setColor("f8f259");
        last.setLabel("the end");
        ArticleServer.getInstance().createArticleRemark(id, last, new DefaultBackHandler<ArticleRemark>());
        AppHost.run(1000);
        // Opening the article again loads it with both stored remarks.
        ArticleFragment.getInstance(String.valueOf(id), 1).showMe();
        AppHost.run(3000);
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.article_content)).getText();
        // A CommentLabelSpan over the last character shows the note's marker was placed at the
        // very end of the text.
        assertEquals(1, text.getSpans(end - 1, end, CommentLabelSpan.class).length);
    }
}
