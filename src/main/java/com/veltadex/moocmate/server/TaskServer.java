/*
 * Keeps per-room in-memory caches of the current member's missions and builds per-room summary
 * counters (TaskAbstract) from them. The caches are filled from MissionDao when the singleton is
 * built and from network calls afterwards; cacheData writes them back. Each network method builds
 * a Parameter set, calls NetManager, updates the caches in the success callback, then passes the
 * result or error on to the caller's BackHandler. RecyclerView adapters register per room and get
 * the same list object the server changes, and are notified after a page of my tasks is merged.
 * TaskStatusComparator sets the order every cached list is sorted into.
 */
package com.veltadex.moocmate.server;

import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.ServiceItem;
import com.veltadex.moocmate.model.Task;
import com.veltadex.moocmate.model.TaskAbstract;
import com.veltadex.moocmate.model.TaskStatus;
import com.veltadex.moocmate.model.TaskSummary;
import com.veltadex.moocmate.model.dao.MissionDao;
import com.veltadex.moocmate.model.request.CreateTaskReq;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.server.observer.ServerDataObservable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskServer {

    private static final String TAG = TaskServer.class.getSimpleName();

    /**
     * Holder class for the singleton: the JVM initializes it only on first access, so the instance
     * (and the retrieveData load in the constructor) is created once, on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        public static TaskServer holder = new TaskServer();
    }

    /**
     * Page size sent as the limit query in getMyTaskList.
     */
    private static final int LIMIT = 50;

    /**
     * Room id to the member's missions in that room, kept in TaskStatusComparator order;
     * registerAdapter hands out these same list objects.
     */
    SparseArray<List<TaskStatus>> myTaskCache = new SparseArray<>();//缓存我的任务

    /**
     * Room id to the counters and latest-mission info shown for that room.
     */
    SparseArray<TaskAbstract> abstractCache = new SparseArray<>();

    /**
     * Room id to the observable that holds the adapters registered through registerAdapter.
     */
    SparseArray<ServerDataObservable> adapters = new SparseArray<>();

    /**
     * Mission id to Task, filled by getMyTaskList and the async getTaskByID and read by the sync
     * getTaskByID.
     */
    SparseArray<Task> allTasks = new SparseArray<>();

    private SparseArray<TaskStatus> allStatus = new SparseArray<>();

    /**
     * Class id to the pages loaded by getTaskListByStatus, whatever status was asked for.
     */
    private SparseArray<ArrayList<TaskStatus>> expiredTask = new SparseArray<>();//过期任务

    public static TaskServer getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * Loading here means the cache already holds the stored missions by the time getInstance
     * returns.
     */
    private TaskServer() {
        retrieveData();
    }

    /**
     * Only the my-task lists, abstracts and adapter registrations are dropped; allTasks and
     * expiredTask keep their contents.
     */
    public void clearCache() {
        myTaskCache.clear();
        abstractCache.clear();
        adapters.clear();
    }

    /**
     * A null abstract is ignored, so an existing entry is never replaced by null.
     */
    public void setTaskAbstract(int roomId, TaskAbstract taskAbstract) {
        if (taskAbstract != null) {
            abstractCache.put(roomId, taskAbstract);
        }
    }

    /**
     * Creates the room's observable and list on first use, so registration works even before any
     * data is loaded. The returned list is the live cache instance, which is why getMyTaskList
     * clears it in place on reset instead of putting a new list.
     */
    public List<TaskStatus> registerAdapter(int roomId, RecyclerView.Adapter adapter) {
        if (adapters.get(roomId) == null) {
            adapters.put(roomId, new ServerDataObservable());
        }
        adapters.get(roomId).registerObserver(adapter);
        if (myTaskCache.get(roomId) == null) {
            myTaskCache.put(roomId, new ArrayList<TaskStatus>());
        }
        return myTaskCache.get(roomId);
    }

    public void unregisterAdapter(int roomId, RecyclerView.Adapter adapter) {
        // The hasObservers check skips the call when the room has no observable or nothing is
        // registered.
        if (adapters.get(roomId) != null && adapters.get(roomId).hasObservers()) {
            adapters.get(roomId).unregisterObserver(adapter);
        }
    }

    /**
     * Rebuilds the caches from MissionDao, keeping only missions whose deadline is still after
     * now. Entries are added to any lists and abstracts already present rather than replacing
     * them.
     */
    public void retrieveData() {
        Calendar now = Calendar.getInstance();
        Calendar missionTime = Calendar.getInstance();
        for (TaskStatus status : MissionDao.getMissions(0, 0, true)) {
            int roomId = status.getMission().getRoom_id();
            if (myTaskCache.get(roomId) == null) {
                myTaskCache.put(roomId, new ArrayList<TaskStatus>());
            }
            // The deadline is parsed without a zone here, so it is compared against the device's
            // local now.
            missionTime.setTimeInMillis(TimeUtil.parseISO8601ToMillsWithoutZone(status.getMission().getDate_deadline()));
            if (missionTime.after(now)) {
                myTaskCache.get(roomId).add(status);
            }
        }
        for (int i = 0; i < myTaskCache.size(); i++) {
            List<TaskStatus> taskStatusList = myTaskCache.valueAt(i);
            // Rooms whose missions have all passed their deadline keep an empty list but get no
            // abstract.
            if (taskStatusList.size() == 0) continue;
            // After sorting, index 0 is the unfinished mission with the nearest deadline when
            // there is one, which is what updateLatestInfo receives below.
            Collections.sort(taskStatusList, new TaskStatusComparator());

            for (TaskStatus status : taskStatusList) {
                if (abstractCache.get(myTaskCache.keyAt(i)) == null) {
                    abstractCache.put(myTaskCache.keyAt(i), new TaskAbstract());
                }
                if (Status.ACCEPT.equals(status.getStatus())) {
                    abstractCache.get(myTaskCache.keyAt(i)).addUnfinishedCount();
                }
            }
            abstractCache.get(myTaskCache.keyAt(i)).updateLatestInfo(taskStatusList.get(0).getMission());
        }
    }

    /**
     * Replaces the stored missions with the current contents of every room list; rooms removed
     * with removeStatusCache are therefore dropped from storage too.
     */
    public void cacheData() {
        MissionDao.clearMissions();
        for (int i = 0; i < myTaskCache.size(); i++) {
            MissionDao.putMissions(myTaskCache.valueAt(i));
        }
    }

    public void removeStatusCache(int roomId) {
        myTaskCache.remove(roomId);
        abstractCache.remove(roomId);
    }

    public TaskAbstract getTaskAbstract(int roomId) {
        // When the room has no entry a fresh TaskAbstract is returned but not stored, so changes
        // to it are lost.
        return abstractCache.get(roomId, new TaskAbstract());
    }

    public ArrayList<TaskStatus> getExpiredTasks(int roomId) {
        // As with getTaskAbstract, the empty default list is not stored in expiredTask.
        return expiredTask.get(roomId, new ArrayList<TaskStatus>());
    }

    /**
     * 获取我的任务列表
     *
     * @param reset  是否为初次加载，true 初次加载
     * @param roomId 班级ID
     * @param handler
     */
    public void getMyTaskList(final boolean reset, final int roomId, @NonNull final BackHandler<List<TaskStatus>> handler) {
        // If the room is unknown, no request is made and the handler is never called back.
        final Room classRoom = RoomServer.getInstance().getRoomByID(roomId);
        if (myTaskCache.get(roomId) == null) {
            myTaskCache.put(roomId, new ArrayList<TaskStatus>());
        }
        // Paging follows the cache size: with 50 missions cached and reset false, the request asks
        // for offset 50, limit 50.
        final int offset = reset ? 0 : myTaskCache.get(roomId).size();
        if (classRoom != null) {
            Parameter.Builder parameterBuilder = Parameter.Builder.getInstance();
            parameterBuilder.addPath("member_id", String.valueOf(classRoom.getCurrent_member().getId()))
                    .addQuery("offset", String.valueOf(offset))
                    .addQuery("limit", String.valueOf(LIMIT));
            NetManager.getInstance().request(Request.Method.GET, "/member/{member_id}/mission/{status}/{mission_id}",
                    parameterBuilder.build(), new DataListener<List<TaskStatus>>() {

                        @Override
                        public void onRequestSuccess(List<TaskStatus> data) {
                            int unfinishedCount = 0;
                            int readCount = 0;

                            // The read check runs before the reset below clears the list, so on a
                            // reload the previously cached missions decide which returned ones
                            // count as read. Example: 10 returned, 7 already cached gives
                            // readCount 7 and an unread count of 3.
                            for (TaskStatus status : data) {
                                // The room id is set on each mission here; the rest of the class
                                // groups and stores missions by this value.
                                status.getMission().setRoom_id(roomId);//手动设置房间ID
                                for (TaskStatus cached : myTaskCache.get(roomId)) {
                                    if (status.getMission().getId() == cached.getMission().getId()) {
                                        status.setIs_read(true);
                                        readCount += 1;
                                    }
                                }
                                // Only missions in this page with status accept are counted, and
                                // the total replaces the abstract's previous unfinished count.
                                if (Status.ACCEPT.equals(status.getStatus())) {
                                    ++unfinishedCount;
                                }
                                allTasks.put(status.getMission().getId(), status.getMission());
                            }
                            Message message = new Message();
                            message.what = HandlerUtil.MessageCode.UPDATE_DATA;
                            // This update message is posted before the cache and abstract below
                            // are changed.
                            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, message);

                            if (reset) {//如果是初次加载，先清空缓存
                                if (myTaskCache.get(roomId) != null) {
                                    // Cleared in place so adapters that got this list from
                                    // registerAdapter keep seeing the live data.
                                    myTaskCache.get(roomId).clear();
                                } else {
                                    myTaskCache.put(roomId, new ArrayList<TaskStatus>());
                                }
                            }

                            myTaskCache.get(roomId).addAll(data);
                            // Sorts the merged list, so index 0 below is the first mission in
                            // comparator order.
                            generateTasksSummary(roomId);

                            TaskAbstract taskAbstract = abstractCache.get(roomId, new TaskAbstract());
                            taskAbstract.setUnreadCount(data.size() - readCount);
                            taskAbstract.setUnfinishedCount(unfinishedCount);
                            if (myTaskCache.get(roomId, new ArrayList<TaskStatus>()).size() > 0) {
                                taskAbstract.updateLatestInfo(myTaskCache.get(roomId).get(0).getMission());
                            }
                            abstractCache.put(roomId, taskAbstract);

                            // Adapters are notified only after the list and abstract are both
                            // updated, then the caller's handler runs last.
                            if (adapters.get(roomId) != null) {
                                adapters.get(roomId).notifyDataSetChanged();
                            }
                            handler.onRequestSuccess(data);
                        }

                        @Override
                        public void onRequestError(int code, ErrorData errorData) {
                            handler.onRequestError(code, errorData);
                        }

                        @Override
                        public void onNetError(String reason) {
                            handler.onNetError(reason);
                        }
                    });

        }
    }

    /**
     * 发布一条新的作业
     *
     * @param classId
     * @param createTaskReq
     * @param handler
     */
    public void createTask(final int classId, final CreateTaskReq createTaskReq, @NonNull final BackHandler<BaseResponse> handler) {
        // A hashkey is fetched first and put into the request body, so the mission POST only
        // starts once that call succeeds.
        ServiceServer.getInstance().getHashkey(new DefaultBackHandler<ServiceItem>() {
            @Override
            public void onRequestSuccess(ServiceItem data) {
                createTaskReq.setHashkey(data.getHashkey());

                Parameter.Builder parameterBuilder = Parameter.Builder.getInstance();
                parameterBuilder.addPath("room_id", String.valueOf(classId))
                        .addBody(new Gson().toJson(createTaskReq));
                NetManager.getInstance().request(Request.Method.POST, "/room/{room_id}/mission/{mission_id}",
                        parameterBuilder.build(), new DataListener<Task>() {
                            @Override
                            public void onRequestSuccess(Task data) {
                                // The new mission is added to a copy of the room list only to find
                                // the earliest mission after sorting; myTaskCache itself is not
                                // changed here. The handler gets null whether or not the returned
                                // Task is valid.
                                if (data.isValid()) {
                                    List<TaskStatus> tasks = new ArrayList<>();
                                    tasks.addAll(myTaskCache.get(classId, new ArrayList<TaskStatus>()));
                                    // The new mission is given status accept, so it also counts as
                                    // one more unfinished mission in the abstract.
                                    tasks.add(new TaskStatus().fromTask(data, Status.ACCEPT));
                                    Collections.sort(tasks, new TaskStatusComparator());
                                    Task earliestMission = tasks.get(0).getMission();

                                    TaskAbstract taskAbstract = abstractCache.get(classId, new TaskAbstract());
                                    taskAbstract.addUnfinishedCount();
                                    taskAbstract.updateLatestInfo(earliestMission);
                                    abstractCache.put(classId, taskAbstract);

                                }
                                handler.onRequestSuccess(null);
                            }

                            @Override
                            public void onRequestError(int code, ErrorData errorData) {
                                handler.onRequestError(code, errorData);
                            }

                            @Override
                            public void onNetError(String reason) {
                                handler.onNetError(reason);
                            }
                        });
            }
        });
    }

    /**
     * 获取指定状态的任务列表
     *
     * @param classId
     * @param status
     * @param page
     * @param size
     * @param handler
     */
    public void getTaskListByStatus(final int classId, String status, final int page, int size, final BackHandler<List<TaskStatus>> handler) {
        Room classRoom = RoomServer.getInstance().getRoomByID(classId);
        if (classRoom != null) {
            Parameter.Builder parameterBuilder = Parameter.Builder.getInstance();
            parameterBuilder.addPath("member_id", String.valueOf(classRoom.getCurrent_member().getId()))
                    .addPath("status", status)
                    .addQuery("offset", String.valueOf(page))
                    .addQuery("limit", String.valueOf(size));
            NetManager.getInstance().request(Request.Method.GET, "/member/{member_id}/mission/{status}/{mission_id}",
                    parameterBuilder.build(), new DataListener<List<TaskStatus>>() {
                        @Override
                        public void onRequestSuccess(List<TaskStatus> data) {
                            // Page 0 starts a new list for the class; later pages are appended to
                            // it.
                            if (page == 0 || expiredTask.get(classId) == null) {
                                expiredTask.put(classId, new ArrayList<TaskStatus>());
                            }
                            expiredTask.get(classId).addAll(data);
                            handler.onRequestSuccess(data);
                        }

                        @Override
                        public void onRequestError(int code, ErrorData errorData) {
                            handler.onRequestError(code, errorData);
                        }

                        @Override
                        public void onNetError(String reason) {
                            handler.onNetError(reason);
                        }
                    });
        }
    }


    /**
     * 修改任务状态
     *
     * @param classId
     * @param taskId
     * @param status
     * @param handler
     */
    public void modifyTaskStatus(int classId, int taskId, String status, BackHandler<BaseResponse> handler) {

    }

    /**
     * 修改任务状态
     *
     * @param classId
     * @param taskStatus
     * @param status
     */
    public void modifyTaskStatus(final int classId, final TaskStatus taskStatus, final String status, final BackHandler<BaseResponse> handler) {
        JsonObject param = new JsonObject();
        param.addProperty(SettingKey.STATUS, status);
        Parameter.Builder parameterBuilder = Parameter.Builder.getInstance();
        // Only mission_id is filled in; the status goes in the JSON body under the key from
        // SettingKey.
        parameterBuilder.addPath("mission_id", String.valueOf(taskStatus.getId()))
                .addBody(new Gson().toJson(param));
        NetManager.getInstance().request(Request.Method.PUT, "/member/{member_id}/mission/{status}/{mission_id}",
                parameterBuilder.build(), new DataListener<Task>() {
                    @Override
                    public void onRequestSuccess(Task data) {
                        taskStatus.setStatus(status);
                        int completeCount;
                        // complete adds one to the mission's complete count; accept takes one away
                        // but not below zero (0 stays 0); refuse removes the entry from the room
                        // list; any other status leaves the count as it is.
                        if (Status.FINISHED.equals(status)) {
                            completeCount = taskStatus.getMission().getComplete_count() + 1;
                        } else if (Status.ACCEPT.equals(status)) {
                            completeCount = Math.max(taskStatus.getMission().getComplete_count() - 1, 0);
                        } else {
                            if (Status.REFUSE.equals(status)) {
                                myTaskCache.get(classId).remove(taskStatus);
                            }
                            completeCount = taskStatus.getMission().getComplete_count();
                        }
                        taskStatus.getMission().setComplete_count(completeCount);
                        // Setting the modified time to now matters for the comparator, which
                        // orders finished, non-expired missions by this field.
                        taskStatus.setDate_modified(TimeUtil.getISO8601String(System.currentTimeMillis()));
                        List<TaskStatus> taskStatuses = myTaskCache.get(classId, new ArrayList<TaskStatus>());
                        Collections.sort(taskStatuses, new TaskStatusComparator());
                        // Puts the list back so that a room with no list gets the (empty) default
                        // stored.
                        myTaskCache.put(classId, taskStatuses);

                        TaskAbstract taskAbstract = abstractCache.get(classId, new TaskAbstract());
                        // Unfinished count follows the status change: complete and refuse lower
                        // it, accept raises it, others leave it alone.
                        if (Status.FINISHED.equals(status)) {
                            taskAbstract.cutUnfinishedCount();
                        } else if (Status.ACCEPT.equals(status)) {
                            taskAbstract.addUnfinishedCount();
                        } else if (Status.REFUSE.equals(status)) {
                            taskAbstract.cutUnfinishedCount();
                        }

                        // After the re-sort, index 0 is the first mission in comparator order,
                        // used as the room's latest info.
                        if (taskStatuses.size() > 0) {
                            taskAbstract.updateLatestInfo(taskStatuses.get(0).getMission());
                        }

                        abstractCache.put(classId, taskAbstract);

                        handler.onRequestSuccess(null);

                    }

                    @Override
                    public void onRequestError(int code, ErrorData errorData) {
                        handler.onRequestError(code, errorData);
                    }

                    @Override
                    public void onNetError(String reason) {
                        handler.onNetError(reason);
                    }
                });

    }

    private void statusChangeConfirm() {


    }

    /////////////////////////////////////////////
    //作业统计相关
    ////////////////////////////////////////////

    /**
     * 获取作业动态统计列表
     *
     * @param classId
     * @param page
     * @param handler
     */
    public void getTaskStatistics(int classId, int page, final BackHandler<List<Task>> handler) {

        // Fixed page size of 20; the result is passed straight to the handler without caching.
        Parameter.Builder parameterBuilder = Parameter.Builder.getInstance();
        parameterBuilder.addPath("room_id", String.valueOf(classId))
                .addPagingParams(page, 20);
        NetManager.getInstance().request(Request.Method.GET, "/room/{room_id}/mission/{mission_id}",
                parameterBuilder.build(), new DataListener<List<Task>>() {
                    @Override
                    public void onRequestSuccess(List<Task> data) {
                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int code, ErrorData errorData) {
                        handler.onRequestError(code, errorData);

                    }

                    @Override
                    public void onNetError(String reason) {
                        handler.onNetError(reason);
                    }
                });
    }

    /**
     * 获取作业摘要
     *
     * @param handler
     */
    public void getTaskSummary(final int roomId, int memberId, final String status, final BackHandler<TaskSummary> handler) {
        // Only member_id is filled in; the roomId and status arguments are used locally to update
        // that room's abstract.
        NetManager.getInstance().request(Request.Method.GET,
                "/member/{member_id}/mission/notice",
                Parameter.singletonList("member_id", String.valueOf(memberId)),
                new DataListener<TaskSummary>() {

                    @Override
                    public void onRequestSuccess(TaskSummary data) {
                        TaskAbstract taskAbstract = abstractCache.get(roomId, new TaskAbstract());
                        // Stores whatever fromTaskSummary returns, then posts an update message so
                        // the classroom screen refreshes.
                        abstractCache.put(roomId, taskAbstract.fromTaskSummary(data, status));
                        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, HandlerUtil.MessageCode.UPDATE_DATA);
                        TaskServer.getInstance().getTaskAbstract(roomId);
                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int code, ErrorData errorData) {
                        handler.onRequestError(code, errorData);
                    }

                    @Override
                    public void onNetError(String reason) {
                        handler.onNetError(reason);
                    }
                });
    }


    /**
     * Sorts the room list in place and, if it has any entries, posts an UPDATE_TASK_SUMMARY
     * message with the class id in arg1; an absent or empty list posts nothing.
     */
    public void generateTasksSummary(int classId) {
        List<TaskStatus> taskStatuses = myTaskCache.get(classId);
        if (taskStatuses == null || taskStatuses.size() == 0) {
            return;
        } else {
            Collections.sort(taskStatuses, new TaskStatusComparator());
        }
        Message message = new Message();
        message.what = HandlerUtil.MessageCode.UPDATE_TASK_SUMMARY;
        message.arg1 = classId;
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST, message);
    }

    /**
     * Returns only missions seen through getMyTaskList or the async getTaskByID, otherwise null.
     */
    public Task getTaskByID(int taskId) {
        return allTasks.get(taskId);
    }

    /**
     * Fetches one mission by id and stores it in allTasks so the sync getTaskByID can return it
     * later.
     */
    public void getTaskByID(int taskId, final BackHandler<Task> handler) {
        NetManager.getInstance().request(Request.Method.GET, "/room/{room_id}/mission/{mission_id}",
                Parameter.singletonList("mission_id", String.valueOf(taskId)),
                new DataListener<Task>() {
                    @Override
                    public void onRequestSuccess(Task data) {
                        allTasks.put(data.getId(), data);
                        handler.onRequestSuccess(data);
                    }

                    @Override
                    public void onRequestError(int code, ErrorData errorData) {
                        handler.onRequestError(code, errorData);
                    }

                    @Override
                    public void onNetError(String reason) {
                        handler.onNetError(reason);
                    }
                });
    }

    /**
     * Returns null for a null or empty deadline. The year gap decides the form: five or more years
     * either way shows the five-character prefix with the no-limit text, otherwise the date and
     * day count are shown.
     */
    public static SpannableString getColorizedDeadlineText(Context context, String dateDeadLine) {
        SpannableString spannableString = null;
        if (!TextUtils.isEmpty(dateDeadLine)) {
            Calendar deadline = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            deadline.setTimeInMillis(TimeUtil.parseISO8601ToMillsWithoutZone(dateDeadLine));
            int gap = TimeUtil.getTimeFieldGap(deadline, now, Calendar.YEAR);
            if (Math.abs(gap) < 5) {
                // The pattern gives a 12-character time, for example "03月15日 14:30".
                String time = TimeUtil.formatDate(deadline, "MM月dd日 HH:mm");
                gap = TimeUtil.getTimeFieldGap(deadline, now, Calendar.DAY_OF_YEAR);
                spannableString = new SpannableString("截止时间：" + time
                        + " 剩余" + gap + "天");
                ForegroundColorSpan beforeColor;
                ForegroundColorSpan afterColor;
                // Fewer than 4 days left (including negative gaps once the deadline has passed)
                // uses color_ff6b6b for both spans, otherwise color_3788b7.
                if (gap < 4) {
                    beforeColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6b6b));
                    afterColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff6b6b));
                } else {
                    beforeColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_3788b7));
                    afterColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_3788b7));
                }
                // The time starts after the five-character prefix. With a 12-character time and a
                // gap of 7 the text is 22 characters: the time span covers 5 to 17, and the second
                // span starts after the 3-character separator at 8 + 12 = 20 and ends at 21,
                // coloring "7" but not the final day character.
                spannableString.setSpan(beforeColor, 5, 5 + time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(afterColor, 8 + time.length(), spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString = new SpannableString("截止时间：无限期");
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3788b7)), 5, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Status strings sent to the server and compared against TaskStatus.getStatus().
     */
    public interface Status {
        String FINISHED = "complete";//已完成
        String ACCEPT = "accept";//进行中
        String IGNORE = "ignore";
        String REFUSE = "refuse";
        String EXPIRED = "expired";//已过期
        String FINISHED_EXPIRED = "expired_complete";//已完成+已过期
    }


    /**
     * JSON key used for the status body in modifyTaskStatus.
     */
    public interface SettingKey {
        String STATUS = "status";
    }

    public static final int MISSION_DEADLINE_THRESHOLD = 99;

    /**
     * Orders unfinished missions first by earliest deadline, then finished missions that have not
     * expired by oldest modified time, then expired ones by earliest deadline. Example: two
     * unfinished missions due on the 3rd and the 5th sort the 3rd first.
     */
    public static class TaskStatusComparator implements Comparator<TaskStatus> {

        @Override
        public int compare(TaskStatus status1, TaskStatus status2) {
            // The starting value of -1 covers the case where the first deadline is earlier, since
            // only the equal and later cases assign ret.
            int ret = -1;
            long deadline1, deadline2;
            if (status1.isUnfinished() && status2.isUnfinished()) {
                deadline1 = TimeUtil.parseISO8601ToMills(status1.getMission().getDate_deadline());
                deadline2 = TimeUtil.parseISO8601ToMills(status2.getMission().getDate_deadline());
                if (deadline1 == deadline2) {
                    ret = 0;
                } else if (deadline1 > deadline2) {
                    ret = 1;
                }
            } else if (status1.isUnfinished()) {
                ret = -1;
            } else if (status2.isUnfinished()) {
                ret = 1;
            } else if (status1.isExpired() && status2.isExpired()) {
                deadline1 = TimeUtil.parseISO8601ToMills(status1.getMission().getDate_deadline());
                deadline2 = TimeUtil.parseISO8601ToMills(status2.getMission().getDate_deadline());
                if (deadline1 == deadline2) {
                    ret = 0;
                } else if (deadline1 > deadline2) {
                    ret = 1;
                }
            } else if (status1.isExpired()) {
                ret = 1;
            } else if (status2.isExpired()) {
                ret = -1;
            } else {
                // Reached only when neither mission is unfinished or expired; ascending compare
                // puts the older modification first.
                ret = Long.compare(TimeUtil.parseISO8601ToMills(status1.getDate_modified()), TimeUtil.parseISO8601ToMills(status2.getDate_modified()));
            }
            return ret;
        }

    }
}
