/*
 * Sends messages to the Android system log only while the AgentConfig logging switch is on, then
 * filters them by a numeric level. All messages share one tag except the two tagged info variants.
 */
package com.welvilio.logging;

import android.util.Log;

import com.welvilio.core.AgentConfig;

public final class AndroidLogger
  implements Logger
{
  /**
   * Valid levels are 1 to 5. The default of 3 lets info, warn and errors through but holds back
   * debug.
   */
  private int level = 3;

  @Override
  public final void debug(String s)
  {
    // The global switch is read on every call, so turning it off silences output at any level
    // without changing the level itself.
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    // Debug needs exactly 5. At level 4 it is still suppressed, while info passes because 4 >= 3.
    if (this.level == 5)
      Log.d("BRSDK-Agent", s);
  }

  @Override
  public final void info(String s)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level >= 3)
      Log.i("BRSDK-Agent", s);
  }

  @Override
  public final void infoDhx(String s)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level >= 3)
      Log.i("DHX", s);
  }

  @Override
  public final void infoBfc(String s)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level >= 3)
      Log.i("BFC", s);
  }

  @Override
  public final void warn(String s)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level >= 2)
      Log.w("BRSDK-Agent", s);
  }

  @Override
  public final void severe(String s)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level > 0)
      Log.e("BRSDK-Agent", s);
  }

  @Override
  public final void error(String s, Throwable t)
  {
    if(!AgentConfig.getInstance().isLogEnable())
    {
      return;
    }
    if (this.level > 0)
      Log.e("BRSDK-Agent", s, t);
  }

  @Override
  public final void setLevel(int level)
  {
    // Only 1 through 5 are accepted. Values such as 0 or 6 throw and leave the current level
    // unchanged.
    if ((level > 5) || (level <= 0)) {
      throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
    }
    this.level = level;
  }
}
