/*
 * The contract shared by the Android, file, delegating and no-op loggers: a level setter and
 * message methods from debug to error.
 */
package com.welvilio.logging;

public interface Logger {
  abstract void setLevel(int level);

  abstract void debug(String msg);

  abstract void error(String msg, Throwable t);

  abstract void info(String msg);

  abstract void infoDhx(String msg);

  abstract void infoBfc(String msg);

  abstract void warn(String msg);

  abstract void severe(String msg);
}
