/*
 * Download list entry for an application that adds four strings, an entity label and name and an
 * entity blob label and name, to the title, progress and description kept by DownloadItem. Each
 * constructor passes its leading arguments to the matching DownloadItem constructor and then
 * stores the four entity strings; the getters and setters only read and replace them.
 */
package com.obrovio.core.adapter.items;

public class ApplicationDownloadItem extends DownloadItem {
    /**
     * All four entity fields start as empty strings, so the no-argument constructor leaves them
     * non-null until a setter stores something else.
     */
    String mEntityLabel = "";
    String mEntityName = "";
    String mEntityBlobLabel = "";
    String mEntityBlobName = "";

    public ApplicationDownloadItem(){super();}

    public ApplicationDownloadItem(String title, int progress, String entityLabel, String entityName, String entityBlobLabel, String entityBlobName) {
        super(title, progress);
        mEntityLabel = entityLabel;
        mEntityName = entityName;
        mEntityBlobLabel = entityBlobLabel;
        mEntityBlobName = entityBlobName;
    }

    public ApplicationDownloadItem(String itemTitle, String title, int progress, String entityLabel, String entityName, String entityBlobLabel, String entityBlobName) {
        super(itemTitle, title, progress);
        mEntityLabel = entityLabel;
        mEntityName = entityName;
        mEntityBlobLabel = entityBlobLabel;
        mEntityBlobName = entityBlobName;
    }

    public ApplicationDownloadItem(String title, String entityLabel, String entityName, String entityBlobLabel, String entityBlobName) {
        super(title);
        mEntityLabel = entityLabel;
        mEntityName = entityName;
        mEntityBlobLabel = entityBlobLabel;
        mEntityBlobName = entityBlobName;
    }

    /**
     * With six strings this constructor binds and the second string goes to the description; with
     * five strings the constructor above binds instead, and its second string becomes the entity
     * label.
     */
    public ApplicationDownloadItem(String title, String description, String entityLabel, String entityName, String entityBlobLabel, String entityBlobName) {
        super(title, description);
        mEntityLabel = entityLabel;
        mEntityName = entityName;
        mEntityBlobLabel = entityBlobLabel;
        mEntityBlobName = entityBlobName;
    }

    public String getEntityLabel() {return mEntityLabel;}

    public void setEntityLabel(String entityLabel) {mEntityLabel = entityLabel;}

    public String getEntityBlobLabel() {return mEntityBlobLabel;}

    public void setEntityBlobLabel(String entityBlobLabel) {mEntityBlobLabel = entityBlobLabel;}

    public String getEntityName(){return mEntityName;}

    public void setEntityName(String entityName){mEntityName = entityName;}

    public String getEntityBlobName() {return mEntityBlobName;}

    public void setEntityBlobName(String entityBlobName) {mEntityBlobName = entityBlobName;}
}
