/*
 * Carries one subtitle-bar tab: its display name, the config section that holds its sub-entries, a
 * type key that chooses the quote request, and selected, which is 1 for the chosen tab.
 */
package com.sellalia.stockmarket;

public class StockItem {
    String section;
    String name;
    String type;
    int selected;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

}
