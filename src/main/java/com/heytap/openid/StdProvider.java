/*
 * Content provider that serves OpenID values only through call; the row-based methods return null
 * or -1. onCreate initialises the OAID control policy and builds the permission handler. call
 * passes that handler, with the caller's package name and signature, to
 * IdentifyBinder.checkValidAndGetOpenID.
 */
package com.heytap.openid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandlerImpl;
import com.heytap.openid.util.LogUtils;

/**
 * Content provider through which callers get OpenID values.
 */

public class StdProvider extends ContentProvider {

	/**
	 * Set in onCreate and passed to IdentifyBinder on every call.
	 */
	private OAIDPermissionHandler oaidPermissionHandler = null;

	private static final String METHOD_GET_DUID = "getDUID";
	private static final String KEY_PKG_NAME = "pkgName";
	private static final String KEY_SIGNATURE = "signature";
	/**
	 * SDK callers send the package under a different key, but use the same "signature" key as
	 * getDUID callers.
	 */
	private static final String KEY_PACKAGE_NAME_FROM_SDK = "packageName";
	private static final String KEY_SIGNATURE_FROM_SDK = "signature";
	private static final String KEY_RESULT = "result";

	@Override
	public boolean onCreate() {
		OpenIDApplication.initOAIDControlledPolicy(this.getContext().getApplicationContext());
		oaidPermissionHandler = new OAIDPermissionHandlerImpl(
				this.getContext().getApplicationContext());
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return -1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return -1;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		LogUtils.d("4080");
		String pkgName = null;
		String signature = null;
		Bundle result = new Bundle();

		// For getDUID the value is returned under "result"; any other method name is itself the ID
		// type and also the result key, e.g. method "X" gives a Bundle holding "X" mapped to the
		// value.
		if (METHOD_GET_DUID.equals(method)) {
			pkgName = extras.getString(KEY_PKG_NAME, null);
			signature = extras.getString(KEY_SIGNATURE, null);
			// A missing package or signature returns an empty Bundle, never null, so callers must
			// check whether the key is present.
			if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(signature)) {
				LogUtils.e(3146, null, null, pkgName);
				return result;
			}
			result.putString(KEY_RESULT, IdentifyBinder.checkValidAndGetOpenID(
					getContext().getApplicationContext(), oaidPermissionHandler, pkgName, signature, "DUID"));
		} else {
			pkgName = extras.getString(KEY_PACKAGE_NAME_FROM_SDK);
			signature = extras.getString(KEY_SIGNATURE_FROM_SDK);
			// An empty method name is rejected here because it would become both the ID type and
			// the result key.
			if (TextUtils.isEmpty(method) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(signature)) {
				LogUtils.e(3146, null, null, pkgName);
				return result;
			}
			result.putString(method, IdentifyBinder.checkValidAndGetOpenID(
					getContext().getApplicationContext(), oaidPermissionHandler, pkgName, signature, method));
		}

		return result;

	}
}
