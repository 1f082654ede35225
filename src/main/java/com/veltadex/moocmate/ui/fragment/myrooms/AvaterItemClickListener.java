/*
 * Handles a tap on one entry of the icon picker dialog. It maps the entry's view id to an index
 * from 0 to 18 and a drawable, and writes both into the owning fragment. It then closes the dialog
 * and shows the chosen drawable on the fragment's preview icon. The index and the drawable id are
 * shared state. showAvaterIconDialog reads the index to mark the current entry the next time it
 * opens, and UploadClickListener reads the drawable id to build the uploaded bitmap.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.view.View;

import com.veltadex.moocmate.R;

class AvaterItemClickListener implements View.OnClickListener {
    final CreateRoomAvaterFragment fragment;

    AvaterItemClickListener(CreateRoomAvaterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Each index must equal the entry's child position in the dialog layout, because
        // showAvaterIconDialog calls getChildAt with it. For example, tapping the law entry stores
        // 1, and the next dialog marks child 1. The order in which showAvaterIconDialog attaches
        // listeners plays no part in this numbering. An id that matches no case leaves both fields
        // unchanged, so the icon below is set to the previous selection again.
        switch (v.getId()) {
            case R.id.create_room_avater_item_electron: {
                fragment.selectAvaterNumber = 0;
                fragment.selectAvaterImageId = R.drawable.room_avater_electron;
                break;
            }
            case R.id.create_room_avater_item_law: {
                fragment.selectAvaterNumber = 1;
                fragment.selectAvaterImageId = R.drawable.room_avater_law;
                break;
            }
            case R.id.create_room_avater_item_project:{
                fragment.selectAvaterNumber = 2;
                fragment.selectAvaterImageId = R.drawable.room_avater_project;
                break;
            }
            case R.id.create_room_avater_item_chemistory:{
                fragment.selectAvaterNumber = 3;
                fragment.selectAvaterImageId = R.drawable.room_avater_chemistory;
                break;
            }
            case R.id.create_room_avater_item_computer:{
                fragment.selectAvaterNumber = 4;
                fragment.selectAvaterImageId = R.drawable.room_avater_computer;
                break;
            }
            case R.id.create_room_avater_item_music:{
                fragment.selectAvaterNumber = 5;
                fragment.selectAvaterImageId = R.drawable.room_avater_music;
                break;
            }
            case R.id.create_room_avater_item_education:{
                fragment.selectAvaterNumber = 6;
                fragment.selectAvaterImageId = R.drawable.room_avater_education;
                break;
            }
            case R.id.create_room_avater_item_economy:{
                fragment.selectAvaterNumber = 7;
                fragment.selectAvaterImageId = R.drawable.room_avater_economy;
                break;
            }
            case R.id.create_room_avater_item_energy:{
                fragment.selectAvaterNumber = 8;
                fragment.selectAvaterImageId = R.drawable.room_avater_energy;
                break;
            }
            case R.id.create_room_avater_item_human:{
                fragment.selectAvaterNumber = 9;
                fragment.selectAvaterImageId = R.drawable.room_avater_human;
                break;
            }
            case R.id.create_room_avater_item_life:{
                fragment.selectAvaterNumber = 10;
                fragment.selectAvaterImageId = R.drawable.room_avater_life;
                break;
            }
            case R.id.create_room_avater_item_food:{
                fragment.selectAvaterNumber = 11;
                fragment.selectAvaterImageId = R.drawable.room_avater_food;
                break;
            }
            case R.id.create_room_avater_item_math:{
                fragment.selectAvaterNumber = 12;
                fragment.selectAvaterImageId = R.drawable.room_avater_math;
                break;
            }
            case R.id.create_room_avater_item_physics:{
                fragment.selectAvaterNumber = 13;
                fragment.selectAvaterImageId = R.drawable.room_avater_physics;
                break;
            }
            case R.id.create_room_avater_item_psychology:{
                fragment.selectAvaterNumber = 14;
                fragment.selectAvaterImageId = R.drawable.room_avater_psychology;
                break;
            }
            case R.id.create_room_avater_item_medicine:{
                fragment.selectAvaterNumber = 15;
                fragment.selectAvaterImageId = R.drawable.room_avater_medicine;
                break;
            }
            case R.id.create_room_avater_item_art:{
                fragment.selectAvaterNumber = 16;
                fragment.selectAvaterImageId = R.drawable.room_avater_art;
                break;
            }
            case R.id.create_room_avater_item_writing:{
                fragment.selectAvaterNumber = 17;
                fragment.selectAvaterImageId = R.drawable.room_avater_writing;
                break;
            }
            case R.id.create_room_avater_item_extra:{
                fragment.selectAvaterNumber = 18;
                fragment.selectAvaterImageId = R.drawable.room_avater_extra;
                break;
            }
        }
        // The isShowing check avoids dismissing a dialog that is already gone. The dialog is
        // closed before the preview is updated, so the user sees the new icon as soon as the
        // dialog disappears.
        if (fragment.avaterSelectDialog.isShowing()){
            fragment.avaterSelectDialog.dismiss();
        }
        fragment.avaterIcon.setImageResource(fragment.selectAvaterImageId);
    }
}
