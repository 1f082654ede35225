/*
 * Shows a list of school-name strings in a RecyclerView, one row per string inflated from
 * item_popup_schoolname, and reports the tapped name to the listener given at construction. The
 * list is kept by reference. refreshData swaps in a new list and redraws every row.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.moocmate.R;

import java.util.ArrayList;

public class PopupSchoolNamesAdapter extends RecyclerView.Adapter {

    private Context mContext;
    ArrayList<String> mSchoolNames;
    OnItemClickListener mOnClick;

    public static interface OnItemClickListener {
        public void onItemClick(String schoolname);
    }

    public PopupSchoolNamesAdapter(Context context, ArrayList<String> schoolNames, OnItemClickListener onclick) {
        mContext = context;
        mOnClick = onclick;
        mSchoolNames = schoolNames;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_popup_schoolname, parent, false);
        return new SchoolNameItemHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SchoolNameItemHolder schoolHolder = (SchoolNameItemHolder) holder;
        schoolHolder.schoolName.setText(mSchoolNames.get(position));
        schoolHolder.schoolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is looked up again when the row is tapped, using the position captured
                // at bind time, so it comes from whatever list mSchoolNames holds at that moment.
                mOnClick.onItemClick(mSchoolNames.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSchoolNames.size();
    }

    public static class SchoolNameItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView schoolName;

        public SchoolNameItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.schoolName = (TextView) itemView.findViewById(R.id.school_name);
        }
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, which rebinds every visible row
     * because no per-item change is computed.
     */
    public void refreshData(ArrayList<String> schoolNames) {
        mSchoolNames = schoolNames;
        notifyDataSetChanged();
    }

}
