// Stand-in for Fast Android Networking's com.androidnetworking.common.ANRequest and its builders:
// real HTTP over OkHttp 3; every answer and progress tick is delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {
    private static final Set<ANRequest> pending = ConcurrentHashMap.newKeySet();

    private final String method, url;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Headers.Builder headers = new Headers.Builder();
    private final FormBody.Builder form = new FormBody.Builder();
    private final Map<String, File> files = new LinkedHashMap<>();
    private RequestBody jsonBody;
    private String dirPath, fileName;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;
    private final AtomicBoolean finished = new AtomicBoolean();
    private volatile Call call;
    private Consumer<ANError> onError;

    private ANRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    /** A 2xx body goes to onResponse; an HTTP error to onError with its status and body. */
    public void getAsString(final StringRequestListener listener) {
        start(listener::onError, response -> {
            final String s = response.body().string();
            finish(() -> listener.onResponse(s));
        });
    }

    /** Writes the body to dirPath/fileName (directories made as needed), then onDownloadComplete. */
    public void startDownload(final DownloadListener listener) {
        start(listener::onError, response -> {
            final DownloadProgressListener progressListener = downloadProgressListener;
            final long total = response.body().contentLength();
            File dir = new File(dirPath);
            dir.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buf = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    final long d = done += n;
                    if (progressListener != null) progress(() -> progressListener.onProgress(d, total));
                }
            }
            finish(listener::onDownloadComplete);
        });
    }

    /** Fails every request not yet answered with code 0, "requestCancelledError", and cancels its call. */
    public static void cancelAll() {
        for (ANRequest r : pending) {
            r.fail(new ANError(0, null, "requestCancelledError"));
            Call c = r.call;
            if (c != null) c.cancel();
        }
    }

    private interface Success {
        void handle(Response response) throws IOException;
    }

    private void start(Consumer<ANError> onError, final Success success) {
        this.onError = onError;
        pending.add(this);
        try {
            call = AndroidNetworking.getClient().newCall(toRequest());
        } catch (RuntimeException e) {
            fail(new ANError(0, null, "connectionError"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(new ANError(0, null, "connectionError"));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) success.handle(response);
                    else fail(new ANError(response.code(), body.string(), "responseFromServerError"));
                } catch (IOException e) {
                    fail(new ANError(0, null, "connectionError"));
                }
            }
        });
    }

    private Request toRequest() {
        HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> q : query.entrySet()) u.addQueryParameter(q.getKey(), q.getValue());
        RequestBody body = null;
        if (!files.isEmpty()) {
            MultipartBody.Builder m = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, File> f : files.entrySet()) {
                String type = URLConnection.guessContentTypeFromName(f.getValue().getName());
                m.addFormDataPart(f.getKey(), f.getValue().getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), f.getValue()));
            }
            body = new ProgressBody(m.build());
        } else if (method.equals("POST")) {
            body = jsonBody != null ? jsonBody : form.build();
        }
        // A body's own content type (e.g. the multipart boundary) replaces any Content-Type header given.
        return new Request.Builder().url(u.build()).headers(headers.build()).method(method, body).build();
    }

    private void fail(final ANError error) {
        finish(() -> onError.accept(error));
    }

    /** Delivers r on the main thread unless this request was already answered or cancelled. */
    private void finish(Runnable r) {
        if (finished.compareAndSet(false, true)) {
            pending.remove(this);
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private void progress(Runnable r) {
        if (!finished.get()) new Handler(Looper.getMainLooper()).post(r);
    }

    /** Reports bytes written to the upload progress listener. */
    private class ProgressBody extends RequestBody {
        private final RequestBody delegate;

        ProgressBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    final long w = written += byteCount;
                    final UploadProgressListener l = uploadProgressListener;
                    if (l != null) progress(() -> l.onProgress(w, total));
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }

    public static class GetRequestBuilder {
        private final ANRequest r;

        public GetRequestBuilder(String url) {
            r = new ANRequest("GET", url);
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            r.query.put(key, value);
            return this;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            r.headers.add(key, value);
            return this;
        }

        public ANRequest build() {
            return r;
        }
    }

    public static class PostRequestBuilder {
        private final ANRequest r;

        public PostRequestBuilder(String url) {
            r = new ANRequest("POST", url);
        }

        public PostRequestBuilder addHeaders(Map<String, String> headerMap) {
            for (Map.Entry<String, String> h : headerMap.entrySet()) r.headers.add(h.getKey(), h.getValue());
            return this;
        }

        /** A "Name:value" String is split at its first ':' into one header. */
        public PostRequestBuilder addHeaders(Object header) {
            String s = String.valueOf(header);
            int i = s.indexOf(':');
            if (i > 0) r.headers.add(s.substring(0, i).trim(), s.substring(i + 1).trim());
            return this;
        }

        /** A JSONObject's keys are sent as form fields (with the values as strings). */
        public PostRequestBuilder addBodyParameter(Object body) {
            if (body instanceof JSONObject) {
                JSONObject json = (JSONObject) body;
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    r.form.add(key, json.optString(key));
                }
            }
            return this;
        }

        /** Sends json.toString() as application/json; charset=utf-8. */
        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            r.jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            return this;
        }

        /** Kept for cancel-by-tag, which nothing uses. */
        public PostRequestBuilder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return r;
        }
    }

    /** A multipart/form-data POST: one file part per key, named after the file. */
    public static class MultiPartBuilder {
        private final ANRequest r;

        public MultiPartBuilder(String url) {
            r = new ANRequest("POST", url);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            r.files.put(key, file);
            return this;
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            r.headers.add(key, value);
            return this;
        }

        /**
         * The priority is ignored here; the real library uses it to order the requests waiting in
         * its queue.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return r;
        }
    }

    public static class DownloadBuilder {
        private final ANRequest r;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            r = new ANRequest("GET", url);
            r.dirPath = dirPath;
            r.fileName = fileName;
        }

        /**
         * The tag is dropped here, so a download cannot be cancelled by tag as in the real
         * library; only cancelAll reaches it.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        /**
         * Ignored here as in MultiPartBuilder; the real library orders queued requests by
         * priority.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return r;
        }
    }
}
