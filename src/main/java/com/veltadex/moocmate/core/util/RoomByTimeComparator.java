/*
 * A Comparator that sorts Room lists so the most recently active room comes first.
 */
package com.veltadex.moocmate.core.util;

import com.veltadex.moocmate.model.Room;

import java.util.Comparator;

/**
 * Orders rooms by the time of their last chat message (date_notice), newest first. A room
 * without one counts as 0 and goes last.
 */
public class RoomByTimeComparator implements Comparator<Room> {

    @Override
    public int compare(Room lhs, Room rhs) {
        long l = lhs.getDate_notice() == null ? 0 : lhs.getDate_notice();
        long r = rhs.getDate_notice() == null ? 0 : rhs.getDate_notice();
        // Compares instead of subtracting, so large longs cannot overflow an int result. Example:
        // l=200 and r=100 give -1, so lhs sorts first.
        return l < r ? 1 : (l == r ? 0 : -1);
    }
}
