/*
 * Holds one topic room's data: its counts, dates, styling, creator, deputies, posts, tags, chat
 * group and the current user's own member record. Many getters for strings, lists and objects give
 * "" or a new empty object in place of null and leave the field unchanged. Whether the user has
 * joined comes from current_member. Deputy status is a flag that setDeputies recomputes against
 * the user held by UserServer. A room travels between components through a Parcel that carries
 * only some of its fields. RoomDao stores it in SQLite as Gson JSON, and setValues copies one
 * room's state into another.
 */
package com.veltadex.moocmate.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltadex.moocmate.server.UserServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 话题房间对象
 */
public class Room implements Parcelable, Serializable {

    // the list of member of the room
    private List<Member> roomMember;

    /**
     * Boxed, so it can be null. Neither setValues nor the parcel carries it.
     */
    private Long date_notice;

    public Long getDate_notice() {
        return date_notice;
    }

    public void setDate_notice(Long date_notice) {
        this.date_notice = date_notice;
    }


    // 当前用户在房间里
    private boolean is_member;

    /**
     * True if the stored flag is set or if isMember finds a current_member with a positive id, so
     * either source marks the user as joined.
     */
    public boolean is_member() {
        return is_member || isMember();
    }

    public void setIs_member(boolean is_member) {
        this.is_member = is_member;
    }

    // 当前用户是房间副手
    private boolean is_deputy;
    /**
     * Returns the same flag as isDeputy().
     */
    public boolean is_deputy() {
        return is_deputy;
    }
    public List<Member> getRoomMember() {
        return roomMember;
    }

    public void setRoomMember(List<Member> roomMember) {
        this.roomMember = roomMember;
    }

    public void setIs_deputy(boolean is_deputy) {
        this.is_deputy = is_deputy;
    }

    // 房间置顶
    private boolean is_top;
    public boolean is_top() {
        return is_top;
    }

    public void setIs_top(boolean is_top) {
        this.is_top = is_top;
    }

    // 房间属于某个学堂的课
    private int academy_course_id;
    public int getAcademy_course_id() {
        return academy_course_id;
    }

    public void setAcademy_course_id(int academy_course_id) {
        this.academy_course_id = academy_course_id;
    }

    // 房间文章数量
    private int articles_count;
    public int getArticles_count() {
        return articles_count;
    }

    public void setArticles_count(int articles_count) {
        this.articles_count = articles_count;
    }

