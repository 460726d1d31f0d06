/*
 * Contract for a protocol client: callbacks for decoded packets and record tables keyed by main
 * and child type, a send entry carrying page and function ids, and an Android Handler slot.
 */
package com.sellalia.common.net.frame;

import android.os.Handler;

import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;

public interface MessageListener {
    int handlePacket(int mainType, int childType, RecordTable2 packet);
    int handleMdbf(int mainType, int childType, RecordTable mdbf);
    int sendBytes(byte[] bytes, int pageId, int functionId);

    void setHandler(Handler handler);
    Handler getHandler();
}
