package com.welvilio.config;

import static org.junit.Assert.assertEquals;


import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.UserTrack;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.UploadDataBean;
import com.welvilio.agent.android.comm.transfer.UploadDataRequestBean;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.json.JSONArray;
import com.welvilio.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The upload body: lists of records become tables (header row of keys, then one row per record),
 * and with data merge on, the records of one request become one, each table keeping one header.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportEncodeTest {

    private static UploadDataBean record(String url, long monitorTime) {
        NetResultBean net = new NetResultBean();
        net.mRequestUrl = url;
        net.mErrorId = 200;
        net.mNetStateInfo = new NetStateInfoBean();
        UploadDataBean data = new UploadDataBean();
        data.mStatmainId = "stat-1";
        data.mMonitorTime = monitorTime;
        data.mNetResult = new ArrayList<NetResultBean>(Arrays.asList(net));
        return data;
    }

    private static JSONArray encode(UploadDataBean... records) throws Exception {
        Transport transport = new Transport(new AgentContext(new AgentImpl(RuntimeEnvironment.getApplication())));
        SDKRequestBean request = new SDKRequestBean();
        request.mUploadDataRequest = new UploadDataRequestBean();
        request.mUploadDataRequest.mUploadDatas = Arrays.asList(records);
        return new JSONObject(new String(transport.encode(request), "UTF-8")).getJSONObject("udr").getJSONArray("d");
    }

    @Test
    public void recordListsBecomeTables() throws Exception {
        UploadDataBean data = record("http://127.0.0.1:17002/quote", 5000);
        CrashLogBean crash = new CrashLogBean();
        UserTrack track = new UserTrack(1);
        track.activityName = "MainActivity";
        track.stavingTime = "1200";
        crash.mUserTrack = new UserTrack[] { track };
        data.mCrashLog = crash;

        JSONObject d = encode(data).getJSONObject(0);
        JSONArray nr = d.getJSONArray("nr");
        assertEquals(2, nr.length());
        assertEquals(NetResultBean.KEYS.length, nr.getJSONArray(0).length());
        assertEquals("ru", nr.getJSONArray(0).getString(0));
        assertEquals("http://127.0.0.1:17002/quote", nr.getJSONArray(1).getString(0));
        assertEquals(200, nr.getJSONArray(1).getInt(Arrays.asList(NetResultBean.KEYS).indexOf("ei")));
        JSONArray ut = d.getJSONObject("ci").getJSONArray("ut");
        assertEquals("an", ut.getJSONArray(0).getString(0));
        assertEquals("MainActivity", ut.getJSONArray(1).getString(0));
        assertEquals("1200", ut.getJSONArray(1).getString(3));
    }

    @Test
    public void mergeKeepsOneHeaderAndTheLastMonitorTime() throws Exception {
        AgentConfig.getInstance().setMergeEnabled(true);
        try {
            JSONArray d = encode(record("http://a/1", 1000), record("http://a/2", 2000));
            assertEquals(1, d.length());
            JSONArray nr = d.getJSONObject(0).getJSONArray("nr");
            assertEquals(3, nr.length());
            assertEquals("ru", nr.getJSONArray(0).getString(0));
            assertEquals("http://a/1", nr.getJSONArray(1).getString(0));
            assertEquals("http://a/2", nr.getJSONArray(2).getString(0));
            assertEquals(2000, d.getJSONObject(0).getLong("mt"));
        } finally {
            AgentConfig.getInstance().setMergeEnabled(false);
        }
    }
}
