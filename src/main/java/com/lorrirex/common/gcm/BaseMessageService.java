/*
 * Hosts the timed message pull: on creation it registers the subclass's processors with the shared
 * MessageDispatcher, which schedules their alarms. Each start command either removes processors by
 * type or copies user, key and router settings into ServiceConfig and DataManager. Destruction
 * clears config and dispatcher, then kills the process.
 */
package com.lorrirex.common.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.log.Logger;

import java.util.List;

public abstract class BaseMessageService extends Service {

    private static final String TAG = "BaseMessageService";
    public static final String KEY_REMOVE_PROCESSOR_TYPE_LSIT = "REMOVE_PROCESSOR_TYPE_LSIT";

    private MessageDispatcher mMessageDispatcher = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        mMessageDispatcher = MessageDispatcher.getInstance(BaseMessageService.this);
        List<BaseMessageProcessor> processorList = getMessageProcessorList();
        // A null or empty list leaves the dispatcher with no processors and no alarms.
        if (processorList == null || processorList.isEmpty()) {
            return;
        }
        for (BaseMessageProcessor processor : processorList) {
            mMessageDispatcher.add(processor);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start intent carrying the removal list only removes processors; it does not update the
        // connection settings.
        if (intent.hasExtra(KEY_REMOVE_PROCESSOR_TYPE_LSIT)) {
            removeProcessor(intent);
        } else {
            init(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Final so subclasses hook in through onBeforeDestroy and onAfterDestory; the process kill at
     * the end means nothing runs after this method.
     */
    @Override
    public final void onDestroy() {
        onBeforeDestroy();
        super.onDestroy();
        onAfterDestory();
        Logger.d(TAG, "onDestroy");
        ServiceConfig.getInstance(this).clear();
        // Clearing the dispatcher cancels every processor's alarm, so no pull broadcasts fire
        // after the service is gone.
        mMessageDispatcher.clear();
        Logger.stop();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onBeforeDestroy() {
    }

    public void onAfterDestory() {
    }

    protected abstract List<BaseMessageProcessor> getMessageProcessorList();

    private void init(Intent intent) {
        DataManager dataManager = DataManager.getInstance();
        ServiceConfig serviceConfig = ServiceConfig.getInstance(this);
        if (intent.hasExtra("USER_ID")) {
            serviceConfig.setUserId(intent.getStringExtra("USER_ID"));
        }
        // DataManager always receives the value stored in ServiceConfig, so an intent without
        // USER_ID keeps the previously saved user.
        dataManager.setUserId(serviceConfig.getUserId());

        if (intent.hasExtra("DYNAMIC_KEY")) {
            serviceConfig.setDynamicKey(intent.getStringExtra("DYNAMIC_KEY"));
        }
        dataManager.setDynamicKey(serviceConfig.getDynamicKey());

        if (intent.hasExtra("ROUTER_IP")) {
            serviceConfig.setRouterIP(intent.getStringExtra("ROUTER_IP"));
        }

        if (intent.hasExtra("ROUTER_PORT")) {
            // A ROUTER_PORT extra that is present but not an int stores 0, the default given here.
            serviceConfig.setRouterPort(intent.getIntExtra("ROUTER_PORT", 0));
        }
    }

    private void removeProcessor(Intent intent) {
        Logger.d(TAG, "remove processor");
        List<String> types = intent.getStringArrayListExtra(KEY_REMOVE_PROCESSOR_TYPE_LSIT);
        if (types == null || types.isEmpty()) {
            return;
        }
        for (String type : types) {
            mMessageDispatcher.remove(type);
        }
    }

}
