/*
 * Helpers that reach the post screens the way a user would. main signs in and waits for the room
 * cards. openBoard taps a card and, when a chat opens first, goes on to the board. boardWith and
 * detail build on these after writing a post straight to the server through api. tap and await are
 * the common steps: tap clears the app's click throttle before each click, and await polls the
 * topmost added fragment until it has the wanted class. api, status and writePost send the
 * signed-in user's access token, so they need a signed-in user.
 */
package com.veltadex.moocmate.post;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltadex.moocmate.server.UserServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.List;
import java.util.concurrent.Callable;

/** Ways through the app to the post screens, shared by the post tests. */
final class PostFlow {

    private PostFlow() {
    }

    /** Signs in and returns the main screen once the user's rooms are listed. */
    static AppCompatActivity main(String account) throws Exception {
        final AppCompatActivity main = (AppCompatActivity) AppHost.signIn(account);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The rooms list counts as ready once it has at least one child.
                RecyclerView rooms = (RecyclerView) main.findViewById(R.id.myclassroom_recyclerview);
                return rooms.getChildCount() > 0;
            }
        });
        return main;
    }

    /** Signs in and opens the named room's board from its card on the main screen. */
    static PostListFragment board(String account, String room) throws Exception {
        return openBoard(main(account), room);
    }

    /** The user's card of the named room on the main screen, or null. */
    static View card(AppCompatActivity main, String name) {
        // Only rows currently attached to the RecyclerView are searched, and titles must match
        // exactly, so a card scrolled out of view returns null.
        RecyclerView rooms = (RecyclerView) main.findViewById(R.id.myclassroom_recyclerview);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView title = (TextView) rooms.getChildAt(i).findViewById(R.id.room_name);
            if (title != null && name.equals(title.getText().toString())) {
                return rooms.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taps the named room's card (a room with a chat group opens its chat, whose toolbar leads on
     * to the board) and returns the board once it has loaded.
     */
    static PostListFragment openBoard(final AppCompatActivity main, final String name) throws Exception {
        // main only waits for some card, so the named one is polled for first.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card(main, name) != null;
            }
        });
        tap(card(main, name));
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tap ends at either the board or the chat page. On the chat page, 600 ms pass
                // before its room_library button is tapped to go on to the board.
                return top(main) instanceof PostListFragment || top(main) instanceof ChatFragment;
            }
        });
        if (top(main) instanceof ChatFragment) {
            AppHost.run(600);
            tap(main.findViewById(R.id.room_library));
        }
        final PostListFragment board = await(main, PostListFragment.class);
        // The board counts as loaded once its list has more than one child or its empty layout is
        // visible, so an empty room also returns.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView posts = (RecyclerView) board.getView().findViewById(R.id.recyclerView);
                return posts.getChildCount() > 1
                        || board.getView().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE;
            }
        });
        return board;
    }

    /** A user's tap: the app ignores taps less than a second after the last one, so that clock is cleared. */
    static void tap(View view) throws Exception {
        // The throttle keeps its time in ClickableCheck's static field lasttime, and writing 0
        // there lets the next click through. After the click, 300 ms run so its effects happen
        // before the caller goes on.
        clearTapClock();
        view.performClick();
        AppHost.run(300);
    }

    static void clearTapClock() throws Exception {
        // setLong with a null target works because the field is static. getDeclaredField throws if
        // no field of that name exists.
        Field last = ClickableCheck.class.getDeclaredField("lasttime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /** Waits until the top page of the activity is of the given class and returns it. */
    static <T extends Fragment> T await(final Activity activity, final Class<T> cls) throws Exception {
        // Once the class matches, 600 ms more run before the fragment is cast and returned.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(top(activity));
            }
        });
        AppHost.run(600);
        return cls.cast(top(activity));
    }

    static Fragment top(Activity activity) {
        // The search runs from the end of the manager's list, so the last added fragment that is
        // still added wins. Null entries are skipped, and null is returned when none is added.
        List<Fragment> fragments = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) != null && fragments.get(i).isAdded()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** Calls the stand-in backend as the signed-in user (for setting up a room's posts). */
    static JsonElement api(String method, String path, String body) throws Exception {
        // Every path is appended to one fixed base URL. A body, when given, is sent as UTF-8 JSON,
        // which first switches the connection to output.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.moocmate.example/v1" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + UserServer.getInstance().getAccessToken());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // Statuses of 400 and above are read from the error stream, so error replies also parse as
        // JSON. The \A delimiter makes Scanner return the whole stream as one token; an empty
        // reply makes next() throw.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new JsonParser().parse(text);
    }

    /** The HTTP status the backend answers a GET of the path with. */
    static int status(String path) throws Exception {
        // No method is set, so the request is a GET, and only the status code is read.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.moocmate.example/v1" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + UserServer.getInstance().getAccessToken());
        return c.getResponseCode();
    }

    /** Writes a post into a room as the signed-in user, through the backend; returns its id. */
    static int writePost(int roomId, String comment, String... images) throws Exception {
        // A fresh hashkey is fetched for each post and sent with it. Images go as a JSON array,
        // empty when none are given, and the new post's id is read from the reply.
        String hashkey = api("POST", "/hashkey", "{}").getAsJsonObject().get("hashkey").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("comment", comment);
        body.addProperty("hashkey", hashkey);
        com.google.gson.JsonArray pictures = new com.google.gson.JsonArray();
        for (String image : images) {
            pictures.add(image);
        }
        body.add("images", pictures);
        return api("POST", "/room/" + roomId + "/post", body.toString()).getAsJsonObject().get("id").getAsInt();
    }

    /** The row of a list that shows the given text, or null. */
    static View row(RecyclerView list, String text) {
        // As in card, only attached rows are looked at, and the text may sit anywhere in a row's
        // view tree.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // A view matches when it is a TextView whose whole text equals the given text, or when any
        // descendant matches, searched depth-first.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs in, writes a post into the named room through the backend and opens it from the board. */
    /** Signs in, writes a post into the named room through the backend and returns the board showing it. */
    static PostListFragment boardWith(String account, String room, int roomId, final String comment,
                                      String... images) throws Exception {
        // The post is written before the board opens, so the board's first load already includes
        // it. The wait then holds until the post's row is attached.
        AppCompatActivity main = main(account);
        writePost(roomId, comment, images);
        final PostListFragment board = openBoard(main, room);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row((RecyclerView) board.getView().findViewById(R.id.recyclerView), comment) != null;
            }
        });
        return board;
    }

    static PostDetailFragment detail(String account, String room, int roomId, String comment) throws Exception {
        // The detail page is opened by tapping the post's row and counts as loaded once its list
        // has a child; 500 ms more then pass.
        PostListFragment board = boardWith(account, room, roomId, comment);
        AppCompatActivity main = (AppCompatActivity) board.getActivity();
        tap(row((RecyclerView) board.getView().findViewById(R.id.recyclerView), comment));
        final PostDetailFragment detail = await(main, PostDetailFragment.class);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) detail.getView().findViewById(R.id.recyclerView)).getChildCount() > 0;
            }
        });
        AppHost.run(500);
        return detail;
    }
}
