/*
 * Plain holder for a title, a subtitle and a list of PriceLevel entries.
 */
package com.sellalia.zhdc.ui.dialog;

import java.util.List;

public class SectionInfo {
    public String title;
    public String subtitle;
    public List<PriceLevel> details;
}
