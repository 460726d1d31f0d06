// Stand-in for FlycoDialog's com.flyco.dialog.entity.DialogMenuItem (not served by Maven
// Central): one entry of an action sheet, a name and an optional icon.
package com.flyco.dialog.entity;

public class DialogMenuItem {

    public String operName;
    public int resId;

    public DialogMenuItem(String operName, int resId) {
        this.operName = operName;
        this.resId = resId;
    }
}
