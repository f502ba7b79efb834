/*
 * Declares the HTTP endpoints of the Flap service as a Retrofit interface, so Retrofit generates
 * the implementation and each method builds one request from its annotations. The paths are
 * relative, so they resolve under the base URL the Retrofit instance is built with. Most methods
 * return an RxJava Observable, and the request is made when it is subscribed; fetchStaticFile
 * alone returns a Call that the caller executes or enqueues. The methods share no state, and many
 * reach the same endpoint while differing only in which parameters they send.
 */
package flipboard.service;

import flipboard.create_magazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.EditorialBoards;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface FlapNetwork {

    /**
     * ts and undo are primitives, so they always appear in the query; a null type, entity or
     * context is omitted.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity,
                                            @Query("context") String context, @Query("ts") long ts,
                                            @Query("undo") boolean undo);

    /**
     * The form body carries one sectionId, title and imageURL; addFavorites posts to the same
     * endpoint with a repeated sections field instead.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version,
            @Field("sectionId") String sectionId, @Field("title") String title,
            @Field("imageURL") String imageURL);

    /**
     * Each element of sections becomes its own sections=value pair in the form body, in list
     * order; an empty or null list sends no sections pair.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version,
            @Field("sections") List<String> sections);

    /**
     * Any Iterable is accepted; each element is sent as a separate addSections pair, and null
     * elements are skipped.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> addSections);

    /**
     * version travels in the query string while the sections go in the form body, one pair per
     * element.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") Iterable<String> sections);

    /**
     * Both indexes are primitives, so a move always sends both; for example fromIndex 0 and
     * toIndex 2 give the body fromIndex=0&toIndex=2.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version,
            @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * localTime is a long and is always sent alongside version.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * The list is sent as repeated serviceUserid query pairs, so ids a and b give
     * serviceUserid=a&serviceUserid=b.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    /**
     * Both passwords go in the form body, so they do not appear in the query string.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password,
            @Field("newPassword") String newPassword);

    /**
     * notifyServiceUserids is sent as repeated target fields and mentionLinks as repeated link
     * fields; each MentionLink is turned into a string by Retrofit's string converter, which falls
     * back to toString unless a converter factory supplies another.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String message, @Field("service") String service,
            @Field("url") String url, @Field("sectionid") String sectionid,
            @Field("target") List<String> notifyServiceUserids, @Field("link") List<MentionLink> mentionLinks);

    /**
     * The SL-Token header is added only when captchaToken is not null, and referrer is sent under
     * the form name from.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName,
                                       @Field("password") String password, @Field("image") String image,
                                       @Field("from") String referrer,
                                       @Header("SL-Token") String captchaToken);

    /**
     * Sends the same four form fields as loginWithSsoToken, but to the connect endpoint;
     * api_server_url is omitted when apiServerUrl is null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service,
                              @Field("access_token") String accessToken,
                              @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * Posts the board as a form with one addSection pair per subscription; createBoard reaches the
     * same path with GET and takes a rootTopic instead of a description.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Field("title") String title,
                                 @Field("description") String description,
                                 @Field("addSection") List<String> subscriptions);

    /**
     * As a GET, every value here, including each addSection, is carried in the URL query string.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title,
                                          @Query("rootTopic") String rootTopic,
                                          @Query("addSection") List<String> subscriptions);

    /**
     * magazineVisibility is passed through as a plain string; this interface restricts it to no
     * set of values.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title,
            @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    /**
     * The password is a query parameter of a GET, so it forms part of the request URL.
     */
    @GET("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(@Query("password") String password);

    /**
     * service=flipboard is fixed in the path and Retrofit appends serviceUserid and pageKey after
     * it; a null pageKey is left out.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String username,
            @Query("pageKey") String pageKey);

    /**
     * A null username is dropped, leaving only the serviceUserid pairs and service.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service,
            @Query("username") String username);

    /**
     * type=reportUser is fixed in the URL, so this variant needs only the owner id, sent as fuid,
     * and the section.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String itemOwnersServiceUserId,
            @Query("section") String sectionId);

    /**
     * flagMagazine, flagComment and flagItem share this endpoint and differ only in which query
     * keys they send, with the caller supplying type.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String sectionId, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String sectionId,
            @Query("url") String url, @Query("type") String type, @Query("commentid") String commentid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String sectionId,
            @Query("url") String url, @Query("type") String type);

    /**
     * Every updateBoard variant hits this one endpoint with an int version that is always sent;
     * they differ in the action keys addExclusion, title and description, addMagazines, addSection
     * or removeSection.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId,
                                               @Query("addExclusion") String addExclusion,
                                               @Query("version") int version);

    /**
     * Update board title and description.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId,
                                                        @Query("title") String title,
                                                        @Query("description") String description,
                                                        @Query("version") int version);

    /**
     * Add multiple magazines to a board.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId,
                                                                        @Query("addMagazines") List<String> addSection,
                                                                        @Query("version") int version);

    /**
     * Adds and removes in one request; each list expands to repeated addSection or removeSection
     * pairs, and a null list omits that action.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId,
            @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections,
            @Query("version") int version);

    /**
     * Single-string form of the addSection action, giving exactly one addSection pair.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId,
            @Query("addSection") String addSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId,
            @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/flipboard/recommendBoards/{uid}")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * getAllBoards and getBoardInfo share this path; getBoardInfo adds boardIds as one string, and
     * passing null leaves it out.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String ownerId);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginServiceWithToken(@Field("service") String service,
            @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * As with connectWithSsoToken, api_server_url is included only when apiServerUrl is not null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                              @Field("access_token") String accessToken,
                              @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * A POST with no parameters sends an empty request body, and the Object response type means
     * the reply is converted without a model class.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Returns the raw ResponseBody without conversion, which the subscriber must read and close;
     * loadMoreForFeed and refreshFeeds POST to the same path.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String sectionGroupId);

    /**
     * parent is left out when parentId is null, and mention links are sent as repeated link
     * fields.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String sectionGroupId, @Field("text") String commentText,
                                                     @Field("link") List<MentionLink> mentionLinks, @Field("parent") String parentId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String groupId);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String groupId);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptInviteToContribute(@Query("target") String target,
                                                     @Query("inviteToken") String inviteToken);

    /**
     * The comment id is posted under the key oid, together with target.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String commentId, @Field("target") String target);

    /**
     * limit is an int and always sent, while pageKey is dropped when null.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String groupId,
                                                     @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * Same request as getCommunityGroupMembers with filter=experts fixed in the URL.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String groupId,
                                                     @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String ownerId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String magazineId);

    /**
     * Null strings among these fields are omitted, but generateUsername is a primitive and is
     * always sent as true or false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String realName,
                                 @Field("image") String userImage,
                                 @Field("description") String description,
                                 @Field("username") String username,
                                 @Field("generateUsername") boolean generateUsername);

    /**
     * Shares the updateAccountProfile endpoint but sends only privateProfile.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * The field name event_data.rootTopic is sent literally, dot included, as a single form key.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title,
                                             @Field("imageURL") String imageURL, @Field("createAction") String createAction,
                                             @Field("event_data.rootTopic") String rootTopic);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String serviceId);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service, @Query("username") String username);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The URL fixes four key parameters and each value query is appended after them in parameter
     * order, so the n-th value pairs with the n-th key only by position: values v, T, D and true
     * give
     * key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers&value=v&value=T&value=D&value=true.
     * A null string drops its value and shifts the later values against their keys, and reordering
     * these parameters changes which key each value meets.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String magazineId,
                                               @Query("value") String magazineVisibility,
                                               @Query("value") String title,
                                               @Query("value") String description,
                                               @Query("value") boolean magazineContributors);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String magazineId,
            @Field("anchorId") String anchorId);

    /**
     * states=user and refreshFlipboard=true are fixed in the path; revisions is an int and is
     * always appended.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    /**
     * A POST whose values all sit in the query, so the body is empty; a null implicitShare is left
     * out, and unlikeItem behaves the same way.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String voteType);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url);

    /**
     * The fixed Content-Encoding header declares the body deflate-compressed, so the RequestBody
     * must already hold deflated bytes, and the fixed Content-Type replaces whatever media type
     * that body carries. revision is a boxed Integer omitted when null, while userid is always
     * sent.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userid, @Query("revision") Integer revision, @Body RequestBody namespacesUserStateMap);

    /**
     * revision is dropped from the query when null, leaving only type=user.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * pageKey is marked encoded, so it is inserted as given without further percent-encoding and
     * must already be URL-safe; each options entry becomes a query pair from its value's string
     * form, and a null key or value in that map makes Retrofit throw.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String feedIds, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @QueryMap Map<String, Object> options);

    /**
     * The feed and cover ids, flags and options travel in the query, while trackingInfo is sent as
     * the raw body; the result is the unparsed ResponseBody, and the options map follows the same
     * rules as in loadMoreForFeed.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String feedIdsList, @Query("wasAutoRefresh") boolean fromNotification, @Query("limit") int limit, @Query("coverSections") String coverSectionIdsList, @QueryMap Map<String, Object> options, @Body RequestBody trackingInfo);

    /**
     * Returns the raw search body filtered by categories=medium2, with see_more added only when
     * storeId is not null.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String query, @Query("see_more") String storeId);

    /**
     * No categories filter is fixed here, so only q is sent.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String query);

    /**
     * nostream=true is fixed in the URL, and the reply is converted to a SearchResultStream rather
     * than returned raw.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String query, @Query("see_more") String storeId);

    /**
     * Retrofit sends the RequestBody as given, so the multipart body must carry its own content
     * type and boundary.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody multipartBody);

    /**
     * width and height are ints and are always sent with the upload.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody multipartBody);

    /**
     * Each group id becomes one oid query pair.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> socialBoardSectionGroupIds);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * global is a primitive and is always sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> commentIds, @Query("global") boolean global);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);

    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String lastModified, @Query("lang") String language, @Query("locale") String locale);

    /**
     * Fetches one fixed file under the static path, sending only locale, and converts the reply to
     * EditorialBoards.
     */
    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);
}
