/*
 * Runs on the controller's worker looper. Message 0 reads a MetaMethod and time to open a span,
 * and message 1 reads a key and time to close one. Message 2 runs one sampling step, and message 3
 * removes pending step messages so the loop stops. A missing time reads as 0, which the controller
 * replaces with the current uptime. Other codes are ignored.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class InteractMessageHandler extends Handler
{
  private InteractController controller = null;

  InteractMessageHandler(InteractController owner, Looper looper)
  {
    super(looper);
    this.controller = owner;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    Bundle data;
    long timeMs;
    MetaMethod methodInfo;
    switch (msg.what) {
    case 0:
      data = msg.getData();
      if (data != null) {
        timeMs = data.getLong("mmTimeMs");
        methodInfo = (MetaMethod)data.getParcelable("metaMethod");
        this.controller.startMetaMethod(timeMs, methodInfo);
      }

      break;
    case 1:
      data = msg.getData();
      if (data != null) {
        timeMs = data.getLong("mmTimeMs");
        String key = data.getString("mmKey");
        this.controller.endMetaMethod(timeMs, key);
      }

      break;
    case 2:
      this.controller.handleSample();
      break;
    case 3:
      removeMessages(2);
    }
  }
}
