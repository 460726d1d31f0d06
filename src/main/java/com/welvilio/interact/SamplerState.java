/*
 * Tracks whether the sampling loop may run and holds CPU and memory samples in a concurrent queue
 * that InteractCollector drains. State 2 means running, 1 means paused and 3 means stopped; the
 * initial 0 also counts as not running.
 */
package com.welvilio.interact;

import android.os.SystemClock;

import com.welvilio.core.AgentConfig;
import com.welvilio.devicestate.DeviceMonitor;
import com.welvilio.logging.Logger;
import com.welvilio.logging.LogManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class SamplerState
{
  private char state = '\000';
  private long timeoutSeconds = 60000L;
  private Logger logger = null;
  boolean enabled = false;
  long prevTimestamp;
  private Queue<SampleRecord> records;

  SamplerState() { 
    this.logger = LogManager.getDelegate();
    this.records = new ConcurrentLinkedQueue();
  }

  public final long getTimeoutMs() {
    // The field already holds milliseconds, so it is returned as is.
    return this.timeoutSeconds;
  }

  public final Queue<SampleRecord> getSampleQueue() {
    return this.records;
  }

  /**
   * Example: with prevTimestamp 1000, a last-method time of 1200 and now 1500, the gap since the
   * last method is 300 ms, within the 500 ms limit. The gap since prevTimestamp is 500, within the
   * limit, so a sample is added and the method returns true. At now 1800, the gap since the last
   * method is 600, so the state becomes 3 and it returns false. When sampling is disabled or the
   * last-method time is 0, the state is unchanged, so the loop can keep running without adding
   * samples.
   */
  public final boolean sampleIfNeeded() {
    if (this.enabled) {
      long lastTimestamp = MetaMethod.getLastMethodTimestamp();
      long now = SystemClock.uptimeMillis();
      if (lastTimestamp > 0L) {
        if (prevTimestamp > lastTimestamp) {
          if (now - prevTimestamp > 500L) {
            logger.severe("current - PTstamp > 500");
            state = 3;
          }
        }
        else if (now - lastTimestamp > 500L) {
          logger.severe("current - MTstamp > 500");
          state = 3;
        } else if (now - prevTimestamp > timeoutSeconds) {
          logger.severe("current - PTstamp > " + this.timeoutSeconds);
          state = 3;
        } else {
          this.records.add(createSample(SystemClock.uptimeMillis()));
          state = 2;
        }
      }
    }
    return this.state == 2;
  }

  /**
   * Called for kind 0 span openings whether or not sampling is enabled.
   */
  public final void addSample(long time) {
    this.records.add(createSample(time));
  }

  private SampleRecord createSample(long time) {
    SampleRecord sampleRecord = new SampleRecord(this);

    sampleRecord.cpu = DeviceMonitor.getAppCpu();
    sampleRecord.memory = DeviceMonitor.getAppMemory();
    sampleRecord.startTime = AgentConfig.toUptimeUs(time);
    return sampleRecord;
  }

  public final boolean isRunning() {
    return this.state == 2;
  }

  public final void markActive() {
    this.state = 2;
  }

  public final void resumeSampling() {
    this.state = 2;
  }

  public final void pauseSampling() {
    this.state = 1;
  }
}
