/*
 * Makes one HTTP call on AsyncTask's background thread and returns the body as UTF-8 text, which
 * onPostExecute passes to the callback on the main thread. The URL is the static server plus the
 * path argument, so one assignment to server redirects every later task, as the tests do.
 */
package tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the devices server: execute(method, path) or execute(method, path, formBody).
 * The reply's text, or the error's for a failed request, is handed to callback on the main thread.
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    public static String server = "https://www.examplestats.example";

    /**
     * If left null, the reply is dropped.
     */
    public TaskCallback callback;

    @Override
    protected String doInBackground(String... params) {
        try {
            // The path is appended unchanged, so it needs its leading slash and an already encoded
            // query, e.g. "/devices/settings?token=t7&platform=android".
            HttpURLConnection connection = (HttpURLConnection) new URL(server + params[1]).openConnection();
            connection.setRequestMethod(params[0]);
            // A third argument makes a form post whose body is written before the reply is read.
            if (params.length > 2) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params[2].getBytes("UTF-8"));
                }
            }
            // An error status throws here, so its reply is handled like any failed request.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e("HttpTask", params[0] + " " + params[1] + " failed", e);
            // The callback receives the exception's class name and message in place of a body.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (callback != null) callback.onResponse(response);
    }
}
