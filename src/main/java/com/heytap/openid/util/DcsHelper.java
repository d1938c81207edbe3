/*
 * Records telemetry events as TrackHistory rows in PermissionDatabase and uploads them in grouped
 * batches through Tracker when the "History" schedule from DcsUtils.isReportTrack allows it, then
 * clears the table. The public static entry points fetch the singleton set by init and return
 * quietly while it is null. The private workers then queue the work on ThreadUtils' single track
 * task, so database access and uploads stay off the caller's thread. Network timing (1008) and the
 * OAID type list (1630) are sent straight to Tracker and are never stored. Every other event
 * becomes a row that each later track or trackUpdate call may upload.
 */
package com.heytap.openid.util;

import android.content.Context;

import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.database.TrackHistory;
import com.heytap.openid.oaidcontrolled.permisson.DispatchRunnable;
import com.heytap.openid.oaidcontrolled.util.JsonUtils;
import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.oaidcontrolled.util.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import app.tracking.DataOverSizeException;
import app.tracking.Tracker;

import org.json.JSONObject;

public class DcsHelper {
    /**
     * These ids double as TrackHistory.event_id values; batchUpload groups stored rows on 1014,
     * 1015, 1628 and 1631, while 1008 and 1630 are only ever sent directly.
     */
    public static final String EVENT_ID_EXCEPTION = "1014";
    public static final String EVENT_ID_INTERFACE = "1015";
    public static final String EVENT_ID_NET = "1008";
    public static final String EVENT_ID_GET_ID_FAIL = "1631";
    public static final String EVENT_ID_OAID_DIALOG_TYPE = "1628";
    public static final String EVENT_ID_OAID_TYPE_LIST = "1630";
    /**
     * Exception and interface batches are sent with APP_LOG, and get-ID and dialog batches with
     * MARKET_APP_ID as appId and MARKET_APP_LOG as senderId.
     */
    private static final String APP_LOG = "20200520";
    private static final String MARKET_APP_LOG = "5014";
    private static final String MARKET_APP_ID = "2";
    private static final String FIELD_ID_START_TIME = "startTime";
    private static final String FIELD_ID_END_TIME = "endTime";
    private static final String FIELD_ID_ELAPSED_TIME = "elapsedTime";
    /**
     * Set only by init; until then every static entry point returns without recording anything, so
     * earlier events are lost.
     */
    private static DcsHelper instance;
    private static final long HALF_OF_DAY = 1000 * 60 * 60 * 12;
    /**
     * Holds the context given to the first init call; each worker method returns early while it is
     * null.
     */
    private Context context = null;
    private static final String TAG = "DcsHelper";
    private static final int MAX_TRACK_COUNT = 200;

    // 批量上传
    private boolean onCommonBatch(Context context, String appId, String eventName, List<Map<String, String>> map) {
        // This overload passes an empty string as appId and puts its own appId argument, such as
        // APP_LOG, in the senderId position.
        return onCommonBatch(context, "", appId, eventName, map);
    }

    private boolean onCommonBatch(Context context, String appId, String senderId, String eventName, List<Map<String, String>> map) {
        // An oversized batch is refused by itself: the other groups still go, and the rows are deleted.
        try {
            // Returns Tracker's result, but batchUpload ignores it.
            return Tracker.logBatch(context, appId, senderId, eventName, map);
        } catch (DataOverSizeException e) {
            LogUtils.w(e.getMessage());
            return false;
        }
    }

    private DcsHelper(Context context) {
        // Tracker is set up once, with the same context that every later log call uses.
        Tracker.init(context);
        this.context = context;
    }

