/*
 * Holds one service account's descriptor. It is filled either by the empty constructor or by the
 * seventeen-argument one, and read through getters; only name, profile image URL, description and
 * screen name can be changed afterwards. equals and hashCode both cover all eighteen fields, so
 * two descriptors match only when every value does, with lists compared element by element. The
 * four setters change fields that hashCode reads, so a descriptor should not be changed while it
 * is a key in a hash map or set.
 */
package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;
import java.util.Objects;

/**
 * One service account of the user as the content API describes it (the account's descriptor).
 * Two descriptors are equal when all their fields are.
 */
public class UserService extends BaseModel {
    private String email;
    private String name;
    private String profileImageUrl;
    private String description;
    private String screenname;
    private String service;
    private String userid;
    private String subscriptionLevel;
    private String subscriptionLevelDisplayName;
    private boolean confirmedEmail;
    private long dateCreated;
    private List<Cookie> cookies;
    private List<WebLink> links;
    private String verifiedType;
    private boolean privateProfile;
    private String remoteid;
    private String profileSectionFeedType;
    /**
     * No constructor parameter sets this flag, so it stays false unless something else fills the
     * field.
     */
    private boolean allowedToSubscribe;

    /**
     * Leaves every reference field null, both booleans false and dateCreated 0.
     */
    public UserService() {
    }

    /**
     * Takes every field except allowedToSubscribe. The cookie and link lists are stored as given,
     * so later changes to the caller's lists show through getCookies, getLinks, equals and
     * hashCode.
     */
    public UserService(String email, String name, String profileImageUrl, String description, String screenname,
                       String service, String userid, String subscriptionLevel, String subscriptionLevelDisplayName,
                       boolean confirmedEmail, long dateCreated, List<Cookie> cookies, List<WebLink> links,
                       String verifiedType, boolean privateProfile, String remoteid, String profileSectionFeedType) {
        this.email = email;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.description = description;
        this.screenname = screenname;
        this.service = service;
        this.userid = userid;
        this.subscriptionLevel = subscriptionLevel;
        this.subscriptionLevelDisplayName = subscriptionLevelDisplayName;
        this.confirmedEmail = confirmedEmail;
        this.dateCreated = dateCreated;
        this.cookies = cookies;
        this.links = links;
        this.verifiedType = verifiedType;
        this.privateProfile = privateProfile;
        this.remoteid = remoteid;
        this.profileSectionFeedType = profileSectionFeedType;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    /** Whether this account may buy a subscription of its service. */
    public boolean getAllowedToSubscribe() {
        return allowedToSubscribe;
    }

    /**
     * May be null, for example after the empty constructor.
     */
    public List<Cookie> getCookies() {
        return cookies;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    /**
     * The primitive fields are compared first, so a mismatch there returns before any string or
     * list is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument also fails instanceof and gives false. A subclass instance with the same
        // field values counts as equal.
        if (!(o instanceof UserService)) {
            return false;
        }
        UserService that = (UserService) o;
        // Objects.equals treats two nulls as equal, so two descriptors built with the empty
        // constructor are equal.
        return confirmedEmail == that.confirmedEmail
                && dateCreated == that.dateCreated
                && privateProfile == that.privateProfile
                && allowedToSubscribe == that.allowedToSubscribe
                && Objects.equals(email, that.email)
                && Objects.equals(name, that.name)
                && Objects.equals(profileImageUrl, that.profileImageUrl)
                && Objects.equals(description, that.description)
                && Objects.equals(screenname, that.screenname)
                && Objects.equals(service, that.service)
                && Objects.equals(userid, that.userid)
                && Objects.equals(subscriptionLevel, that.subscriptionLevel)
                && Objects.equals(subscriptionLevelDisplayName, that.subscriptionLevelDisplayName)
                && Objects.equals(cookies, that.cookies)
                && Objects.equals(links, that.links)
                && Objects.equals(verifiedType, that.verifiedType)
                && Objects.equals(remoteid, that.remoteid)
                && Objects.equals(profileSectionFeedType, that.profileSectionFeedType);
    }

    /**
     * Uses exactly the fields equals compares, so equal descriptors always share a hash. A null
     * field adds 0 to the hash, and the booleans and dateCreated are boxed before hashing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(email, name, profileImageUrl, description, screenname, service, userid, subscriptionLevel,
                subscriptionLevelDisplayName, confirmedEmail, dateCreated, cookies, links, verifiedType, privateProfile,
                remoteid, profileSectionFeedType, allowedToSubscribe);
    }
}
