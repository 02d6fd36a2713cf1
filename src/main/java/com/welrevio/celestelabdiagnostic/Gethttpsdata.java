/*
 * Fetches a URL on a background thread with OkHttp and returns the response body as a string, or
 * an empty string on any failure. The static helpers strip unwanted characters from text.
 */
package com.welrevio.celestelabdiagnostic;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Gethttpsdata extends AsyncTask<String, Void, String> {

    String result;

    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    private HttpURLConnection myConnection;

    @Override
    protected String doInBackground(String... params) {

        // Characters in ALLOWED_URI_CHARS are kept, so the URL's structure and any existing
        // %-escapes survive. Other characters are escaped; for example, a space becomes %20 and
        // "é" becomes %C3%A9.
        String stringUrl = Uri.encode(params[0], ALLOWED_URI_CHARS);

        try {

            URL url = new URL(stringUrl);
            Log.i(Costanti.LOG_TAG, "Send request: " + stringUrl);
            Request.Builder builder = new Request.Builder().url(url);

            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

            if (url.getProtocol().toLowerCase().equals("https")) {
                Log.i(Costanti.LOG_TAG, "https protocol");
            }else{
                Log.i(Costanti.LOG_TAG, "http protocol");
            }

            OkHttpClient client = okBuilder.build();
            // execute() blocks, which is allowed here because doInBackground runs off the main
            // thread.
            return client.newCall(builder.build()).execute().body().string();

        }catch (Exception e) {
            e.printStackTrace();

            Log.e(Costanti.LOG_TAG, "Error request: " + e.toString());
            this.result = "";
            return "";
        }
    }

    public static String removeNonAscii(String s) {
        return s.replaceAll("[^\\x00-\\x7F]", "");
    }

    public static String removeNonPrintable(String s) {
        return s.replaceAll("[\\p{C}]", "");
    }

    public static String removeSomeControlChar(String s) {
        // Unlike removeNonPrintable, this leaves surrogate (Cs) characters in place.
        return s.replaceAll("[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "");
    }

    public static String removeFullControlChar(String s) {
        s = removeNonPrintable(s);
        return s.replaceAll("[\\r\\n\\t]", "");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

}
