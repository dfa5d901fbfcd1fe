/*
 * Runs MainActivity against a local AlumniServer on localhost to check push registration, log-in,
 * the launcher badge and incoming pushes. setUp starts a server whose unread counts are alice=3
 * and dave="many", makes AsyncTasks run inline, and opens the "MainActivity" shared preferences
 * where the tests read and write login_id and registration_id; tearDown stops the server so the
 * next test can bind the same port again. Work the app posts back is settled by idling the main
 * looper after each step that starts it.
 */
package jp.ac.cyroto.sec.globalalumni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import alumniserver.AlumniServer;

/** Against the alumni server stand-in: push registration, log-in, badge count and a push. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBadgeTest {
    /**
     * Must equal the app's package: the registration id, the push category and the Sony activity
     * name are all built from it.
     */
    private static final String PACKAGE = "jp.ac.cyroto.sec.globalalumni";
    private AlumniServer server;
    private Application application;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // "many" is put verbatim into the server's JSON answer as the count, giving an answer that
        // is not a number, which the badge test expects to show as 0.
        server = new AlumniServer(Map.of("alice", "3", "dave", "many"));
        // With the inline executor, AsyncTask background work runs at once on the calling thread,
        // so only the results posted to the main looper remain to be run by idling it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        application = RuntimeEnvironment.getApplication();
        prefs = application.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<MainActivity> start() {
        // Idling after setup lets work posted during launch, such as the registration post the
        // first test relies on, finish before any assertion.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The id GoogleCloudMessaging.register returns here: the package, a colon and the
     * t_net_push_senderid string.
     */
    private String registrationId() {
        return PACKAGE + ":" + application.getString(R.string.t_net_push_senderid);
    }

    private boolean navigate(MainActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webViewMain);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The badge count of the last broadcasts, checking that both launchers' broadcasts were sent. */
    private int lastBadge() {
        Intent badge = null, sony = null;
        // Only the last intent of each action is kept, so the result is the newest update; if
        // either broadcast is missing its variable stays null and the next line throws
        // NullPointerException.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) badge = intent;
            if ("com.sonyericsson.home.action.UPDATE_BADGE".equals(intent.getAction())) sony = intent;
        }
        assertEquals(PACKAGE + ".MainActivity", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME"));
        // The Sony broadcast carries the count as a string, "3" for a badge_count of 3, and must
        // agree with the generic broadcast.
        assertEquals(String.valueOf(badge.getIntExtra("badge_count", -1)),
                sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
        return badge.getIntExtra("badge_count", -1);
    }

    @Test
    public void aNewRegistrationIdIsStoredAndPostedForTheStoredLogin() {
        // A stored id that differs, "old", must be replaced by the new one, and the new id must be
        // posted to regist_push with mode Android for the stored login.
        prefs.edit().putString("login_id", "alice").putString("registration_id", "old").commit();
        start();
        assertEquals(registrationId(), prefs.getString("registration_id", ""));
        assertArrayEquals(new String[] {registrationId(), "Android"}, server.registrations.get("alice"));
    }

    @Test
    public void logInStoresTheLoginAndPostsTheRegistrationId() {
        MainActivity activity = start().get();
        assertTrue(server.registrations.isEmpty());
        // The login action carries login_id in its query; once handled, the login must be stored
        // and the registration posted for it.
        assertTrue(navigate(activity, "app://action_login/?login_id=alice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", prefs.getString("login_id", ""));
        assertArrayEquals(new String[] {registrationId(), "Android"}, server.registrations.get("alice"));
    }

    @Test
    public void theBadgeShowsTheServersCountOrTheGivenOne() {
        prefs.edit().putString("login_id", "dave").commit();
        ActivityController<MainActivity> controller = start();
        // Pausing leads to the count request; dave's non-numeric count must show as 0.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an answer that is not a count", 0, lastBadge());

        // Changing the stored login between cycles shows the count is asked for the current login
        // each time: alice gives 3.
        prefs.edit().putString("login_id", "alice").commit();
        controller.resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, lastBadge());

        // With the server stopped no answer comes, and the badge must drop to 0 instead of keeping
        // the 3 from before.
        server.stop();
        controller.resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no answer, not the last answer's count", 0, lastBadge());

        // action_icon_set takes the count straight from its query without asking the server: ?7
        // gives 7, and a non-number such as ?seven gives 0.
        assertTrue(navigate(controller.get(), "app://action_icon_set/?7"));
        assertEquals(7, lastBadge());
        navigate(controller.get(), "app://action_icon_set/?seven");
        assertEquals(0, lastBadge());
    }

    /**
     * A GCM receive broadcast addressed to the package; with no message_type,
     * GoogleCloudMessaging.getMessageType reports "gcm", a normal message.
     */
    private Intent push(String messageType) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PACKAGE)
                .putExtra("message", "Reunion on Saturday").putExtra("msg_id", "12").putExtra("msg_mode", "2");
        return messageType == null ? intent : intent.putExtra("message_type", messageType);
    }

    @Test
    public void aPushShowsANotificationAndUpdatesTheBadge() throws Exception {
        prefs.edit().putString("login_id", "alice").commit();
        start();
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes typed send_error or deleted_messages must post no notification.
        application.sendBroadcast(push("send_error"));
        application.sendBroadcast(push("deleted_messages"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // Cleared so that lastBadge can only find broadcasts caused by the next push.
        shadowOf(application).clearBroadcastIntents();
        application.sendBroadcast(push(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(GcmReceiver.NOTIFICATION_ID);
        assertEquals(application.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reunion on Saturday", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap must open MainActivity with msg_id and msg_mode passed on as gcm_msg_id and
        // gcm_msg_mode, the extras MainActivityTest sees turned into the alert jump.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("gcm_msg_id"));
        assertEquals("2", tap.getStringExtra("gcm_msg_mode"));
        // The push also refreshes the badge from the server, giving alice's 3.
        assertEquals(3, lastBadge());

        // a push that starts the app's process, with no MainActivity yet
        Field instance = MainActivity.class.getDeclaredField("instance");
        // Clearing the private static instance field by reflection makes the receiver find no
        // activity; the notification must still be shown.
        instance.setAccessible(true);
        instance.set(null, null);
        notifications.cancelAll();
        application.sendBroadcast(push(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
    }
}
