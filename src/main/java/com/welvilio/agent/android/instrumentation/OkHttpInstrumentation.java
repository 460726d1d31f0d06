/*
 * Static wrappers that record a labelled URL through InteractCollector, then delegate to the real
 * OkHttp, okhttp3 or Retrofit 2 operation and return its result unchanged. Recording comes before
 * the call is created or run, and the label names the intercepted API and method.
 */
package com.welvilio.agent.android.instrumentation;





import com.welvilio.interact.InteractCollector;
import com.welvilio.logging.LogManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Callback;
import retrofit2.Response;

public class OkHttpInstrumentation {

    public static HttpURLConnection open(OkUrlFactory handler, URL url) {
        InteractCollector.recordUrlMethod(null, "okhttp-urlconnection/open", url);
        return handler.open(url);
    }

    public static Call newCall(OkHttpClient client, Request request) {
        InteractCollector.recordUrlMethod(null, "okhttp/newCall", request.url());

        return client.newCall(request);
    }

    public static okhttp3.Call newCall3(okhttp3.OkHttpClient client, okhttp3.Request request) {
        // okhttp3 gives an HttpUrl, so url() turns it into the java.net.URL form that open passes.
        InteractCollector.recordUrlMethod(null, "okhttp3/newCall", request.url().url());
        return client.newCall(request);
    }

    public static void enqueue(retrofit2.Call call, final Callback callback) {
        InteractCollector.recordUrlMethod(null, "retrofit2/enqueue", call.request().url().url());
        call.enqueue(callback);
    }

    public static Response execute(retrofit2.Call call) throws IOException {
        // Cleared once recording succeeds, so an exception from call.execute is logged and
        // rethrown. If recording fails instead, the error is logged and the call still runs once,
        // in the catch.
        boolean needRetry = true;
        try {
            InteractCollector.recordUrlMethod(null, "retrofit2/execute", call.request().url().url());
            needRetry = false;
            return call.execute();
        } catch (Exception e) {
            LogManager.getDelegate().error("retrofit2.Call.execute() error", e);
            // only retry when the failure came from recording, not from the call itself
            if (!needRetry) {
                throw e;
            } else {
                return call.execute();
            }
        }
    }

}
