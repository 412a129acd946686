/*
 * Handles the timer broadcast for message pulls. It builds the router URL from ServiceConfig, then
 * on a pool thread finds the processor named in the intent, sends its request and rebroadcasts the
 * outcome under the processor's notify action with success flag and result extras.
 */
package com.lorrirex.common.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.core.ThreadPool;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.Util;

import java.util.ArrayList;

public class MessageReceiver extends BroadcastReceiver {

    private static final String TAG = "MessageReceiver";
    private static final int WAIT_TIME = 1000;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        Logger.d(TAG, action);

        // Any other action is ignored.
        if ("com.lorrirex.app.action.TIMING_PULL_MESSAGE".equalsIgnoreCase(action)) {
            ServiceConfig serviceConfig = ServiceConfig.getInstance(context);
            final String url = new StringBuilder().append("http://").append(serviceConfig.getRouterIP())
                    .append(":").append(serviceConfig.getRouterPort()).append("/LYAPPServer/WSDLServices")
                    .toString();

            // Without a router IP no request is made and no result broadcast is sent.
            if (Util.isNullOrEmpty(serviceConfig.getRouterIP())) {
                Logger.d(TAG, "Router endpoint is null or empty.");
                return;
            }

            // The network call runs on the thread pool because onReceive runs on the main thread.
            ThreadPool.queueWork(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(WAIT_TIME);
                    } catch (InterruptedException ex) {
                    }
                    final String processorType = intent.getStringExtra("PROCESSOR_TYPE");
                    // The type comes from the extra set when the PendingIntent was built; a type
                    // removed since then finds no processor, and nothing is broadcast.
                    BaseMessageProcessor processor = MessageDispatcher.getInstance(context).get(processorType);

                    if (processor == null) {
                        Logger.i(TAG, "Processor not found: " + processorType);
                        return;
                    }

                    String processorAction = processor.getNotifyAction();
                    if (Util.isNullOrEmpty(processorAction)) {
                        Logger.i(TAG, "Processor's action is null or empty: " + processorType);
                        return;
                    }

                    HttpClient httpClient = new HttpClient(url);
                    DataResult dataResult = null;
                    try {
                        // A thrown exception leaves dataResult null, which the check below treats
                        // as a failure.
                        dataResult = httpClient.send(processor.getRequestData());
                    } catch (Exception ex) {
                        Logger.e(TAG, "Processor type: " + processorType, ex);
                    }

                    Intent resultIntent = new Intent(processorAction);
                    boolean isSuccess = false;
                    // Success requires both the transport and the business error code to be
                    // "0000", and the result must also parse as a JSON array.
                    if (dataResult == null ||
                            !"0000".equalsIgnoreCase(dataResult.getErrorCode()) ||
                            !"0000".equalsIgnoreCase(dataResult.getBusinessErrorCode())) {
                        Logger.w(TAG, "Processor type: " + processorType + ", Request failed: " + dataResult);
                    } else {
                        ArrayList msgs = null;
                        try {
                            msgs = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(),
                                    ArrayList.class);
                        } catch (Exception ex) {
                            Logger.w(TAG, "Processor type: " + processorType +
                                    ", Failed to read json: " + dataResult.getResult(), ex);
                        }
                        if (msgs != null) {
                            isSuccess = true;
                            resultIntent.putExtra("PROCESSOR_RESULT", msgs);
                        } else {
                            Logger.w(TAG, "Processor type: " + processorType + ", msgs is null.");
                        }
                    }

                    // On failure the extra holds the DataResult, which may be null, so receivers
                    // must check PROCESSOR_IS_SUCCESS before reading PROCESSOR_RESULT as a list.
                    if (!isSuccess) {
                        resultIntent.putExtra("PROCESSOR_RESULT", dataResult);
                    }
                    resultIntent.putExtra("PROCESSOR_IS_SUCCESS", isSuccess);
                    // Only holders of the app's broadcast permission receive the messages.
                    context.sendBroadcast(resultIntent,
                            ((BaseApplication) context.getApplicationContext()).getBroadcastPermission());
                }
            });
        }
    }

}
