/*
 * Runs on the NetAddressWorker thread and takes the URL (1) and URI (2) messages that
 * InteractCollector posts from the main thread. It encodes the address through RequestUrlCache
 * with the uptime offset captured at the original call, then records the span with recordWithInfo.
 * Other message codes are ignored.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.net.RequestUrlCache;

import java.net.URI;
import java.net.URL;

final class NetAddressHandler extends Handler
{
  NetAddressHandler(NetAddressWorker worker, Looper looper)
  {
    super(looper);
  }

  @Override
  public final void handleMessage(Message msg)
  {
    if (msg.what == 1) {
      URL url = (URL)msg.obj;
      Bundle data = msg.getData();
      // If the key is missing, the time defaults to 0.
      long time = data.getLong("time", 0L);
      String encoded = RequestUrlCache.getInstance().encodeUrl(url, time);
      String interact = data.getString("interact");
      String method = data.getString("method");
      InteractCollector.recordWithInfo(interact, method, encoded);
      return;
    }
    if (msg.what == 2) {
      URI uri = (URI)msg.obj;
      Bundle data = msg.getData();
      long time = data.getLong("time", 0L);
      String encoded = RequestUrlCache.getInstance().encodeUri(uri, time);
      String interact = data.getString("interact");
      String method = data.getString("method");
      InteractCollector.recordWithInfo(interact, method, encoded);
    }
  }
}