    private void batchUpload(Context context, List<TrackHistory> all) {
        // With nothing stored, nothing is sent, though tryUploadTrack still clears the table
        // afterwards.
        if (all == null || all.size() == 0) return;

        List<Map<String, String>> exceptionList = new ArrayList<>();
        List<Map<String, String>> getIdList = new ArrayList<>();
        List<Map<String, String>> interfaceList = new ArrayList<>();
        List<Map<String, String>> dialogList = new ArrayList<>();

        // 分类
        for (TrackHistory history : all) {
            // Rows whose json converts to a null or empty map are skipped and are not sent.
            Map<String, String> map = history.json2Map();
            if (map == null || map.size() == 0) {
                continue;
            }
            // Rows with any other event id fall through every case, are never sent, and are still
            // removed by tryUploadTrack's deleteAll. ECM records carry 1628, so they travel in the
            // dialog batch.
            switch (history.event_id) {
                case EVENT_ID_EXCEPTION: {
                    exceptionList.add(map);
                }
                break;
                case EVENT_ID_GET_ID_FAIL: {
                    getIdList.add(map);
                }
                break;
                case EVENT_ID_INTERFACE: {
                    interfaceList.add(map);
                }
                break;
                case EVENT_ID_OAID_DIALOG_TYPE: {
                    dialogList.add(map);
                }
                break;
            }
        }

        // Each non-empty group goes out as its own batch, in a fixed order: exceptions, get-ID
        // results, interface records, then dialogs.
        if (exceptionList.size() > 0) {
            LogUtils.d("batch1, size:" + exceptionList.size());
            onCommonBatch(context, APP_LOG, EVENT_ID_EXCEPTION, exceptionList);
        }
        if (getIdList.size() > 0) {
            LogUtils.d("batch2, size:" + getIdList.size());
            onCommonBatch(context, MARKET_APP_ID, MARKET_APP_LOG, EVENT_ID_GET_ID_FAIL, getIdList);
        }
        if (interfaceList.size() > 0) {
            LogUtils.d("batch3, size:" + interfaceList.size());
            onCommonBatch(context, APP_LOG, EVENT_ID_INTERFACE, interfaceList);
        }
        if (dialogList.size() > 0) {
            LogUtils.d("batch4, size:" + dialogList.size());
            onCommonBatch(context, MARKET_APP_ID, MARKET_APP_LOG, EVENT_ID_OAID_DIALOG_TYPE, dialogList);
        }
    }

    private static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        String date = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(date, Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    private static DcsHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Only the first call creates the helper; later calls, even with another context, change
        // nothing.
        if (instance == null) {
            instance = new DcsHelper(context);
        }
    }

    /**
     * Static bridges that run the private workers on a given helper, for code holding a DcsHelper
     * but not its private methods.
     */
    public static void runTrackDialog(DcsHelper helper, String packageName, int accept) {
        helper.doTrackDialog(packageName, accept);
    }

    public static void runOaidType(DcsHelper helper) {
        helper.doOaidType();
    }

    private void doOaidType() {
        // Gated by its own "OaidType" schedule, which is kept apart from the "History" schedule
        // used for stored rows.
        if (!DcsUtils.isReportTrack(context, "OaidType")) return;

        try {
            DcsHelper instance = getInstance();
            if (instance == null) return;
            int currentUserId = SystemUtils.getCurrentUserId();
            List<Map<String, String>> list = new ArrayList<>();
            AppUtils.trackMapList(context, currentUserId, list);

            // Entries for the current user and for user 999 are appended to the same list, so one
            // batch covers both.
            AppUtils.trackMapList(context, 999, list);
            if (list.isEmpty()) return;
            LogUtils.d("UploadTrack oaidType");
            // Sent at once without a database row; the result of logBatch is not checked.
            Tracker.logBatch(context, MARKET_APP_ID, MARKET_APP_LOG, EVENT_ID_OAID_TYPE_LIST, list);
        } catch (Error | Exception error) {
            LogUtils.e(-3029);
        }
    }

    private void doTrackDialog(String packageName, int accept) {
        try {
            TrackHistory history = new TrackHistory();
            // The dialog answer is stored as a 1628 row, not sent now; it goes out with the next
            // permitted batch upload.
            history.event_id = EVENT_ID_OAID_DIALOG_TYPE;
            TrackHistory.DialogType data = new TrackHistory.DialogType();
            data.packageName = packageName;
            data.appVersion = AppUtils.appVersion(context, packageName);
            data.isAccept = accept;
            history.json = JsonUtils.toJson(data);
            track(context, history);
        } catch (Exception e) {
            LogUtils.e(-3029);
        }
    }

    public void track(Context context, TrackHistory history) {
        // Each insert is followed by an upload attempt, but most attempts end without sending
        // because the schedule in isReportTrack is not yet due.
        PermissionDatabase.getInstance(context).trackHistoryDao().insert(history);
        tryUploadTrack(context);
    }

    public void trackUpdate(Context context, TrackHistory history) {
        // Writes the changed row back through updateByRemoveDuplicates instead of inserting a new
        // one, then tries an upload just as track does.
        PermissionDatabase.getInstance(context).trackHistoryDao().updateByRemoveDuplicates(history);
        tryUploadTrack(context);
    }

    public void tryUploadTrack(Context context) {
        // Reads every stored row, of every event type, in one query.
        List<TrackHistory> all = PermissionDatabase.getInstance(context).trackHistoryDao().getAllHistories();
        if (all == null) {
            return;
        }
        // isReportTrack also rewrites the stored schedule, so each attempt must call it exactly
        // once; a second call right after a true result would return false.
        if (DcsUtils.isReportTrack(context, "History")) {
            LogUtils.d("tryUploadTrack History");
            batchUpload(context, all);
            // The table is cleared after the upload whether or not each batch was accepted, so
            // counters and duplicate keys start over afterwards.
            PermissionDatabase.getInstance(context).trackHistoryDao().deleteAll();
        }
    }

