package com.welvilio.config;

import android.content.Context;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.agent.android.comm.upload.UploadPayload;
import com.welvilio.agent.android.util.FileUtil;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Queue;

/**
 * Encodes requests as JSON (upload lists as tables, merged when the server asks for it) and
 * POSTs them, gzip'ed when enabled and flagged with the Br- headers the server reads.
 */
public final class Transport {
    private final AgentContext agentContext;
    private final Logger logger = LogManager.getDelegate();
    /**
     * Volatile because it is set during the config round trip and read by createRequestBean. 0
     * means no IP has been fetched yet.
     */
    private volatile long deviceIp;

    Transport(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    void setDeviceIp(long deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * A request with the header filled in. The header is also stored for the crash-only upload,
     * which may run when the agent itself can no longer build one.
     */
    public SDKRequestBean createRequestBean() {
        SDKProtoHeaderBean header = new SDKProtoHeaderBean();
        header.mApplicationToken = AgentConfig.getInstance().getToken();
        // Until an IP has been fetched, the header takes the IP from the last config reply.
        header.mDeviceIp = deviceIp != 0 ? deviceIp : agentContext.getConfigResponse().getDeviceIp();
        header.mSdkVersion = Agent.getAgentVersion();
        header.mDeviceInfo = agentContext.getRegistry().getDeviceMonitor().getDeviceInfo();
        Context ctx = agentContext.getRegistry().getContext();
        // The header is stored on every call, so the crash-only uploader always sees the latest
        // one.
        ConfigHelper.putStringPref(ctx, "CrashRequestHead", "crashHead", new Gson().toJson(header));
        SDKRequestBean request = new SDKRequestBean();
        request.mSdkProtoHeader = header;
        return request;
    }

    public byte[] encode(SDKRequestBean request) {
        String json = new Gson().toJson(request);
        if (request.mUploadDataRequest != null) {
            // Only upload requests are reshaped. A null from formatUploadData or mergeRecords
            // keeps the previous JSON. Merging works on the table form when one was produced.
            String table = ConfigHelper.formatUploadData(json);
            if (table != null) {
                json = table;
            }
            if (AgentConfig.getInstance().isMergeEnabled()) {
                String merged = ActivityMonitor.mergeRecords(json);
                if (merged != null) {
                    json = merged;
                }
            }
        }
        try {
            // The catch turns any failure into null, and post sends nothing for a null body.
            return json.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the queued uploads oldest first to the data server; each one leaves the queue once
     * the server answered it. Returns the last answer, or null when nothing got through.
     */
    public SDKResponseBean send(Queue<UploadPayload> queue) {
        String url = agentContext.getConfigResponse().getResultAddress();
        SDKResponseBean last = null;
        UploadPayload payload;
        // A payload leaves the queue only after a non-null answer, because of peek followed by
        // remove. The first failure stops the loop and keeps that payload and all later ones
        // queued. A null URL therefore sends nothing and removes nothing.
        while ((payload = queue.peek()) != null) {
            SDKResponseBean response = post(url, payload.getPayload());
            if (response == null) {
                break;
            }
            queue.remove(payload);
            last = response;
        }
        return last;
    }

    /**
     * One POST; null on a network error, a non-2xx status or an unreadable reply.
     */
    SDKResponseBean post(String address, byte[] body) {
        if (address == null || body == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // 10 s for connecting and another 10 s for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Host", url.getHost());
            connection.setRequestProperty("ProtoType", "json");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (AgentConfig.getInstance().isGzipEnabled()) {
                // The body is compressed before it is written. The server learns of it only
                // through the Br- headers, not the standard Content-Encoding. The reply is
                // decompressed only when its Br-Content-Encoding is gzip.
                body = ConfigHelper.gzipCompress(body);
                connection.setRequestProperty("Br-Accept-Encoding", "gzip");
                connection.setRequestProperty("Br-Content-Encoding", "gzip");
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                // The stream is closed even when the write fails; the exception still reaches the
                // outer catch.
                FileUtil.closeQuietly(out);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                logger.warn("BRAgent request to " + address + " answered " + code);
                return null;
            }
            byte[] reply = readAll(connection.getInputStream());
            if ("gzip".equals(connection.getHeaderField("Br-Content-Encoding"))) {
                reply = ConfigHelper.gzipDecompress(reply);
            }
            return new Gson().fromJson(new String(reply, "UTF-8"), SDKResponseBean.class);
        } catch (Exception e) {
            logger.error("BRAgent request to " + address + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or an
                // exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and closes the stream in every case.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            FileUtil.closeQuietly(in);
        }
        return bytes.toByteArray();
    }
}
