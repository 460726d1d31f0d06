/*
 * Decides whether the host of an HTTPS crash-upload connection is accepted. verify first asks the
 * uploader whether to use the platform default verifier alone. Otherwise it logs the session's
 * peer host and rejects it when it is null or contains a fixed marker string. Any other host is
 * passed to the platform default verifier.
 */
package com.welvilio.agent.android.comm.upload;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.welvilio.logging.LogManager;

final class PeerHostnameVerifier implements HostnameVerifier {

    private CrashUploader uploader;

    PeerHostnameVerifier(CrashUploader crashUploader) {
        this.uploader = crashUploader;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        if (this.uploader.useDefaultHostnameVerifier()) {
            HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            return defaultHostnameVerifier.verify(hostname, session);
        }
        String peerHost = session.getPeerHost();
        if (peerHost != null) {
            LogManager.getDelegate().info("peerHost : " + peerHost);
        }
        if (peerHost == null || peerHost.contains("317844B0CDB0A832")) {
            return false;
        } else {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
