/*
 * Tests BaseApplication under Robolectric through MainApplication subclasses. Each subclass
 * overrides one hook and is chosen per test with @Config(application = ...). The tests cover what
 * onCreate sets up, tracking and finishing activities, the two paths of exit, the uncaught
 * exception handler, the main service's receivers and destroy hooks, and ServiceConfig
 * persistence. Whether the process ended is read from ShadowProcess kill records, which setUp
 * clears together with the library singletons.
 */
package com.lorrirex.common.app;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorrirex.common.AppHarness;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.enums.DeviceType;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.gcm.BaseMessageProcessor;
import com.lorrirex.common.gcm.BaseMessageService;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.mobile.MobileUtil;
import com.lorrirex.common.sql.DatabaseHelper;
import com.syvotec.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * The broadcast permission expected for a phone, since MainApplication reports Android_Phone.
     */
    private static final String PHONE = "com.lorrirex.permission.PHONE_BROADCAST";

    /**
     * Changes only the device type, so a registered receiver should get the pad permission
     * instead.
     */
    public static class PadApp extends MainApplication {
        @Override
        public DeviceType getDeviceType() {
            return DeviceType.Android_Pad;
        }
    }

    /**
     * Supplies an uncaught message, so the handler shows a toast before ending the process.
     */
    public static class SorryApp extends MainApplication {
        @Override
        protected String getUncaughtMessage() {
            return "Sorry";
        }
    }

    /**
     * Needs no processors; it exists only so the app can name a message service class that exit
     * should stop.
     */
    public static class MessageService extends BaseMessageService {
        @Override
        protected List<BaseMessageProcessor> getMessageProcessorList() {
            return Collections.emptyList();
        }
    }

    /**
     * Records which destroy hooks ran, so the test can check that onDestroy called both.
     */
    public static class MainService extends BaseMainService {
        boolean before;
        boolean after;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onBeforeDestroy() {
            before = true;
        }

        @Override
        public void onAfterDestory() {
            after = true;
        }
    }

    /**
     * Names both services, which moves exit onto the path that stops them instead of killing the
     * process itself.
     */
    public static class ServicesApp extends MainApplication {
        @Override
        public Class<? extends BaseMessageService> getMessageServiceClass() {
            return MessageService.class;
        }

        @Override
        public Class<? extends BaseMainService> getMainServiceClass() {
            return MainService.class;
        }
    }

    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        // Cleared before the application is read, so no test sees a database helper or config left
        // by an earlier test.
        AppHarness.resetSingletons();
        // Kill records persist between tests; without this, killed() could be true from an earlier
        // test.
        ShadowProcess.clearKilledProcesses();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Does nothing. It is registered only so its record can be found by identity among the
     * registered receivers.
     */
    private static final BroadcastReceiver NOTHING = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Registers through the application and returns the permission that its registerReceiver
     * attached to the record. findFirst().get() throws if the receiver was never registered.
     */
    private String permissionOfRegisteredReceiver() {
        app.registerReceiver(NOTHING, new IntentFilter("com.syvotec.test.ANY"));
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == NOTHING).findFirst().get().broadcastPermission;
    }

    /**
     * True once Process.killProcess has been called with this process's pid, as recorded by
     * ShadowProcess.
     */
    private static boolean killed() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    @Test
    public void onCreateSetsTheDeviceTokenStartsTheLoggerAndScopesBroadcasts() throws Exception {
        // Stopped first, so that a non-null mLogger afterwards reflects this onCreate call and not
        // the application's own startup.
        Logger.stop();
        app.onCreate();

        assertEquals(MobileUtil.getDeviceId(app), DataManager.getInstance().getDeviceToken());
        Field logger = Logger.class.getDeclaredField("mLogger");
        logger.setAccessible(true);
        assertNotNull(logger.get(null));
        assertEquals(PHONE, app.getBroadcastPermission());
        assertEquals(PHONE, permissionOfRegisteredReceiver());
    }

    @Test
    @Config(application = PadApp.class)
    public void aPadGetsThePadPermission() {
        assertEquals("com.lorrirex.permission.PAD_BROADCAST", permissionOfRegisteredReceiver());
    }

    @Test
    public void trackedActivitiesAreFinished() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity current = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(first);
        app.addActivity(current);
        // Marks the second activity as current, so only the first counts as non-current.
        app.setCurrentActivity(current);

        app.finishAllNonCurrentActivities();
        assertTrue(first.isFinishing());
        assertFalse(current.isFinishing());

        // Finishes the current activity too, and leaves no current activity afterwards.
        app.finishAllActivities();
        assertTrue(current.isFinishing());
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void exitStopsTasksDisposesTheDatabaseAndKillsTheProcess() throws Exception {
        // A Waiting transfer in the database. After exit it must read back as Paused, so exit
        // pauses waiting tasks before the database is disposed.
        FileTransferItem waiting = new FileTransferItem();
        waiting.setGuid("w1");
        waiting.setTaskStatus(FileTaskStatus.Waiting);
        new FileTransferDbHelper(app).insert(waiting);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(activity);

        // With no services configured, exit finishes activities and kills the process itself.
        app.exit(null);

        assertTrue(activity.isFinishing());
        assertTrue(killed());
        Field helper = DatabaseHelper.class.getDeclaredField("mSingleton");
        helper.setAccessible(true);
        assertNull(helper.get(null));
        // Read through a fresh helper, because the shared helper was set to null by exit.
        assertEquals(FileTaskStatus.Paused, new FileTransferDbHelper(app).getFileTransferItem("w1", false).getTaskStatus());
    }

    @Test
    @Config(application = ServicesApp.class)
    public void exitStopsTheMessageAndMainServicesWhichEndTheProcess() {
        // Started so that exit has a running main service to stop.
        app.startService(new Intent(app, MainService.class));

        app.exit(null);

        // Stops are reported in order: the message service first, then the main service. The
        // process is not killed here; ending it is left to the services.
        assertEquals(new ComponentName(app, MessageService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(app, MainService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(killed());
    }

    @Test
    public void anUncaughtExceptionWithoutAMessageExitsAtOnce() {
        // Calls the handler that the application installed. MainApplication supplies no uncaught
        // message, so the kill happens before the call returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new RuntimeException("boom"));

        assertTrue(killed());
    }

    @Test
    @Config(application = SorryApp.class)
    public void anUncaughtExceptionWithAMessageShowsItThenExits() throws Exception {
        // With a message, nothing is killed at once. The first waitFor runs the main looper until
        // the toast with "Sorry" appears, and only then does the second wait see the kill.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new RuntimeException("boom"));

        assertFalse(killed());
        waitFor(() -> "Sorry".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(BaseApplicationTest::killed);
    }

    @Test
    public void mainServiceReceiversUseTheAppPermissionAndDestroyEndsTheProcess() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // A receiver registered through the service still gets the app's phone permission.
        service.registerReceiver(NOTHING, new IntentFilter("com.syvotec.test.ANY"));
        assertEquals(PHONE, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == NOTHING).findFirst().get().broadcastPermission);

        // onDestroy runs onBeforeDestroy and onAfterDestory and then kills the process.
        service.onDestroy();

        assertTrue(service.before && service.after);
        assertTrue(killed());
    }

    @Test
    public void serviceConfigKeepsItsValuesUntilCleared() throws Exception {
        ServiceConfig config = ServiceConfig.getInstance(app);
        config.setUserId("u1");
        config.setDynamicKey("key");
        config.setRouterIP("127.0.0.1");
        config.setRouterPort(8080);
        config.setKeepGcmService(true);

        // Dropping the cached instance makes getInstance build a new one, so the values below must
        // come back from storage.
        AppHarness.resetSingletons();
        ServiceConfig read = ServiceConfig.getInstance(app);
        assertEquals("u1", read.getUserId());
        assertEquals("key", read.getDynamicKey());
        assertEquals("127.0.0.1", read.getRouterIP());
        assertEquals(8080, read.getRouterPort());
        assertTrue(read.isKeepGcmService());

        // After clear and a fresh instance, the user id reads as null and the router port as 0.
        read.clear();
        AppHarness.resetSingletons();
        assertNull(ServiceConfig.getInstance(app).getUserId());
        assertEquals(0, ServiceConfig.getInstance(app).getRouterPort());
    }
}
