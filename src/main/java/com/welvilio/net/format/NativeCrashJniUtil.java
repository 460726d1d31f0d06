/*
 * Records method@object pairs, with a fixed suffix, as tracked user actions, and passes crash
 * messages to the native crash reporter.
 */
package com.welvilio.net.format;

import com.welvilio.action.UserActionTracker;
import com.welvilio.crash.NativeCrashReporter;

public class NativeCrashJniUtil {

    public void addCrashTrace(String method,String object) {
        UserActionTracker.getInstance().trackAction(method+"@"+object+"(自定义)");
    }

    public void throwNativeCrash(String msg) {
        NativeCrashReporter.getInstance().reportCrash(msg);
    }

}
