/*
 * Shows a growing list of Course items, each with a cover icon, two titles and a school. addData
 * appends to the list and clear empties it, and each then redraws everything. On a tap the
 * listener receives the row position, the row view's id and a Bundle holding the Course under the
 * "course" key.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Course;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SimpleCourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private ArrayList<Course> mData;
	private final int iconSize;
	private DisplayImageOptions mOptions ;

	public SimpleCourseAdapter(Context ctx) {
		mContext = ctx;

		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// This pixel size is passed to TextUtil.getCourseIconUrl to build each cover URL.
		iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.course_icon_size);
		mData = new ArrayList<>();
	}

	/**
	 * Courses are appended rather than replaced, so repeated calls accumulate them; call clear
	 * first to start over.
	 */
	public void addData(List<Course> datas) {
		mData.addAll(datas);
		notifyDataSetChanged();
	}
	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_simple_course_list, parent, false);
		return new CourseHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final Course course = mData.get(position);
		final CourseHolder courseHolder = (CourseHolder) holder;
		// The cover is cleared first so a reused row does not show its previous cover while the
		// new one loads.
		courseHolder.cover.setImageBitmap(null);
		ImageLoader.getInstance().displayImage(TextUtil.getCourseIconUrl(course.getIcon(), iconSize), courseHolder.cover, mOptions);
		courseHolder.title.setText(course.getChinese_name());
		courseHolder.foreign_title.setText(course.getName());
		courseHolder.school.setText(course.getSchool());
		courseHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					Bundle args = new Bundle();
					// putSerializable needs Course to be Serializable, and the receiver reads it
					// back under the "course" key.
					args.putSerializable("course", course);
					// viewId is the id of the row view itself, not of a child view.
					listener.onItemClick(position, courseHolder.itemView.getId(), args);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	OnItemClickListener listener;
	public interface OnItemClickListener {
		public void onItemClick(int position, int viewId, Bundle args);
	}
	class CourseHolder extends RecyclerView.ViewHolder {

		public ImageView cover;
		public TextView title, foreign_title, school;

		public CourseHolder(View itemView) {
			super(itemView);
			cover = (ImageView) itemView.findViewById(R.id.course_cover);
			title = (TextView) itemView.findViewById(R.id.title);
			foreign_title = (TextView) itemView.findViewById(R.id.foreign_title);
			school = (TextView) itemView.findViewById(R.id.school);
		}
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}
}
