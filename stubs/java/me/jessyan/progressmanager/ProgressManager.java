// Stand-in for ProgressManager's me.jessyan.progressmanager.ProgressManager (not served by Maven
// Central). Listeners are kept by URL; an OkHttp client built through with() reports the
// progress of each response body read from such a URL.
package me.jessyan.progressmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressManager {

    private static final ProgressManager INSTANCE = new ProgressManager();

    /**
     * Entries stay for the life of the process; ProgressManager keeps its listeners in a
     * WeakHashMap keyed by URL.
     */
    private final Map<String, List<ProgressListener>> responseListeners = new ConcurrentHashMap<>();

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public void addResponseListener(String url, ProgressListener listener) {
        List<ProgressListener> listeners = responseListeners.get(url);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            responseListeners.put(url, listeners);
        }
        listeners.add(listener);
    }

    /** Makes the client report the download progress of URLs that have listeners. */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                List<ProgressListener> listeners = responseListeners.get(chain.request().url().toString());
                if (listeners == null || response.body() == null) {
                    return response;
                }
                return response.newBuilder().body(new ProgressBody(response.body(), listeners)).build();
            }
        });
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody delegate;
        private final List<ProgressListener> listeners;
        private final ProgressInfo info = new ProgressInfo(System.currentTimeMillis());
        private BufferedSource source;

        ProgressBody(ResponseBody delegate, List<ProgressListener> listeners) {
            this.delegate = delegate;
            this.listeners = listeners;
            info.setContentLength(delegate.contentLength());
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(delegate.source()) {
                    private long read;
                    private int lastPercent = -1;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long count;
                        try {
                            count = super.read(sink, byteCount);
                        } catch (final IOException e) {
                            report(null, e);
                            throw e;
                        }
                        read += count > 0 ? count : 0;
                        info.setCurrentbytes(read);
                        // Reports on each whole-percent change; ProgressManager itself reports at
                        // a refresh interval instead.
                        if (info.getPercent() != lastPercent) {
                            lastPercent = info.getPercent();
                            report(info, null);
                        }
                        return count;
                    }
                });
            }
            return source;
        }

        private void report(final ProgressInfo progress, final Exception error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ProgressListener listener : listeners) {
                        if (error == null) {
                            listener.onProgress(progress);
                        } else {
                            listener.onError(info.getId(), error);
                        }
                    }
                }
            });
        }
    }
}
