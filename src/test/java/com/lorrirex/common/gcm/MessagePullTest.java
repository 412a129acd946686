/*
 * Runs the message-pull flow end to end. PullService is started with a user, a key and a router
 * address, and it schedules an alarm for NewsProcessor. Firing that alarm makes a request to a
 * local AppServer, and the outcome comes back as a broadcast with NOTIFY_ACTION. The test
 * application PullApp names PullService as its message service, and setUp registers a receiver
 * that records each such broadcast. Other tests cover removing a processor, a router that is down,
 * the broadcast permission, an unknown processor type, the app starting the service, and clearing
 * state when the service is destroyed.
 */
package com.lorrirex.common.gcm;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrirex.common.AppHarness;
import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataParam;
import com.lorrirex.common.data.RouterDataParam;
import com.syvotec.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MessagePullTest.PullApp.class)
public class MessagePullTest {

    static final String NOTIFY_ACTION = "com.syvotec.test.NEWS";

    /** The library's caller's part: one processor that pulls news for the user. */
    public static class NewsProcessor extends BaseMessageProcessor {
        public NewsProcessor(Context context) {
            super(context);
        }

        @Override
        public String getType() {
            return "NEWS";
        }

        @Override
        public String getNotifyAction() {
            return NOTIFY_ACTION;
        }

        @Override
        public DataParam getRequestData() {
            RouterDataParam param = new RouterDataParam();
            param.setServerCode("1003");
            param.setFounctionCode("10030001");
            param.setDefault(true);
            return param;
        }

        @Override
        public long getTriggerAtMillis() {
            // The first pull is set a minute ahead, so in the tests it fires only when the alarm's
            // PendingIntent is sent by hand.
            return System.currentTimeMillis() + 60000;
        }

        @Override
        public long getIntervalMillis() {
            return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        }
    }

    public static class PullService extends BaseMessageService {
        @Override
        protected List<BaseMessageProcessor> getMessageProcessorList() {
            // The service has a single processor, so a started service is expected to hold exactly
            // one alarm.
            return Collections.<BaseMessageProcessor>singletonList(new NewsProcessor(this));
        }
    }

    public static class PullApp extends MainApplication {
        @Override
        public Class<? extends BaseMessageService> getMessageServiceClass() {
            return PullService.class;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AppServer server;
    private File serverDir;
    /**
     * Synchronized because the receiver adds to it while waitFor checks it.
     */
    private final List<Intent> results = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        AppHarness.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        serverDir = tmp.newFolder("server");
        server = new AppServer(0, serverDir, AppServer.DEFAULT_KEY, Collections.<String, String>emptyMap()).start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(NOTIFY_ACTION));
    }

    @After
    public void tearDown() {
        server.stop();
        DataManager.getInstance().setUserId(null);
        DataManager.getInstance().setDynamicKey(null);
    }

