/*
 * Static phone helpers with no shared state. They build a UUID-format id from telephony and
 * settings values, send SMS either through SmsManager or by opening a messaging activity, open the
 * dialer or place a call through intents, and check numbers against MOBILE_REGEX.
 */
package com.lorrirex.common.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrirex.common.log.Logger;
import com.lorrirex.common.util.Util;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机相关工具类
 */
public class MobileUtil {
	private static final String TAG = "MobileUtil";

	/**
	 * Allows an optional +86, 86, (+86) or (86) prefix, then 11 digits that start with 1 and have
	 * 3, 4, 5 or 8 second. For example, "+8613812345678" matches, while "12812345678" fails at its
	 * second digit.
	 */
	public static final String MOBILE_REGEX = "^((\\+86)|(86)|\\(\\+86\\)|\\(86\\))?1[3458][0-9]\\d{8}$";

	/**
	 * 获得device id<br/>
	 * 此方法获得是一个UUID值
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		tmDevice = telephonyManager.getDeviceId();
		// Nulls are replaced so the hashCode calls below cannot throw.
		tmDevice = tmDevice == null ? "" : tmDevice;

		tmSerial = telephonyManager.getSimSerialNumber();
		tmSerial = tmSerial == null ? "" : tmSerial;

		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		androidId = androidId == null ? "" : androidId;

		// The most significant bits come from the androidId hash, sign-extended from int. The
		// least significant bits combine the tmDevice hash, shifted into the upper 32 bits, with
		// the tmSerial hash ORed in. The same three inputs give the same string on every call.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
				| tmSerial.hashCode());

		return deviceUuid.toString();
	}

	/**
	 * 发送短信, 使用SmsManager方法
	 */
	public static boolean sendSMS(String phoneNumber, String msg) {
		// A null or empty message is rejected before SmsManager is reached.
		if (Util.isNullOrEmpty(msg)) {
			Logger.w(TAG, "'msg' is null or empty.");
			return false;
		}

		boolean retval = true;
		try {
			SmsManager manager = SmsManager.getDefault();
			// The sent and delivery intents are null, so true only means the request was handed
			// over without an IllegalArgumentException. Other exceptions propagate to the caller.
			manager.sendTextMessage(phoneNumber, null, msg, null, null);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "", e);
			retval = false;
		}

		return retval;
	}

	/**
	 * Sending message.
	 */
	public static void sendSMS(Context context, String toNumber, String smsBody) {
		Uri smsToUri = Uri.parse("smsto:" + toNumber);

		Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);

		// The recipient is passed both in the smsto URI and as an extra.
		intent.putExtra("sms_body", smsBody);
		intent.putExtra("address", toNumber);

		context.startActivity(intent);
	}

	/**
	 * Open dialing panel.
	 */
	public static void dial(Context context) {
		Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
		context.startActivity(intent);
	}

	/**
	 * Open dialing panel and input phoneNumber automatically.
	 */
	public static void dial(Context context, String phoneNumber) {
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);

		context.startActivity(intent);
	}

	/**
	 * Open dialing panel and call out immediately.
	 */
	public static void call(Context context, String phoneNumber) {
		Uri uri = Uri.parse("tel:" + phoneNumber);
		// ACTION_CALL places the call at once, unlike ACTION_DIAL above, which only fills in the
		// number. Android requires the CALL_PHONE permission for it.
		Intent intent = new Intent(Intent.ACTION_CALL, uri);

		context.startActivity(intent);
	}

	/**
	 * 判断手机号是否有效
	 * 
	 * @return 有效 true ； 无效 false
	 */
	public static boolean isMobile(String str) {
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile(MobileUtil.MOBILE_REGEX);
		Matcher m = p.matcher(str);
		return m.matches();
	}
}
