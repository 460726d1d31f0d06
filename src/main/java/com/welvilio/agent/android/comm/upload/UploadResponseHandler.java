/*
 * Records the server's upload reply and acts on its tracing switch. handleResponse caches the
 * bean, copies its code and flag, and stores the code in AgentConfig. It then either cancels the
 * executor's pending check and shows a tracing-off message, or shows a success message.
 * reprocessResponse replays the cached bean through the same path, and the getters expose the last
 * recorded state.
 */
package com.welvilio.agent.android.comm.upload;

import com.welvilio.agent.android.comm.transfer.UploadDataResponseBean;
import com.welvilio.agent.android.util.MessageUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

/**
 * UploadResponseHandler 处理UploadDataResponseBean回复信息
 */
public final class UploadResponseHandler {
    private UploadDataResponseBean responseBean; // The bean dealed with.
    private int responseCode;
    private boolean received;
    /**
     * Tracing is assumed on until a reply says otherwise.
     */
    private boolean needTrace;
    private UploadExecutor listener;
    private Logger logger;

    UploadResponseHandler(UploadExecutor listener) {
        logger = LogManager.getDelegate();
        this.needTrace = true;
        this.received = false;
        this.listener = listener;
    }

    // 收到回复，并进行处理
    public final void handleResponse(UploadDataResponseBean response) {
        // 缓存bean，利于二次利用
        responseBean = response;

        // The response must not be null, because its fields are read directly. received is set
        // before the trace check, so hasResponse is true even when tracing is switched off.
        received = true;
        needTrace = response.mNeedTrace;
        responseCode = response.mResponseCode;

        // 记录回复码
        AgentConfig.setResponseCode(responseCode);

        // 如果后台关闭采集开关，及时在log中提醒
        if (!needTrace) {
            // The pending check is cancelled only on this tracing-off path, before the early
            // return.
            listener.cancelPendingCheck();
            AgentConfig.logger.info("No need to trace from Upload");
            logger.info("No need to trace from Upload");
            String message = "数据返回采集数据开关为false\nappkey为:" + AgentConfig.getInstance().getAppKey() + "\nconfig地址为:"
                    + AgentConfig.getInstance().getConfigUrl() + "\nupload地址为:"
                    + AgentConfig.getInstance().getUploadUrl();
            MessageUtil.show(message);

            return;
        }
        AgentConfig.logger.debug("UR OK");

        String message = "数据上传成功" + "\nappkey为:" + AgentConfig.getInstance().getAppKey() + "\nconfig地址为:"
                + AgentConfig.getInstance().getConfigUrl() + "\nupload地址为:" + AgentConfig.getInstance().getUploadUrl();
        MessageUtil.show(message);

    }

    /**
     * 重新处理已缓存的回复
     */
    public final void reprocessResponse() {
        // 没有缓存的回复时直接返回
        if (responseBean == null)
            return;

        // Replays the whole path, so the response code is stored again and the message is shown
        // again.
        handleResponse(responseBean);
    }

    // 获取是否需要采集数据
    public final boolean isNeedTrace() {
        return needTrace;
    }

    // 获取回复码
    public final int getResponseCode() {
        return responseCode;
    }

    public final boolean hasResponse() {
        return received;
    }

    public final String toString() {
        return "UploadDataResponse { " + "responseCode='" + responseCode + "', " + "needTrace='" + needTrace + "'" + " }";
    }
}
