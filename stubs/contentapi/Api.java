package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import contentapi.ContentApiServer.Reply;
import contentapi.ContentApiServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>Routes each request to its call. Calls are named by the two path segments after "v1"
 * ("flipboard/login", "social/like", ...); the segment after them is the user id. Every call runs
 * under the store's lock.
 */
final class Api {
    interface Endpoint {
        Object call(Request r);
    }

    final Store store;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Feeds feeds;
    private final Shapes shapes;

    /** The base is the server's own address, for the links in the content set's starting state. */
    Api(Store store, String base) {
        shapes = new Shapes(store);
        Accounts accounts = new Accounts(store, shapes);
        accounts.addStartingFavorites(base);
        feeds = new Feeds(store, shapes);
        Social social = new Social(store, shapes);
        this.store = store;
        // accounts and sign-in
        routes.put("flipboard/login", accounts::login);
        routes.put("users/xauthLogin", accounts::xauthLogin);
        routes.put("flipboard/connect", accounts::connect);
        routes.put("flipboard/logout", accounts::logout);
        routes.put("flipboard/loginWithToken", r -> accounts.tokenLogin(r, true));
        routes.put("flipboard/loginWithSSOWithToken", r -> accounts.tokenLogin(r, false));
        routes.put("flipboard/connectWithSSOWithToken", r -> accounts.tokenLogin(r, true));
        routes.put("flipboard/removeService", accounts::removeService);
        routes.put("flipboard/authorizeToken", accounts::authorizeToken);
        routes.put("users/getApiToken", accounts::getApiToken);
        routes.put("users/convertToken", accounts::convertToken);
        routes.put("flipboard/userInfo", accounts::userInfo);
        routes.put("flipboard/updateAccountProfile", accounts::updateProfile);
        // The app takes any answer of 200 for a changed password: a refusal is an HTTP error.
        routes.put("flipboard/changePassword", r -> {
            JsonObject answer = accounts.changePassword(r);
            return answer.get("success").getAsBoolean() ? answer : Reply.json(400, answer);
        });
        routes.put("flipboard/updateEmail", accounts::updateEmail);
        routes.put("flipboard/deactivate", accounts::deactivate);
        routes.put("flipboard/checkEmail", accounts::checkEmail);
        routes.put("flipboard/checkUsername", accounts::checkUsername);
        routes.put("flipboard/uploadImage", accounts::uploadImage);
        routes.put("social/imageURL", accounts::uploadImage);
        // user state and favorites
        routes.put("social/getState", accounts::getState);
        routes.put("social/putState", accounts::putState);
        routes.put("userstate/getCarouselFavorites", accounts::getFavorites);
        routes.put("userstate/addCarouselFavorites", accounts::addFavorites);
        routes.put("userstate/removeCarouselFavorites", accounts::removeFavorites);
        routes.put("userstate/moveCarouselFavorite", accounts::moveFavorite);
        routes.put("userstate/optoutCarouselFavorite", accounts::optOutFavorite);
        routes.put("flipboard/negativePreferences", accounts::negativePreferences);
        // feeds, sections and search
        routes.put("users/updateFeed", feeds::updateFeed);
        routes.put("social/sectionSearch", feeds::search);
        routes.put("social/sectionList", feeds::sectionList);
        routes.put("flipboard/sectionContentGuide", feeds::contentGuideOfSection);
        // items: commentary, likes, flips
        routes.put("social/comments", social::commentary);
        routes.put("social/commentary", social::commentary);
        routes.put("social/activity", social::commentary);
        routes.put("social/reply", social::reply);
        routes.put("social/replyRemove", social::removeReply);
        routes.put("social/vote", social::vote);
        routes.put("social/like", r -> social.like(r, true));
        routes.put("social/unlike", r -> social.like(r, false));
        routes.put("social/share", social::share);
        routes.put("social/compose", social::compose);
        routes.put("social/destroy", social::destroy);
        routes.put("social/save", social::save);
        routes.put("social/read", r -> social.markRead(r, true));
        routes.put("social/unread", r -> social.markRead(r, false));
        routes.put("social/flagItem", social::flag);
        // magazines and community groups
        routes.put("curator/createMagazine", social::createMagazine);
        routes.put("curator/editMagazine", social::editMagazine);
        routes.put("curator/destroyMagazine", social::destroyMagazine);
        routes.put("curator/magazines", social::userMagazines);
        routes.put("curator/contributorMagazines", social::contributorMagazines);
        routes.put("curator/magazineContributors", social::magazineContributors);
        routes.put("curator/acceptContributorInvite", social::acceptInvite);
        routes.put("curator/removeContributor", social::removeContributor);
        routes.put("curator/moveMagazineAfterMagazine", social::moveMagazine);
        routes.put("community/join", r -> social.join(r, true));
        routes.put("community/unjoin", r -> social.join(r, false));
        routes.put("community/members", social::members);
        routes.put("community/member", social::userGroups);
        // boards
        routes.put("flipboard/createBoard", social::createBoard);
        routes.put("flipboard/updateBoard", social::updateBoard);
        routes.put("flipboard/deleteBoards", social::deleteBoard);
        routes.put("flipboard/boards", social::boards);
        routes.put("flipboard/recommendBoards", social::recommendBoards);
        routes.put("flipboard/customizeBoard", social::customizeBoard);
        // people
        routes.put("social/follow", r -> social.follow(r, true));
        routes.put("social/unfollow", r -> social.follow(r, false));
        routes.put("social/followers", social::followers);
        routes.put("social/suggestedFollows", social::suggestedFollows);
        routes.put("social/suggestedFollowsFromEmail", social::suggestedFollows);
        routes.put("social/block", r -> social.block(r, true));
        routes.put("social/unblock", r -> social.block(r, false));
        routes.put("social/blocks", social::blocks);
        // notifications
        routes.put("social/unreadCount", accounts::unreadCount);
        routes.put("social/registerNotification", accounts::registerNotification);
        routes.put("social/unregisterNotification", accounts::unregisterNotification);
        // links
        routes.put("social/shortenSection", social::shortenSection);
        routes.put("social/shortenURL", social::shortenUrl);
        routes.put("social/lengthenURL", social::lengthenUrl);
        routes.put("social/reserveURL", social::reserveUrl);
        routes.put("users/services", accounts::connectService);
        // usage events: a deflated form "data=<events JSON>"
        routes.put("usage/events", r -> {
            String form = new String(Calls.inflate(r.body), StandardCharsets.UTF_8);
            store.kept.computeIfAbsent("usage", k -> new ArrayList<>()).add(ContentApiServer.decode(form.substring("data=".length()), true));
            return Calls.success();
        });
    }

