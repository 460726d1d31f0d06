/*
 * Adds no members to BaseRecord; AccountEntry and SettingItem get the base fields through it.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

public class RecordEntry extends BaseRecord implements Serializable {

}
