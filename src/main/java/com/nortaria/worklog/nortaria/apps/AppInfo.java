/*
 * Immutable holder for one related-apps entry. The constructor sets all five fields and the class
 * only reads them back, so an entry never changes after it is built. The icon is kept as a name,
 * not a resource id.
 */
package com.nortaria.worklog.nortaria.apps;

/**
 * One row of the related-apps list; the link is a web address when isUrl is true, else a package id.
 */
public class AppInfo {
    private String name;
    private String description;
    private String iconName;
    private String link;
    private boolean isUrl;

    public AppInfo(String name, String description, String iconName, String link, boolean isUrl) {
        this.name = name;
        this.description = description;
        this.iconName = iconName;
        this.link = link;
        this.isUrl = isUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconName() {
        return iconName;
    }

    public String getLink() {
        return link;
    }

    public boolean isUrl() {
        return isUrl;
    }
}
