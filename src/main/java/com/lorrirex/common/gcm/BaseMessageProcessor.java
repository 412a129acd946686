/*
 * Base for a message type pulled on a timer: each subclass supplies its type, the action to
 * broadcast results under, the request body and the alarm timing. The constructor builds a
 * broadcast PendingIntent that MessageDispatcher schedules and MessageReceiver handles.
 */
package com.lorrirex.common.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.common.data.DataParam;

public abstract class BaseMessageProcessor {

    private Context mContext;
    private PendingIntent mPullPendingIntent;

    public BaseMessageProcessor(Context context) {
        mContext = context;
        // getType and getNotifyAction are called from this constructor, before subclass field
        // initializers run, so they must not depend on subclass instance fields.
        Intent intent = new Intent("com.lorrirex.app.action.TIMING_PULL_MESSAGE");
        intent.putExtra("PROCESSOR_TYPE", getType());
        intent.putExtra("PROCESSOR_NOTIFY_ACTION", getNotifyAction());
        // The request code comes from the type's hash, and FLAG_UPDATE_CURRENT replaces the extras
        // of a matching existing intent.
        mPullPendingIntent = PendingIntent.getBroadcast(mContext, getType().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final Context getContext() {
        return mContext;
    }

    public final PendingIntent getPullPendingIntent() {
        return mPullPendingIntent;
    }

    public abstract String getType();

    public abstract String getNotifyAction();

    public abstract DataParam getRequestData();

    /**
     * Passed as an RTC_WAKEUP trigger time, so it is wall-clock milliseconds.
     */
    public abstract long getTriggerAtMillis();

    public abstract long getIntervalMillis();

}
