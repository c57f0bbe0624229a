/*
 * Posts a JSON object to a URL on a background thread and reports the outcome to an
 * HttpResultCallback on the UI thread. doInBackground calls runPost, which calls postJson.
 * postJson returns the response body on a 2xx status and the string FAILED on any other status or
 * on any exception. It returns an empty string when the body stream is null. onPostExecute passes
 * that string to deliverResult, which sends FAILED to onFailure and anything else, including an
 * empty string, to onSuccess.
 */
package com.torteria.wificonfigurationapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class HttpPostTask extends AsyncTask<String, Void, String> {
    private HttpResultCallback listener;
    private String url;
    private JSONObject body;

    /**
     * The URL and body are fixed here, so execute() needs no arguments; the params given to
     * doInBackground are not read.
     */
    HttpPostTask(HttpResultCallback listener, String url, JSONObject body) {
        this.listener = listener;
        this.url = url;
        this.body = body;
    }

    /**
     * readLine strips line terminators, so a multi-line body comes back joined into one line. The
     * stream is closed after the last line is read.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    private static String postJson(String url, JSONObject body) {
        String result = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            String json = body.toString();
            httpPost.setEntity(new StringEntity(json));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            // execute blocks until the response arrives, which is why this only runs from
            // doInBackground.
            HttpResponse httpResponse = httpClient.execute(httpPost);

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            InputStream inputStream = httpResponse.getEntity().getContent();

            // For example, 404 or 500 gives FAILED, while 200 through 299 read the body.
            if (statusCode < 200 || statusCode >= 300) {
                result = "FAILED";
            } else if (inputStream != null) {
                result = readStream(inputStream);
            }
        } catch (Exception e) {
            result = "FAILED";
            Log.d("InputStream", e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * postJson already turns exceptions into FAILED, so this catch is only a second guard.
     */
    protected String runPost(String[] params) {
        String response = "FAILED";
        try {
            response = HttpPostTask.postJson(url, body);
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * The check compares text, so a server body that is literally FAILED is also reported as a
     * failure.
     */
    protected void deliverResult(String result) {
        if (result.equals("FAILED")) {
            listener.onFailure(result);
        } else {
            listener.onSuccess(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return runPost(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
