/*
 * Builds a JSON crash report from a list of crash records and posts it to the configured crash
 * upload URL on a background thread. uploadCrashLogs reads a stored header JSON from preferences
 * and parses a fixed request template. It puts that header under "h" and the serialized records
 * under "cr.ci", then hands the body to an UploadThread, which calls postRequest. postRequest
 * sends the body over HTTP or HTTPS, gzipped if configured, and clears the crash preference file
 * after a 2xx response. On a non-2xx code or an exception it calls retryPost, which waits and
 * calls postRequest again while the shared retryCount is below 5. HTTPS connections are checked by
 * a PeerHostnameVerifier that holds this instance.
 */
package com.welvilio.agent.android.comm.upload;

import android.content.Context;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.welvilio.core.AgentConfig;
import com.google.gson.Gson;
import com.welvilio.json.JSONArray;
import com.welvilio.json.JSONObject;
import com.welvilio.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public final class CrashUploader {

    /**
     * Used both to read the stored request header and to clear the crash preference file after a
     * successful upload.
     */
    private Context            context;
    private Logger             logger;
    /**
     * Shared by every postRequest call on this instance and only ever increased, in retryPost;
     * once it reaches 5, later failures on this instance are not retried.
     */
    private int                retryCount       = 0;
    /**
     * The verifier keeps a reference to this uploader so it can call useDefaultHostnameVerifier on
     * each HTTPS handshake.
     */
    private HostnameVerifier hostnameVerifier = new PeerHostnameVerifier(this);

    public CrashUploader(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Only builds the request body on the caller's thread; the network work runs on a new
     * UploadThread, so this returns before the upload finishes. Any failure while reading the
     * header or building JSON is logged and nothing is sent. An empty list still sends a request,
     * with an empty "ci" array.
     */
    public final void uploadCrashLogs(List<CrashLogBean> list) {
        try {
            String headerJson = ConfigHelper.getStringPref(this.context, "CrashRequestHead", "crashHead");
            if (AgentConfig.getInstance().debugEnabled.get()) {
                Logger logger = this.logger;
                StringBuilder sb = new StringBuilder();
                sb.append("upload self crash Config headerBean: \n");
                sb.append(headerJson);
                logger.warn(sb.toString());
            }
            // The header is parsed into SDKProtoHeaderBean and serialized back, so only fields
            // that the bean maps reach the request.
            SDKProtoHeaderBean protoHeader = new Gson().fromJson(headerJson, SDKProtoHeaderBean.class);
            // Request template; its "h" part is replaced by the stored header and "cr.ci" by the crash list
            String templateJson = "{\"cr\":{\"ci\":[{\"amo\":3,\"av\":\"1.0(1)\",\"cb\":\"Caused by: java.lang.ArrayIndexOutOfBoundsException:length=3; index=3\",\"cg\":\"8e98cd14-50e0-426d-987b-005ed4040cbc\",\"st\":1539330843428000,\"as\":\"1000000@Launcher\",\"ds\":{\"ac\":1.1,\"ame\":33.719727,\"sab\":100,\"ib\":false,\"igo\":false,\"gla\":0.0,\"glo\":0.0,\"mi\":\"\",\"ot\":1,\"io\":true,\"sa\":1729.7695,\"sc\":1.1,\"sas\":41980.445},\"ed\":\"Caused by: java.lang.ArrayIndexOutOfBoundsException:length=3; index=3\\r\\nat com.welvilio.c.b.onReceive(Unknown Source:84)\\r\\nat android.app.LoadedApk$ReceiverDispatcher$Args.lambda$-android_app_LoadedApk$ReceiverDispatcher$Args_57741(LoadedApk.java:1423)\\r\\nat android.app.-$Lambda$FilBqgnXJrN9Mgyks1XHeAxzSTk.$m$0(Unknown Source:4)\\r\\nat android.app.-$Lambda$FilBqgnXJrN9Mgyks1XHeAxzSTk.run(Unknown Source:0)\\r\\nat android.os.Handler.handleCallback(Handler.java:808)\\r\\nat android.os.Handler.dispatchMessage(Handler.java:101)\\r\\nat android.os.Looper.loop(Looper.java:166)\\r\\nat android.app.ActivityThread.main(ActivityThread.java:7425)\\r\\nat java.lang.reflect.Method.invoke(Native Method)\\r\\nat com.android.internal.os.Zygote$MethodAndArgsCaller.run(Zygote.java:245)\\r\\nat com.android.internal.os.ZygoteInit.main(ZygoteInit.java:921)\\r\\n\",\"en\":\"ArrayIndexOutOfBoundsException\",\"lav\":\"1.0(1)\",\"sv\":\"3.0.1.0\",\"ti\":1,\"tn\":\"main\"}],\"ds\":{\"ac\":1.1,\"ame\":17.55664,\"sab\":0,\"ib\":false,\"igo\":false,\"gla\":0.0,\"glo\":0.0,\"mi\":\"\",\"ot\":1,\"io\":true,\"sa\":1704.4219,\"sc\":1.1,\"sas\":41915.953},\"r\":false,\"emt\":1539330843651,\"nsi\":{\"am\":3,\"nt\":-1,\"s\":0}},\"h\":{\"ai\":\"YOUR_APP_ID\",\"di\":{\"dia\":[\"864913031268989\",\"A000007612D4E7\",\"SJE5T17317016077\",\"063089e134a8d929\"],\"an\":\"com.example.sample.mytest\",\"av\":\"1.0(1)\",\"bn\":\"HUAWEI\",\"pi\":\"\",\"ch\":\"\",\"ci\":\"\",\"cm\":\"0\",\"di\":\"864913031175150\",\"ds\":\"1080*1920\",\"ir\":false,\"l\":\"\",\"m\":\"VTR-AL00\",\"ov\":\"8.0.0\",\"tm\":3719.74},\"dip\":0,\"sv\":\"3.0.1.0\"}}";
            JSONObject requestJson = new JSONObject(templateJson);
            JSONObject crJsonObject = requestJson.getJSONObject("cr");
            // This replaces the whole "h" object from the template; the template's own header
            // values are not sent.
            requestJson.put("h", new JSONObject(new Gson().toJson(protoHeader)));
            JSONArray crashArray = new JSONArray();
            // Each record becomes one JSON object in the array, in list order; the other fields of
            // "cr" from the template are sent as they are.
            for (CrashLogBean bean : list) {
		        Gson gson = new Gson();
                crashArray.put(new JSONObject(gson.toJson(bean)));
            }
            crJsonObject.put("ci", crashArray);
            String body = requestJson.toString();
            // The body string is fixed here, so retries resend exactly the same text.
            new UploadThread(this, body).start();
        } catch (Exception e) {
            this.logger.error("Upload crash info Exception: ", e);
        }
    }

    /**
     * Sends one POST of the given body and decides the outcome from the status code. It is called
     * by UploadThread and again from retryPost, so repeated failures nest calls on the same
     * thread, each after a 10-second wait.
     */
    void postRequest(String json) {
        HttpURLConnection httpURLConnection = null;
        boolean isHttp = false;
        String uploadUrl = AgentConfig.getInstance().getCrashUploadUrl();
        if (uploadUrl.startsWith("http://")) {
            isHttp = true;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(uploadUrl);
            if (AgentConfig.getInstance().debugEnabled.get()) {
                Logger logger = this.logger;
                StringBuilder sb = new StringBuilder();
                sb.append("config url：");
                sb.append(uploadUrl);
                logger.info(sb.toString());
            }
            URLConnection openConnection = url.openConnection();
            if (isHttp) {
                httpURLConnection = (HttpURLConnection) openConnection;
            } else {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) openConnection;
                httpURLConnection = httpsURLConnection;
            }
            if (isHttp) {
                httpURLConnection.setRequestMethod("POST");
            } else {
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(this.hostnameVerifier);
                httpURLConnection.setRequestMethod("POST");
            }
            // The debug log below prints this uncompressed text, not the bytes actually written.
            byte[] bytes = json.getBytes();
            // The request headers announce gzip under Br-prefixed names; readResponseBody checks
            // the matching response header to decide whether to decompress the reply.
            if (AgentConfig.getInstance().isGzipEnabled()) {
                bytes = ConfigHelper.gzipCompress(bytes);
                httpURLConnection.setRequestProperty("Br-Accept-Encoding", "gzip");
                httpURLConnection.setRequestProperty("Br-Content-Encoding", "gzip");
            }

            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Host", url.getHost());
            // Both timeouts are 10000 ms (10 s); hitting either throws into the catch block, which
            // retries.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setRequestProperty("ProtoType", "json");
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            if (AgentConfig.getInstance().debugEnabled.get()) {
                Logger logger = this.logger;
                StringBuilder sb = new StringBuilder();
                sb.append("upload info：");
                sb.append(json);
                logger.warn(sb.toString());
            }
            // If bytes is null, nothing is written and the request goes out without a body.
            if (bytes != null) {
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            }
            int responseCode = isHttp ? httpURLConnection.getResponseCode()
                    : ((HttpsURLConnection) httpURLConnection).getResponseCode();
            // Any status outside 200 to 299 counts as a failure: for example, 304 or 500 both go
            // to retryPost, and the crash store is kept.
            if (responseCode < 200 || responseCode >= 300) {
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    Logger logger = this.logger;
                    StringBuilder sb = new StringBuilder();
                    sb.append("service fail，retry config ");
                    sb.append(retryCount);
                    sb.append(" times. response code：");
                    sb.append(responseCode);
                    logger.severe(sb.toString());
                }
                retryPost(json);
            } else {
                // The response body is read only on success and is used only for the debug log
                // below.
                inputStream = httpURLConnection.getInputStream();
                String readResponseBody = readResponseBody(httpURLConnection, inputStream);
                // The whole WelvilioCrashStore preference file is cleared, not just the entries
                // sent. This happens only after a 2xx response.
                this.context.getSharedPreferences("WelvilioCrashStore", Context.MODE_PRIVATE).edit().clear().apply();
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    Logger logger = this.logger;
                    StringBuilder sb = new StringBuilder();
                    sb.append("config success,and delete crashes catch. response code:");
                    sb.append(readResponseBody);
                    logger.warn(sb.toString());
                }
            }
        } catch (Exception e) {
            // Unlike the debug-only logs elsewhere, this error is always logged before retrying,
            // and it includes the exception.
            Logger logger = this.logger;
            StringBuilder sb = new StringBuilder();
            sb.append("network fail，retry config ");
            sb.append(retryCount);
            sb.append(" times. throw the exception: ");
            logger.error(sb.toString(), e);
            retryPost(json);
        } finally {
            // The first failure while releasing stops the remaining cleanup
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (httpURLConnection != null) {
                    if (isHttp) {
                        httpURLConnection.disconnect();
                    } else {
                        ((HttpsURLConnection) httpURLConnection).disconnect();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Custom peer-host check is applied before the platform verifier
    boolean useDefaultHostnameVerifier() {
        // Always false, so PeerHostnameVerifier never takes its first branch.
        return false;
    }

    /**
     * The counter is raised before the sleep. Starting from 0, a lasting failure gives one first
     * attempt plus retries at counts 1 through 5. The call made at count 5 then fails the check
     * and the chain stops. An interrupt during the sleep ends retrying silently, and the counter
     * stays raised.
     */
    private void retryPost(String json) {
        // retries up to 5 times, 10 seconds apart
        int i = this.retryCount;
        if (i < 5) {
            this.retryCount = i + 1;
            try {
                Thread.sleep(10000);
                this.postRequest(json);
            } catch (InterruptedException ignored) {
            }
        }
    }

    //读取body
    private String readResponseBody(URLConnection connection, InputStream inputStream) {
        if (connection == null || inputStream == null) {
            return "";
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        if (byteArray != null) {
            String headerField = connection.getHeaderField("Br-Content-Encoding");//获取响应压缩类型
            if (headerField != null && headerField.equals("gzip")) {
                try {
                    byteArray = ConfigHelper.gzipDecompress(byteArray);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    this.logger.error("decompress gzip exeption:", exception);
                }
            }
        }
        // Decoded with the platform default charset, because no charset is given.
        return new String(byteArray);
    }
}
