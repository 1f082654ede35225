/*
 * Robolectric tests for room tasks: creating, completing, listing by history, deleting, statistics
 * and the task dialogs. Tasks are created straight through TaskServer.createTask in room 1, then
 * TaskListFragment or TaskStatisticsFragment is shown and its rows or visible texts are checked
 * through AppHost. shownList, row and pullToRefresh all act on the last fragment of the support
 * fragment manager, taking it as the screen on top. Deadlines are set relative to the current time
 * in whole days, so whether a task counts as open or past follows from its offset.
 */
package com.veltadex.moocmate.task;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.TaskStatus;
import com.veltadex.moocmate.model.dao.MissionDao;
import com.veltadex.moocmate.model.request.CreateTaskReq;
import com.veltadex.moocmate.server.TaskServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.dialog.TaskInfoDialog;
import com.veltadex.moocmate.ui.dialog.TimePickerDialog;
import com.veltadex.moocmate.ui.fragment.task.TaskListFragment;
import com.veltadex.moocmate.ui.fragment.task.TaskStatisticsFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps products such as 10 * DAY in
     * long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** The body a task-creating screen would send; CreateTaskReq itself holds only the hashkey. */
    static class NewTask extends CreateTaskReq {
        String caption;
        String date_deadline;

        NewTask(String caption, long deadline) {
            this.caption = caption;
            this.date_deadline = TimeUtil.getISO8601String(deadline);
        }
    }

    /**
     * Signs in and allows 1000 ms for the task screens' start-up work.
     */
    static Activity main(String user) throws Exception {
        Activity main = AppHost.signIn(user);
        AppHost.run(1000);
        return main;
    }

    /** Creates a task in room 1 through TaskServer.createTask; returns the error code, 0 on success. */
    static int create(String caption, long deadline) throws Exception {
        // -1 means no answer yet; success writes 0 and an error writes its code, and the wait
        // below ends on either.
        final int[] done = {-1};
        TaskServer.getInstance().createTask(1, new NewTask(caption, deadline), new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onRequestSuccess(BaseResponse data) {
                done[0] = 0;
            }

            @Override
            public void onRequestError(int code, ErrorData errorData) {
                done[0] = code;
            }
        });
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] >= 0;
            }
        });
        return done[0];
    }

    static RecyclerView shownList(Activity main) {
        List<Fragment> fragments = ((AppCompatActivity) main).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on screen.
        return (RecyclerView) fragments.get(fragments.size() - 1).getView().findViewById(R.id.recyclerView);
    }

    /** The row of the shown task list whose caption is the given one. */
    static android.view.View row(Activity main, String caption) {
        RecyclerView list = shownList(main);
        // Only rows currently laid out are searched; a row not laid out fails the same way as a
        // missing one.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.task_content);
            if (content != null && caption.equals(content.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + caption);
    }

    /** Pulls the shown task list down and waits until its header closes again. */
    static void pullToRefresh(Activity main) throws Exception {
        List<Fragment> fragments = ((AppCompatActivity) main).getSupportFragmentManager().getFragments();
        final PtrFrameLayout pull = (PtrFrameLayout) fragments.get(fragments.size() - 1).getView().findViewById(R.id.refreshLayout);
        // Waiting first for the refresh to start, then for it to end, keeps the second wait from
        // passing before the refresh has begun.
        pull.autoRefresh(false);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pull.isRefreshing();
            }
        });
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
    }

    @Test
    public void myTaskIsCompletedAndItsDetailNamesWhoDidIt() throws Exception {
        Activity main = main("alice");
        // Ten days ahead keeps the task in the open list.
        create("Read chapter 3 (task list)", System.currentTimeMillis() + 10 * DAY);
        TaskListFragment.newInstance(1, false).showMe();
        AppHost.run(3000);
        // The pull fetches the task created after the list was shown.
        pullToRefresh(main);
        TextView done = (TextView) row(main, "Read chapter 3 (task list)").findViewById(R.id.task_completed_count);
        assertEquals("0人完成", done.getText().toString());

        // The selector marks the task done, so the count goes from 0 to 1.
        row(main, "Read chapter 3 (task list)").findViewById(R.id.task_selector).performClick();
        AppHost.run(2000);
        done = (TextView) row(main, "Read chapter 3 (task list)").findViewById(R.id.task_completed_count);
        assertEquals("1人完成", done.getText().toString());

        // Clicking the holder opens the detail, whose first text is its title and which names who
        // completed it.
        row(main, "Read chapter 3 (task list)").findViewById(R.id.task_holder).performClick();
        AppHost.run(3000);
        List<String> detail = AppHost.texts(main);
        assertEquals("任务详情", detail.get(0));
        assertTrue(detail.contains("Read chapter 3 (task list)"));
        assertTrue(detail.contains("alice"));

        // The cache goes to the app's database table and comes back from it.
        TaskServer.getInstance().cacheData();
        boolean stored = false;
        for (TaskStatus status : MissionDao.getMissions(0, 0, true)) {
            stored |= "Read chapter 3 (task list)".equals(status.getMission().getCaption());
        }
        assertTrue(stored);
    }

    @Test
    public void historyHoldsExpiredTasksAndStatisticsAllOfTheRoom() throws Exception {
        Activity main = main("alice");
        // Two days past puts this task in the history; the other, two days ahead, stays open.
        create("Past task (history)", System.currentTimeMillis() - 2 * DAY);
        create("Open task (history)", System.currentTimeMillis() + 2 * DAY);

        TaskListFragment.newInstance(1, true).showMe();
        AppHost.run(3000);
        pullToRefresh(main);
        assertTrue(AppHost.texts(main).contains("Past task (history)"));
        assertFalse(AppHost.texts(main).contains("Open task (history)"));
        // Back stack depth with the history shown, compared after it is shown again.
        int depth = ((AppCompatActivity) main).getSupportFragmentManager().getBackStackEntryCount();

        // Statistics covers every task of the room, past and open.
        TaskStatisticsFragment.newInstance(1).showMe();
        AppHost.run(3000);
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.contains("Past task (history)"));
        assertTrue(texts.contains("Open task (history)"));

        // Shown again in MODE_POP_TOP, the history takes the place of its earlier entry.
        TaskListFragment.newInstance(1, true).showMe(BaseFragment.MODE_POP_TOP);
        AppHost.run(3000);
        // The same depth shows the earlier history entry was replaced, not stacked on.
        assertEquals(depth, ((AppCompatActivity) main).getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(AppHost.texts(main).contains("Past task (history)"));
    }

    @Test
    public void deletingATaskRefusesItOnTheServer() throws Exception {
        Activity main = main("alice");
        create("Drop me (delete)", System.currentTimeMillis() + DAY);
        TaskListFragment.newInstance(1, false).showMe();
        AppHost.run(3000);
        // A long press opens the item dialog, whose item 0 deletes the task.
        row(main, "Drop me (delete)").findViewById(R.id.task_holder).performLongClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list)).performItemClick(0);
        AppHost.run(2000);
        assertFalse(AppHost.texts(main).contains("Drop me (delete)"));

        // A newly loaded list lacks the task too, so the delete reached the server.
        TaskListFragment.newInstance(1, false).showMe();
        AppHost.run(3000);
        assertFalse(AppHost.texts(main).contains("Drop me (delete)"));
    }

    @Test
    public void onlyADeputyCreatesTasks() throws Exception {
        main("bob");
        // bob is refused with 403, while alice creates tasks in the other tests.
        assertEquals(403, create("Not mine to set", System.currentTimeMillis() + DAY));
    }

    @Test
    public void dialogsShowTheDeadlineAndHandBackThePickedOne() throws Exception {
        Activity main = main("alice");
        Calendar soon = Calendar.getInstance();
        // Two days ahead gives the "剩余2天" ending checked below.
        soon.add(Calendar.DAY_OF_YEAR, 2);
        TaskInfoDialog info = new TaskInfoDialog(main, "Hand in sheet 4", soon);
        info.show();
        assertEquals("Hand in sheet 4", ((TextView) info.findViewById(R.id.task_content)).getText().toString());
        Spanned deadline = (Spanned) ((TextView) info.findViewById(R.id.task_deadline)).getText();
        assertTrue(deadline.toString().endsWith("剩余2天"));
        // Fewer than four days left is red.
        assertEquals(main.getResources().getColor(R.color.color_ff6b6b),
                deadline.getSpans(0, deadline.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        info.dismiss();

        // The one-element array lets the button callback hand the result bundle out.
        final Bundle[] picked = {null};
        TimePickerDialog picker = new TimePickerDialog(main).setPositiveButton(new BaseConfirmDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(android.app.Dialog dialog, Bundle result) {
                picked[0] = result;
            }
        });
        picker.show();
        ((NumberPicker) picker.findViewById(R.id.date_picker)).setValue(5);
        picker.findViewById(R.id.pos_btn).performClick();
        Calendar chosen = Calendar.getInstance();
        // The result bundle carries the deadline as epoch milliseconds under "deadline".
        chosen.setTimeInMillis(picked[0].getLong("deadline"));
        assertEquals(5, TimeUtil.getTimeFieldGap(chosen, Calendar.getInstance(), Calendar.DAY_OF_YEAR));
    }
}
