/*
 * Holds one process-wide delegating logger. Setting a target redirects output for every caller
 * that already holds it.
 */
package com.welvilio.logging;

public final class LogManager
{
  private static DelegatingLogger delegate = new DelegatingLogger();

  public static Logger getDelegate()
  {
    return delegate;
  }

  public static void setDelegate(Logger delegate)
  {
    LogManager.delegate.setDelegate(delegate);
  }
}
