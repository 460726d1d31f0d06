/*
 * Callback through which a calculated margin result is shown as text.
 */
package com.sellalia.moni.bzj;

public interface ResultDisplay {

    void setBzjText(String content);
}
