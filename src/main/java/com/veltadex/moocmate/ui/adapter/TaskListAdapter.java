/*
 * Shows one room's task statuses in a RecyclerView: an unfinished block of "accept" statuses, then
 * the remaining ones, then an optional entry row for expired tasks, and always a trailing loading
 * footer. In live mode the list comes from TaskServer.registerAdapter for the room. In history
 * mode it comes from getExpiredTasks, and generateDividerIndex reloads it on every call.
 * generateDividerIndex counts "accept" statuses into dividerIndex, and onBindViewHolder treats
 * positions below that count as unfinished, so the list must hold its "accept" entries first for
 * the section headers to match. Row taps and long presses go to the OnTaskClickListener set
 * through setOnItemClickListener.
 */
package com.veltadex.moocmate.ui.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.Task;
import com.veltadex.moocmate.model.TaskAbstract;
import com.veltadex.moocmate.model.TaskStatus;
import com.veltadex.moocmate.server.TaskServer;

import java.util.Calendar;
import java.util.List;

/**
 * Task List related RecyclerView Adapter.
 */
public class TaskListAdapter extends RecyclerView.Adapter {
    private static final String TAG = TaskListAdapter.class.getSimpleName();

    /**
     * View type ids returned by getItemViewType and switched on when creating and binding; the two
     * values only need to differ from each other.
     */
    private static final int ITEM_TASK = 10010;
    private static final int ITEM_FOOTER = 10086;
    private Context mContext;
    /**
     * Statuses in display order; data index i is shown at adapter position i, and the expired
     * entry and footer rows come after them.
     */
    List<TaskStatus> mData;
    /**
     * When true, rows are expired tasks: no expired-entry row is added and every row gets the
     * struck-through gray style.
     */
    private boolean history;
    /**
     * Last value passed to setFooterMode; the code only ever compares it with
     * FooterHolder.FOOTER_LOADING.
     */
    private int footerMode;
    int roomID;
    /**
     * Rewritten as a side effect of each getItemCount call, so a reader must call getItemCount
     * first to get a current value.
     */
    private boolean hasExpiredTask;
    private int dividerIndex;       //数据列表中未完成和已完成任务的分隔点
    OnTaskClickListener mClickListener;


    /**
     * The parameter roomID is used for the lookup; the field is assigned afterwards but before
     * generateDividerIndex, which needs it in history mode to reload the list.
     */
    public TaskListAdapter(Context context, int roomID, boolean history) {
        mContext = context;
        this.history = history;
        if (history) {
            mData = TaskServer.getInstance().getExpiredTasks(roomID);
        } else {
            mData = TaskServer.getInstance().registerAdapter(roomID, this);
        }
        this.roomID = roomID;
        generateDividerIndex();
    }

    /**
     * Appends, then recounts the divider and refreshes every row rather than notifying an inserted
     * range.
     */
    public void addData(List<TaskStatus> statuses) {
        mData.addAll(statuses);
        generateDividerIndex();
    }

    /**
     * Loading is shown only when setFooterMode was given FooterHolder.FOOTER_LOADING; any other
     * value hides the spinner.
     */
    public boolean isLoading() {
        return footerMode == FooterHolder.FOOTER_LOADING;
    }

    public int getDataCount() {
        return mData.size();
    }

    public boolean hasExpiredTask() {
        return hasExpiredTask;
    }

