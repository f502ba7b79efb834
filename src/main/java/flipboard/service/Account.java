/*
 * Represents one linked service account of a user: its UserService descriptor plus a Meta of
 * tokens and sharing settings, exposed as a content-drawer item stored in the "accounts" table. An
 * account is built either from a descriptor or from a LocalStore row. In a row, a missing
 * descriptor blob marks an older layout whose meta map is read and saved again in the current
 * form. Most getters delegate to userService, and persistMeta hands the save to User.saveAccount
 * on a background thread.
 */
package flipboard.service;

import flipboard.json.BaseModel;
import flipboard.json.JsonUtil;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;

import java.util.List;
import java.util.Map;

public final class Account implements ContentDrawerListItem, SectionHolder {
    private final User user;
    public UserService userService;
    public Meta meta = new Meta();
    int accountId;

    /**
     * Per-account settings, stored as JSON in the metaData blob.
     */
    public static class Meta extends BaseModel {
        public String accessToken;
        public String refreshToken;

        public boolean isReadLaterService;

        public Map<String,Object> selectedShareTargets;

        // Used when persisting meta properties
        transient boolean modified;

        /**
         * Equality and hash use only isReadLaterService and selectedShareTargets, so two Meta
         * objects with different tokens compare equal; 7 and 79 are the mixing constants.
         */
        @Override
        public int hashCode() {
            int result = 7;
            result = 79 * result + ((isReadLaterService) ? 1 : 0);
            result = 79 * result + ((selectedShareTargets != null) ? selectedShareTargets.hashCode() : 0);

            return result;
        }

        @Override
        public boolean equals(Object that) {
            if (that instanceof Meta) {
                final Meta thatMeta = (Meta) that;
                return thatMeta.isReadLaterService == isReadLaterService &&
                        Utils.equal(thatMeta.selectedShareTargets, selectedShareTargets);
            }
            return false;
        }
    }

    public Account(User user, UserService descriptor) {
        this.user = user;
        this.userService = descriptor;
    }

    public Account(User user, UserService descriptor, boolean isReadLaterService) {
        this(user, descriptor);
        // A new Meta starts with the flag false, so a save is queued only when true is passed.
        if (meta.isReadLaterService != isReadLaterService) {
            meta.isReadLaterService = isReadLaterService;
            persistMeta();
        }
    }

    /**
     * Rebuilds an account from a stored row: the id column becomes the database ID, and the
     * descriptor blob is parsed as JSON.
     */
    public Account(User user, LocalStore localStore) {
        this(user, (UserService) null);
        accountId = localStore.getInt("id");
        byte[] encodedDescriptor = localStore.getBlob("descriptor");
        boolean hasDescriptor = encodedDescriptor != null;
        if (hasDescriptor) {
            userService = JsonUtil.fromBytes(encodedDescriptor, UserService.class);
        }
        if (userService == null) { // There may not have been a valid serialized descriptor in the local store.
            // The fallback descriptor takes the individual columns, and its remaining fields are
            // null, false or 0.
            userService = new UserService(localStore.getString("email"),
                    localStore.getString("name"),
                    localStore.getString("profile"),
                    null,
                    localStore.getString("screenName"),
                    localStore.getString("service"),
                    localStore.getString("serviceId"),
                    null,
                    null,
                    false,
                    0L,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null);
        }
        byte[] metaMapData = localStore.getBlob("metaData");
        // With a descriptor present, meta is read from its JSON blob, and the default empty Meta
        // stays when that blob is absent.
        if (hasDescriptor) {
            if (metaMapData != null) {
                meta = JsonUtil.fromBytes(metaMapData, Meta.class);
            }
        } else { // If we didn't have an encoded service descriptor in the accounts table we probably have a meta table needing migration.
            // Load the old-style meta map.
            LazyValueMap legacyMetaMap = new LazyValueMap(this);
            // For the old layout only the read-later flag (default false) and the share targets
            // are carried over from the legacy map; persistMeta then writes them back in the new
            // form.
            legacyMetaMap.loadFromBytes(metaMapData);

            meta.isReadLaterService = Utils.getBoolean(legacyMetaMap.getValues(), "isReadLaterService", false);
            meta.selectedShareTargets = Utils.getMap(legacyMetaMap.getValues(), "selectedShareTargets");

            // Trigger a persist to complete the equivalent of a schema migration.
            persistMeta();
        }
    }

