/*
 * Starts MainActivity under Robolectric with a launcher intent, as the home screen would, and
 * prints the URL the main WebView last loaded, its user agent and whether the progress view is
 * visible, asserting nothing.
 */
package jp.ac.cyroto.sec.globalalumni;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part of the start: Android's launcher starts MainActivity; here Robolectric does. Run: mvn test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() {
        // setup() drives create, start and resume, so whatever the activity loads while starting
        // has already happened before the WebView is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView webView = activity.findViewById(R.id.webViewMain);
        System.out.println("webViewMain loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("progressView shows: " + (activity.findViewById(R.id.progressView).getVisibility() == View.VISIBLE));
    }
}