    /**
     * The issue tracker that the app's bug reports go to (rest/api/2/issue): it keeps each issue it
     * is sent with the names of the files attached to it, and shows it again on a GET.
     */
    private Reply tracker(Request r) {
        String key = r.segment(4);
        if (key == null) {
            key = "AND-" + (store.issues.size() + 1);
            JsonObject issue = ContentApiServer.GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), JsonObject.class);
            issue.add("attachments", new JsonArray());
            store.issues.put(key, issue);
            return Reply.json(201, obj("id", String.valueOf(store.issues.size()), "key", key, "self", r.baseUrl + "/rest/api/2/issue/" + key));
        }
        JsonObject issue = store.issues.get(key);
        if (issue == null) {
            return Reply.json(404, obj("errorMessages", Collections.singletonList("Issue does not exist")));
        }
        if ("attachments".equals(r.segment(5))) {
            JsonArray added = new JsonArray();
            Matcher file = Pattern.compile("filename=\"([^\"]+)\"").matcher(new String(r.body, StandardCharsets.ISO_8859_1));
            while (file.find()) {
                issue.getAsJsonArray("attachments").add(file.group(1));
                added.add(obj("filename", file.group(1)));
            }
            return Reply.json(200, added);
        }
        return Reply.json(200, issue);
    }

    /** What the call was sent, as the store keeps it (see Store.kept). */
    List<String> kept(String call) {
        synchronized (store) {
            return new ArrayList<>(store.kept.getOrDefault(call, Collections.emptyList()));
        }
    }

    /**
     * The ad server: it records the impressions, clicks and metrics it is told of, and answers a topic's
     * first query with one native ad for the topic (its first story), every later query with no fill.
     */
    private Reply ad(Request r, String call) {
        String value = r.p("query".equals(call) ? "impression_value" : call + "_value");
        if (value != null) {
            store.adEvents.add(("click".equals(call) || "metric".equals(call) ? call : r.p("impression_event")) + " " + value);
        }
        JsonArray ads = new JsonArray();
        Store.Topic topic = "query".equals(call) && r.p("feed_id") != null ? store.topics.get(Calls.slug(r.p("feed_id"))) : null;
        if (topic != null && !topic.items.isEmpty() && store.adsServed.add(topic.slug)) {
            String id = store.newId("ad-");
            ads.add(obj("ad_type", "native", "sub_type", "magazine", "ad_id", store.adsServed.size(), "min_pages_before_shown", 1,
                    "impression_value", "seen-" + id, "click_value", "tapped-" + id,
                    "item", obj("type", "post", "id", id, "service", "flipboard", "clickValue", "tapped-" + id, "title", "Sponsored: the best of " + topic.title,
                            "excerptText", topic.description, "sourceURL", r.baseUrl + "/article/" + topic.items.get(0),
                            "sourceDomain", "sponsor.example", "dateCreated", Store.now(), "image", Shapes.imageJson(Shapes.picture(r.baseUrl, id)))));
        }
        return Reply.json(200, obj("ads", ads));
    }

    Reply handle(Request r) {
        List<String> s = r.segments;
        String first = r.segment(0);
        synchronized (store) {
            if ("v1".equals(first) && s.size() >= 2) {
                if ("static".equals(s.get(1))) {
                    return feeds.staticFile(r, r.segment(2));
                }
                if ("images".equals(s.get(1))) {
                    byte[] image = store.images.get(r.segment(2));
                    return image == null ? Reply.status(404) : Reply.bytes(store.imageTypes.get(r.segment(2)), image);
                }
                String name = s.get(1) + "/" + (s.size() > 2 ? s.get(2) : "");
                Endpoint endpoint = routes.get(name);
                if (endpoint == null) {
                    return Reply.json(404, Calls.failure(404, "Unknown call: " + name));
                }
                Object result = endpoint.call(r);
                return result instanceof Reply ? (Reply) result : Reply.json(200, (JsonElement) result);
            }
            if ("rest".equals(first) && "issue".equals(r.segment(3))) {
                return tracker(r);
            }
            if ("impression".equals(first) || "click".equals(first) || "metric".equals(first) || "query".equals(first)) {
                return ad(r, first);
            }
            if ("media".equals(first) && r.segment(1) != null) {
                // The smallest file of each kind: an MP4's file type box, an MP3 frame header.
                return r.segment(1).endsWith(".mp3") ? Reply.bytes("audio/mpeg", new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0})
                        : Reply.bytes("video/mp4", new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            }
            if ("help".equals(first)) {
                return Reply.bytes("text/html; charset=utf-8", ("<html><body><h1>Account help</h1><p>Forgot your password? "
                        + "Write to help@example.test from your account's email address.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            if ("article".equals(first) && store.items.containsKey(r.segment(1))) {
                return shapes.article(store.story(store.items.get(r.segment(1))));
            }
            if ("image".equals(first) && r.segment(1) != null) {
                return Reply.bytes("image/png", shapes.pictureBytes(r.segment(1)));
            }
            if ("s".equals(first) && store.shortLinks.get(r.segment(1)) != null) {
                Reply reply = Reply.status(302);
                reply.headers.put("Location", store.shortLinks.get(r.segment(1)));
                return reply;
            }
            return Reply.json(404, Calls.failure(404, "Not found"));
        }
    }
}
