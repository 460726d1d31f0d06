/*
 * Measures the main thread's frame rate in one-second windows through a Choreographer callback
 * that posts itself again on every frame. It queues a sample for each window that dropped enough
 * frames. Each doFrame compares this frame's time with the last one and counts gaps over 16.6 ms
 * as dropped frames. At each window boundary it either queues an FpsBean holding 60 minus the
 * dropped count or discards the window. FpsLagModule polls the shared queue. startListening and
 * stop post their callback changes to the main looper, and both doFrame and stop's removal lock
 * the queue.
 */
package com.welvilio.fps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class FpsMonitor implements Choreographer.FrameCallback {
	  /**
	   * Zero means no frame has been seen yet, so the first doFrame only records the times.
	   */
	  private long lastFrameNanos = 0;
	  private long frameNanos = 0;
	  private long windowStartMs = 0;
	  private long nowMs = 0;
	  /**
	   * Frames dropped so far in the current window.
	   */
	  private int lagCount = 0;
	 
	  /**
	   * Shared with FpsLagModule, which polls from the head; it is also the lock that doFrame
	   * holds.
	   */
	  Queue<FpsBean> queue = null;

	@Override
	public final void doFrame(long frameTimeNanos) {

		synchronized (queue) {
			if (lastFrameNanos == 0) {
					lastFrameNanos = frameTimeNanos;
					windowStartMs = AgentConfig.getUptimeMs();
				} else{
					nowMs = AgentConfig.getUptimeMs();	
					frameNanos = frameTimeNanos;
					long frameSpeed = frameNanos - lastFrameNanos;
					long diff = nowMs - windowStartMs;
					// The conversion truncates to whole ms, so a 16.9 ms gap becomes 16 and counts
					// as no drop.
					long frameSpeedMs = TimeUnit.MILLISECONDS.convert(frameSpeed, TimeUnit.NANOSECONDS);
					// frames longer than 16.6 ms count as dropped; one result is produced per second
					if(diff < 1000)
					{
						// For example, a 50 ms gap adds 50 / 16.6 = 3.01, truncated to 3 dropped
						// frames.
						if(frameSpeedMs > 16.6f)
							lagCount += (int)(frameSpeedMs / 16.6f);
						lastFrameNanos = frameNanos;
					}
					else{
					
						// The window has run past 1000 ms by overshootMs, so only the part of this
						// gap inside the window is counted. For example, a 40 ms gap with diff
						// 1015 counts 25 ms, which is one dropped frame.
						long overshootMs = diff - 1000;
						float realSpeedMs = frameSpeedMs - overshootMs;
						if(realSpeedMs > 16.6f)
							lagCount	+= (int)(realSpeedMs / 16.6f);
						// This equals the old window start plus 1000, so the windows stay back to
						// back.
						windowStartMs = nowMs - overshootMs;
						
						// Moves the last-frame time back by the overshoot in ns, so the next gap
						// includes the overshoot and it is counted in the new window.
						lastFrameNanos = (long) (frameNanos - overshootMs * Math.pow(10, 6));			
				
						// A window is kept only if at least 60 - fpsLimit frames dropped, which is
						// 20 at the default of 40. Capping at 60 keeps the stored FPS at 0 or
						// more; for example, 25 dropped frames store 35.
						if(lagCount >= 60 - AgentConfig.getInstance().getFpsLimit())
						{
							if(lagCount >= 60)
							{
								lagCount = 60;
							}
							// The timestamp is the new window start in µs, which is the end of the
							// window just measured.
							FpsBean fpsBean = new FpsBean(this, windowStartMs * 1000, (60 - lagCount));
							queue.add(fpsBean);
						}
						// Reset for kept and discarded windows alike, so each window counts from
						// zero.
						lagCount = 0;
					}
				}			

			//add for next always
			Choreographer.getInstance().postFrameCallback(this);
		}
	}
	
    /**
     * The frames measured are the main thread's, so the callback goes to its Choreographer, from
     * whichever thread starts the monitor; a second start leaves one callback.
     */
    public static boolean startListening()
    {
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
    		@Override
    		public void run() {
    			Choreographer.getInstance().removeFrameCallback(FpsMonitorHolder.instance);
    			Choreographer.getInstance().postFrameCallback(FpsMonitorHolder.instance);
    		}
    	});
    	return true;
    }
    /**
     * Removes the singleton's callback on the main looper; any error is logged.
     */
    public final boolean stop()
    {
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
    		@Override
    		public void run() {
    			try{
    				synchronized (queue) {
    					Choreographer.getInstance().removeFrameCallback(FpsMonitorHolder.instance);
    				}
    			}catch(Throwable t)
    			{
    				LogManager.getDelegate().error("stop fps listening error", t);
    			}
    		}
    	});
    	return true;
    }
     
	/**
	 * The holder class builds the instance when it first loads, so every caller gets the same
	 * monitor and queue.
	 */
	static FpsMonitor getInstance()
	{
		return FpsMonitorHolder.instance;
	}

	 FpsMonitor(byte b){
		 this();
	 }
	 
	 /**
	  * Creates the queue before any callback can run, because doFrame and stop lock on it.
	  */
	 private FpsMonitor(){
		 queue = new ConcurrentLinkedQueue<FpsBean>();
	 }

}
