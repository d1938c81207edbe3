/*
 * Holds one row of the history table, made of an event id string, a JSON payload and an optional
 * remove_duplicates key, along with the nested plain types the payload is parsed into. json2Map
 * picks a payload type from event_id, parses json into it with JsonUtils and flattens its fields
 * into a string map keyed by names such as packageName and averageTime.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.room.Entity;

import com.heytap.openid.oaidcontrolled.util.JsonUtils;
import com.heytap.openid.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

@Entity(tableName = "history")
public class TrackHistory {
    private static final String KEY_APP_EXCEPTION = "msg";
    private static final String KEY_GET_ID_APP_VERSION = "appVersion";
    private static final String KEY_GET_ID_AVERAGE_TIME = "averageTime";
    private static final String KEY_GET_ID_END_TIME = "endTime";
    private static final String KEY_GET_ID_FAIL_NAME = "packageName";
    private static final String KEY_GET_ID_FAIL_Reason = "failReason";
    private static final String KEY_GET_ID_FAIL_TIMES = "failTimes";
    private static final String KEY_GET_ID_FAIL_TYPE = "idType";
    private static final String KEY_GET_ID_OPENID_VERSION = "version";
    private static final String KEY_GET_ID_START_TIME = "startTime";
    private static final String KEY_GET_ID_SUCCESS_TIMES = "successTimes";
    private static final String KEY_INTERFACE_METHOD = "method";
    private static final String KEY_INTERFACE_PKG_NAME = "packageName";
    private static final String KEY_INTERFACE_RESULT = "result";
    private static final String KEY_INTERFACE_TIME = "currentTime";
    private static final String KEY_INTERFACE_TIME_CONSUMING = "timeConsuming";
    /**
     * The public fields carry the schema's column names, so the DAO reads and writes them
     * directly. An id of 0 marks a row not yet stored, since insert turns 0 into NULL and lets
     * SQLite pick the id.
     */
    public String event_id;
    public int id;
    public String json;
    public String remove_duplicates;

    /**
     * Payload shape for event "1015". Its package field is pkgName, though json2Map exports it
     * under the key packageName.
     */
    public static class InterfaceRecord {
        public long currentTime;
        public String method;
        public String pkgName;
        public String result;
        public long timeConsuming;
    }

    /**
     * Payload shape for event "1631": success and failure counts plus timing fields for one
     * package.
     */
    public static class GetIDType {
        public String appVersion;
        public long averageTime;
        public long endTime;
        public String failReason;
        public int failTimes;
        public String idType;
        public String packageName;
        public long startTime;
        public int successTimes;
        public String version;
    }

    public static class Exp {
        public String msg;
    }

    public static class DialogType {
        public String appVersion;
        public int isAccept;
        public String packageName;
    }

    public static class ECMType {
        public String appVersion;
        public long endTime;
        public int isECM;
        public int isSystem;
        public String packageName;
        public long startTime;
        public String version;
    }

    /**
     * Returns a map even when parsing fails, because the map is created before anything that can
     * throw. After a failure it holds only the entries put before the exception. For example,
     * event_id "1014" gives kind 1 and a single "msg" entry.
     */
    public Map<String, String> json2Map() {
        Map<String, String> result = null;
        try {
            result = new HashMap<>();
            int kind = -1;
            // Four id strings map to kinds 0 to 3. Any other id leaves kind at -1 and falls to the
            // default branch, which logs and returns an empty map. A null event_id throws
            // NullPointerException from the string switch, which is caught below, so the empty map
            // comes back.
            switch (this.event_id) {
                case "1014":
                    kind = 1;
                    break;
                case "1015":
                    kind = 2;
                    break;
                case "1628":
                    kind = 3;
                    break;
                case "1631":
                    kind = 0;
                    break;
            }
            switch (kind) {
                case 0:
                    GetIDType type = JsonUtils.fromJson(this.json, GetIDType.class);
                    // Numeric fields are turned into decimal strings, while string fields go in as
                    // they are, possibly null, which HashMap accepts.
                    result.put("packageName", type.packageName);
                    result.put("averageTime", String.valueOf(type.averageTime));
                    result.put("idType", type.idType);
                    result.put("failReason", type.failReason);
                    result.put("appVersion", type.appVersion);
                    result.put("version", type.version);
                    result.put("startTime", String.valueOf(type.startTime));
                    result.put("endTime", String.valueOf(type.endTime));
                    result.put("successTimes", String.valueOf(type.successTimes));
                    result.put("failTimes", String.valueOf(type.failTimes));
                    break;
                case 1:
                    result.put("msg", JsonUtils.fromJson(this.json, Exp.class).msg);
                    break;
                case 2:
                    InterfaceRecord record = JsonUtils.fromJson(this.json, InterfaceRecord.class);
                    // Storing pkgName under packageName gives every kind the same key for the
                    // package.
                    result.put("packageName", record.pkgName);
                    result.put("currentTime", String.valueOf(record.currentTime));
                    result.put("method", record.method);
                    result.put("timeConsuming", String.valueOf(record.timeConsuming));
                    result.put("result", record.result);
                    break;
                case 3:
                    DialogType dialogType = JsonUtils.fromJson(this.json, DialogType.class);
                    result.put("packageName", dialogType.packageName);
                    result.put("appVersion", dialogType.appVersion);
                    result.put("isAccept", String.valueOf(dialogType.isAccept));
                    break;
                default:
                    LogUtils.i("map err, check");
                    break;
            }
        } catch (Exception e) {
            // Any exception, whether from a null event_id or from parsing, is logged with a fixed
            // code, and the partly filled map is still returned.
            LogUtils.e(-3016);
        }
        return result;
    }
}
