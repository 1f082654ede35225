/*
 * Feeds a RecyclerView for one task's detail page. Position 0 is a header with the caption, a
 * deadline line and an empty-list hint. Every later position shows one status whose state is
 * "complete" or "expired_complete". The constructor filters and sorts those statuses once and
 * records the current user's status, and the header's deadline wording depends on that status.
 * Position p above 0 reads mData index p - 1, which is why the item count is the list size plus
 * one.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.TaskServer;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.AuthorMeta;
import com.veltadex.moocmate.model.Task;
import com.veltadex.moocmate.model.TaskStatus;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.UserServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskDetailAdapter extends RecyclerView.Adapter {

	private static final String TAG = TaskDetailAdapter.class.getSimpleName();

	/**
	 * The two view-type values only need to differ from each other. getItemViewType returns one of
	 * them, and both switches branch on them.
	 */
	private static final int ITEM_CONTENT = 10086;
	private static final int ITEM_COMPLETED_INFO = 10010;

	private Context mContext;

	private List<TaskStatus> mData;
	private Task mTask;

	/**
	 * If the current user matches more than one status, the loop keeps the last match.
	 */
	private TaskStatus mMyTaskStatus;

	private DisplayImageOptions avatarOptions;

	public TaskDetailAdapter(Context context , Task task) {
		mContext = context;
		mTask = task;
		mData = new ArrayList<TaskStatus>();

		// With a null task, mData stays empty, so the list shows only the header.
		if (mTask != null){
			for (TaskStatus status : mTask.getStatuses()) {
				if ("expired_complete".equals(status.getStatus()) ||
						"complete".equals(status.getStatus())) {
					mData.add(status);
				}

				// Checked on every status, not just completed ones, so a pending status of the
				// user is recorded too.
				if (UserServer.getInstance().isCurrentUser(status.getUser())) {
					mMyTaskStatus = status;
				}
			}
			// DetailComparator sorts by date_modified in ascending order, so the earliest
			// completion comes first.
			Collections.sort(mData, new DetailComparator());
		}
		int avatarSize = mContext.getResources()
				.getDimensionPixelSize(R.dimen.post_avatar_size);
		avatarOptions = ImageServer.getAvatarDisplayOptions(avatarSize);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		switch (viewType) {
			case ITEM_CONTENT:
				// Inflating with a null parent means the layout's own root layout params are not
				// applied.
				view = LayoutInflater.from(mContext).inflate(R.layout.item_task_detail_content, null);
				holder = new ContentHolder(view);
				break;
			case ITEM_COMPLETED_INFO:
				view = LayoutInflater.from(mContext).inflate(R.layout.item_task_detail_completed, null);
				holder = new CompletedInfoHolder(view);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		switch (viewType) {
			case ITEM_CONTENT:
				// With no task, the header keeps its previous text. The empty hint stays hidden, as
				// the holder constructor sets it. A task with no deadline reads as open-ended.
				if (mTask == null) {
					break;
				}
				ContentHolder contentHolder = (ContentHolder) holder;
				contentHolder.content.setText(mTask.getCaption());

				Calendar deadlineCalendar = Calendar.getInstance();
				Calendar nowCalendar = Calendar.getInstance();
				deadlineCalendar.setTimeInMillis(TimeUtil.parseISO8601ToMillsWithoutZone(mTask.getDate_deadline()));

				// This branch covers a deadline that has not yet passed.
				if (! nowCalendar.after(deadlineCalendar)) {
					// If the user has no status or has not completed the task, TaskServer builds
					// the colorized deadline text. Otherwise the plain date or open-ended label is
					// shown.
					if (mMyTaskStatus == null
							|| (! "expired_complete".equals(mMyTaskStatus.getStatus())
							&&! "complete".equals(mMyTaskStatus.getStatus()))) {
						contentHolder.deadline.setText(TaskServer
								.getColorizedDeadlineText(mContext, mTask.getDate_deadline()));
					} else {
						// Gap in days between the deadline and now. Math.abs makes the sign
						// irrelevant. A gap under 99 days shows the date as "MM月dd日 HH:mm", and a
						// gap of 120 days shows the open-ended label.
						long gap = TimeUtil.getTimeFieldGap(deadlineCalendar, Calendar.getInstance(), Calendar.DAY_OF_YEAR);
						if (Math.abs(gap) < 99) {
							contentHolder.deadline.setText(
									String.format(mContext.getString(R.string.deadline_string)
											, TimeUtil.formatDate(deadlineCalendar, "MM月dd日 HH:mm")));
						} else {
							SpannableString deadline = new SpannableString("截止时间：无限期");
							// The span runs from index 5 to the end, so it colors only the text
							// after the five-character prefix that ends with the colon.
							deadline.setSpan(new ForegroundColorSpan(mContext.getResources()
									.getColor(R.color.color_3788b7)), 5, deadline.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
							contentHolder.deadline.setText(deadline);
						}
					}
				} else {
					// After the deadline, the same 99-day rule applies whatever the user's own
					// status is.
					long gap = TimeUtil.getTimeFieldGap(deadlineCalendar, Calendar.getInstance(), Calendar.DAY_OF_YEAR);
					if (Math.abs(gap) < 99) {
						contentHolder.deadline.setText(
								String.format(mContext.getString(R.string.deadline_string)
										, TimeUtil.formatDate(deadlineCalendar, "MM月dd日 HH:mm")));
					} else {
						SpannableString deadline = new SpannableString("截止时间：无限期");
						deadline.setSpan(new ForegroundColorSpan(mContext.getResources()
								.getColor(R.color.color_3788b7)), 5, deadline.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						contentHolder.deadline.setText(deadline);
					}
				}

				// Set on every bind, because a recycled holder may have been shown before in the
				// other state.
				if (mData.size() == 0) {
					contentHolder.emptyHint.setVisibility(View.VISIBLE);
				} else {
					contentHolder.emptyHint.setVisibility(View.GONE);
				}

				break;
			case ITEM_COMPLETED_INFO:
				CompletedInfoHolder completedInfoHolder = (CompletedInfoHolder) holder;
				// Subtract 1 because position 0 is the header.
				TaskStatus data = mData.get(position - 1);
				AuthorMeta authorMeta = data.getUser();

				ImageLoader.getInstance().displayImage(
						authorMeta.getAvatar(), completedInfoHolder.avatar, avatarOptions);
				completedInfoHolder.nickname.setText(authorMeta.getNickname());
				// The completion time shown is the status's date_modified, the same field the
				// comparator sorts on.
				completedInfoHolder.completedDate.setText(
						String.format(mContext.getString(R.string.task_completed_info),
								TimeUtil.getPostDisplayTime(data.getDate_modified())));
				break;
		}
	}

	@Override
	public int getItemCount() {
		// The extra row is the header, so the count is at least 1 even with no completions.
		return mData.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? ITEM_CONTENT : ITEM_COMPLETED_INFO;
	}

	public class ContentHolder extends RecyclerView.ViewHolder {

		private View rootView;
		private TextView content;
		private TextView deadline;
		private View emptyHint;

		public ContentHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			content = (TextView) rootView.findViewById(R.id.content);
			deadline = (TextView) rootView.findViewById(R.id.deadline);
			emptyHint = rootView.findViewById(R.id.empty_hint);
			emptyHint.setVisibility(View.GONE);
		}
	}

	public class CompletedInfoHolder extends RecyclerView.ViewHolder {

		public View rootView;
		public ImageView avatar;
		public TextView nickname;
		public TextView completedDate;

		public CompletedInfoHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			avatar = (ImageView) rootView.findViewById(R.id.avatar);
			nickname = (TextView) rootView.findViewById(R.id.nickname);
			completedDate = (TextView) rootView.findViewById(R.id.completed_date);
		}
	}

	public static class DetailComparator implements Comparator<TaskStatus> {

		@Override
		public int compare(TaskStatus lhs, TaskStatus rhs) {
			// Parses both timestamps on every comparison. Equal times compare as 0, and
			// Collections.sort is stable, so those statuses keep their original order.
			return Long.compare(TimeUtil.parseISO8601ToMills(lhs.getDate_modified()),
					TimeUtil.parseISO8601ToMills(rhs.getDate_modified()));
		}
	}
}