    private ServiceController<PullService> startService(int routerPort) {
        Intent intent = new Intent(app, PullService.class);
        intent.putExtra("USER_ID", "u1");
        // The key is the 16-character plain-text form, which DataManager is later expected to hold
        // unchanged.
        intent.putExtra("DYNAMIC_KEY", "0123456789abcdef");
        intent.putExtra("ROUTER_IP", "127.0.0.1");
        intent.putExtra("ROUTER_PORT", routerPort);
        // create followed by startCommand delivers the extras as the first start, with start id 1.
        return Robolectric.buildService(PullService.class, intent).create().startCommand(0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theAlarmPullsTheUsersMessagesAndBroadcastsThem() throws Exception {
        new File(serverDir, "messages").mkdirs();
        Files.write(new File(serverDir, "messages/u1.json").toPath(), "[{\"title\":\"hello\"}]".getBytes("UTF-8"));
        startService(server.getPort());

        ServiceConfig config = ServiceConfig.getInstance(app);
        assertEquals("u1", config.getUserId());
        assertEquals("127.0.0.1", config.getRouterIP());
        assertEquals(server.getPort(), config.getRouterPort());
        assertEquals("u1", DataManager.getInstance().getUserId());
        assertEquals("0123456789abcdef", DataManager.getInstance().getDynamicKey());
        // The interval of the scheduled alarm comes from NewsProcessor.getIntervalMillis.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        PendingIntent pull = alarm.operation;
        assertEquals("com.lorrirex.app.action.TIMING_PULL_MESSAGE", shadowOf(pull).getSavedIntent().getAction());

        // Sending the PendingIntent stands in for the alarm firing. The result is awaited because
        // it arrives later.
        pull.send();
        waitFor(() -> !results.isEmpty());

        Intent result = results.get(0);
        assertTrue(result.getBooleanExtra("PROCESSOR_IS_SUCCESS", false));
        List<?> messages = (List<?>) result.getSerializableExtra("PROCESSOR_RESULT");
        assertEquals("hello", ((Map<?, ?>) messages.get(0)).get("title"));
        // The server removes a user's message file once it has been pulled.
        assertFalse(new File(serverDir, "messages/u1.json").exists());
    }

    @Test
    public void removingAProcessorCancelsItsAlarm() {
        ServiceController<PullService> controller = startService(server.getPort());
        assertEquals(1, alarms().getScheduledAlarms().size());

        Intent remove = new Intent(app, PullService.class);
        // The remove list reaches the running service through a later startCommand, not through a
        // new service.
        remove.putStringArrayListExtra(BaseMessageService.KEY_REMOVE_PROCESSOR_TYPE_LSIT,
                new ArrayList<>(Collections.singletonList("NEWS")));
        controller.withIntent(remove).startCommand(0, 2);

        assertEquals(0, alarms().getScheduledAlarms().size());
        // The dispatcher no longer knows the type once its processor is removed.
        assertNull(MessageDispatcher.getInstance(app).get("NEWS"));
    }

    @Test
    public void withTheRouterDownThePullFails() throws Exception {
        // The port is kept before stopping, so the service targets an address where nothing
        // listens.
        int closedPort = server.getPort();
        server.stop();
        startService(closedPort);

        alarms().getNextScheduledAlarm().operation.send();
        waitFor(() -> !results.isEmpty());

        // With true as the default, the test fails if the extra is missing, not only if it is
        // true.
        assertFalse(results.get(0).getBooleanExtra("PROCESSOR_IS_SUCCESS", true));
    }

    @Test
    public void theResultGoesOutUnderTheAppsBroadcastPermission() throws Exception {
        startService(server.getPort());
        final List<String> permissions = Collections.synchronizedList(new ArrayList<String>());
        // The wrapper records which sendBroadcast form is used: the form without a permission logs
        // "none", and the other logs its permission.
        ContextWrapper receiverContext = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                permissions.add("none");
            }

            @Override
            public void sendBroadcast(Intent intent, String receiverPermission) {
                permissions.add(receiverPermission);
            }
        };

        // MessageReceiver is called directly with the alarm's saved intent, so its broadcast goes
        // through the wrapper instead of the app.
        new MessageReceiver().onReceive(receiverContext, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        waitFor(() -> !permissions.isEmpty());

        assertEquals(((BaseApplication) app).getBroadcastPermission(), permissions.get(0));
    }

    @Test
    public void anUnknownProcessorTypeBroadcastsNothing() throws Exception {
        startService(server.getPort());
        Intent pull = new Intent("com.lorrirex.app.action.TIMING_PULL_MESSAGE");
        pull.putExtra("PROCESSOR_TYPE", "UNKNOWN");

        app.sendBroadcast(pull);
        // Nothing should arrive, so there is no event to wait on. A fixed pause and a main-looper
        // idle give any stray broadcast time to land.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }

    @Test
    public void theAppStartsTheServiceOnceAUserIdIsStored() throws Exception {
        // Drains services started before the test, so the next check sees only what onCreate
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.onCreate();
        // Without a stored user id, onCreate starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        ServiceConfig.getInstance(app).setUserId("u1");
        app.onCreate();
        // Once the user id is stored, onCreate starts the class that PullApp names.
        assertEquals(new ComponentName(app, PullService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void destroyingTheServiceClearsTheConfigAndTheAlarms() throws Exception {
        startService(server.getPort()).destroy();

        assertEquals(0, alarms().getScheduledAlarms().size());
        // ServiceConfig is fetched again after resetSingletons, so the null user id reflects what
        // destroy left behind.
        AppHarness.resetSingletons();
        assertNull(ServiceConfig.getInstance(app).getUserId());
    }
}
