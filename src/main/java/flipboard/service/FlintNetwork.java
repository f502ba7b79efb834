/*
 * Declares form-encoded POST endpoints of the Flint service for ad impressions, clicks, metrics
 * and ad queries, which Retrofit turns into requests sent when the returned Observable is
 * subscribed. Each path starts with a slash, so it resolves against the root of the base URL's
 * host, discarding any path that base URL has.
 */
package flipboard.service;

import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface FlintNetwork {

    /**
     * impression_timestamp is a long and always sent, and each ab_test element becomes its own
     * ab_test field.
     */
    @FormUrlEncoded
    @POST("/impression")
    Observable<FlintObject> adImpression(@Field("impression_value") String impressionValue, @Field("impression_event") String impressionEvent,
                                  @Field("impression_timestamp") long impressionTimestamp, @Field("ab_test") List<String> abTest);

    @FormUrlEncoded
    @POST("/click")
    Observable<FlintObject> adClick(@Field("click_value") String clickValue, @Field("click_timestamp") long clickTimestamp,
                           @Field("ab_test") List<String> abTest);

    /**
     * The boxed Integer counts and expand_mode are omitted when null, while duration and timestamp
     * are always sent.
     */
    @FormUrlEncoded
    @POST("/metric")
    Observable<FlintObject> adMetric(@Field("metric_value") String metricValue, @Field("metric_duration") long metricDuration,
                            @Field("metric_timestamp") long metricTimestamp, @Field("num_uniques_displayed") Integer uniquesDisplayed,
                            @Field("num_engagements") Integer engagements, @Field("expand_mode") Integer expandMode, @Field("ab_test") List<String> abTest);

    /**
     * Only page_index is a primitive, so every other argument is omitted when null, and
     * topic_feed_ids and ab_test expand to one field per element.
     */
    @FormUrlEncoded
    @POST("/query")
    Observable<FlintObject> adQuery(@Field("feed_id") String feedId, @Field("partner_id") String partnerId, @Field("topic_feed_ids") List<String> topicFeedIds,
            @Field("page_index") int pageIndex, @Field("ad_override") String overrideAdEntry, @Field("order_override") String overrideAdOrder,
            @Field("impression_value") String impressionValue, @Field("impression_event") String impressionEvent,
            @Field("impression_timestamp") Long impressionTimestamp, @Field("pages_since_last_ad") Integer pagesSinceLastRequest,
            @Field("subscription_status") String subscriptionStatus, @Field("connection_type") String connectionType,
            @Field("connection_subtype") Integer connectionSubtype, @Field("root_topic") String rootTopic, @Field("disable_frequency_capping") Boolean disableFrequencyCapping,
            @Field("refresh") Boolean refresh, @Field("autoplay_video") String autoplayVideo, @Field("ab_test") List<String> abTest);
}
