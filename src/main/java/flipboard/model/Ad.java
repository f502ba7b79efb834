/*
 * Holds one ad decision parsed from a server response, plus helpers that decide whether and how to
 * show it on Android. The ad_type string drives the is* predicates and part of isValid. isValid
 * also checks the attached FeedItem and the device SDK level. For image ads, getBestAssetToDisplay
 * scores each entry in assets with the same aspect-fill scale factor that Asset.getScaleFactor
 * computes, and getHotspotScreenRectF maps hotspots to screen coordinates with such a factor. The
 * page and time fields are runtime state set by a caller, and isExpired only reports expiry after
 * setTime has stored a positive timestamp.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.j;

import flipboard.ads.SafeZoneChecker;
import flipboard.json.BaseModel;
import flipboard.service.FLAdManager;
import flipboard.util.VideoUtil;

import java.util.List;

public class Ad extends BaseModel {
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_FULL_PAGE = "full-page";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google"; // A third party network Google ad
    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook"; // A third party network Facebook ad
    public static final String TYPE_VAST = "video";

    public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";

    public static final String SUB_TYPE_MAGAZINE = "magazine";
    public static final String SUB_TYPE_FACEBOOK = "facebook";
    public static final String SUB_TYPE_NATIVE_ADX = "native_adx";

    public int min_pages_before_shown = -1;

    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;
    public String click_value;
    public String impression_value;
    public String no_ad_impression_value;
    public FeedItem item;
    public String ad_type; // e.g. "native", "no-ad", "full-page"
    public String sub_type; // e.g. "magazine", "facebook", "native_adx"
    public String placement_id; // unit ID for third party network ads
    public String dfp_unit_id;
    public String brandsafety;
    public int min_items_before_shown;
    public int ad_id;
    public AdMetricValues metric_values;
    public String dfp_template_id;
    /**
     * Boxed Boolean, so assignment or parsing can leave it null even though it starts false, and
     * unboxing a null would throw a NullPointerException.
     */
    public Boolean opensdk_preembedded = false;
    public VideoInfo video_info; // For VAST ads
    public List<CompanionAds> companion_ads;
    public transient j dfpAd;
    public ButtonInfo button_info;
    public List<Asset> assets;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean deeplink_clicks = false;

    private transient List<DfpAdSize> pretaggingAdSizes;
    private transient List<String> pretaggingExtraKeyValues;
    private transient AdHints pretaggingAdHints;

    public static class ButtonInfo extends BaseModel {
        public List<Button> buttons;
        public boolean disable_gradient;
    }

    public static class Button extends BaseModel {
        public String text;
        public String color = "#000000";
        public String icon_url;
        public String click_url;
        public String click_value;
        public boolean video_supported;

        /**
         * Parses the string with Color.parseColor. The field starts as opaque black, and a string
         * parseColor rejects throws IllegalArgumentException instead of falling back to black.
         */
        public int getColor() {
            return Color.parseColor(color);
        }
    }

    public static class VideoInfo extends BaseModel {
        public String url;
        public AdMetricValues metric_values;
        public boolean vertical;
    }

    // Clickable area on an asset, in asset coordinates
    public static class HotSpot extends BaseModel {
        public String id;
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    public static class Asset extends BaseModel {

        public int width;
        public int height;
        public String url;
        public List<HotSpot> hot_spots;
        public int safe_zone;
        public boolean allowLetterbox;
        public transient Drawable drawable;
        public String dfp_asset_id;

        /**
         * Aspect-fill: the branch picks the larger of the two fit scales, so the asset covers the
         * parent and the overflowing side is cropped. Example: a 1000x500 asset (ratio 2) in a
         * 400x400 parent (ratio 1) takes the height branch, giving 400/500 = 0.8, so the asset is
         * drawn 800x400 with 200 px past each side. A zero height yields Infinity or NaN from the
         * float division rather than an exception.
         */
        public float getScaleFactor(int parentWidth, int parentHeight) {
            float assetAspectRatio = Asset.this.width * 1f / Asset.this.height;
            float newAdAspectRatio = parentWidth * 1f / parentHeight;

            float scaleFactor;
            if (assetAspectRatio > newAdAspectRatio) {
                scaleFactor = parentHeight * 1f / Asset.this.height;
            } else {
                scaleFactor = parentWidth * 1f / Asset.this.width;
            }

            return scaleFactor;
        }

        /**
         * Keeps the asset centre on the parent centre and scales each offset from it. Continuing
         * the 1000x500 asset at 0.8 in a 400x400 parent, a 100x50 hotspot at (500, 250) maps to
         * (200, 200)-(280, 240). Pass the factor computed for the same parent size, or the
         * rectangles will not line up with the drawn image.
         */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int parentWidth, int parentHeight) {
            float x = (hotSpot.x - Asset.this.width / 2f) * scaleFactor + parentWidth / 2f;
            float y = (hotSpot.y - Asset.this.height / 2f) * scaleFactor + parentHeight / 2f;
            return new RectF(x, y, x + hotSpot.width * scaleFactor, y + hotSpot.height * scaleFactor);
        }

        /**
         * An asset counts as showable with either a non-empty url or an attached Drawable;
         * getBestAssetToDisplay skips assets that fail this.
         */
        public boolean hasImage() {
            return !TextUtils.isEmpty(url) || drawable != null;
        }
    }

    /**
     * Validates the ad format to make sure it can be played on this device.
     */
    public boolean isValid() {
        // A missing ad_type fails here, even though isNoAd treats a null ad_type as a no-ad
        // response.
        if (ad_type == null) {
            return false;
        }
        // Only the two third-party network types need placement_id; every other type passes this
        // check without it.
        if (requiresPlacementId()) {
            // Make sure ad has all required fields
            if (placement_id == null) {
                return false;
            }
        }

        if (item != null) {
            // A VAST item is rejected only when autoplay is off; an MRAID item is rejected when it
            // has no script or the SDK level is KITKAT or lower.
            boolean isVideoAd = item.isVast() && !VideoUtil.isAutoplayEnabled();
            boolean isMraidAd = item.isMraidAd() && (item.getScript() == null ||
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT);
            // We can't play VAST ads on this device, or MRAID ads without a script or before Android 5
            return !(isVideoAd || isMraidAd);
        }
        // With no item attached, only ad_type and placement_id have been checked.
        return true;
    }

    private boolean requiresPlacementId() {
        return TYPE_FACEBOOK_NATIVE_AD.equals(ad_type) || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    /**
     * isNoAd is true for both a null ad_type and "no-ad", so both prefer no_ad_impression_value. A
     * null or empty value falls back to impression_value, which may itself be null.
     */
    public String getImpressionValue() {
        if (isNoAd()) {
            if (!TextUtils.isEmpty(no_ad_impression_value)) {
                return no_ad_impression_value;
            }
        }
        return impression_value;
    }

    /**
     * The ad's own metric values take precedence over the item's; the result is null when neither
     * exists.
     */
    public AdMetricValues getMetricValues() {
        if (metric_values != null) {
            return metric_values;
        } else if (item != null) {
            return item.getAdMetricValues();
        }
        return null;
    }

    /**
     * Five types count as native, including "video" and "standard"; "full-page", "no-ad" and
     * unknown strings do not.
     */
    public boolean isNative() {
        return (ad_type != null && (ad_type.equals(Ad.TYPE_NATIVE_AD) || ad_type.equals(Ad
                .TYPE_FACEBOOK_NATIVE_AD) || ad_type.equals(Ad.TYPE_GOOGLE_NATIVE_AD) || ad_type
                .equals(Ad.TYPE_VAST) || ad_type.equals(Ad.AD_TYPE_INDUSTRY_STANDARD)));
    }

    public boolean isThirdPartyNetworkAd() {
        return (ad_type != null && (ad_type.equals(Ad.TYPE_GOOGLE_NATIVE_AD) || ad_type.equals
                (Ad.TYPE_FACEBOOK_NATIVE_AD)));
    }

    public boolean isNoAd() {
        return ad_type == null || ad_type.equals(Ad.TYPE_NO_AD);
    }

    public boolean isFullPage() {
        return ad_type != null && ad_type.equals(Ad.TYPE_FULL_PAGE);
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /**
     * One pass tracks two candidates. The safe pick is taken when SafeZoneChecker accepts the
     * scaled asset, or when letterboxing is allowed and the scale is the smallest yet among safe
     * picks. The unsafe pick is simply the asset with the smallest scale. An asset passing the
     * safe-zone test replaces the safe pick whatever its scale.
     */
    public Asset getBestAssetToDisplay(int parentWidth, int parentHeight, boolean allowImageRecrop) {
        Asset bestSafeAsset = null;
        Asset bestUnsafeAsset = null;
        // A null list, or a zero or negative parent dimension, skips the loop; both picks then
        // stay null, and the method logs and returns null.
        if (assets != null && parentWidth > 0 && parentHeight > 0) {
            float bestSafeAssetScaleFactor = Float.MAX_VALUE;
            float bestUnsafeAssetScaleFactor = Float.MAX_VALUE;
            for (Asset asset : assets) {
                if (asset.hasImage()) {
                    float assetAspectRatio = asset.width * 1f / asset.height;
                    float parentViewAspectRatio = parentWidth * 1f / parentHeight;

                    float scaleFactor;
                    if (assetAspectRatio > parentViewAspectRatio) {
                        scaleFactor = parentHeight * 1f / asset.height;
                    } else {
                        scaleFactor = parentWidth * 1f / asset.width;
                    }
                    if ((scaleFactor < bestSafeAssetScaleFactor && asset.allowLetterbox)
                            || SafeZoneChecker.isInSafeZone(asset.width, asset.height, parentWidth, parentHeight, scaleFactor, asset.safe_zone)) {
                        bestSafeAssetScaleFactor = scaleFactor;
                        bestSafeAsset = asset;
                    }
                    if (scaleFactor < bestUnsafeAssetScaleFactor) {
                        bestUnsafeAssetScaleFactor = scaleFactor;
                        bestUnsafeAsset = asset;
                    }
                }
            }
        }


        // The safe pick wins; the unsafe pick is returned only when allowImageRecrop is true.
        if (bestSafeAsset != null) {
            // Safe to use
            return bestSafeAsset;
        } else if (bestUnsafeAsset != null && allowImageRecrop) {
            // Outside of safe area, only used when recropping is allowed
            FLAdManager.log.info("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", parentWidth, parentHeight, this);
            return bestUnsafeAsset;
        } else {
            // no usable asset for these parent dimensions
            FLAdManager.log.info("couldn't find asset to display: %s %s %s", parentWidth, parentHeight, this);
            return null;
        }
    }

    /**
     * Runtime state marked transient. time stays 0 until setTime is called, and isExpired never
     * reports a zero time as expired.
     */
    private transient int page;
    private transient long time;

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * Example: a time of 1,000,000 and a now of 1,600,000 differ by exactly 600000, so the ad
     * counts as expired. now must use the same clock and unit as the value passed to setTime.
     */
    public boolean isExpired(long now) {
        // Ad has expired once it is at least 10 minutes old
        return time > 0 && (now - time >= 600000L);
    }
}
