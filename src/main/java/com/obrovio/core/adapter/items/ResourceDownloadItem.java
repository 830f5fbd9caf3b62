/*
 * Download list entry for a resource that adds a resource label and name to the fields kept by
 * DownloadItem; each constructor hands its leading arguments to the matching DownloadItem
 * constructor and then stores the two resource strings.
 */
package com.obrovio.core.adapter.items;

public class ResourceDownloadItem extends DownloadItem {

    String mResourceLabel = "";
    String mResourceName = "";

    public ResourceDownloadItem(){super();}

    public ResourceDownloadItem(String title, int progress, String resourceLabel, String resourceName) {
        super(title, progress);
        mResourceLabel = resourceLabel;
        mResourceName = resourceName;
    }

    public ResourceDownloadItem(String itemTitle, String title, int progress, String resourceLabel, String resourceName) {
        super(itemTitle, title, progress);
        mResourceLabel = resourceLabel;
        mResourceName = resourceName;
    }

    public ResourceDownloadItem(String title, String resourceLabel, String resourceName) {
        super(title);
        mResourceLabel = resourceLabel;
        mResourceName = resourceName;
    }

    /**
     * With four strings the second one goes to the description; with three strings the constructor
     * above binds instead, and its second string is the resource label.
     */
    public ResourceDownloadItem(String title, String description, String resourceLabel, String resourceName) {
        super(title, description);
        mResourceLabel = resourceLabel;
        mResourceName = resourceName;
    }

    public String getResourceLabel() {return mResourceLabel;}

    public void setResourceLabel(String resourceLabel) {mResourceLabel = resourceLabel;}

    public String getResourceName(){return mResourceName;}

    public void setResourceName(String resourceName){mResourceName = resourceName;}

}
