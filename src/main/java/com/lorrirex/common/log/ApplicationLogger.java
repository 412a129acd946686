/*
 * Queues log messages and writes them to file from a background thread. save echoes to logcat
 * while isDebug holds. It then keeps only messages that arrive while running, reach
 * LogConfig.LOWEST_LEVEL and pass the tag filter, putting each one into a bounded queue as a
 * timestamped LogMsg. The thread started by start drains the queue about once a second and appends
 * each batch through AbstractLogger.dump(String); stop ends the thread and flushes whatever is
 * left. Messages logged before start or after stop are only printed, never saved.
 */
package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 应用程序logger
 */
class ApplicationLogger extends AbstractLogger {

    /** 日志保存线程名 */
    private static final String LOG_THREAD_NAME = "ApplicationLogger.Thread";
    /** 日志保存线程保存间隔，单位：毫秒 */
    private static final int LOG_THREAD_INTERVAL = 1000;
    /** 日志队列容量 */
    private static final int LOG_QUEUE_CAPACITY = 500;
    /** 日志队列保存超时，单位：毫秒 */
    private static final int LOG_QUEUE_TIMEOUT = 100;

    private static final String TAG = ApplicationLogger.class.getName();

    /**
     * Volatile because logging threads, the writer thread and stop all read or change it. It is
     * set before super.start, so a start call made meanwhile returns true at once.
     */
    private volatile boolean mIsRunning = false;
    private Thread mLogThread;
    private ArrayBlockingQueue<LogMsg> mLogQueue;

    protected ApplicationLogger(String moduleName) {
        super(moduleName);
        mIsRunning = false;
        mLogQueue = new ArrayBlockingQueue<LogMsg>(LOG_QUEUE_CAPACITY);
    }

    @Override
    protected boolean start(Context context) {
        if (mIsRunning) {
            return true;
        }

        mIsRunning = true;
        // Context有效性由父类判断
        if (!super.start(context)) {
            mIsRunning = false;
            return false;
        }

        mLogThread = new Thread(LOG_THREAD_NAME) {

            @Override
            public void run() {
                super.run();

                StringBuilder sb = new StringBuilder();
                List<LogMsg> msgList = new ArrayList<LogMsg>();
                // Ends once stop clears mIsRunning. An interrupt during sleep is caught, which
                // clears the interrupt flag, so the mIsRunning check is what actually stops the
                // loop.
                while (mIsRunning && !isInterrupted()) {
                    dump(msgList, sb);
                    try {
                        Thread.sleep(LOG_THREAD_INTERVAL);
                    } catch (InterruptedException ex) {
                        Log.v(TAG, "Log thread is interrupted.", ex);
                    }
                }
            }
        };
        mLogThread.start();

        return true;
    }

    @Override
    protected void stop() {
        super.stop();

        mIsRunning = false;
        if (mLogThread != null) {
            mLogThread.interrupt();
            // The join is skipped when stop runs on the log thread itself, since a thread joining
            // itself would wait forever.
            try {
                // The thread ends its batch before the rest of the queue is saved below.
                if (mLogThread != Thread.currentThread())
                    mLogThread.join();
            } catch (InterruptedException ex) {
            }
            mLogThread = null;
        }

        // 保存队列中剩余的消息
        dump(null, null);
    }

    @Override
    protected void save(LogLevel level, String tag, String msg) {
        if (isDebug()) {
            print(level, tag, msg);
        }

        // 未启动、保存级别不够、标签过滤
        if (!mIsRunning || level.getValue() < LogConfig.LOWEST_LEVEL.getValue() || !checkTag(tag)) {
            return;
        }

        // 保存日志消息
        try {
            // If the 500-slot queue stays full for 100 ms, offer returns false and the message is
            // dropped without notice.
            mLogQueue.offer(new LogMsg(new Date(), level, tag, msg), LOG_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "Failed to save the log. LogQueue size: " + mLogQueue.size(), ex);
        }
    }

    /**
     * The thread passes its own list and builder so they are reused each second; stop passes null
     * and gets fresh ones. All queued messages are joined into one string and written in a single
     * append, and on IOException the batch goes to logcat instead.
     */
    private void dump(List<LogMsg> msgList, StringBuilder msg) {
        if (msgList == null) {
            msgList = new ArrayList<LogMsg>();
        } else {
            msgList.clear();
        }

        if (msg == null) {
            msg = new StringBuilder();
        } else {
            msg.delete(0, msg.length());
        }

        mLogQueue.drainTo(msgList);
        if (msgList.size() > 0) {
            for (LogMsg lm : msgList) {
                if (lm != null) {
                    msg.append(lm.toString());
                }
            }

            int strLen = msg.length();
            if (strLen > 0) {
                String logStr = msg.toString();

                try {
                    dump(logStr);
                } catch (IOException ex) {
                    Log.i(TAG, logStr);
                    Log.e(TAG, "Failed to dump msg.", ex);
                }

                msg.delete(0, strLen);
            }

            msgList.clear();
        }
    }

    /** 日志消息体 */
    class LogMsg {

        private Date mTime;

        private LogLevel mLevel;

        /** 日志标签 */
        private String mTag;

        /** 日志消息 */
        private String mMsg;

        public LogMsg(Date time, LogLevel level, String tag, String msg) {
            mTime = time;
            mLevel = level;
            mTag = tag;
            mMsg = msg;
        }

        @Override
        public String toString() {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // Each line reads "yyyy-MM-dd HH:mm:ss.SSS L/tag message", using the enum letter such
            // as E. It ends in a newline so batches can be concatenated.
            return String.format("%1$s %2$s/%3$s %4$s\n", fmt.format(mTime), mLevel.name(), mTag, mMsg);
        }

    }

}
