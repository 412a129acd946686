/*
 * Process-wide registry of message processors keyed by type, tying each registration to a
 * repeating alarm. Adding a processor stores it and schedules its PendingIntent; removing or
 * clearing cancels the alarm. MessageReceiver looks processors up here when an alarm broadcast
 * arrives.
 */
package com.lorrirex.common.gcm;

import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

class MessageDispatcher {

    private volatile static MessageDispatcher mInstance;
    private AlarmManager mAlarmManager;
    private Context mContext;
    private ConcurrentHashMap<String, BaseMessageProcessor> mMessageProcessorMap;

    private MessageDispatcher(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mMessageProcessorMap = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; it holds the
     * application context so no Activity or Service is retained.
     */
    public static MessageDispatcher getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MessageDispatcher.class) {
                if (mInstance == null) {
                    mInstance = new MessageDispatcher(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public BaseMessageProcessor get(String action) {
        return mMessageProcessorMap.get(action);
    }

    /**
     * Adding the same type again replaces the map entry, and because the PendingIntent matches,
     * the alarm replaces the earlier one rather than adding another.
     */
    public void add(BaseMessageProcessor processor) {
        mMessageProcessorMap.put(processor.getType(), processor);
        mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, processor.getTriggerAtMillis(),
                          processor.getIntervalMillis(), processor.getPullPendingIntent());
    }

    public void remove(String type) {
        BaseMessageProcessor processor = mMessageProcessorMap.remove(type);
        if (processor != null) {
            mAlarmManager.cancel(processor.getPullPendingIntent());
        }
    }

    /**
     * The map is copied out before being cleared; if it shrinks between size() and toArray,
     * trailing array slots stay null, which the loop skips.
     */
    public void clear() {
        BaseMessageProcessor[] processors = new BaseMessageProcessor[mMessageProcessorMap.size()];
        mMessageProcessorMap.values().toArray(processors);
        mMessageProcessorMap.clear();
        for (BaseMessageProcessor processor : processors) {
            if (processor != null) {
                mAlarmManager.cancel(processor.getPullPendingIntent());
            }
        }
    }
}
