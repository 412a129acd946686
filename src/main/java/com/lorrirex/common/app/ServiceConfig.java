/*
 * Process-wide singleton that caches service settings from a private SharedPreferences file. The
 * constructor loads whichever keys exist, and each setter updates its field and then commits that
 * single key. BaseApplication reads the user id and keep flag from it to decide whether to start
 * or stop the message service.
 */
package com.lorrirex.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ServiceConfig {
	private static final String SP_NAME = "ServiceConfig";
	private static volatile ServiceConfig mInstance;

	private boolean mKeepGcmService = false;
	private Context mContext;
	private String mRouterIP, mDynamicKey, mUserId;
	private int mRouterPort;

	/**
	 * Double-checked locking on a volatile field. The first caller's application context is kept,
	 * not the context passed in.
	 */
	public static ServiceConfig getInstance(Context context) {
		if (mInstance == null) {
			synchronized (ServiceConfig.class) {
				if (mInstance == null)
					mInstance = new ServiceConfig(context.getApplicationContext());
			}
		}

		return mInstance;
	}

	private ServiceConfig(Context context) {
		mContext = context;
		SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// Keys that are absent leave the defaults: null strings, port 0, and keep flag false.
		if (preferences.contains("USER_ID"))
			mUserId = preferences.getString("USER_ID", null);
		if (preferences.contains("DYNAMIC_KEY"))
			mDynamicKey = preferences.getString("DYNAMIC_KEY", null);
		if (preferences.contains("ROUTER_IP"))
			mRouterIP = preferences.getString("ROUTER_IP", null);
		if (preferences.contains("ROUTER_PORT"))
			mRouterPort = preferences.getInt("ROUTER_PORT", 0);
		if (preferences.contains("KEEP_GCM_SERVICE"))
			mKeepGcmService = preferences.getBoolean("KEEP_GCM_SERVICE", false);
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("USER_ID", mUserId);
		// commit() writes synchronously on the calling thread; its success result is not checked
		// here.
		editor.commit();
	}

	public String getDynamicKey() {
		return mDynamicKey;
	}

	public void setDynamicKey(String dynamicKey) {
		mDynamicKey = dynamicKey;
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("DYNAMIC_KEY", mDynamicKey);
		editor.commit();
	}

	public String getRouterIP() {
		return mRouterIP;
	}

	public void setRouterIP(String routerIP) {
		mRouterIP = routerIP;
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("ROUTER_IP", mRouterIP);
		editor.commit();
	}

	public int getRouterPort() {
		return mRouterPort;
	}

	public void setRouterPort(int port) {
		mRouterPort = port;
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("ROUTER_PORT", mRouterPort);
		editor.commit();
	}

	public boolean isKeepGcmService() {
		return mKeepGcmService;
	}

	public void setKeepGcmService(boolean keep) {
		mKeepGcmService = keep;
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("KEEP_GCM_SERVICE", mKeepGcmService);
		editor.commit();
	}

	/**
	 * Empties the preferences file only; the fields of this instance keep their current values
	 * until a new instance loads the file.
	 */
	public void clear() {
		Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
