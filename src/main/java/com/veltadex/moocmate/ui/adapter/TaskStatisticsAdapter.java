/*
 * Shows a flat list of tasks, each with its creation-to-deadline date range, completion count and
 * caption. setData replaces the contents and refreshes everything, while addData appends and
 * notifies only the inserted range. Row taps report the tapped position and task to an optional
 * listener, and ItemDivider spaces the rows evenly.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Task Statistics related RecyclerView Adapter.
 */
public class TaskStatisticsAdapter extends RecyclerView.Adapter {
    private Context mContext;
    List<Task> mData;
    OnItemClickListener mClickListener;


    /**
     * Holds its own list, so setData and addData copy the given elements into it.
     */
    public TaskStatisticsAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_task_statistics, null);
        return new TaskHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Any exception while parsing dates or setting text is caught and ignored; fields set
        // before the failing call keep their new text, the rest keep what the recycled holder
        // showed before.
        TaskHolder taskHolder = (TaskHolder) holder;
        Task task = mData.get(position);
        try {
            Calendar cStart = Calendar.getInstance();
            // Creation date is parsed with its zone and the deadline without, e.g. yielding
            // "03月05日至03月12日".
            cStart.setTimeInMillis(TimeUtil.parseISO8601ToMills(task.getDate_created()));
            Calendar cEnd = Calendar.getInstance();
            cEnd.setTimeInMillis(TimeUtil.parseISO8601ToMillsWithoutZone(task.getDate_deadline()));
            taskHolder.dateRange.setText(String.format("%s至%s", TimeUtil.formatDate(cStart, "MM月dd日"),
                    TimeUtil.formatDate(cEnd, "MM月dd日")));
            taskHolder.completedCount.setText(String.format("%d人完成", task.getComplete_count()));
            taskHolder.content.setText(task.getCaption());
        } catch (Exception e) {
        }
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.mClickListener = onItemClickListener;
    }

    public class TaskHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView content;
        private TextView completedCount;
        private TextView dateRange;

        public TaskHolder(View root) {
            super(root);
            rootView = root;
            content = (TextView) rootView.findViewById(R.id.task_content);
            completedCount = (TextView) rootView.findViewById(R.id.task_completed_count);
            dateRange = (TextView) rootView.findViewById(R.id.task_date_range);
            // Set once per holder; the position is read at tap time, and taps are ignored with no
            // listener or when the holder has no adapter position (negative).
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null&&getAdapterPosition()>=0) {
                        mClickListener.onItemClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                    }
                }
            });
        }


    }

    public interface OnItemClickListener{
        public void onItemClick(int position,Task task);
    }


    /**
     * Item Divider
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration {
        private Context context;

        public ItemDivider(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first item gets the gap above and below, later items only below, so every
            // visible gap, top edge included, equals the dimension; with 8 px the first item has 8
            // px on each side.
            int itemPosition = parent.getChildAdapterPosition(view);
            int gap = context.getResources().getDimensionPixelSize(R.dimen.task_statistics_item_gap);
            if (itemPosition == 0) {
                outRect.set(0, gap, 0, gap);
            } else {
                outRect.set(0, 0, 0, gap);
            }
        }
    }

    /**
     * Clears then copies, so the caller's list is not kept; redraws every row.
     */
    public void setData(List<Task> tasks) {
        mData.clear();
        mData.addAll(tasks);
        notifyDataSetChanged();
    }

    /**
     * Insert range starts at the old size; e.g. 10 items plus 5 notifies positions 10–14.
     */
    public void addData(List<Task> tasks) {
        int pos = getItemCount();
        mData.addAll(tasks);
        notifyItemRangeInserted(pos, tasks.size());
    }

    /**
     * Id of the last task in the list; with an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    public int getLastTaskID(){
        Task task = mData.get(getItemCount()-1);
        return task.getId();
    }
}
