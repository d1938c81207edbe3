/*
 * Captures a snapshot of the running device's build, version, root and telephony properties and
 * renders it as a JSON object string. The public constructor runs one private setter per field,
 * each reading Build constants, IsRootUtil, the system clock or TelephonyManager. Every value is
 * therefore fixed at construction, and the getters only return it. toString builds a fresh Gson
 * JsonObject from those getters on each call, with thirteen keys.
 */
package com.heytap.osec.kms.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import com.heytap.osec.kms.utils.IsRootUtil;
import com.heytap.osec.kms.utils.KmsLog;


public class AndroidDeviceInfo
{
    private static final String TAG = "AndroidDeviceInfo";
    private String bootLoaderVersion;
    private String brand;
    private String buildId;
    private long curTime;
    private String deviceSvn;
    private int apiVersion;
    private boolean isRoot;
    private String model;
    private String osVersion;
    private String product;
    private String releaseVersion;
    private String romVersion;
    private String secVersion;

    {
        // Runs before either constructor body. The public constructor overwrites all of these, so
        // the "null" text strings, false and 0 survive only with the private constructor.
        this.deviceSvn = "null";
        this.buildId = "null";
        this.releaseVersion = "null";
        this.model = "null";
        this.product = "null";
        this.brand = "null";
        this.isRoot = false;
        this.curTime = 0L;
    }

    /**
     * Skips every device read, which leaves apiVersion at 0 and bootLoaderVersion, osVersion,
     * romVersion and secVersion as null references, since the initializer does not set them.
     */
    private AndroidDeviceInfo() {
    }

    /**
     * No setter reads another field, so their order only changes when curTime is sampled relative
     * to the other reads.
     */
    public AndroidDeviceInfo(Context context) {
        setOsVersion(context);
        setRoot();
        setRomVersion(context);
        setApiVersion();
        setSecVersion();
        setBootLoaderVersion();
        setCurTime();
        setDeviceSVN(context);
        setBuildId();
        setReleaseVersion();
        setModel();
        setProduct();
        setBrand();
    }

    /**
     * The key names here form the JSON layout seen by anyone parsing toString; for example, an
     * unrooted device on API level 30 yields "ApiVersion":30 and "RootStatus":false.
     */
    private JsonObject getJsonInfos() {
        JsonObject jsonInfo = new JsonObject();
        jsonInfo.addProperty("OsVersion", getOsVersion());
        // non-string values are added as JSON booleans and numbers
        jsonInfo.addProperty("RootStatus", isRoot());
        jsonInfo.addProperty("RomVersion", getRomVersion());
        jsonInfo.addProperty("ApiVersion", getApiVersion());
        jsonInfo.addProperty("SecVersion", getSecVersion());
        jsonInfo.addProperty("BootloaderVersion", getBootLoaderVersion());
        jsonInfo.addProperty("SystemTime", getCurTime());
        jsonInfo.addProperty("DeviceSVN", getDeviceSvn());
        jsonInfo.addProperty("BuildID", getBuildId());
        jsonInfo.addProperty("ReleaseVersion", getReleaseVersion());
        jsonInfo.addProperty("Model", getModel());
        jsonInfo.addProperty("Product", getProduct());
        jsonInfo.addProperty("Brand", getBrand());
        return jsonInfo;
    }

    private void setApiVersion() {
        this.apiVersion = Build.VERSION.SDK_INT;
    }

    private void setBootLoaderVersion() {
        this.bootLoaderVersion = Build.BOOTLOADER;
    }

    private void setBrand() {
        this.brand = Build.BRAND;
    }

    private void setBuildId() {
        this.buildId = Build.getRadioVersion();
    }

    /**
     * Wall-clock milliseconds since the Unix epoch, taken at construction and sent as SystemTime;
     * it is not refreshed when toString runs later.
     */
    private void setCurTime() {
        this.curTime = System.currentTimeMillis();
    }

    /**
     * deviceSvn ends up as the empty string when the telephony service is absent or the lookup
     * throws. It becomes the marker READ_PHONE_STATE_DENIED when the app lacks that permission.
     * Otherwise it holds whatever getDeviceSoftwareVersion returns, which can be null when no
     * version is available.
     */
    private void setDeviceSVN(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String str = "";
        if (telephonyManager != null) {
            try {

                // Passing this process's own pid and uid asks whether the app itself holds the
                // permission, so the telephony call is made only after the permission is
                // confirmed.
                if (context.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                {
                    str = "READ_PHONE_STATE_DENIED";
                }
                else {

                    str = telephonyManager.getDeviceSoftwareVersion();

                }
            } catch (Exception exception) {
                // The failure is only logged; the assignment inside the try never completed, so
                // str is still the empty string.
                KmsLog.d("AndroidDeviceInfo", exception.toString());
            }
        }

        this.deviceSvn = str;
    }

    private void setModel() {
        this.model = Build.MODEL;
    }

    private void setOsVersion(Context context) {
        this.osVersion = Build.VERSION.INCREMENTAL;
    }

    private void setProduct() {
        this.product = Build.PRODUCT;
    }

    private void setReleaseVersion() {
        this.releaseVersion = Build.VERSION.RELEASE;
    }

    private void setRomVersion(Context context) {
        this.romVersion = Build.DISPLAY;
    }

    /**
     * Root state comes from IsRootUtil at construction and appears in the JSON as the boolean
     * RootStatus.
     */
    private void setRoot() {
        this.isRoot = IsRootUtil.isDeviceRooted();
    }

    private void setSecVersion() {
        this.secVersion = Build.VERSION.SECURITY_PATCH;
    }

    public int getApiVersion() {
        return this.apiVersion;
    }

    public String getBootLoaderVersion() {
        return this.bootLoaderVersion;
    }

    public String getBrand() {
        return this.brand;
    }

    public String getBuildId() {
        return this.buildId;
    }

    public long getCurTime() {
        return this.curTime;
    }

    public String getDeviceSvn() {
        return this.deviceSvn;
    }

    public String getModel() {
        return this.model;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getProduct() {
        return this.product;
    }

    public String getReleaseVersion() {
        return this.releaseVersion;
    }

    public String getRomVersion() {
        return this.romVersion;
    }

    public String getSecVersion() {
        return this.secVersion;
    }

    public boolean isRoot() {
        return this.isRoot;
    }

    public String toString() {
        return getJsonInfos().toString();
    }
}
