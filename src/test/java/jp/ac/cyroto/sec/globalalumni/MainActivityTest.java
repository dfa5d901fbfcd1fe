/*
 * Checks MainActivity's WebView behaviour under Robolectric: the start page and settings, the
 * progress view following page-load callbacks, the reload on resume, the back key, which links
 * leave for another app, file chooser results reaching the page, and the alert page opened from a
 * notification's extras. Each test builds a fresh activity through start, which also fills the
 * controller, activity and webView fields that the helpers and assertions read. The tests call the
 * web clients' callbacks directly instead of loading real pages.
 */
package jp.ac.cyroto.sec.globalalumni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The site in the WebView, its links, file upload and the jump from a notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * All three are set together by start(Intent); calling start again replaces them, so later
     * assertions read the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMain);
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The configured base URL of the site; every expected URL in these tests is built on it, e.g.
     * api() + "news/".
     */
    private String api() {
        return activity.getString(R.string.t_net_api_url);
    }

    @Test
    public void opensTheSiteWithProgressReloadAndBack() {
        start();
        WebSettings settings = webView.getSettings();
        // A launch with no notification extras must load exactly the base URL.
        assertEquals(api(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        // The user agent must end with a space followed by the app's agent string.
        assertTrue(settings.getUserAgentString().endsWith(" " + activity.getString(R.string.t_net_api_agent)));

        View progressView = activity.findViewById(R.id.progressView);
        // Hidden until a page starts; it must hide again when the page finishes and also when it
        // fails, checked next.
        assertEquals(View.GONE, progressView.getVisibility());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, api(), null);
        assertEquals(View.VISIBLE, progressView.getVisibility());
        client.onPageFinished(webView, api());
        assertEquals(View.GONE, progressView.getVisibility());
        // A page that starts and then reports an error must not leave the progress view showing.
        client.onPageStarted(webView, api(), null);
        client.onReceivedError(webView, -2, "failed", api());
        assertEquals(View.GONE, progressView.getVisibility());

        // The count is read before the pause, so the check covers only what one pause and resume
        // add: exactly one reload.
        int reloads = shadowOf(webView).getReloadInvocations();
        controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // While the WebView has history, back goes back in it, consumes the key and keeps the
        // activity; with no history the same key must finish the activity.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * Asserts that the client claims url by returning true, so the WebView does not load it, and
     * that an ACTION_VIEW activity for opened was started; getNextStartedActivity consumes that
     * intent, so each call checks only its own link.
     */
    private void assertOpensOutside(String url, String opened) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(opened), intent.getData());
    }

    @Test
    public void linksOpenInAnotherAppOrInTheWebView() {
        start();
        assertOpensOutside(api() + "go?brows-https://example.org/", api() + "go?https://example.org/");
        assertOpensOutside("mailto:office@example.org", "mailto:office@example.org");
        assertOpensOutside("http://line.me/R/msg/text/", "http://line.me/R/msg/text/");
        assertOpensOutside("https://example.org/", "https://example.org/");
        assertOpensOutside(api() + "files/guide.pdf", api() + "files/guide.pdf");

        // A plain page of the site stays in the WebView: false is returned and no activity is
        // started.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, api() + "news/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aChosenFileOrACancelReachesThePage() {
        start();
        // One-element arrays let the lambdas record what the page's callback receives.
        Uri[] received = {null};
        ValueCallback<Uri> callback = uri -> received[0] = uri;
        // The older chooser entry must start a chooser for a result with FILECHOOSER_RESULTCODE,
        // wrapping a GET_CONTENT intent limited to openable content.
        shadowOf(webView).getWebChromeClient().openFileChooser(callback, "", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(getContent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri file = Uri.parse("content://files/photo.jpg");
        // receiveResult delivers the choice back to the activity; the uri must reach the callback,
        // and the resume that follows the chooser must not reload the page.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received[0]);
        int reloads = shadowOf(webView).getReloadInvocations();
        controller.pause().resume();
        assertEquals("no reload right after an upload", reloads, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).getWebChromeClient().openFileChooser(callback, "", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data must still answer the callback, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        Uri[][] chosen = {null};
        // The newer entry, given null chooser params, must return true to take the request and
        // answer with an array, here the single chosen uri.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);
    }

    @Test
    public void aNotificationsIntentOpensTheAlert() {
        // A notification is posted first so the test can check that opening from it cancels it.
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(GcmReceiver.NOTIFICATION_ID, new Notification());
        // The extras gcm_msg_id 42 and gcm_msg_mode 3 must turn the first load into api() +
        // "action/jump_page/?page=alert&mode=3&id=42" instead of the plain site, with no reload
        // counted.
        start(new Intent().putExtra("gcm_msg_id", "42").putExtra("gcm_msg_mode", "3"));
        assertEquals(api() + "action/jump_page/?page=alert&mode=3&id=42", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("no reload on the jump", 0, shadowOf(webView).getReloadInvocations());
        // A second intent delivered to the running activity must load its own alert, here id 43.
        controller.pause().newIntent(new Intent().putExtra("gcm_msg_id", "43").putExtra("gcm_msg_mode", "3")).resume();
        assertEquals(api() + "action/jump_page/?page=alert&mode=3&id=43", shadowOf(webView).getLastLoadedUrl());

        // A fresh activity started normally, then given the extras as a new intent: it must load
        // the alert for id 7, mode 1, cancel the notification and end with exactly one reload.
        start();
        notifications.notify(GcmReceiver.NOTIFICATION_ID, new Notification());
        controller.pause().newIntent(new Intent().putExtra("gcm_msg_id", "7").putExtra("gcm_msg_mode", "1")).resume();
        assertEquals(api() + "action/jump_page/?page=alert&mode=1&id=7", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("no reload on the jump", 1, shadowOf(webView).getReloadInvocations());
    }
}
