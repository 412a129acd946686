/*
 * Checks MobileUtil's device id, SMS sending and call intents, and its mobile-number check.
 * Robolectric shadows record what would reach the system: SmsManager's shadow keeps the last sent
 * text and ShadowActivity queues started intents.
 */
package com.lorrirex.common.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilTest {

    @Test
    public void deviceIdIsAStableUuid() {
        Context context = RuntimeEnvironment.getApplication();
        String id = MobileUtil.getDeviceId(context);

        // Lowercase canonical UUID form 8-4-4-4-12; calling again with the same context must give
        // the same value.
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, MobileUtil.getDeviceId(context));
    }

    @Test
    public void smsGoesThroughSmsManagerUnlessEmpty() {
        assertTrue(MobileUtil.sendSMS("13812345678", "hello"));
        // The shadow keeps only the most recent sendTextMessage parameters, so these read back the
        // call just made.
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("13812345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // An empty message returns false.
        assertFalse(MobileUtil.sendSMS("13812345678", ""));
    }

    @Test
    public void smsDialAndCallStartTheirIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);

        MobileUtil.sendSMS(activity, "13812345678", "hi");
        // getNextStartedActivity removes intents in start order, so each later read gets the
        // intent of the call just before it.
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("smsto:13812345678"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        MobileUtil.dial(activity);
        // Without a number, dial opens the call button screen. With a number it uses ACTION_DIAL
        // and a tel: URI, while call uses ACTION_CALL.
        assertEquals(Intent.ACTION_CALL_BUTTON, shadow.getNextStartedActivity().getAction());
        MobileUtil.dial(activity, "10086");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        MobileUtil.call(activity, "10086");
        assertEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void mobileNumbers() {
        assertTrue(MobileUtil.isMobile("13812345678"));
        assertTrue(MobileUtil.isMobile("+8613812345678"));
        // Too few digits fails, and so does a non-digit character inside an otherwise
        // eleven-character number.
        assertFalse(MobileUtil.isMobile("12345"));
        assertFalse(MobileUtil.isMobile("1|812345678"));
    }
}
