package com.sellalia.common.bean;

/**
 * An entry of EntryList; no code reads or writes its fields.
 */
public class EntryItem {
}
