/*
 * Receives the text result of a background task once it finishes.
 */
package jp.ac.cyroto.sec.globalalumni;

public interface AsyncTaskCallbackListener
{
    public void onPostExecute(String result);
}
