/*
 * Binds one Room row. The passed room supplies its id and background colour; the other shown
 * fields are read from the copy RoomServer holds for that id. The row shows the icon, the name,
 * the synopsis, the member count and whether the user has joined. Clicks on the card ripple and on
 * the join button reach the adapter's listener with a Bundle of room fields.
 */
package com.veltadex.moocmate.ui.adapter.viewholder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.adapter.SimpleListAdapter;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RoomListItem extends BaseViewHolder<Room>
{
  /**
   * All views are looked up once in the constructor and reused on every bind of this holder.
   */
  public TextView      name;
  public TextView      summary;
  public TextView      memberCount;
  public ImageView     icon;
  public RippleView    joinButton;
  public RippleView    cardRipple;

  public static DisplayImageOptions imgOptions;

  public RoomListItem(View itemView)
  {
    super(itemView);

    name = (TextView) itemView.findViewById(R.id.room_title);
    icon = (ImageView) itemView.findViewById(R.id.room_icon);
    summary = (TextView) itemView.findViewById(R.id.room_summary);
    memberCount = (TextView) itemView.findViewById(R.id.room_membercount);
    joinButton = (RippleView) itemView.findViewById(R.id.layout_joinroom);
    cardRipple = (RippleView) itemView.findViewById(R.id.layout_ripple);

    // Caches loaded icons in memory and on disk. The field is static, so every constructor
    // replaces the shared options with an equal configuration.
    imgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
  }

  @Override
  public void bindData(Room room)
  {
    // The RoomServer copy is read so that the member count and join state shown are the ones held
    // there, not those of the possibly older list item.
    Room inServer = RoomServer.getInstance().getRoomByID(room.getId());

    //set room background
    GradientDrawable drawable = (GradientDrawable) icon.getBackground();

    // Loads the icon by its address asynchronously into the view, using the cache options above.
    ImageLoader.getInstance().displayImage(inServer.getIcon(), icon, imgOptions);
    // The icon's background must be a GradientDrawable for the cast above; a null background skips
    // colouring.
    if (drawable != null)
      try
      {
        // The stored colour has no leading '#'. A value that cannot be parsed falls back to a
        // fixed default colour. The background's state is shared with every icon inflated from
        // the same drawable, hence mutate.
        drawable.mutate();
        drawable.setColor(Color.parseColor("#" + room.getBackground_color()));
      }
      catch (IllegalArgumentException e)
      {
        drawable.setColor(Color.parseColor("#edeeef"));
      }

    //set room name, summary and member count
    name.setText(inServer.getName());
    summary.setText(inServer.getSynopsis());
    // The member count is joined with a fixed suffix word.
    memberCount.setText(inServer.getMembers_count() + "名同学");

    //set join button
    if (inServer.is_member())
    {
      joinButton.setImageResource(R.drawable.icon_joined);
      // Rooms already joined show the joined icon, and the button stops taking touches.
      joinButton.setTouchAble(false);
    }
    else
    {
      joinButton.setImageResource(R.drawable.icon_join);
      joinButton.setTouchAble(true);
    }
  }

  @Override
  public void bindClick(final Room room, final int pos, final SimpleListAdapter.OnItemClickListener listener)
  {
    // Both listeners capture this room and pos, so clicks report the state as of the last bind.
    final Room roomByID = RoomServer.getInstance().getRoomByID(room.getId());
    cardRipple.setOnRippleListener(new RippleView.OnRippleListener()
    {
      @Override
      public void onRippleDone(View view)
      {
        // A card tap sends the membership flag, chat group id and room id, for opening the room.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_member", roomByID.is_member());
        bundle.putString("chat_group_id", roomByID.getChatgroup_id());
        bundle.putInt("room_id", roomByID.getId());
        // The card's view id lets the listener tell this tap from a join tap.
        listener.onItemClick(view.getId(), pos, bundle);
      }
    });
    
    joinButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // A join tap sends only the room id.
        Bundle bundle = new Bundle();
        bundle.putInt("room_id", roomByID.getId());
        listener.onItemClick(view.getId(), pos, bundle);
      }
    });
  }
}
