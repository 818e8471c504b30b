/*
 * STAND-IN (stubs/): small replacement of the maker's helper library class
 * net.droidopoulos.web.ExecuteUrlAsync, which is not to be had. Written from its callers
 * (SettingsController update check, AddRemoteDeviceController pairing, DdnsClient): one real HTTP
 * request with HttpURLConnection on its own thread: a GET, or a form POST when post parameters are
 * set (sent as given), with a timeout and a Referer header. The reply goes to
 * HtmlAsync.setHtml(body, url, key, status): on the main thread when doIt was called there (as an
 * AsyncTask would), else on the request thread (DdnsClient waits for it on a worker thread).
 * A failed request gives setHtml(null, url, key, -1); after stop no callback is made.
 * So under Robolectric a request started on the main thread answers once the main looper is idled,
 * and DdnsClient.resolve, which blocks its caller until the answer, must run off the main thread.
 */
package net.droidopoulos.web;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ExecuteUrlAsync implements Runnable {

    private final String url;
    private final HtmlAsync callback;
    private final String key;
    private String postParameters;
    private int timeout = 30000;
    private String referer;
    private volatile boolean stopped;
    private volatile HttpURLConnection connection;
    private Handler handler;

    public ExecuteUrlAsync(String url, HtmlAsync callback) {
        this(url, callback, HtmlAsync.class, null);
    }

    public ExecuteUrlAsync(String url, HtmlAsync callback, Class<?> callbackType, String key) {
        this.url = url;
        this.callback = callback;
        this.key = key;
    }

    public void setPostParameters(String postParameters) {
        this.postParameters = postParameters;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void doIt() {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && mainLooper.getThread() == Thread.currentThread()) {
            handler = new Handler(mainLooper);
        }
        Thread thread = new Thread(this, "ExecuteUrlAsync");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        HttpURLConnection c = connection;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void run() {
        String body = null;
        int code = -1;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            if (referer != null) {
                c.setRequestProperty("Referer", referer);
            }
            if (postParameters != null) {
                byte[] data = postParameters.getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            code = c.getResponseCode();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        buffer.write(chunk, 0, read);
                    }
                    body = buffer.toString("UTF-8");
                }
            }
            if (code >= 400) {
                body = null;
            }
        } catch (Throwable t) {
            body = null;
        } finally {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
        deliver(body, code);
    }

    private void deliver(final String body, final int code) {
        if (stopped || callback == null) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        callback.setHtml(body, url, key, code);
                    }
                }
            });
        } else {
            callback.setHtml(body, url, key, code);
        }
    }
}
