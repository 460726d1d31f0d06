// Stand-in for FlycoDialog's com.flyco.dialog.listener.OnOperItemClickL (not served by Maven
// Central): told which entry of an action sheet was picked.
package com.flyco.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
