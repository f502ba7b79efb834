package flipboard.model;

import java.util.List;

/**
 * An entry of a content drawer list: an account, a service, a section, a folder or a header.
 * getItemType tells which (2 account, 3 folder, 4 section, 5 service, 6 header).
 */
public interface ContentDrawerListItem {
    String getName();

    String getDescription();

    String getIcon();

    boolean isVerified();

    String getTitle();

    String getTitleSuffix();

    void setTitle(String title);

    boolean hideImageURL();

    int getUnreadCount();

    String getService();

    boolean isDisabled();

    boolean isFolder();

    List<ContentDrawerListItem> getChildren();

    boolean isInvisible();

    void setIsInvisible(boolean invisible);

    boolean canEdit();

    int getItemType();

    /**
     * The position at which a paged list added the entry; entries that keep no index ignore it.
     */
    default void setSectionIndex(int index) {
    }
}
