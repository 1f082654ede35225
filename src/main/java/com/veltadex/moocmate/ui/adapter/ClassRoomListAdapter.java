/*
 * Feeds a RecyclerView of classrooms: a header pager at position 0, a grid of category shortcuts
 * at position 1, one card per room, and a loading footer in the last slot. The room list comes
 * from RoomServer when the constructor registers the adapter, and getItemCount, getItemViewType
 * and onBindViewHolder read it on each call, mapping a position to a room through dataOffset. A
 * room card opens a chat, a post list or a join-info screen, and its join button asks RoomServer
 * to join and then rebinds every row on success. Callers drive the footer through setFooterMode,
 * and ItemDivider spaces the rows.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomUnjoinInfoFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomCategoryFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.veltadex.moocmate.ui.widget.SwitchImageViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class ClassRoomListAdapter extends RecyclerView.Adapter {
    private static final String TAG ="ClassRoomListAdapter";
    /**
     * View-type keys returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the shown code only needs them to differ from each other.
     */
    private static final int ITEM_HEADER =2021;
    private static final int ITEM_FOOTER =2022;
    private static final int ITEM_ROOM =2023;
    private static final int ITEM_ROOM_CATEGORY=2024;

    /**
     * Length limit handed to TextUtil.getTrimmedText for each card's summary.
     */
    private static int MAX_SUMMARY_TEXT_COUNT=14;
    /**
     * Rows added around the rooms (header, category grid and footer), so getItemCount is
     * mData.size() + 3.
     */
    private  int itemCountOffset=3;
    /**
     * Added to an adapter position to get the mData index: the first room sits at position 2, so
     * position 2 maps to index 0. getItemViewType subtracts it to find the footer slot at
     * mData.size() + 2.
     */
    int dataOffset =-2;

    /**
     * Only FooterHolder.FOOTER_LOADING makes the footer visible and spinning. Any other value hides it.
     */
    private  int footerMode = FooterHolder.FOOTER_NONE;

    Context mContext;
    List<Room> mData;
    private DisplayImageOptions iconOptions;
    private RoomListFragment.ClassRoomListType mRoomListType=RoomListFragment.ClassRoomListType.ALL;

    /**
     * The adapter registers itself with the RoomServer singleton and keeps the room list it gets
     * back, then builds the icon image options that room rows use when they bind.
     */
    public ClassRoomListAdapter(Context context){
        this.mContext=context;
        mData= RoomServer.getInstance().registerRoomListAdapter(this);

        initImageLoader();
    }



    /**
     * Icons are cached in memory and on disk, so rebinding a recycled card or refreshing the list
     * after a join can reuse an image that has already been loaded.
     */
    private void initImageLoader(){
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * The footer is always the last row, so only that position is rebound, and onBindViewHolder
     * then shows or hides it from footerMode. Example: with 4 rooms, getItemCount is 7 and row 6
     * is refreshed.
     */
    public void setFooterMode(int mode){
         this.footerMode=mode;
        notifyItemChanged(getItemCount() -1);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh=null;
        switch (viewType){
            case ITEM_FOOTER:
                view= LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, parent, false);
                vh=new FooterHolder(view);
                break;
            case ITEM_ROOM:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_list_room, parent, false);
                vh= new MyViewHolder(view);
                break;
            case ITEM_ROOM_CATEGORY:
                view= LayoutInflater.from(mContext).inflate(R.layout.item_room_categories, parent, false);
                vh=new RoomCategoryHolder(view);
                break;
            case ITEM_HEADER:
                SwitchImageViewPager swiperview=new SwitchImageViewPager(mContext);
                view=swiperview.getView();
                vh= new HeaderHolder(view);
                break;
        }


        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)){
            case ITEM_ROOM_CATEGORY:

                break;
            case ITEM_FOOTER:
                FooterHolder footerHolder=(FooterHolder) holder;
                // loading footer shown
                if(footerMode == FooterHolder.FOOTER_LOADING){
                    footerHolder.itemView.setVisibility(View.VISIBLE);
                    Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                    footerHolder.loadingIcon.startAnimation(rotateAnimation);
                }else{
                    footerHolder.loadingIcon.clearAnimation();
                    footerHolder.itemView.setVisibility(View.GONE);
                }

                break;
            case ITEM_ROOM:
                final MyViewHolder mHolder=(MyViewHolder)holder;
                // Example: position 3 reads mData index 1.
                final Room room=mData.get(position+dataOffset);
                // Any exception in the rest of this case is printed and ends the binding early, so
                // views set after the failure keep what they showed for the row they were last
                // bound to.
                try{
                    // Listeners are replaced on every bind so a recycled card acts on its new
                    // room. Membership is read from the captured room when the ripple finishes,
                    // while the id passed on is read again from mData at the bound position.
                    mHolder.cardRipple.setOnRippleListener(new RippleView.OnRippleListener() {
                        @Override
                        public void onRippleDone(View rippleView) {
                            if (room.is_member()) {
                                // A member goes to the chat when the room has a chat group id and
                                // to the post list when it has none.
                                if(TextUtil.isEmpty(room.getChatgroup_id())){
                                    PostListFragment.newInstance(mData.get(position+dataOffset).getId()).showMe();
                                }else{
                                    ChatFragment.newInstance(mData.get(position+dataOffset).getId()).showMe();
                                }
                            } else {
                                ClassRoomUnjoinInfoFragment detailFragment = ClassRoomUnjoinInfoFragment.newInstance(room);
                                detailFragment.showMe();
                            }
                        }
                    });
                    mHolder.joinButton.setOnRippleListener(new RippleView.OnRippleListener() {
                        @Override
                        public void onRippleDone(View rippleView) {
                            // On success every row is rebound from mData with
                            // notifyDataSetChanged. The analytics event below is sent as soon as
                            // the request is started, whether or not the join later succeeds.
                            RoomServer.getInstance().joinClassroom(mData.get(position+dataOffset).getId(), new DefaultBackHandler<BaseResponse>(){
                                @Override
                                public void onRequestSuccess(BaseResponse response) {
                                    super.onRequestSuccess(response);
                                    notifyDataSetChanged();
                                }
                            });
                            HashMap<String, String> map = new HashMap<>();
                            map.put("room_id", String.valueOf(room.getId()));
                            MobclickAgent.onEvent(mContext, "join_room_click", map);
                        }
                    });
                    // The icon's background is read before the image is loaded, and no tint is
                    // applied when the icon has no background.
                    GradientDrawable mDrawable = (GradientDrawable) mHolder.roomIcon.getBackground();
                    ImageLoader.getInstance().displayImage(room.getIcon(), mHolder.roomIcon, iconOptions);
                    if (mDrawable != null){
                        // The background's state is shared with every icon inflated from the same
                        // drawable.
                        mDrawable.mutate();
                        try {
                            // The room's color is expected without its leading '#'; any value that
                            // Color.parseColor rejects falls back to a fixed default color.
                            mDrawable.setColor(Color.parseColor("#" + room.getBackground_color()));
                        }catch (IllegalArgumentException e){
                            mDrawable.setColor(Color.parseColor("#" + "24b0f0"));
                        }
                    }

                    mHolder.title.setText(room.getName());
                    mHolder.summary.setText(TextUtil.getTrimmedText(room.getSynopsis(), MAX_SUMMARY_TEXT_COUNT));
                    mHolder.memberCount.setText(room.getMembers_count()+"名同学");
                    // A member's join button shows the joined icon and stops taking touches, so
                    // this card cannot start a second join. A non-member's button gets the join
                    // icon and touches back, because the holder may last have shown a room the
                    // user had joined.
                    if (room.is_member()){
                        mHolder.joinButton.setImageResource(R.drawable.icon_joined);
                        mHolder.joinButton.setTouchAble(false);
                    }else {
                        mHolder.joinButton.setImageResource(R.drawable.icon_join);
                        mHolder.joinButton.setTouchAble(true);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 rooms give 8 rows, and an empty list still gives 3: the header, the
        // categories and the footer.
        return mData.size()+itemCountOffset;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions run header 0, categories 1, rooms 2 to mData.size() + 1, and footer
        // mData.size() + 2. With 5 rooms, rows 2 to 6 are rooms and row 7 is the footer; with no
        // rooms, row 2 is the footer.
        if(position==0){
            return ITEM_HEADER;
        }
        if(1==position){
           return ITEM_ROOM_CATEGORY;
        }
        return position==(mData.size() - dataOffset)?ITEM_FOOTER:ITEM_ROOM;
    }

    /**
     * Looks up the card's views once per holder so each bind only sets values on them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView roomIcon;
        public TextView title;
        public TextView summary;
        public TextView memberCount;
        public RippleView joinButton;
        public RelativeLayout cardlayout;
        public RippleView cardRipple;

        public MyViewHolder(View view) {
            super(view);
            mView=view;
            roomIcon=(ImageView)mView.findViewById(R.id.room_icon);
            title=(TextView)mView.findViewById(R.id.room_title);
            summary=(TextView)mView.findViewById(R.id.room_summary);
            memberCount=(TextView)mView.findViewById(R.id.room_membercount);
            joinButton=(RippleView)mView.findViewById(R.id.layout_joinroom);
            cardlayout=(RelativeLayout)mView.findViewById(R.id.card_layout);
            cardRipple=(RippleView)mView.findViewById(R.id.layout_ripple);
        }
    }

    public class RoomCategoryHolder extends RecyclerView.ViewHolder{
        /**
         * One listener serves all eight category views and tells them apart by view id; an id that
         * is not listed leaves the type at ALL. It opens RoomCategoryFragment with the name from
         * the type's getName and logs that same name as an analytics event.
         */
        private View.OnClickListener mOnClickListener=new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                RoomListFragment.ClassRoomListType  type= RoomListFragment.ClassRoomListType.ALL;

                switch (button.getId()){
                    case R.id.room_category_computer_science_ic:
                        type=RoomListFragment.ClassRoomListType.COMPUTER_SCIENCE;
                        break;
                    case R.id.room_category_science_and_engineering_ic:
                        type=RoomListFragment.ClassRoomListType.SCIENCE_AND_ENGINEERING;
                        break;
                    case R.id.room_category_economic_management_ic:
                        type=RoomListFragment.ClassRoomListType.ECONOMIC_MANAGEMENT;
                        break;
                    case R.id.room_category_art_and_design_ic:
                        type=RoomListFragment.ClassRoomListType.ART_AND_DESIGN;
                        break;
                    case R.id.room_category_language_ic:
                        type=RoomListFragment.ClassRoomListType.LANGUAGES;
                        break;
                    case R.id.room_category_humanities_social_science_ic:
                        type=RoomListFragment.ClassRoomListType.HUMANITIES_AND_SOCIAL_SCIENCE;
                        break;
                    case R.id.room_category_master_entrance_exam_and_study_abroad_ic:
                        type=RoomListFragment.ClassRoomListType.STUDY_ABROAD;
                        break;
                    case R.id.room_category_else_ic:
                        type=RoomListFragment.ClassRoomListType.OTHER;
                        break;
                    default:
                        break;
                }
                RoomCategoryFragment.newInstance(type.getName(ClassRoomListAdapter.this.mContext)).showMe();
                HashMap<String, String> map = new HashMap<>();
                map.put("category_name", String.valueOf(type.getName(ClassRoomListAdapter.this.mContext)));
                MobclickAgent.onEvent(mContext, "to_room_category", map);
            }
        };
        public View mView;
        public View mComputerScienceView;
        public View mScienceAndEngineeringView;
        public View mEconomicManagementView;
        public View mArtAndDesignView;
        public View mHumanitiesAndSocialScience;
        public View mLanguagesView;
        public View mStudyAbroadView;
        public View mOtherView;
        /**
         * Every lookup needs its view to exist in item_room_categories, because setOnClickListener
         * below is called on each result without a null check.
         */
        public RoomCategoryHolder(View view) {
            super(view);
            mView=view;
            mComputerScienceView=mView.findViewById(R.id.room_category_computer_science_ic);
            mScienceAndEngineeringView=mView.findViewById(R.id.room_category_science_and_engineering_ic);
            mEconomicManagementView=mView.findViewById(R.id.room_category_economic_management_ic);
            mArtAndDesignView=mView.findViewById(R.id.room_category_art_and_design_ic);
            mHumanitiesAndSocialScience=mView.findViewById(R.id.room_category_humanities_social_science_ic);
            mLanguagesView=mView.findViewById(R.id.room_category_language_ic);
            mStudyAbroadView=mView.findViewById(R.id.room_category_master_entrance_exam_and_study_abroad_ic);
            mOtherView=mView.findViewById(R.id.room_category_else_ic);

            mComputerScienceView.setOnClickListener(mOnClickListener);
            mScienceAndEngineeringView.setOnClickListener(mOnClickListener);
            mEconomicManagementView.setOnClickListener(mOnClickListener);
            mArtAndDesignView.setOnClickListener(mOnClickListener);
            mHumanitiesAndSocialScience.setOnClickListener(mOnClickListener);
            mLanguagesView.setOnClickListener(mOnClickListener);
            mStudyAbroadView.setOnClickListener(mOnClickListener);
            mOtherView.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Holds nothing: the pager view built in onCreateViewHolder is the whole row, and nothing in
     * it is rebound.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);

        }
    }



    /**
     * Takes the list type it decorates, which affects only the spacing around the first row.
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration {
            private Context context;
            private RoomListFragment.ClassRoomListType mType;
        public ItemDivider(Context context, RoomListFragment.ClassRoomListType type) {
            this.context=context;
            this.mType=type;
            }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition returns RecyclerView.NO_POSITION for a view whose adapter
            // position is unknown; that case falls to the else branch and gets only the bottom
            // gap.
            int position=parent.getChildAdapterPosition(view);
            // The first item gets a top margin, except in the ALL list
            int gap=context.getResources().getDimensionPixelSize(R.dimen.roomlist_item_gap);
            int heardTop=context.getResources().getDimensionPixelOffset(R.dimen.roomlist_item_margin_top);

            // Example: in a list that is not ALL, row 0 gets heardTop above it and gap below it,
            // and every other row gets gap below and nothing above.
            if (position == 0) {
                if (RoomListFragment.ClassRoomListType.ALL == mType) {
                    outRect.set(0, 0, 0, 0);
                } else
                    outRect.set(0, heardTop, 0, gap);
            }else{
                outRect.set(0, 0, 0, gap);
            }
        }


    }
}
