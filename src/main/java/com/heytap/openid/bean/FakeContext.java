/*
 * Application whose getPackageName returns the name given to its constructor.
 */
package com.heytap.openid.bean;

import android.app.Application;

public class FakeContext extends Application {

	private String packageName;

	public FakeContext(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}
}
