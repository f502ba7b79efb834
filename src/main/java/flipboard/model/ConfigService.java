/*
 * Describes one service as a content-drawer entry: capability flags, icon URLs at several sizes,
 * tablet login window sizes, metering settings, and many text fields resolved when read. Most
 * string accessors pass a stored field value to lookupOverride on the FlipboardManager static
 * instance on every call, with nothing cached here. Pairs of fields with and without a NoSub
 * suffix are chosen between by a boolean argument, and the link accessors return the chosen field
 * without any lookup. getName and getIcon apply fallback chains over inherited and local fields.
 * copy produces a clone through the Cloneable contract.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.Utils;

import java.util.List;

/**
 * Configuration of a service, shown as an item in the content drawer.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /**
     * One starting value for all four tablet login window dimensions below; each can then be
     * changed on its own.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public List<String> contentDomainURLs;
    public String id;
    /**
     * A literal displayName wins over displayNameKey in displayName(); the key is looked up only
     * when the literal is null.
     */
    public String displayName;
    public String displayNameKey;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String pastTenseLikeAlertTitleKey;
    public String pastTenseShareAlertTitleKey;
    public String shareItemPlaceholderStringKey;
    public String tocSignInTextKey;
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String singularGenericItemStringKey;
    public String pluralGenericItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public String tocServiceTileColor;
    public boolean canCompose;
    public boolean canShare;
    /**
     * Booleans without an initializer start false; canRead, showSignIn, supportsLike and
     * supportsUnlike instead start true when an instance is constructed.
     */
    public boolean canRead = true;
    public boolean showSignIn = true;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;
    public boolean supportsUnreadCounts;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;
    public boolean newestCommentsFirst;
    public String likeIconStyle;
    public String shareIconStyle;
    public String likeActionType;
    public String shareActionType;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon64OpaqueURL;
    public String icon96URL;
    public String icon128URL;
    public String iconAttributionGrayURL;
    /**
     * Each accessor of this form reads its matching *Key field and resolves it through
     * lookupOverride on every call; nothing is cached in this object.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.primaryShareButtonTitleKey);
    }
    public String secondaryShareButtonTitle() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.secondaryShareButtonTitleKey);
    }
    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.pastTenseLikeAlertTitleKey);
    }
    /**
     * Returns null only when displayName is null and lookupOverride returns null for
     * displayNameKey.
     */
    public String displayName() {
        if (this.displayName != null) {
            return this.displayName;
        }
        return FlipboardManager.getInstanceStatic().lookupOverride(this.displayNameKey);
    }
    public String singularShareItemString() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.singularShareItemStringKey);
    }
    public String pluralShareItemString() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.pluralShareItemStringKey);
    }
    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.pastTenseShareAlertTitleKey);
    }
    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.shareItemPlaceholderStringKey);
    }
    public String tocSignInText() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.tocSignInTextKey);
    }
    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.pluralShareTargetDisplayNameKey);
    }
    public String singularGenericItemString() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.singularGenericItemStringKey);
    }
    public String pluralGenericItemString() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.pluralGenericItemStringKey);
    }
    // The boolean selects the regular text; otherwise the "NoSub" variant is used
    public String callToActionLeadPromptSignIn(boolean withSubscription) {
        // The ternary picks which field's value is passed to lookupOverride. There is no fallback
        // within a pair, so false with a null NoSub field passes null even if the regular field is
        // set.
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptSignIn : this.callToActionLeadPromptSignInNoSub);
    }
    public String callToActionLeadPromptSignInBoldSubstring(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptSignInBoldSubstring : this.callToActionLeadPromptSignInBoldSubstringNoSub);
    }
    public String callToActionLeadPromptUpgrade(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptUpgrade : this.callToActionLeadPromptUpgradeNoSub);
    }
    public String callToActionLeadPromptUpgradeBoldSubstring(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptUpgradeBoldSubstring : this.callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }
    public String callToActionLeadPromptSubscribe(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptSubscribe : this.callToActionLeadPromptSubscribeNoSub);
    }
    public String callToActionLeadPromptSubscribeBoldSubstring(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionLeadPromptSubscribeBoldSubstring : this.callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }
    public String callToActionButtonTitleForNonAuthenticated(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionButtonTitleForNonAuthenticated : this.callToActionButtonTitleForNonAuthenticatedNoSub);
    }
    public String callToActionButtonTitleForNonSubscriber(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionButtonTitleForNonSubscriber : this.callToActionButtonTitleForNonSubscriberNoSub);
    }
    /**
     * Unlike the title accessors, the two link accessors return the chosen field as stored,
     * without lookupOverride.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean withSubscription) {
        return withSubscription ? this.callToActionButtonLinkForNonAuthenticated : this.callToActionButtonLinkForNonAuthenticatedNoSub;
    }
    public String callToActionButtonLinkForNonSubscriber(boolean withSubscription) {
        return withSubscription ? this.callToActionButtonLinkForNonSubscriber : this.callToActionButtonLinkForNonSubscriberNoSub;
    }
    /**
     * The only call-to-action prompt with no NoSub counterpart, so it takes no boolean.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.getInstanceStatic().lookupOverride(this.callToActionSubscribePrompt);
    }
    /**
     * Tablet and smartphone texts are separate fields, and the caller picks the device form; each
     * still has its own NoSub twin.
     */
    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionSubscribePromptForTabletNonAuthenticated : this.callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }
    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionSubscribePromptForSmartphoneNonAuthenticated : this.callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }
    public String callToActionSubscribePromptForTabletAuthenticated(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionSubscribePromptForTabletAuthenticated : this.callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }
    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionSubscribePromptForSmartphoneAuthenticated : this.callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }
    public String callToActionUpgradePromptForTablet(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionUpgradePromptForTablet : this.callToActionUpgradePromptForTabletNoSub);
    }
    public String callToActionUpgradePromptForSmartphone(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.callToActionUpgradePromptForSmartphone : this.callToActionUpgradePromptForSmartphoneNoSub);
    }
    /**
     * The state*HTML accessors use the same pair selection and return whatever lookupOverride
     * yields, with no HTML handling in this class.
     */
    public String stateNonAuthenticatedTabletHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateNonAuthenticatedTabletHTML : this.stateNonAuthenticatedTabletNoSubHTML);
    }
    public String stateNonAuthenticatedSmartphoneHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateNonAuthenticatedSmartphoneHTML : this.stateNonAuthenticatedSmartphoneNoSubHTML);
    }
    public String stateAuthenticatedNonSubscriberTabletHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateAuthenticatedNonSubscriberTabletHTML : this.stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }
    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateAuthenticatedNonSubscriberSmartphoneHTML : this.stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }
    public String stateAuthenticatedNonEntitledTabletHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateAuthenticatedNonEntitledTabletHTML : this.stateAuthenticatedNonEntitledTabletNoSubHTML);
    }
    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean withSubscription) {
        return FlipboardManager.getInstanceStatic().lookupOverride(withSubscription ? this.stateAuthenticatedNonEntitledSmartphoneHTML : this.stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }
    public List<String> androidShareAppPackageName;
    public boolean defaultShareTextEnabled;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public String authenticationUserNameKey;
    public String authenticationMode;
    public String authenticationEndPoint;

    /**
     * These pairs back the boolean accessors above: the plain field is used for true and the NoSub
     * field for false.
     */
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgrade;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionLeadPromptSignInNoSub;
    public String callToActionLeadPromptSignIn;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;
    public String callToActionLeadPromptSignInBoldSubstring;

    public String callToActionLeadPromptSubscribe;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstring;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForTabletNonAuthenticated;
    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticated;
    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionUpgradePromptForTablet;
    public String callToActionUpgradePromptForTabletNoSub;

    public String callToActionUpgradePromptForSmartphone;
    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String callToActionButtonTitleForNonAuthenticated;
    public String callToActionButtonTitleForNonAuthenticatedNoSub;
    public String callToActionButtonLinkForNonAuthenticated;
    public String callToActionButtonLinkForNonAuthenticatedNoSub;

    public String callToActionButtonTitleForNonSubscriber;
    public String callToActionButtonTitleForNonSubscriberNoSub;
    public String callToActionButtonLinkForNonSubscriber;
    public String callToActionButtonLinkForNonSubscriberNoSub;

    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    public String stateNonAuthenticatedHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedTabletNoSubHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;


    public Image meteringPartnerLogo;
    public boolean meteringEnabled;
    public boolean meteringShowRoadblockViewsEverywhere;
    /**
     * Starting metering values: unit "day", 1 unit per session, at most 3 articles per session,
     * and no minimum count of read articles before metering shows.
     */
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public int minimumReadArticlesBeforeMeteringShown = 0;
    /**
     * 30 * 24 * 60 * 60 is computed in int arithmetic and widened to long; the result, 2,592,000,
     * fits well within int range.
     */
    public long meteringReadArticleExpirationTime = 30 * 24 * 60 * 60; // 30 days in seconds
    /**
     * Starting roadblock background, used as-is unless another value is assigned.
     */
    public String meteringRoadblockBackgroundUrl = "https://cdn.example/assets/partner/roadblock.jpg";

    /**
     * Transient, so Java serialization leaves it out; it stays false until something sets it.
     */
    public transient boolean fromServer;

    /**
     * The icon is a user's avatar and is shown cropped to a circle; set on the copies that list
     * logged-in accounts.
     */
    public transient boolean clipRound;

    /**
     * Fallback order: the inherited title, then displayName() (literal or looked up), then the id
     * passed through Utils.capitalize. Example: with title null, displayName null and the key
     * lookup returning null, the capitalized id is returned.
     */
    @Override
    public String getName() {
        if (title != null) {
            return title;
        } else {
            String displayName = displayName();
            if (displayName != null) {
                return displayName;
            } else {
                return Utils.capitalize(id);
            }
        }
    }

    /**
     * Uses the inherited icon first, then the sized URLs from largest (128) down to smallest (16),
     * returning the first non-null one. icon64OpaqueURL and iconAttributionGrayURL are not part of
     * this chain, and the result is null when none is set.
     */
    @Override
    public String getIcon() {
        if (icon != null) {
            return icon;
        } else if (icon128URL != null) {
            return icon128URL;
        } else if (icon96URL != null) {
            return icon96URL;
        } else if (icon64URL != null) {
            return icon64URL;
        } else if (icon48URL != null) {
            return icon48URL;
        } else if (icon32URL != null) {
            return icon32URL;
        } else if (icon24URL != null) {
            return icon24URL;
        } else if (icon16URL != null) {
            return icon16URL;
        } else {
            return null;
        }
    }

    /**
     * Returns verifiedImageURL when it is non-null, otherwise a fixed URL; an empty string counts
     * as set.
     */
    public String getVerifiedImageURLOrDefault() {
        if (verifiedImageURL != null) {
            return verifiedImageURL;
        }
        return "https://cdn.example/serviceIcons/twitter-verified-small.png";
    }

    @Override
    public int getItemType() {
        // Every instance reports the same item type, whatever its fields hold.
        return 5;
    }

    /**
     * If the inherited clone is Object.clone, the copy is shallow: lists such as contentDomainURLs
     * and androidShareAppPackageName, and the meteringPartnerLogo object, are shared with the
     * original. Replacing a field on the copy does not affect the original, but mutating a shared
     * list does. A CloneNotSupportedException turns into a null return.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean isFolder() {
        // Returns true for every instance, regardless of its fields.
        return true;
    }

    public String subscribeWebLink;
    /**
     * Backs getVerifiedImageURLOrDefault; leaving it null selects the fixed URL there.
     */
    public String verifiedImageURL;
    public boolean isSubscriptionService;
    public boolean hideLikesInSocialCard;
    public String subsectionMethodName;

}