    /**
     * Counts "accept" statuses wherever they sit, e.g. [accept, accept, complete,
     * expired_complete] gives 2: rows 0–1 are unfinished and row 2 heads the finished block. Ends
     * with a full notifyDataSetChanged.
     */
    public void generateDividerIndex() {
        if (history) {
            mData = TaskServer.getInstance().getExpiredTasks(roomID);
        }
        dividerIndex = 0;
        for (TaskStatus status : mData) {
            if ("accept".equals(status.getStatus())) {
                dividerIndex++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * dividerIndex is left as it was; only generateDividerIndex recounts it.
     */
    public void removeTask(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_TASK:
                View taskView = LayoutInflater.from(mContext).inflate(R.layout.item_task_list, null);
                holder = new TaskHolder(taskView);
                break;
            case ITEM_FOOTER:
                View footerView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
                holder = new FooterHolder(footerView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        switch (getItemViewType(position)) {
            case ITEM_TASK:
                final TaskHolder taskHolder = (TaskHolder) holder;
                // Holders are recycled, so section header and divider are hidden first and each
                // branch below shows only what its row needs.
                taskHolder.header.setVisibility(View.GONE);
                taskHolder.footer.setVisibility(View.GONE);
                //页脚之前的最后一个item是进入任务历史的入口（本地有过期未完成的任务才有这个item)
                if (position == (getItemCount()-2) && hasExpiredTask) {
                    // Header text is the expired count from the room's task abstract; the task
                    // content is hidden and the expired button shown, and a tap reports this row's
                    // position through onExpiredClick.
                    TaskAbstract abstractTask = TaskServer.getInstance().getTaskAbstract(roomID);
                    taskHolder.header.setText(abstractTask.getExpiredCount() + "个任务已过期");
                    taskHolder.header.setVisibility(View.VISIBLE);
                    taskHolder.expiredBtn.setVisibility(View.VISIBLE);
                    taskHolder.contentHolder.setVisibility(View.GONE);
                    taskHolder.holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.onExpiredClick(position);
                        }
                    });
                } else {

                    // Undoes what the expired-entry branch may have left on a recycled holder.
                    taskHolder.expiredBtn.setVisibility(View.GONE);
                    taskHolder.contentHolder.setVisibility(View.VISIBLE);
                    final TaskStatus status = mData.get(position);
                    final Task mission = status.getMission();
                    // Resets black text and plain paint flags, clearing strike-through from an
                    // earlier bind; the expired and finished styles reapply gray and
                    // strike-through below.
                    taskHolder.content.setTextColor(mContext.getResources().getColor(R.color.color_000000));
                    taskHolder.content.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                    taskHolder.newTaskBg.setVisibility(View.GONE);
                    //已接受或已完成的任务
                    if ("accept".equals(status.getStatus()) || "complete".equals(status.getStatus())) {
                        taskHolder.selector.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mClickListener.onSelectorClick(position, mData.get(position));
                            }
                        });

                        taskHolder.holder.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                mClickListener.onTaskLongClick(position, mData.get(position));
                                return true;
                            }
                        });
                        taskHolder.holder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mClickListener.onTaskClick(position, mData.get(position));
                            }
                        });
                    }
                    //已过期的任务
                    if ("expired_complete".equals(status.getStatus()) || "expired".equals(status.getStatus())) {
                        taskHolder.holder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mClickListener.onTaskClick(position, mData.get(position));
                            }
                        });
                    }
                    // Position 0 carries the "N tasks expired" header; every later row shows the
                    // divider view instead.
                    if (history) {
                        if (position == 0) {
                            taskHolder.header.setVisibility(View.VISIBLE);
                            int expiredCount = TaskServer.getInstance().getTaskAbstract(roomID).getExpiredCount();
                            taskHolder.header.setText(expiredCount + "个任务已过期");
                        } else {
                            taskHolder.footer.setVisibility(View.VISIBLE);
                        }
                        taskHolder.content.setText(mission.getCaption());
                        taskHolder.content.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                        taskHolder.content.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                        // Deadline text from getDeadlineText, uncolored, unlike the unfinished
                        // branch, which uses TaskServer's colorized text.
                        taskHolder.deadline.setText(getDeadlineText(mission.getDate_deadline()));
                        taskHolder.completedCount.setText(mission.getComplete_count() + "人完成");
                        taskHolder.selectorImg.setImageResource(R.drawable.icon_task_expired);
                    } else if (position < dividerIndex) {//未完成
                        if (position == 0) {
                            taskHolder.header.setVisibility(View.VISIBLE);
                            int unfinishedCount = TaskServer.getInstance().getTaskAbstract(roomID).getUnfinishedCount();
                            taskHolder.header.setText(unfinishedCount + "个任务未完成");
                        } else {
                            taskHolder.footer.setVisibility(View.VISIBLE);
                        }
                        taskHolder.content.setText(mission.getCaption());
                        taskHolder.deadline.setText(TaskServer.getColorizedDeadlineText(mContext, mission.getDate_deadline()));
                        taskHolder.completedCount.setText(mission.getComplete_count() + "人完成");
                        // More than 3 days by getDaysLeft picks the blue icon; 3 or fewer,
                        // including any negative gap, picks red.
                        int daysGap = getDaysLeft(mission.getDate_deadline());
                        if (daysGap > 3) {
                            taskHolder.selectorImg.setImageResource(R.drawable.icon_task_unselected_blue);
                        } else {
                            taskHolder.selectorImg.setImageResource(R.drawable.icon_task_unselected_red);
                        }
                        // Marks the status read at once so a later rebind does not replay the
                        // highlight; after 300 ms the highlight appears at full alpha, fades out
                        // over 700 ms, and the room's unread count is decremented.
                        if (!status.is_read()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    taskHolder.newTaskBg.setVisibility(View.VISIBLE);
                                    taskHolder.newTaskBg.setAlpha(1.0f);
                                    taskHolder.newTaskBg.animate().alpha(0f).setDuration(700).start();
                                    //更新任务摘要
                                    TaskServer.getInstance().getTaskAbstract(roomID).cutUnreadCount();
                                }
                            }, 300);
                            status.setIs_read(true);
                        }
                    } else {//已完成
                        // The finished block's header sits at dividerIndex; e.g. 5 statuses with 2
                        // "accept" put "3个任务已完成" on position 2.
                        if (position == dividerIndex) {
                            taskHolder.header.setText((mData.size() - dividerIndex) + "个任务已完成");
                            taskHolder.header.setVisibility(View.VISIBLE);
                        } else {
                            taskHolder.footer.setVisibility(View.VISIBLE);
                        }
                        taskHolder.content.setText(mission.getCaption());
                        taskHolder.content.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                        taskHolder.content.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                        taskHolder.deadline.setText(getDeadlineText(mission.getDate_deadline()));
                        taskHolder.completedCount.setText(mission.getComplete_count() + "人完成");


                        // Expired statuses lose the selector tap set above and show the gray
                        // checked icon.
                        if (status.isExpired()) {
                            taskHolder.selector.setOnClickListener(null);
                            taskHolder.selectorImg.setImageResource(R.drawable.icon_task_selected_gray);
                        } else {
                            taskHolder.selectorImg.setImageResource(R.drawable.icon_task_selected_blue);
                        }
                    }
                }
                break;
            case ITEM_FOOTER:
                FooterHolder footerHolder = (FooterHolder) holder;
                // Loading starts the rotate animation on the spinner; any other mode stops it and
                // hides the footer with INVISIBLE, so the row keeps its space.
                if (footerMode == FooterHolder.FOOTER_LOADING) {
                    footerHolder.itemView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                    footerHolder.loadingIcon.startAnimation(animation);
                } else {
                    footerHolder.loadingIcon.clearAnimation();
                    footerHolder.itemView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Rows = statuses + footer, plus the expired entry when the room has expired tasks outside
        // history mode; e.g. 5 statuses and 2 expired give 7 rows: 0–4 tasks, 5 the entry, 6 the
        // footer.
        int count = 0;
        if (TaskServer.getInstance().getTaskAbstract(roomID).getExpiredCount() > 0 && !history) {//本地缓存有过期未完成的任务才显示入口
            hasExpiredTask = true;
            count = mData.size() + 1 + 1;
        } else {
            hasExpiredTask = false;
            count = mData.size() + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, whatever the data size; with an empty list
        // position 0 is the footer.
        if (position == getItemCount() - 1)
            return ITEM_FOOTER;
        else
            return ITEM_TASK;
    }

    /**
     * Rebinds only the footer row, so nothing else is redrawn.
     */
    public void setFooterMode(int footerMode) {
        this.footerMode = footerMode;
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Parses the deadline with its time zone and returns the DAY_OF_YEAR gap between it and now as
     * computed by TimeUtil.getTimeFieldGap.
     */
    private int getDaysLeft(String time) {
        Calendar calendarTask = Calendar.getInstance();
        Calendar calendarNow = Calendar.getInstance();
        calendarTask.setTimeInMillis(TimeUtil.parseISO8601ToMills(time));

        return TimeUtil.getTimeFieldGap(calendarTask, calendarNow, Calendar.DAY_OF_YEAR);
    }

    @SuppressWarnings("ResourceType")
    private CharSequence getDeadlineText(String deadline) {
        CharSequence str = null;
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(TimeUtil.parseISO8601ToMillsWithoutZone(deadline));
            if (Math.abs(TimeUtil.getTimeFieldGap(c, Calendar.getInstance(), Calendar.DAY_OF_YEAR)) < 99) {
                String fmt = mContext.getString(R.string.deadline_string);
                String formattedDate = TimeUtil.formatDate(c, "MM月dd日 HH:mm");
                str = new SpannableString(String.format(fmt, formattedDate));
            } else {
                SpannableString spannable = new SpannableString("截止时间：无限期");
                str = spannable;
                spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_3788b7)), 5, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "截止时间：";
        }
        return str;
    }

    /**
     * Looks up every row view once; the new-task highlight starts invisible and is only shown by
     * the unread fade in onBindViewHolder.
     */
    public class TaskHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView header;
        private View footer;
        private ImageView selectorImg;
        private TextView content;
        private TextView deadline;
        private TextView completedCount;
        private View selector;
        private FrameLayout holder;
        View newTaskBg;
        private View contentHolder;
        private View expiredBtn;

        public TaskHolder(View root) {
            super(root);
            rootView = root;
            header = (TextView) rootView.findViewById(R.id.task_header);
            footer = rootView.findViewById(R.id.task_footer);
            selectorImg = (ImageView) rootView.findViewById(R.id.task_selector_img);
            content = (TextView) rootView.findViewById(R.id.task_content);
            deadline = (TextView) rootView.findViewById(R.id.task_deadline);
            completedCount = (TextView) rootView.findViewById(R.id.task_completed_count);
            selector = rootView.findViewById(R.id.task_selector);
            holder = (FrameLayout) rootView.findViewById(R.id.task_holder);
            newTaskBg = rootView.findViewById(R.id.new_task_bg);
            newTaskBg.setVisibility(View.INVISIBLE);
            contentHolder = rootView.findViewById(R.id.task_content_holder);
            expiredBtn = rootView.findViewById(R.id.task_expired_entry);
        }
    }

    private void animNewTask(TaskHolder taskHolder) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(taskHolder, "newTaskIndicator", 1.0f, 0f);
        objectAnimator.setDuration(700);
        objectAnimator.start();
        taskHolder.newTaskBg.animate().alpha(0f).setDuration(700).start();
    }

    /**
     * Must be set before any row is tapped, since the handlers call the listener without a null
     * check.
     */
    public void setOnItemClickListener(OnTaskClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    /**
     * Callbacks receive the bind-time position and, except onExpiredClick, the status at that
     * position when tapped.
     */
    public interface OnTaskClickListener {
        void onSelectorClick(int position, TaskStatus status);

        void onTaskLongClick(int position, TaskStatus status);

        void onTaskClick(int position, TaskStatus status);

        void onExpiredClick(int position);
    }
}