    // 1008 网络请求和响应
    private void netRequireAndResponseSubmit(String eventName, long startTime, long endTime, String elapsedTime) {
        if (context == null) {
            return;
        }
        // Runs on the shared single track task and is sent straight away with Tracker.logEvent,
        // never stored.
        ThreadUtils.getSingleTrackTask().execute(() -> {
            try {
                Map<String, String> data = new HashMap<>();
                data.put(FIELD_ID_START_TIME, AppUtils.getCurrentTime(startTime));
                data.put(FIELD_ID_END_TIME, AppUtils.getCurrentTime(endTime));
                // elapsedTime is passed through as the caller formatted it; eventName shows up
                // only in the debug log, not in the uploaded map.
                data.put(FIELD_ID_ELAPSED_TIME, elapsedTime);
                // 上传数据
                Tracker.logEvent(context, APP_LOG, EVENT_ID_NET, data);
                LogUtils.d("1008 " + eventName + " " + startTime + " " + endTime + " " + elapsedTime);
            } catch (Exception io) {
                LogUtils.e(-3019);
            }
        });
    }

    public static void netRequireAndResponseSubmitStatic(String eventName, long startTime, long endTime, String elapsedTime) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        instance.netRequireAndResponseSubmit(eventName, startTime, endTime, elapsedTime);
    }

    private void trackDialog(String packageName, int accept) {
        if (context == null) {
            return;
        }
        // The queued DispatchRunnable receives this helper, the package, the accept flag and the
        // value 2.
        ThreadUtils.getSingleTrackTask().execute(new DispatchRunnable(this, packageName, accept, 2));
    }

    public static void trackDialogType(String packageName, int accept) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        instance.trackDialog( packageName, accept);
    }

    public static void trackECM(String packageName, long startOrEndTime, int ecmType) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        instance.trackECMType(packageName, startOrEndTime, ecmType);
    }

    private void trackECMType(String packageName, long startOrEndTime, int ecmType) {
        if (context == null) {
            return;
        }
        ThreadUtils.getSingleTrackTask().execute(() -> {
            try {
                TrackHistory history = new TrackHistory();
                // ECM records reuse event id 1628, so they share the dialog batch and its app and
                // sender ids.
                history.event_id = EVENT_ID_OAID_DIALOG_TYPE;
                TrackHistory.ECMType data = new TrackHistory.ECMType();
                data.packageName = packageName;
                data.appVersion = AppUtils.appVersion(context, packageName);
                data.version = "";
                data.isSystem = 0;
                data.isECM = ecmType;
                // ecmType 0 fills only startTime; any other value fills only endTime, and the
                // other field keeps its default.
                if (ecmType == 0) {
                    data.startTime = startOrEndTime;
                } else {
                    data.endTime = startOrEndTime;
                }
                history.json = JsonUtils.toJson(data);
                track(context, history);
            } catch (Exception e) {
                LogUtils.e(-3029);
            }
        });
    }

    // 1014 其他异常
    private void trackException(String key, String msg, String value, boolean remove_duplicates) {
        if (context == null) {
            return;
        }
        ThreadUtils.getSingleTrackTask().execute(() -> {
            try {
                // With remove_duplicates set, the whole event is dropped if a row with key msg +
                // value is still stored. Once an upload clears the table, the same exception is
                // recorded again.
                if (remove_duplicates) {
                    TrackHistory history = PermissionDatabase.getInstance(context).trackHistoryDao().getIDResult(msg + value);
                    if (history != null) {
                        LogUtils.d("trackException history != null remove_duplicates: " + msg + value);
                        return;
                    }
                }
                TrackHistory history = new TrackHistory();
                history.event_id = EVENT_ID_EXCEPTION;
                TrackHistory.Exp exp = new TrackHistory.Exp();
                // The uploaded message is the formatted current time, a colon and key; msg and
                // value only form the duplicate key.
                exp.msg = AppUtils.getCurrentTime(System.currentTimeMillis()) + ":" + key;
                history.json = JsonUtils.toJson(exp);
                if (remove_duplicates) {
                    history.remove_duplicates = msg + value;
                }
                track(context, history);
            } catch (Exception io) {
            }
        });
    }

    public static void trackExceptionStatic(String key, String msg, String value, boolean remove_duplicates) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        LogUtils.d("trackExceptionStatic:" + remove_duplicates);
        instance.trackException(key, msg, value, remove_duplicates);
    }

    // 1631 获取标识码异常
    private void trackGetIDFail(String packageName, String type, long average_time, String fail_reason, int error) {
        if (context == null) {
            return;
        }
        ThreadUtils.getSingleTrackTask().execute(() -> {
            try {
                String appVersion = AppUtils.appVersion(context, packageName);
                String idTypeVersion = "5.1.2";
                String key = packageName + appVersion + idTypeVersion +  type + fail_reason;

                // If a row for the key is still stored, its counters are bumped in place, so
                // repeated results collapse into one row until the next upload clears it.
                TrackHistory history = PermissionDatabase.getInstance(context).trackHistoryDao().getIDResult(key);
                if (history != null) {
                    LogUtils.d("history != null remove_duplicates: " + key);
                    JSONObject json = new JSONObject(history.json);
                    json.put("endTime", System.currentTimeMillis());
                    // error 0 counts as a failure and any other value as a success; a stored row
                    // with failTimes 2, updated with error 0, becomes 3 with endTime set to now.
                    if (error == 0) {
                        json.put("failTimes", json.getInt("failTimes") + 1);
                    } else {
                        json.put("successTimes", json.getInt("successTimes") + 1);
                    }
                    history.json = json.toString();
                    trackUpdate(context, history);
                    return;
                }

                history = new TrackHistory();
                history.event_id = EVENT_ID_GET_ID_FAIL;
                TrackHistory.GetIDType getIDType = new TrackHistory.GetIDType();
                getIDType.packageName = packageName;
                getIDType.averageTime = Optional.ofNullable(average_time).orElseGet(new CurrentTimeSupplier());
                getIDType.idType = type;
                getIDType.failReason = fail_reason;
                getIDType.appVersion = appVersion;
                getIDType.version = idTypeVersion;
                // startTime marks the first occurrence; endTime stays 0 until a repeat sets it
                // through the update branch.
                getIDType.startTime = System.currentTimeMillis();
                getIDType.endTime = 0;
                if (error == 0) {
                    getIDType.failTimes = 1;
                } else {
                    getIDType.successTimes = 1;
                }
                history.json = JsonUtils.toJson(getIDType);
                // Built from the same parts as key, so later calls with the same inputs find this
                // row.
                history.remove_duplicates = packageName + appVersion + idTypeVersion + type + fail_reason;
                track(context, history);
            } catch (Exception e) {
                LogUtils.e(-3020);
            }
        });
    }

    // 1631 获取标识码时间/结果统计
    public static void trackGetIDFailStatic(String packageName, String type, long average_time, String fail_reason, int error) {
        // Kept as a second name for trackGetIDResult; both take the same path.
        trackGetIDResult(packageName, type, average_time, fail_reason, error);
    }

    public static void trackGetIDResult(String packageName, String type, long average_time, String fail_reason, int error) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        instance.trackGetIDFail( packageName, type, average_time, fail_reason, error);
    }

    // 1015
    private void trackInterfaceRecord(String pkgName, String method, long timeConsuming, String result) {
        if (context == null) {
            return;
        }
        ThreadUtils.getSingleTrackTask().execute(() -> {
            try {
                TrackHistory history = new TrackHistory();
                history.event_id = EVENT_ID_INTERFACE;
                TrackHistory.InterfaceRecord record = new TrackHistory.InterfaceRecord();
                record.pkgName = pkgName;
                record.currentTime = System.currentTimeMillis();
                record.method = method;
                record.timeConsuming = timeConsuming;
                record.result = result;
                history.json = JsonUtils.toJson(record);
                track(context, history);
            } catch (Exception e) {
                LogUtils.e(-3021);
            }
        });
    }

    public static void trackInterfaceRecordStatic(String pkgName, String method, long timeConsuming) {
        // Records the interface call with an empty result string.
        trackInterfaceRecordStatic(pkgName, method, timeConsuming, "");
    }

    public static void trackInterfaceRecordStatic(String pkgName, String method, long timeConsuming, String result) {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        instance.trackInterfaceRecord(pkgName, method, timeConsuming, result);
    }

    public static void trackOaidType() {
        DcsHelper instance = getInstance();
        if (instance == null) return;
        // Queues the type-list upload through oaidType, which returns at once if the helper has no
        // context.
        instance.oaidType();
    }

    // 1630 OAID控制类型
    public void oaidType() {
        if (context == null) {
            return;
        }
        // doOaidType is reached through the static runOaidType bridge on the track task, so
        // AppUtils scanning and the upload stay off the caller's thread.
        ThreadUtils.getSingleTrackTask().execute(() -> runOaidType(this));
    }
}
