/*
 * Shows the members of a class group as RecyclerView rows with a name, an avatar and a badge for
 * members whose position is deputy. The adapter reads from the list handed to its constructor and
 * reports long presses through an optional listener as a Bundle of user id, current position and
 * deputy flag. ItemDivider spaces the rows in groups of four, giving the first four positions a
 * different top gap.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Member;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 班级群成员列表适配器
 */
public class ClassMemberListAdapter extends RecyclerView.Adapter {

    public interface OnItemLongClickListener{
        boolean onLongClick(View v, Bundle dataBundle);
    }
    /**
     * Stays null until set; long presses are then not consumed.
     */
    OnItemLongClickListener mLongClickListener;

    public void setItemLongClickListener(OnItemLongClickListener listener){
        mLongClickListener=listener;
    }

    private Context context;
    /**
     * The only view type, returned for every position by getItemViewType, so the switches below
     * always take this branch.
     */
    private static final int ITEM_MEMBER=0x804;
    private List<Member> datas;
    /**
     * Keeps the caller's list itself rather than a copy, so removeItem and addData change that
     * list too.
     */
    public ClassMemberListAdapter(Context context, List<Member> members) {
        super();
        this.context=context;
        datas=members;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // holder would stay null only for a view type other than ITEM_MEMBER, which
        // getItemViewType never returns.
        ViewHolder holder=null;
        switch (viewType){
            case ITEM_MEMBER:
                View view= LayoutInflater.from(context).inflate(R.layout.item_class_room_member,null);
                holder=new ViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Only the removed row is notified. The long-click bundle of a row reads its position at the
     * time of the press, so rows that moved up report their new index.
     */
    public void removeItem(int i){
        datas.remove(i);
        notifyItemRemoved(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

        switch (getItemViewType(i)){
            case ITEM_MEMBER:
                if(datas!=null&&holder!=null){
                    final ViewHolder viewHolder=(ViewHolder)holder;
                    final Member member=datas.get(i);
                    // 是否群组负责人
                    if ("deputy".equalsIgnoreCase(member.getPosition())) {
                        viewHolder.isClassLeader.setVisibility(View.VISIBLE);
                    } else {
                        // hide the leader badge if the user is not deputy of this group
                        viewHolder.isClassLeader.setVisibility(View.INVISIBLE);
                    }

                    // A new listener is set on each bind, replacing the one left by the row's
                    // previous member when the view is recycled.
                    viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Bundle bundle= new Bundle();
                            bundle.putInt("user_id", member.getUser().getId());
                            // The current adapter position, not the index at bind time.
                            bundle.putInt("position", viewHolder.getAdapterPosition());
                            bundle.putBoolean("is_deputy", "deputy".equalsIgnoreCase(member.getPosition()));
                            // Returning false when no listener is set leaves the press unconsumed.
                            boolean ret=false;
                            if(mLongClickListener!=null)ret= mLongClickListener.onLongClick(v,bundle);
                            return ret;
                        }
                    });

                    viewHolder.memberName.setText(member.getUser().getNickname());
                    // The default avatar is set first so a recycled row does not keep the previous
                    // member's picture while the new one loads or when the member has no avatar
                    // URL.
                    viewHolder.member_avater.setImageResource(R.drawable.default_avatar);
                    //设置头像
                    if(member.getUser().getAvatar()!=null&&!member.getUser().getAvatar().equals(""))
                        ImageLoader.getInstance().displayImage(member.getUser().getAvatar(), viewHolder.member_avater);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_MEMBER;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Appends to the same list; the method itself sends no change notification.
     */
    public void addData(List<Member> members){
        datas.addAll(members);
    }

    private class ViewHolder extends RecyclerView.ViewHolder{

        ImageView member_avater;
        TextView isClassLeader,memberName;
        public ViewHolder(View view){
            super(view);
            member_avater= (ImageView) view.findViewById(R.id.member_avatar);
            isClassLeader=(TextView)view.findViewById(R.id.member_classleader);
            memberName=(TextView)view.findViewById(R.id.member_name);
        }
    }

    /**
     * Sets per-item offsets: left is always sizeV, right and bottom always 0, and the top depends
     * on whether the position is among the first four.
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration{
        private Context context;
        public ItemDivider(Context context){
            this.context=context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // For a view being removed this can be NO_POSITION, which is -1; -1 % 4 is -1 in Java,
            // so it takes the last branch and gets sizeFirst.
            int position=parent.getChildAdapterPosition(view);
            int sizeV=context.getResources().getDimensionPixelSize(R.dimen.room_member_item_margin_v);
            int sizeH=context.getResources().getDimensionPixelSize(R.dimen.room_member_item_margin_h);
            int sizeFirst=context.getResources().getDimensionPixelSize(R.dimen.room_member_item_first_h);
            // All three branches come to one rule: positions 0 to 3 get sizeFirst on top, later
            // ones sizeH. For example, position 2 falls to the last branch with 2 <= 2 and gets
            // sizeFirst, while position 7 has 7 % 4 == 3, is not 3, and gets sizeH.
            if((position)%4==0){
                if(position==0){
                    //第一行
                    outRect.set(sizeV,sizeFirst,0,0);
                }else{
                    outRect.set(sizeV,sizeH,0,0);
                }
            }else if((position)%4==3){
                // 第一行
                if(position==3){
                    outRect.set(sizeV,sizeFirst,0,0);
                }else
                    outRect.set(sizeV,sizeH,0,0);

            }else{
                if(position<=2){
                    outRect.set(sizeV,sizeFirst,0,0);
                }else
                    outRect.set(sizeV,sizeH,0,0);
            }
        }
    }


}