    // 房间的背景颜色
    private String background_color;
    public String getBackground_color() {
        // Null is returned as "", so callers can measure or compare the value without a null
        // check; the field itself stays null.
        return background_color == null ? "" : background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    // 用户在房间里的信息
    private Member current_member;
    public Member getCurrent_member() {
        // When current_member is null, each call returns a fresh Member that is never stored, so
        // changes made to it are lost. isMember and isTaskModeOn read the field directly and still
        // see null.
        return current_member == null ? new Member() : current_member;
    }

    public void setCurrent_member(Member current_member) {
        this.current_member = current_member;
    }

    // 创建时间
    private String date_created;
    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    // 终止时间
    private String date_deadline;

    public String getDate_deadline() {
        return date_deadline;
    }

    public void setDate_deadline(String date_deadline) {
        this.date_deadline = date_deadline;
    }

    // 置顶时间
    private String date_topped;
    public String getDate_topped() {
        return date_topped;
    }

    public void setDate_topped(String date_topped) {
        this.date_topped = date_topped;
    }

    // 房间的副手
    private ArrayList<Member> deputies;
    public ArrayList<Member> getDeputies() {
        // The empty list returned for a null field is not kept, so adding to it leaves the room
        // unchanged.
        return deputies == null ? new ArrayList<>() : deputies;
    }

    public void setDeputies(ArrayList<Member> deputies) {
        // The list is stored as given. When it is null, is_deputy keeps its previous value.
        this.deputies = deputies;

        // A new list sets is_deputy afresh: true only when it holds the current user.
        if (deputies != null) {

            is_deputy = false;
            for (Member member : deputies) {
                // Compares each deputy's user id with the logged-in user's id. The loop keeps
                // going after a match, which only sets the flag again.
                if (member.getUser().getId() == UserServer.getInstance().getUser().getId()) {
                    is_deputy = true;
                }
            }

        }
    }

    private String tdcode;
    public String getTdcode() {
        return tdcode;
    }

    public void setTdcode(String tdcode) {
        this.tdcode = tdcode;
    }

    // 房间的头像链接
    private String icon;
    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    private int id;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int members_count;
    public int getMembers_count() {
        return members_count;
    }

    public void setMembers_count(int members_count) {
        this.members_count = members_count;
    }

    private int missions_count;
    public int getMissions_count() {
        return missions_count;
    }

    public void setMissions_count(int missions_count) {
        this.missions_count = missions_count;
    }

    private String name;
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private ArrayList<Post> posts;
    public ArrayList<Post> getPosts() {
        return posts == null ? new ArrayList<>() : posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    private int posts_count;
    public int getPosts_count() {
        return posts_count;
    }

    public void setPosts_count(int posts_count) {
        this.posts_count = posts_count;
    }

    private int serial_number;
    public int getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(int serial_number) {
        this.serial_number = serial_number;
    }

    private String state;
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    private String category;
    public String getCategory() {
        return category == null ? "" : category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    // 房间的简述
    private String synopsis;
    public String getSynopsis() {
        return synopsis == null ? "" : synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    // 谁创建了房间
    private AuthorMeta user;

    public AuthorMeta getUser() {
        // A missing creator comes back as a new, unstored AuthorMeta rather than null.
        return user == null ? new AuthorMeta() : user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    // 聊天群组的id
    private String chatgroup_id;
    public String getChatgroup_id() {
        return chatgroup_id == null ? "" : chatgroup_id;
    }

    public void setChatgroup_id(String chatgroup_id) {
        this.chatgroup_id = chatgroup_id;
    }

    // 是否被禁言
    private boolean is_gag;
    public boolean is_gag() {
        return is_gag;
    }

    public void setIs_gag(boolean is_gag) {
        this.is_gag = is_gag;
    }

    // 房间的攻略
    private String plan;

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    // 学堂课程信息(如果有的话)
    private Course academy_course_info;

    public Course getAcademy_course_info() {
        return academy_course_info;
    }

    public void setAcademy_course_info(Course academy_course_info) {
        this.academy_course_info = academy_course_info;
    }

    // 房间里的tag
    private ArrayList<RoomTag> tags;

    public ArrayList<RoomTag> getTags() {
        return tags == null ? new ArrayList<>() : tags;
    }

    public void setTags(ArrayList<RoomTag> tags) {
        this.tags = tags;
    }

    // 判断任务模式是否开启
    public boolean isTaskModeOn() {

        // With no member record the user is not in the room, so task mode is off.
        if (current_member != null) {

            List<MemberSetting> settings = current_member.getSettings();

            // A member with no settings at all counts as having task mode on.
            if (settings == null || settings.size() == 0) {
                return true;
            } else {

                // Settings are read in order, and the first "status" entry whose value is "accept"
                // or "ignore" decides. A status with any other value is passed over. Example:
                // [status=pending, status=ignore] skips the first entry and returns false at the
                // second. A list with no deciding entry falls through to false.
                for (MemberSetting memberSetting : settings) {

                    if ("status".equals(memberSetting.getKey())) {

                        if ("accept".equals(memberSetting.getValue())) {
                            return true;
                        } else if ("ignore".equals(memberSetting.getValue())) {
                            return false;
                        }
                    }
                }
            }

        } else {
            return false;
        }

        return false;

    }

    /**
     * 判断用户是否加进room
     */
    public boolean isMember() {
        // Needs a current_member whose id is above zero; a null member, or an id of 0 or less,
        // means not joined. Unlike is_member(), this ignores the stored is_member flag.
        return !(current_member == null || current_member.getId() <= 0);
    }

    /**
     * 判断当前用户是否为房间副手
     */
    public boolean isDeputy() {
        // Returns the flag set by setDeputies or loaded from JSON. It does not scan the
        // deputies list.
        return is_deputy;
    }

    /**
     * Scans the deputies field directly instead of using is_deputy, matching each deputy's user id
     * to the given member's id. Null deputies gives false, and member itself must not be null.
     */
    public boolean isDeputy(AuthorMeta member) {

        if (deputies != null) {
            for (Member deputy : deputies) {
                if (deputy.getUser().getId() == member.getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The same scan as the AuthorMeta overload, but against a bare user id.
     */
    public boolean isDeputy(int id) {

        if (deputies != null) {
            for (Member deputy : deputies) {
                if (deputy.getUser().getId() == id) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isApplicationRoom() {
        // Decided by the room id alone.
        return id == 3;
    }

    public boolean isGuideRoom() {
        return false;
    }

    /**
     * Copies another room's state into this object, so existing references to it see the update.
     * Most values go through getters, so null strings arrive as "" and null lists, current_member
     * and user arrive as new empty objects. Lists are shared with the source room, not duplicated.
     * date_notice and is_gag are not copied and keep their current values.
     */
    public void setValues(Room room) {
        this.academy_course_id = room.getAcademy_course_id();
        this.articles_count = room.getArticles_count();
        this.background_color = room.getBackground_color();
        this.current_member = room.getCurrent_member();
        this.category = room.getCategory();
        this.date_created = room.getDate_created();
        this.date_deadline = room.getDate_deadline();
        this.date_topped = room.getDate_topped();
        this.deputies = room.getDeputies();
        this.icon = room.getIcon();
        this.id = room.getId();
        // These flags are read straight from the fields. is_deputy is copied as stored, not
        // recomputed through setDeputies.
        this.is_deputy = room.is_deputy;
        this.is_top = room.is_top;
        this.is_member = room.is_member;

        this.members_count = room.getMembers_count();
        this.missions_count = room.getMissions_count();
        this.name = room.getName();
        this.posts = room.getPosts();
        this.posts_count = room.getPosts_count();
        this.serial_number = room.getSerial_number();
        this.state = room.getState();
        this.synopsis = room.getSynopsis();
        this.tdcode = room.getTdcode();
        this.user = room.getUser();
        this.roomMember = room.roomMember;
        this.chatgroup_id = room.getChatgroup_id();
        this.plan = room.getPlan();
        this.academy_course_info = room.getAcademy_course_info();
        this.tags = room.getTags();
    }

    public String toString() {
        // Only id, name and chatgroup_id appear; they are read from the raw fields, so nulls print
        // as "null".
        return "Room{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", chatgroup_id='" + chatgroup_id + '\'' +
                '}';
    }

    public Room(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only ints and strings, in a fixed order that Room(Parcel) must read back exactly.
        // Adding or moving a value on one side shifts every later value. Lists, members, the
        // creator, the booleans, date_notice, chatgroup_id, plan and course info are not written,
        // so they come back null, false or zero.
        dest.writeInt(this.academy_course_id);
        dest.writeInt(this.articles_count);
        dest.writeString(this.background_color);
        dest.writeString(this.date_created);
        dest.writeString(this.date_deadline);
        dest.writeString(this.date_topped);
        dest.writeString(this.icon);
        dest.writeInt(this.id);
        dest.writeInt(this.members_count);
        dest.writeInt(this.missions_count);
        dest.writeString(this.name);
        dest.writeInt(this.posts_count);
        dest.writeInt(this.serial_number);
        dest.writeString(this.state);
        dest.writeString(this.synopsis);
        dest.writeString(this.tdcode);
        dest.writeString(this.category);
    }

    /**
     * Reads the values back in the same order writeToParcel wrote them. RoomCreator calls this to
     * rebuild a room.
     */
    protected Room(Parcel in) {
        this.academy_course_id = in.readInt();
        this.articles_count = in.readInt();
        this.background_color = in.readString();
        this.date_created = in.readString();
        this.date_deadline = in.readString();
        this.date_topped = in.readString();
        this.icon = in.readString();
        this.id = in.readInt();
        this.members_count = in.readInt();
        this.missions_count = in.readInt();
        this.name = in.readString();
        this.posts_count = in.readInt();
        this.serial_number = in.readInt();
        this.state = in.readString();
        this.synopsis = in.readString();
        this.tdcode = in.readString();
        this.category = in.readString();
    }

    /**
     * Parcelable requires a public static CREATOR field; Android uses it to recreate Room objects
     * and Room arrays from a parcel.
     */
    public static final Creator<Room> CREATOR = new RoomCreator();
}