    public UserService getUserService() {
        return userService;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * These accessors read and write userService directly, so the setters change the descriptor
     * object itself.
     */
    public String getUserId() {
        return userService.getUserid();
    }

    @Override
    public String getName() {
        return userService.getName();
    }

    public void setName(String name) {
        userService.setName(name);
    }

    @Override
    public String getDescription() {
        return userService.getScreenname();
    }

    public String getScreenName() {
        return userService.getScreenname();
    }

    public void setScreenName(String screenName) {
        userService.setScreenname(screenName);
    }

    public String getEmail() {
        return userService.getEmail();
    }

    @Override
    public String getIcon() {
        return userService.getProfileImageUrl();
    }

    public String getProfileImageUrl() {
        return userService.getProfileImageUrl();
    }

    public void setProfileImageUrl(String profileImageUrl) {
        userService.setProfileImageUrl(profileImageUrl);
    }

    public String getAvatar() {
        return userService.getProfileImageUrl();
    }

    public void setAvatar(String avatarUrl) {
        userService.setProfileImageUrl(avatarUrl);
    }

    /** The user's profile on the service. */
    public UserService getProfile() {
        return userService;
    }

    public List<Cookie> getCookies() {
        return userService.getCookies();
    }

    /**
     * The drawer-item answers here are fixed: never verified, no unread count, not disabled, not a
     * folder, no children, always visible, editable, item type 2.
     */
    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public int getDatabaseId() {
        return accountId;
    }

    @Override
    public String getTableName() {
        return "accounts";
    }

    /** Object Methods {@link #toString} {@link #equals(Object)} and {@link #hashCode()} manually implemented. */
    @Override
    public boolean equals(Object that) {
        // Two accounts are equal when their descriptors are equal and their metas match under
        // Meta.equals, so tokens are ignored; hashCode uses the same two fields with 5 and 41 as
        // constants.
        if (that instanceof Account) {
            final Account thatAccount = (Account) that;
            return userService.equals(thatAccount.userService) &&
                    Utils.equal(meta, thatAccount.meta);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 5;
        result = 41 * result + ((userService != null) ? userService.hashCode() : 0);
        result = 41 * result + ((meta != null) ? meta.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return Format.format("Account[%s:%s: %s: meta=%s]",
                userService.getService(),
                userService.getUserid(),
                userService.getScreenname(),
                meta);
    }
    /** End Object Methods */

    public boolean matchesServiceAndUserId(final String serviceName, final String serviceUserId) {
        // Returns false for any null argument; otherwise both must equal the descriptor's values
        // exactly.
        return (serviceName != null && serviceUserId != null)
                && serviceName.equals(userService.getService())
                && serviceUserId.equals(userService.getUserid());
    }

    public String getAccountKey() {
        // Service "ft" with user ID "42" gives "ft:42".
        return userService.getService() + ":" + userService.getUserid();
    }

    @Override
    public String getTitle() {
        return userService.getName();
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public void setTitle(String title) {
        // The title comes from the descriptor name, so setting one is refused with a
        // RuntimeException.
        throw new RuntimeException("Cannot set title on an account!");
    }

    public boolean hasSubscription() {
        // Only "nytimes" and "ft" report subscriptions; for them any level other than "none",
        // including null, counts.
        if ("nytimes".equals(userService.getService())) {
            return !"none".equals(userService.getSubscriptionLevel());
        } else if ("ft".equals(userService.getService())) {
            return !"none".equals(userService.getSubscriptionLevel());
        } else {
            return false;
        }
    }

    /**
     * Returns true if the account is fully subscribed.
     */
    public boolean isFullySubscribed() {
        // For "nytimes", "all" counts on any device; otherwise the level must match the device
        // class, "smartphone" on a phone and "tablet" elsewhere.
        if ("nytimes".equals(userService.getService())) {
            if (FlipboardManager.getInstanceStatic().isPhone()) {
                return "all".equals(userService.getSubscriptionLevel()) || "smartphone".equals(userService.getSubscriptionLevel());
            } else {
                return "all".equals(userService.getSubscriptionLevel()) || "tablet".equals(userService.getSubscriptionLevel());
            }
        } else if ("ft".equals(userService.getService())) {
            return "premium".equals(userService.getSubscriptionLevel());
        } else {
            // Any other service counts as fully subscribed with a non-null level other than
            // "none".
            return userService.getSubscriptionLevel() != null
                    && !"none".equals(userService.getSubscriptionLevel());
        }
    }

    public static boolean isSubscriptionService(String service) {
        return "nytimes".equals(service) || "ft".equals(service);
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
        return userService.getService();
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
        return null;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean state) {
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    /**
     * Sets modified before queueing so the pending save shows, then saves the whole account off
     * the main thread and clears the flag after saveAccount returns.
     */
    public void persistMeta() {
        meta.modified = true;
        FlipboardManager.getInstanceStatic().runInBackground(new Runnable() {
            @Override
            public void run() {
                user.saveAccount(Account.this);
                meta.modified = false;
            }
        });
    }
}
