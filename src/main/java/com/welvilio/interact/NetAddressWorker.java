/*
 * Owns a background HandlerThread that moves URL and URI encoding off the main thread. The thread
 * starts in the constructor, and if that fails, the handler stays null. post forwards a message
 * only while the thread is alive. quit stops the thread and drops the reference, after which every
 * post is discarded.
 */
package com.welvilio.interact;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.logging.Logger;
import com.welvilio.logging.LogManager;

public class NetAddressWorker
{
  private HandlerThread handlerThread = null;
  private Handler handler = null;
  private Logger logger = null;

  NetAddressWorker(byte unused)
  {
    this();
  }

  private NetAddressWorker()
  {
    this.handlerThread = new HandlerThread("INetAddressHandlerThread");
    this.logger = LogManager.getDelegate();
    try {
      if (!this.handlerThread.isAlive()) {
        this.handlerThread.start();
        this.handler = new NetAddressHandler(this, this.handlerThread.getLooper());
      }
    } catch (Throwable e) {
      this.logger.error("INetAddressHandlerThread startHandlerThread", e);
    }
  }

  public final void post(Message msg)
  {
    if ((this.handler == null) || (this.handler.getLooper() == null) || (this.handlerThread == null) || (!this.handlerThread.isAlive()))
      return;
    this.handler.sendMessage(msg);
  }

  public final void quit()
  {
    if (this.handlerThread != null) {
      this.handlerThread.quit();
      this.handlerThread = null;
    }
  }
}
