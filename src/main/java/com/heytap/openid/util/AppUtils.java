/*
 * Package-inspection helpers built on PackageManager: signer fingerprints in two formats, version
 * and size lookups, system and caller checks, device type, and a per-user report builder.
 * getSignFormPackageWithMD5 chains getRawSignature or getSigningInfo, byteToHexString, md5Digest
 * and join into one fingerprint of at most 32 characters. checkSignatureSHA and getSignInfoSHA
 * instead use getSignatureString's lowercase hex digest of the raw signature. trackMapList
 * combines stored OAID status rows, hidden-app lists, installed packages and AESUtil.encrypt into
 * one map per app, appended to the caller's list. Lookup failures are mostly logged and mapped to
 * empty, zero, false or null results rather than thrown.
 */
package com.heytap.openid.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.text.TextUtils;

import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandlerImpl;
import com.oplus.app.OPlusAccessControlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppUtils {
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";

    public static String getSignFormPackageWithMD5(Context context, String packageName) {
        return getSignFormPackageWithMD5(context, packageName, false);
    }

    /**
     * Uses the legacy signatures field by default or, when useSigningInfo is true, the current APK
     * content signers. A missing package or an empty signer set gives "".
     */
    public static String getSignFormPackageWithMD5(Context context, String packageName, boolean useSigningInfo) {
        Signature[] signs;
        List<String> signMD5s = new ArrayList<>();
        if (useSigningInfo) {
            SigningInfo si = getSigningInfo(context, packageName);
            if (si != null) {
                signs = si.getApkContentsSigners();
            } else {
                signs = null;
            }
        } else {
            signs = getRawSignature(context, packageName);
        }
        if (signs == null || signs.length == 0) {
            return "";
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signs.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signs[i].toByteArray());
                try {
                    // Each certificate is re-encoded and turned into uppercase hex text, and that
                    // text (not the raw bytes) is hashed with MD5 into 32 lowercase hex digits.
                    String signMD5 = md5Digest(byteToHexString(((X509Certificate) certFactory.generateCertificate(stream)).getEncoded()));
                    LogUtils.d("testing pack MD5: " + packageName + "[" + i + "]: " + signMD5);
                    // Identical certificates collapse to one entry.
                    if (!signMD5s.contains(signMD5)) {
                        signMD5s.add(signMD5);
                    }
                    stream.close();
                } catch (Throwable th) {
                    stream.close();
                    throw th;
                }
            }
            if (signMD5s.isEmpty()) {
                return "";
            }
            // Sorting makes the result independent of signer order.
            Collections.sort(signMD5s);
            String resultStr = join(signMD5s.toArray(new String[0]), ",");
            LogUtils.d("testing pack sorted: " + resultStr);
            if (TextUtils.isEmpty(resultStr)) {
                return "";
            }
            // Each digest is 32 characters, so with several signers the joined string (65
            // characters for two, for example) is cut back to the first sorted digest alone.
            if (resultStr.length() > 32) {
                return resultStr.substring(0, 32);
            }
            return resultStr;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns versionName, which may itself be null; an unknown package gives "" after logging
     * code 6005.
     */
    public static String appVersion(Context context, String packageName) {
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(6005, null, null, packageName);
            pi = null;
        }
        if (pi != null) {
            return pi.versionName;
        }
        return "";
    }

    /**
     * Emits two uppercase hex digits per byte: toHexString turns byte 0x0A into "a", so a leading
     * 0 is added to make "0A".
     */
    private static String byteToHexString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i] & 255);
            if (str.length() < 2) {
                buffer.append(0);
            }
            buffer.append(str.toUpperCase());
        }
        return buffer.toString();
    }

    /**
     * Compares shaValue against the lowercase SHA-1 hex of each signature, from the last array
     * entry to the first. A multi-signer package is checked against its current signers and a
     * single-signer package against its signing certificate history, so certificates in that
     * lineage also match.
     */
    public static boolean checkSignatureSHA(Context context, String packageName, String shaValue) {
        Signature[] signs;
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(shaValue)) {
            LogUtils.d("packageName or signature is empty");
            return false;
        }
        LogUtils.d("checking sign SHA by new way");
        SigningInfo si = getSigningInfo(context, packageName);
        if (si == null) {
            return false;
        }
        if (si.hasMultipleSigners()) {
            signs = si.getApkContentsSigners();
        } else {
            signs = si.getSigningCertificateHistory();
        }
        for (int i = signs.length - 1; i >= 0; i--) {
            String sign = getSignatureString(signs[i], SHA1);
            LogUtils.d(packageName + " loaded sign[" + i + "]: " + sign);
            // The match is exact and case-sensitive, so shaValue must be lowercase hex without
            // separators.
            if (shaValue.equals(sign)) {
                LogUtils.i("4079:" + packageName + ", " + i);
                return true;
            }
        }
        LogUtils.w("4080:" + packageName);
        return false;
    }

    public static String generateUUID() {
        // A UUID's 36 characters minus its four hyphens leave 32 uppercase hex characters.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public static ApplicationInfo getAppInfoByPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Size in bytes of the base APK file; any failure, such as an unknown package, returns 0.
     */
    public static long getBizApkSize(Context context, String packageName) {
        try {
            return new File(context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir).length();
        } catch (Exception e) {
            LogUtils.e("3047");
            return 0;
        }
    }

    /**
     * Returns the importance of the running process whose name equals the package name exactly, so
     * a process such as pkg:remote does not match. A result of 0 means not found or a failed
     * lookup.
     */
    public static int getBizApkStatus(Context context, String packageName) {
        try {
            for (ActivityManager.RunningAppProcessInfo prcs : FrameworkApiUtils.getRunningAppProcesses(context)) {
                if (prcs.processName.equals(packageName)) {
                    return prcs.importance;
                }
            }
            return 0;
        } catch (Exception e) {
            LogUtils.e("3049");
            return 0;
        }
    }

    /**
     * Formats in the default time zone as year, month, day and time to milliseconds. Each call
     * builds its own formatter, so no SimpleDateFormat instance is shared between threads.
     */
    public static String getCurrentTime(long time) {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss:SSS").format(new Date(time));
    }

    public static String getDeviceType(Context context) {
        PackageManager pm = context.getPackageManager();
        // Watch is tested before TV, so a device reporting both features counts as a watch;
        // anything else is a phone.
        if (pm.hasSystemFeature("android.hardware.type.watch")) {
            return IdentifyConstants.DeviceType.TYPE_WATCH;
        }
        if (pm.hasSystemFeature("android.software.leanback")) {
            return IdentifyConstants.DeviceType.TYPE_TV;
        }
        return IdentifyConstants.DeviceType.TYPE_PHONE;
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private static String getHexString(byte[] bytes) {
        // Treating the digest as a positive BigInteger drops leading zero bytes, and %032x pads
        // back to 32 digits, exactly the width of a 16-byte MD5.
        return String.format("%032x", new BigInteger(1, bytes));
    }

    public static String getPackageCode(Context context, String packageName) {
        String version;
        PackageManager packageManager = context.getPackageManager();
        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("3045");
            version = "";
        }
        return version;
    }

    /**
     * Linear search by package name; returns null when the list is null, is empty (logged as 6004)
     * or lacks the package.
     */
    public static PackageInfo getPackageInfo(List<PackageInfo> pis, String packageName) {
        if (pis == null || pis.isEmpty()) {
            LogUtils.e(6004, null, null, packageName);
            return null;
        }
        for (PackageInfo pi : pis) {
            if (pi != null && pi.packageName.equals(packageName)) {
                return pi;
            }
        }
        return null;
    }

    private static Signature[] getRawSignature(Context context, String packageName) {
        if (packageName == null || context == null || packageName.length() == 0) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageinfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageinfo == null) {
                return null;
            }
            return packageinfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Hashes only the first current signer; returns null when the package is unknown or has no
     * signing info.
     */
    public static String getSignInfoSHA(Context context, String packageName, String algori) {
        LogUtils.d("getting sign " + algori + " by new way");
        SigningInfo si = getSigningInfo(context, packageName);
        Signature[] signs = si != null ? si.getApkContentsSigners() : null;
        if (signs == null) {
            return null;
        }
        return getSignatureString(signs[0], algori);
    }

    public static String getSignatureString(Signature sig, String hashName) {
        byte[] sign = sig.toByteArray();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(hashName);
            if (messageDigest == null) {
                return null;
            }
            byte[] chiperText = messageDigest.digest(sign);
            StringBuilder hexString = new StringBuilder();
            for (byte aChiperText : chiperText) {
                // OR-ing with 256 forces three hex digits, and substring(1, 3) keeps the last two:
                // byte 0x05 becomes 0x105, then "105", then "05".
                hexString.append(Integer.toHexString(256 | (aChiperText & 255)).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(6003);
            return null;
        }
    }

    private static SigningInfo getSigningInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(6002, null, null, packageName);
            return null;
        }
    }

    public static boolean isPkgValid(Context context, String pkgName) {
        // Binder.getCallingUid gives the uid of the process making the current binder call. The
        // package passes only if it is one of that uid's packages, which matters when several
        // packages share a uid.
        String[] pkgNames = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (pkgNames == null || pkgNames.length <= 0) {
            return false;
        }
        for (String name : pkgNames) {
            if (name != null && name.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemApk(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info == null || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("3048");
            return false;
        }
    }

    public static boolean isSystemApp(int appFlag) {
        return (appFlag & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static String join(String[] array, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            builder.append(delimiter);
        }
        // The loop leaves a trailing delimiter, which is removed by dropping one character; this
        // fits the one-character delimiter used here. Callers must pass a non-empty array, since
        // an empty one makes the end index -1.
        return builder.toString().substring(0, builder.toString().length() - 1);
    }

    private static String md5Digest(String src) throws IOException {
        MessageDigest md = getDigest(MD5);
        // src is hex text, so its bytes are the same ASCII codes under any common default charset.
        md.update(src.getBytes());
        return getHexString(md.digest());
    }

    /**
     * Appends one row per stored status record for userId to mapList, which must be non-null and
     * mutable; nothing is added when the DAO returns null.
     */
    public static void trackMapList(Context context, int userId, List<Map<String, String>> mapList) {
        List<OAIDStatusInfo> allOAIDStatusInfoByUserId = PermissionDatabase.getInstance(context).oaidStatusInfoDao().getAllOAIDStatusInfoByUserId(userId);
        if (allOAIDStatusInfoByUserId == null) {
            return;
        }
        HashMap<String, Integer> privacySpacePkgMap = new HashMap<>();
        // Hidden apps of the current user and of user 999 are merged, and only the package names
        // are used, since membership alone sets isPrivacySpace.
        Map<String, Integer> currentUserHideApps = OPlusAccessControlManager.getInstance().getAccessControlAppsInfo("type_hide", OPlusAccessControlManager.USER_CURRENT);
        Map<String, Integer> ownerHideApps = OPlusAccessControlManager.getInstance().getAccessControlAppsInfo("type_hide", 999);
        if (currentUserHideApps != null) {
            privacySpacePkgMap.putAll(currentUserHideApps);
        }
        if (ownerHideApps != null) {
            privacySpacePkgMap.putAll(ownerHideApps);
        }
        // Installed packages are fetched once and searched for each record, so a package not
        // installed for this context yields isSystem -1 and an empty appVersion.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        OAIDPermissionHandlerImpl oaidPermissionHandler = new OAIDPermissionHandlerImpl(context);
        for (OAIDStatusInfo info : allOAIDStatusInfoByUserId) {
            // Records that are null or have cloud status -1 are skipped.
            if (!(info == null || info.getOaidStatusByCloud() == -1)) {
                Map<String, String> appsInfoMap = new HashMap<>();
                int isSystem = -1;
                String versionName = "";
                String packageName = info.getPackageName();
                PackageInfo packageInfo = getPackageInfo(packageInfos, packageName);
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                    isSystem = isSystemApp(packageInfo.applicationInfo.flags) ? 1 : 0;
                }
                boolean isPrivacySpace = privacySpacePkgMap.containsKey(packageName);
                int oaidStatus = oaidPermissionHandler.checkWhetherGrantOAIDPermission(info) ? 1 : 0;
                // The package name is encrypted with AESUtil, which gives "" if encryption fails.
                // The other fields are plain strings, and version is a fixed literal.
                appsInfoMap.put("packageName", AESUtil.encrypt(packageName));
                appsInfoMap.put("appVersion", versionName);
                appsInfoMap.put("version", "5.1.2");
                appsInfoMap.put("isSystem", String.valueOf(isSystem));
                appsInfoMap.put("oaidStatus", String.valueOf(oaidStatus));
                appsInfoMap.put("isPrivacySpace", isPrivacySpace ? "1" : "0");
                appsInfoMap.put("isSafeControl", String.valueOf(info.getOaidRiskStatus()));
                appsInfoMap.put("isUserCustom", String.valueOf(info.getOaidStatusByUser()));
                mapList.add(appsInfoMap);
            }
        }
    }
}
