/*
 * Gives drawer entries that come from configuration files their ContentDrawerListItem behaviour
 * from parsed fields. Name and title both read the title field. The title suffix, unread count and
 * the disabled, folder, editable and image-hiding flags return fixed defaults. Subclasses only
 * have to supply getItemType. invisible and sectionIndex are marked transient and hold state the
 * app sets at runtime rather than parsed data.
 */
package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * The common part of the content drawer entries that come from configuration files.
 */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    public String service;
    public boolean verified;
    public List<ContentDrawerListItem> children;
    public transient boolean invisible;
    /**
     * Stores the position passed to setSectionIndex. The interface's default ignores that call, so
     * only entries built on this base keep the index.
     */
    public transient int sectionIndex;

    @Override
    public String getName() {
        // getName and getTitle return the same field, so setTitle changes both.
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return children;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public void setSectionIndex(int index) {
        sectionIndex = index;
    }
}
