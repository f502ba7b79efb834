// A stand-in for Google Mobile Ads' PublisherAdRequest, which is not served here: the custom
// targeting of an ad request.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only custom targeting, unlike the Google Mobile Ads request, which also carries keywords,
 * content URL and more.
 */
public final class PublisherAdRequest {
    private final Map<String, List<String>> customTargeting;

    PublisherAdRequest(Map<String, List<String>> customTargeting) {
        this.customTargeting = Collections.unmodifiableMap(customTargeting);
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            return addCustomTargeting(key, Collections.singletonList(value));
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new LinkedHashMap<>(customTargeting));
        }
    }
}
