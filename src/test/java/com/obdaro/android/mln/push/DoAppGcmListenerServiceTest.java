/*
 * Feeds push messages into the listener service under Robolectric. It checks the posted
 * notification, what the push module's observable emits, and the unread titles kept in
 * preferences. The stub server runs once per class because the application reads it when it builds
 * its HTTP client. Each test then loads content and a fresh push module built from its categories
 * before taking the shadow notification manager. receive builds the service with a message intent
 * and waits until it stops itself.
 */
package com.obdaro.android.mln.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.ContentWarden;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoAppGcmListenerServiceTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    @Before
    public void loadSampleApp() {
        // Content is fetched through the app's own network service, and the push module is built
        // from those categories.
        ContentWarden content = SampleApp.content(MobileLocalNews.getNetworkService());
        MobileLocalNews.setContent(content);
        MobileLocalNews.setPushModule(PushModule.create(content.getCategories()));
        MobileLocalNews.setLoaded();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushIsNotifiedAndReachesTheFrontPage() throws Exception {
        List<PushMessage> received = new ArrayList<>();
        // Subscribed before the message arrives so the module's emission lands in received.
        MobileLocalNews.getPushModule().getNotificationObservable().subscribe(received::add);

        receive("news", "Storm closes bridge");

        assertEquals("Storm closes bridge", received.get(0).getTitle());
        Notification notification = notifications.getAllNotifications().get(0);
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RouterActivity.class.getName(), content.getComponent().getClassName());
        // The title is also kept as unread under its push type.
        assertTrue(Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.NEWS).contains("Storm closes bridge"));

        // Clearing removes every notification the service posted.
        DoAppGcmListenerService.clearAllNotifications(app);
        assertEquals(0, notifications.size());
    }

    @Test
    public void aTypeTheUserTurnedOffIsDropped() throws Exception {
        // Turning off the WEATHER preference makes the service drop a weather push, with nothing
        // posted or saved.
        MobileLocalNews.getSharedPreferences(app).edit().putBoolean("push_enabled_WEATHER", false).commit();

        receive("weather", "Frost tonight");

        assertEquals(0, notifications.size());
        assertTrue(Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.WEATHER).isEmpty());
    }

    /** Hands a message to the service and waits for its worker thread and the main thread. */
    private void receive(String type, String title) throws InterruptedException {
        Intent intent = new Intent(app, DoAppGcmListenerService.class)
                .putExtra("from", "test").putExtra("type", type).putExtra("title", title).putExtra("guid", "g1");
        DoAppGcmListenerService service = Robolectric.buildService(DoAppGcmListenerService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each time
        // so posts from the worker run; it ends early once the service stops itself.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle drains anything posted just before the service stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
