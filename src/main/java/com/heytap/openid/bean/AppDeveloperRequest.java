/*
 * Serializable bean of device and app details for a developer request, with two static helpers
 * that turn a request into a canonical query string. Both read the declared fields by reflection
 * and drop null or empty values. They sort the field names with a TreeMap and join the pairs as
 * key=value separated by "&". getRequestString also leaves out sign, bizApkSize, bizApkStatus and
 * bizSystemApk, while getString keeps every field.
 */
package com.heytap.openid.bean;

import android.text.TextUtils;

import com.heytap.openid.util.LogUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.TreeMap;

public class AppDeveloperRequest implements Serializable {
	private String deviceType;
	private String calDeviceType;
    private String otaVersion;
	private String appSign;
	private String clientApkVersion;
	private String bizApkVersion;
	private String appPackage;
	private long bizApkSize;
	private String appUUID;
	private String currentSign;
    private String bizNo;
	private String brand;
	private String osVersion;
	private String sign;
	private int bizApkStatus;
	private boolean bizSystemApk;
	/**
	 * Primitive fields are boxed by Field.get and so are never null; appTrusted and timestamp
	 * therefore always appear in both strings, e.g. "appTrusted=false" and "timestamp=0".
	 */
	private boolean appTrusted = false;
	private long timestamp;

	public static String getRequestString(AppDeveloperRequest request) {
		TreeMap<String, String> signMap = new TreeMap<>();

		// getDeclaredFields gives no fixed order; the TreeMap sorts names so the same values
		// always produce the same string.
		for (Field field : AppDeveloperRequest.class.getDeclaredFields()) {
			// Needed because every field is private; without it Field.get would throw and each
			// field would only be logged and left out.
			field.setAccessible(true);
			if ("sign".equals(field.getName()) || "bizApkSize".equals(field.getName())
					|| "bizApkStatus".equals(field.getName()) || "bizSystemApk".equals(field.getName())) {
				continue;
			}
			try {
				// Field.get is called up to three times per field; a value whose toString is empty
				// is treated the same as null and left out.
				if (field.get(request) != null && !TextUtils.isEmpty(field.get(request).toString())) {
					signMap.put(field.getName(), field.get(request).toString());
				}
			} catch (Exception e) {
				// A field that cannot be read is logged and left out, and the string is still
				// built from the rest.
				LogUtils.e("3001", e);
			}

		}

		// Example: with only appPackage "a" and brand "b" set, the result is
		// "appPackage=a&appTrusted=false&brand=b&timestamp=0", since 'P' sorts before 'T'.
		Iterator<String> iterable = signMap.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (iterable.hasNext()) {
			String key = iterable.next();
			sb.append(key);
			sb.append("=");
			sb.append(signMap.get(key));
			// The separator is added only between pairs, so there is no trailing "&"; an empty map
			// yields "".
			if (iterable.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a sorted key=value string of all non-empty fields.
	 */
	public static String getString(AppDeveloperRequest request) {
		TreeMap<String, String> signMap = new TreeMap<String, String>();
		for (Field field : AppDeveloperRequest.class.getDeclaredFields()) {
			field.setAccessible(true);
			try {
				// Unlike getRequestString, sign and the three bizApk fields are kept here, so a
				// default request adds "bizApkSize=0", "bizApkStatus=0" and "bizSystemApk=false".
				if (field.get(request) != null && !TextUtils.isEmpty(field.get(request).toString())) {
					signMap.put(field.getName(), field.get(request).toString());
				}
			} catch (Exception e) {
				LogUtils.e("3001", e);
			}
		}

		Iterator<String> iterable = signMap.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (iterable.hasNext()) {
			String key = iterable.next();
			sb.append(key);
			sb.append("=");
			sb.append(signMap.get(key));
			if (iterable.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getAppSign() {
		return appSign;
	}

	public String getAppUUID() {
		return appUUID;
	}

	public long getBizApkSize() {
		return bizApkSize;
	}

	public int getBizApkStatus() {
		return bizApkStatus;
	}

	public String getBizApkVersion() {
		return bizApkVersion;
	}

	public String getBizNo() {
		return bizNo;
	}

	public String getBrand() {
		return brand;
	}

	public String getCalDeviceType() {
		return calDeviceType;
	}

	public String getClientApkVersion() {
		return clientApkVersion;
	}

	public String getCurrentSign() {
		return currentSign;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getOtaVersion() {
		return otaVersion;
	}

	public String getSign() {
		return sign;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isAppTrusted() {
		return appTrusted;
	}

	public boolean isBizSystemApk() {
		return bizSystemApk;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public void setAppSign(String appSign) {
		this.appSign = appSign;
	}

	public void setAppTrusted(boolean appTrusted) {
		this.appTrusted = appTrusted;
	}

	public void setAppUUID(String appUUID) {
		this.appUUID = appUUID;
	}

	public void setBizApkSize(long bizApkSize) {
		this.bizApkSize = bizApkSize;
	}

	public void setBizApkStatus(int bizApkStatus) {
		this.bizApkStatus = bizApkStatus;
	}

	public void setBizApkVersion(String bizApkVersion) {
		this.bizApkVersion = bizApkVersion;
	}

	public void setBizNo(String bizNo) {
		this.bizNo = bizNo;
	}

	public void setBizSystemApk(boolean bizSystemApk) {
		this.bizSystemApk = bizSystemApk;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setCalDeviceType(String calDeviceType) {
		this.calDeviceType = calDeviceType;
	}

	public void setClientApkVersion(String clientApkVersion) {
		this.clientApkVersion = clientApkVersion;
	}

	public void setCurrentSign(String currentSign) {
		this.currentSign = currentSign;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOtaVersion(String otaVersion) {
		this.otaVersion = otaVersion;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
