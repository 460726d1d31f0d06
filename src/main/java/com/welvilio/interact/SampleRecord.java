/*
 * One CPU and memory reading, with its time in uptime microseconds.
 */
package com.welvilio.interact;

public final class SampleRecord
{
  float cpu;
  float memory;
  long startTime;

  public SampleRecord(SamplerState owner) {}
}
