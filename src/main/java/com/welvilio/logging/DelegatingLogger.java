/*
 * Forwards each log call to a replaceable target logger that starts out discarding everything.
 * Callers keep one stable instance while the real output is installed later.
 */
package com.welvilio.logging;

public final class DelegatingLogger
  implements Logger
{
  /**
   * Starts as a no-op, so messages logged before a target is set are dropped.
   */
  private Logger delegate = new NoOpLogger();

  public final void setDelegate(Logger delegate)
  {
    // The swap and every forwarded call lock the same monitor, so a call never runs against a
    // half-replaced target, and a slow target makes other logging threads wait.
    synchronized (this)
    {
      this.delegate = delegate;
    }
  }

  @Override
  public final void debug(String s)
  {
    synchronized (this) {
      this.delegate.debug(s);
    }
  }

  @Override
  public final void info(String s)
  {
    synchronized (this) {
      this.delegate.info(s);
    }
  }

  @Override
  public final void infoDhx(String s)
  {
    synchronized (this) {
      this.delegate.info(s);
    }
  }

  @Override
  public final void infoBfc(String s)
  {
    synchronized (this) {
      this.delegate.info(s);
    }
  }

  @Override
  public final void warn(String s)
  {
    synchronized (this) {
      this.delegate.warn(s);
    }
  }

  @Override
  public final void severe(String s)
  {
    synchronized (this) {
      this.delegate.severe(s);
    }
  }

  @Override
  public final void error(String s, Throwable t)
  {
    synchronized (this) {
      this.delegate.error(s, t);
    }
  }

  @Override
  public final void setLevel(int level)
  {
    synchronized (this) {
      this.delegate.setLevel(level);
    }
  }
}
