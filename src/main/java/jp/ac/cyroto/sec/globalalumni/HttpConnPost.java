/*
 * Sends a URL-encoded form POST on a background thread and hands the response body to an optional
 * listener on the UI thread. doInBackground calls httpPost, which stores the body in data only for
 * status 200 and returns the status code as text. onPostExecute then reads data through
 * getResvData and does not use that code. Each instance serves one request, because an AsyncTask
 * can be executed only once.
 */
package jp.ac.cyroto.sec.globalalumni;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class HttpConnPost extends AsyncTask<Void, Void, String> {
    /**
     * Raw response body; it stays null until a 200 response has been read.
     */
    private byte[]  data                   = null;
    private static boolean bBasicAuth = true;

    private String         m_post_url    = null;
    private List<NameValuePair> m_post_parameter = null;
    private AsyncTaskCallbackListener listener = null;

    public HttpConnPost(String url, List<NameValuePair> post_params) {
        m_post_url = url;
        m_post_parameter = post_params;
    }

    public void setAsyncTaskCallbackListener(AsyncTaskCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Remains "0" when httpPost throws, so any failure is reported as status "0" and never
        // reaches the caller.
        String code = "0";

        try {
            code = httpPost(m_post_url, m_post_parameter);
        }
        catch (Exception e) {
        }
        return code;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if ( listener != null) {
            // Passes the decoded body, not the status code, so the listener gets an empty string
            // after a failure or a non-200 status.
            listener.onPostExecute(this.getResvData());
        }
    }

    /**
     *
     * @param url
     *            URL
     * @param post_params
     *            form parameters
     * @return HTTP status code
     * @throws Exception
     */
    public String httpPost(String url, List<NameValuePair> post_params) throws Exception {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        int code = 0;

        try {
            DefaultHttpClient http = new DefaultHttpClient();
            http.getParams().setParameter( CoreProtocolPNames.USER_AGENT, "Dalvik Android T-Net alumni" );
            URI post_url;
            try {
                post_url = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                throw e;
            }
            HttpPost request = new HttpPost(post_url);
            try {
                // Parameters are sent as an application/x-www-form-urlencoded body in UTF-8.
                request.setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw e;
            }
            HttpResponse execute = http.execute(request);
            // Only status 200 leads to reading the body; any other status leaves data untouched
            // and is returned as text, e.g. "404".
            code = execute.getStatusLine().getStatusCode();
            // 具合が良い場合
            if (code == 200) {
                in = execute.getEntity().getContent();

                out = new ByteArrayOutputStream();
                byte[] w = new byte[4096];
                // Copies the stream in chunks of up to 4096 bytes until read returns -1 at the end
                // of the stream.
                for (; ; ) {
                    int size = in.read(w);
                    if (size <= 0) {
                        break;
                    }
                    out.write(w, 0, size);
                }
                out.close();
                in.close();
                data = out.toByteArray();
            }
            http.getConnectionManager().shutdown();
        }
        catch (Exception e) {
            // Closes whichever streams were opened before the failure and ignores errors from
            // closing, so the original exception is the one rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e1) {
            }
            throw e;
        }
        return String.valueOf(code);
    }

    /**
     * 受信データ取得
     *
     * @return buffer
     */
    public String getResvData() {
        // Empty string when no 200 body was received.
        String  ret = "";

        if (data != null) {
            try {
                ret = new String(data, "UTF-8");

            } catch (UnsupportedEncodingException e) {
            }
        }
        return ret;
    }
}
