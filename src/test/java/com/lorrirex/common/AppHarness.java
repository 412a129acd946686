package com.lorrirex.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrirex.common.sql.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the library's tests share: the library's singletons outlive Robolectric's Application of
 * each test, so they are cleared before a test; a handler that records the messages it gets; and
 * a wait that runs the main looper until a condition holds.
 */
public final class AppHarness {

    private AppHarness() {
    }

    public static void resetSingletons() throws Exception {
        // The database singleton is disposed rather than only cleared, so its database is closed
        // before the next test opens one.
        DatabaseHelper helper = (DatabaseHelper) field(DatabaseHelper.class, "mSingleton").get(null);
        if (helper != null) {
            helper.dispose();
        }
        for (String name : new String[] {"com.lorrirex.common.file.FileManager",
                "com.lorrirex.common.update.UpdateManager", "com.lorrirex.common.app.ServiceConfig",
                "com.lorrirex.common.gcm.MessageDispatcher"}) {
            // Each named class must keep a static mInstance field; renaming it makes this throw
            // NoSuchFieldException.
            field(Class.forName(name), "mInstance").set(null, null);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds in all.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first delivers what background work posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting.");
            }
            // A short pause lets background threads make progress between rounds.
            Thread.sleep(20);
        }
    }

    /** A main-thread handler that keeps every message's code and object. */
    public static class RecordingHandler extends Handler {
        public final List<Integer> whats = Collections.synchronizedList(new ArrayList<Integer>());
        public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

        public RecordingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
            // The looper recycles msg after handleMessage returns, so a copy is kept instead of
            // msg itself.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }

        public int count(int what) {
            // Counts over a snapshot, since whats may grow from the main thread meanwhile.
            return Collections.frequency(new ArrayList<>(whats), what);
        }
    }
}
