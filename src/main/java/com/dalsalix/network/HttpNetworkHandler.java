/*
 * Each instance runs one POST. Send builds the task and executes it, doInBackground encrypts,
 * connects and reads on a worker thread, and onPostExecute passes the request and the filled
 * HttpResponse to the callback on the main thread. An exception from any step in doInBackground is
 * caught and stored as res.exception rather than thrown, so it reaches the callback.
 */
package com.dalsalix.network;

import android.os.AsyncTask;
import android.util.Base64;

import com.dalsalix.util.EasyJson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Sends one request to the billing server off the UI thread and calls back on it.
 * The body is {"cmd": name, "data": Data as JSON text}; with encKey set, that text is
 * AES-encrypted with the key's bytes and Base64-encoded. The reply is {"Err": n, "Res": {...}}.
 */
public class HttpNetworkHandler extends AsyncTask<Void, Void, HttpResponse> {
    private final HttpRequest req;
    private final HttpCallBack callback;

    private HttpNetworkHandler(HttpRequest req, HttpCallBack callback) {
        this.req = req;
        this.callback = callback;
    }

    /**
     * Each call builds a new task because an AsyncTask can execute only once.
     */
    public static void Send(HttpRequest req, HttpCallBack callback) {
        new HttpNetworkHandler(req, callback).execute();
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        HttpResponse res = new HttpResponse();
        try {
            // Data's JSON text is taken first; without encKey it goes into the body as a plain
            // string, not as a nested object.
            String data = req.Data.toString();
            if (req.encKey != null) {
                // The key's UTF-8 bytes must be 16, 24 or 32 long or init throws, and that
                // exception ends up in res.exception.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(req.encKey.getBytes(StandardCharsets.UTF_8), "AES"));
                // NO_WRAP keeps the Base64 text on a single line without newlines.
                data = Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
            JSONObject body = new JSONObject();
            body.put("cmd", req.Name);
            body.put("data", data);

            HttpURLConnection conn = (HttpURLConnection) new URL(req.Url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();

                // Any status but 200 is turned into an exception, so Data is set only for a 200
                // reply.
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new Exception("HTTP status " + status);

                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                in.close();
                res.rawStr = bytes.toString("UTF-8");
                // Throws JSONException when the body is not a JSON object; rawStr is already set
                // by then, so the callback can still see the text.
                res.Data = new EasyJson(res.rawStr);
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                conn.disconnect();
            }
        } catch (Exception e) {
            res.exception = e;
        }
        return res;
    }

    @Override
    protected void onPostExecute(HttpResponse res) {
        // Runs on the main thread; Data is null after a failure, so the callback has to check
        // res.exception first.
        callback.OnResponse(req, res);
    }
}
