package jp.ac.cyroto.sec.globalalumni;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Application context, set in onCreate and used by the preference helpers and the registration
     * task; it is null before the first onCreate.
     */
    static Context                   context;
    /**
     * Set while a file chooser is open, so that returning from it does not reload the page and
     * lose the pending upload.
     */
    private  boolean                 		    bUploadFile = false;
    /**
     * True when onCreate itself handled a notification intent; onResume resets it.
     */
    private boolean bIntentPushMsgCheck = false;
    /**
     * Set after a notification jump page has been loaded, so that the next onResume does not
     * reload it.
     */
    private boolean bJumpMsg = false;
    @SuppressLint("SetJavaScriptEnabled")
    private GoogleCloudMessaging gcm;
    /**
     * Push registration id, written by the background task in getRegistrationId; it is null until
     * that task succeeds, and postGcmId skips the server post while it is null.
     */
    private String               regid;
    /**
     * Request code that onActivityResult matches to send the chooser result back to the WebView.
     */
    public static final int FILECHOOSER_RESULTCODE   = 1111;
    /**
     * Pending upload callback; it must receive one value and is cleared once it has.
     */
    private ValueCallback<Uri>       mUploadMessage;
    private LinearLayout            progressView;
    private WebView webviewMain;
    /**
     * Most recently constructed activity, set in the constructor; static callers get null until
     * one exists.
     */
    private static MainActivity instance;
    private int jump_msg_mode = 0;
    private int jump_msg_id = 0;

    public MainActivity() {
        instance = this;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before getRegistrationId runs, because its background task uses this
        // context.
        context = getApplicationContext();
        // GCM
        getRegistrationId();
        progressView = findViewById(R.id.progressView);
        progressView.setVisibility(View.GONE);
        webviewMain = findViewById(R.id.webViewMain);
        webviewMain.getSettings().setJavaScriptEnabled(true);
        webviewMain.getSettings().setSavePassword(false);

        // A private app directory serves as the WebView database path for stored page data.
        String databasePath = this.getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webviewMain.getSettings().setDomStorageEnabled(true);
        webviewMain.getSettings().setDatabaseEnabled(true);
        webviewMain.getSettings().setDatabasePath(databasePath);
        webviewMain.getSettings().setAllowFileAccess(true);
        String userAgent = webviewMain.getSettings().getUserAgentString();
        // Appends an app marker from resources to the default user agent and keeps the WebView's
        // own string in front.
        webviewMain.getSettings().setUserAgentString(userAgent + " " + getString(R.string.t_net_api_agent));

        webviewMain.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL; only in-site, non-PDF
                // links fall through to false.
                boolean ret = true;
                String tnet_api_url = getString(R.string.t_net_api_url);
                if (url.startsWith("app://action_login/?")) {
                    int start_point = url.indexOf('?');
                    String param = url.substring(start_point);
                    postGcmId(param);
                }
                else if (url.startsWith("app://action_icon_set/?")) {
                    int start_point = url.indexOf('?');
                    String param = url.substring(start_point+1);
                    push_icon_set(param);
                }
                else if (url.indexOf("brows-http") != -1) {
                    String jumpUrl = url.replace("brows-", "");
                    webviewMain.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
                    startActivity(intent);
                }
                else if ((url.indexOf("mailto:") != -1) || (url.indexOf("http://line") != -1)) {
                    webviewMain.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else {
                    // Any URL outside the base site opens externally; inside the site, a URL
                    // containing ".pdf" anywhere also opens externally, and everything else loads
                    // in the WebView.
                    if (!url.startsWith(tnet_api_url)) {
                        webviewMain.stopLoading();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    else if (url.indexOf(".pdf") != -1) {
                        webviewMain.stopLoading();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    else {
                        ret = false;
                    }
                }
                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // show progress bar when the page starts loading
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // hide the progress bar when the page has finished loading or in error
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // hide the progress bar when the page has finished loading or in error
                progressView.setVisibility(View.GONE);
            }
        });

        // ファイルアップロードに対応
        webviewMain.setWebChromeClient(new WebChromeClient() {
                // These methods are not annotated as overrides; both overloads store the callback
                // and open a chooser for any openable content.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadMessage = uploadMsg;
                    bUploadFile = true;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(i, "ファイル選択"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    mUploadMessage = uploadMsg;
                    bUploadFile = true;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(i, "ファイル選択"), FILECHOOSER_RESULTCODE);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Wraps the array callback in a single-Uri callback so that it takes the same
                    // chooser path; a null result becomes a null array, which reports a cancelled
                    // choice to the page.
                    openFileChooser(new ValueCallback<Uri>() {
                        public void onReceiveValue(Uri value) {
                            filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
                        }
                    }, "");
                    // Returning true claims the request, so the callback must later be called once
                    // from onActivityResult.
                    return true;
                }
            }
        );

        // When the activity was started from a notification, the jump page is loaded instead of
        // the base site.
        Intent i = this.getIntent();
        if (i != null) {
            bIntentPushMsgCheck = push_message_check(i);
            if ( bIntentPushMsgCheck == false ) {
                webviewMain.loadUrl(getString(R.string.t_net_api_url));
            }
        }
        else {
            webviewMain.loadUrl(getString(R.string.t_net_api_url));
        }
    }
    /*****************************************************************************************
     * ファイルアップロード対応
     ******************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Stays null unless the chooser returned RESULT_OK with data; passing null reports a
        // cancellation to the page.
        Uri result = null;
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Ignores results when no upload is waiting, for example a second result for the same
            // request.
            if (null == mUploadMessage) {
                return;
            }
            if(intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Refreshes the launcher badge each time the activity leaves the foreground.
        UpdateBadgeCount();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the page on each return to the foreground, except after a file chooser or a
        // notification jump; all three flags are cleared afterwards.
        if (( bUploadFile == false ) && ( bJumpMsg == false )) {
            webviewMain.reload();
        }
        bUploadFile = false;
        bJumpMsg = false;
        bIntentPushMsgCheck = false;
    }


    /**
     * Ignores its argument and opens the private file named after this class; UpdateBadgeCount
     * reads login_id from the same file by the same name.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        // commit writes synchronously and returns when the write is done; this helper also runs on
        // the registration background thread.
        editor.commit();
    }

    private void storeLoginId(Context context, String loginId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("login_id", loginId);
        editor.commit();
    }


    /**
     * Registers with the push service on a background thread each time onCreate runs. When the
     * returned id differs from the stored one, the new id is saved, and if a login id is already
     * known the server is told through postGcmId with a string such as "?login_id=abc".
     * Registration failures are only logged.
     */
    @SuppressWarnings("unchecked")
    private void getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(context);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                try {
                    regid = gcm.register(getString(R.string.t_net_push_senderid));
                    Log.v("GCM", "regId is " + regid);
                    String registrationId = prefs.getString("registration_id", "");
                    String loginId = prefs.getString("login_id","");
                    // Only a changed id is stored and posted again; an unchanged id leads to no
                    // server call.
                    if (!regid.equals(registrationId)) {
                        storeRegistrationId(context, regid);
                        if ( loginId.length() > 0 ) {
                            postGcmId("?login_id=" + loginId);
                        }
                    }
                }
                catch (IOException ex) {
                    Log.e("GCM", "error " + ex.getMessage());
                }
                return  null;
            }
        }.execute();
    }

    /*****************************************************************************************
     * 戻るキーを無効化→Webページ戻る
     * @param keyCode
     * @param event
     * @return
     ******************************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history and closes the activity only when there is no
        // history left; the key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backWebView() == false) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Webページを戻る
     * @return true  : 戻った
     *         false : 戻れない
     ****************************************************************************/
    public boolean backWebView() {
        boolean ret = false;
        if (webviewMain.canGoBack()) {
            webviewMain.goBack();
            ret = true;
        }
        return ret;
    }

    /**
     * Turns a query string such as "?login_id=abc" into a URI by prefixing "/" and parses its
     * parameters. The login id is stored even when no registration id exists yet, so
     * getRegistrationId can post it later. With a registration id, it posts regId and mode to the
     * base URL + "action/regist_push/" + the same query string.
     */
    public void postGcmId(String strParam) {
        String registrationId = regid;
        List<NameValuePair> post_params = null;
        try {
            post_params = URLEncodedUtils.parse(new URI("/" + strParam), "UTF-8");
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if ( post_params != null && !post_params.isEmpty() ) {
            // Takes the value of the first parameter, whatever its name.
            String loginId = post_params.get(0).getValue();
            if ( loginId.length() > 0 ) {
                storeLoginId(context, loginId);
            }
        }
        if (registrationId != null && registrationId.length() > 0 ) {
            post_params = new ArrayList<NameValuePair>();
            post_params.add(new BasicNameValuePair("regId", registrationId));
            post_params.add(new BasicNameValuePair("mode", "Android"));
            HttpConnPost httpPost = new HttpConnPost(getString(R.string.t_net_api_url) + "action/regist_push/" + strParam, post_params);
            httpPost.execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Skips intents while the notification check from onCreate is still flagged, which lasts
        // until the next onResume clears it.
        if ((intent != null) && (bIntentPushMsgCheck == false)) {
            push_message_check(intent);
        }
    }

    /**
     * Returns true and loads the jump page only when the intent carries gcm_msg_id; in that case
     * all of this app's notifications are cleared first.
     */
    private boolean push_message_check(Intent intent) {
        boolean ret = false;
        String msg_id = intent.getStringExtra("gcm_msg_id");
        String msg_mode = intent.getStringExtra("gcm_msg_mode");
        Log.v("GcmReceiver", "listview msg_id:" + msg_id);
        Log.v("GcmReceiver", "listview msg_mode:" + msg_mode);
        if(msg_id != null){
            // 通知バーのクリア
            NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();
            // Both extras must be decimal integers, or Integer.parseInt throws
            // NumberFormatException. Example: mode "2" and id "15" give the base URL +
            // "action/jump_page/?page=alert&mode=2&id=15".
            String requestUrl = String.format("%saction/jump_page/?page=alert&mode=%d&id=%d", getString(R.string.t_net_api_url), Integer.parseInt(msg_mode), Integer.parseInt(msg_id));
            webviewMain.loadUrl(requestUrl);
            bJumpMsg = true;
            ret = true;
        }
        return ret;
    }

    /**
     * Fetches the unread count for the stored login id and applies it to the launcher badge; it
     * does nothing before an instance exists or when no login id is stored.
     */
    public static void UpdateBadgeCount(){
        if (getInstance() == null) {
            return;
        }
        String loginId = getInstance().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("login_id", "");
        if ( loginId.length() > 0 ) {
            List<NameValuePair> post_params = new ArrayList<NameValuePair>();
            post_params.add(new BasicNameValuePair("login_id", loginId));
            HttpConnPost httpConn = new HttpConnPost(getInstance().getString(R.string.t_net_api_url) + "action/get_count/", post_params);
            httpConn.setAsyncTaskCallbackListener(new AsyncTaskCallbackListener() {
                public void onPostExecute(String result) {
                    int badge_count = 0;
                    try {
                        // Runs on the UI thread when the request ends. A body like
                        // {"icon_badge_count":3} gives 3, while an empty body from a failed
                        // request, or any other parse error, gives 0 and clears the badge.
                        JSONObject json = new JSONObject(result);
                        badge_count = json.getInt("icon_badge_count");
                    }catch(Exception ex){}
                    UpdateAllBadgeCount(badge_count);
                }
            });
            httpConn.execute();
        }
    }

    /**
     * Broadcasts the count in two launcher badge formats; nothing is sent when no launcher
     * activity of this package is found.
     */
    public static void UpdateAllBadgeCount(int badge_count){
        String launcherClassName = getLauncherClassName(getInstance());
        if (launcherClassName == null) {
            return;
        }
        Intent badge_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge_intent.putExtra("badge_count", badge_count);
        badge_intent.putExtra("badge_count_package_name", getInstance().getPackageName());
        // The class name is built from the package name, not taken from launcherClassName.
        badge_intent.putExtra("badge_count_class_name", getInstance().getPackageName() + ".MainActivity");
        getInstance().sendBroadcast(badge_intent);
        // ソニー用
        Intent intent_sony = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent_sony.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName);
        if ( badge_count == 0 ) {
            intent_sony.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
        }
        else {
            intent_sony.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        }
        intent_sony.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badge_count));
        intent_sony.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getInstance().getPackageName());
        getInstance().sendBroadcast(intent_sony);
    }

    /**
     * Returns the first launcher activity whose package matches this app's, ignoring case, or null
     * when none matches.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        //create the intent with search parameters
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Non-numeric input such as "" or "abc" sets the badge to 0.
     */
    public void push_icon_set(String icon_num){
        int badge_count = 0;
        try {
            badge_count = Integer.valueOf(icon_num);
        }catch(Exception ex){}
        UpdateAllBadgeCount(badge_count);
    }
}
