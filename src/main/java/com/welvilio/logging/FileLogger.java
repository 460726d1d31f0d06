/*
 * Writes timestamped, level-tagged lines to a single file opened at construction. It filters with
 * the same 1-to-5 level scheme as the Android logger. Every line is flushed at once, so the file
 * is current after each call.
 */
package com.welvilio.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger
  implements Logger
{
  /**
   * The default of 3 writes info, warn and errors. Debug appears only at 5.
   */
  private int level = 3;
  /**
   * The formatter and the Date are reused on every line. The write method resets the Date's time
   * before formatting.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private Date date = new Date();
  private final PrintWriter writer;

  public FileLogger(String filePathName)
  {
    File file = new File(filePathName);
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      // The stream is opened without append mode, so any earlier content of the file is replaced.
      this.writer = new PrintWriter(new FileOutputStream(filePathName));
    }
    catch (Exception e) {
      // Any failure here is rethrown unchecked, so a constructed logger always has an open writer.
      throw new RuntimeException(e);
    }
  }

  @Override
  public final void debug(String s)
  {
    if (this.level == 5)
      write("debug", s);
  }

  /**
   * Produces lines of the form "<timestamp> [warn] message".
   */
  private void write(String level, String message)
  {
    this.date.setTime(System.currentTimeMillis());
    try
    {
      this.writer.write(this.dateFormat.format(this.date) + " [" + level + "] " + message + "\n");
      this.writer.flush(); } catch (Throwable t) {
      // If building or writing the line throws, the exception's message is written in place of the
      // original text, at the same level.
      t.printStackTrace();
      this.writer.write(this.dateFormat.format(this.date) + " [" + level + "] " + t.getMessage() + "\n");
      this.writer.flush();
    }
  }

  @Override
  public final void info(String s)
  {
    if (this.level >= 3)
      write("info", s);
  }

  @Override
  public final void infoDhx(String s)
  {
    // Both tagged info variants are written as plain info lines, with no tag.
    if (this.level >= 3)
      write("info", s);
  }

  @Override
  public final void infoBfc(String s)
  {
    if (this.level >= 3)
      write("info", s);
  }

  @Override
  public final void warn(String s)
  {
    if (this.level >= 2)
      write("warn", s);
  }

  @Override
  public final void severe(String s)
  {
    if (this.level > 0)
      write("error", s);
  }

  @Override
  public final void error(String s, Throwable t)
  {
    if (this.level > 0) {
      write("error", s);
      // The stack trace goes into the same file right after the error line and is flushed with it.
      t.printStackTrace(this.writer);
      this.writer.flush();
    }
  }

  @Override
  public final void setLevel(int level)
  {
    if ((level > 5) || (level <= 0)) {
      throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
    }
    this.level = level;
  }
}
