/*
 * Discards every message and ignores level changes. It is the initial target of the delegating
 * logger, so logging stays silent until a real logger is installed.
 */
package com.welvilio.logging;

public final class NoOpLogger
  implements Logger
{
  @Override
  public final void setLevel(int level)
  {
  }

  @Override
  public final void debug(String s)
  {
  }

  @Override
  public final void error(String s, Throwable t)
  {
  }

  @Override
  public final void info(String s)
  {
  }

  @Override
  public final void infoDhx(String s)
  {
  }

  @Override
  public final void infoBfc(String s)
  {
  }

  @Override
  public final void warn(String s)
  {
  }

  @Override
  public final void severe(String s)
  {
  }
}
