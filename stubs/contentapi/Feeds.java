package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import contentapi.ContentApiServer.Reply;
import contentapi.ContentApiServer.Request;
import contentapi.Store.Account;
import contentapi.Store.Board;
import contentapi.Store.Item;
import contentapi.Store.Magazine;
import contentapi.Store.Notification;
import contentapi.Store.Topic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.InflaterInputStream;

import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>The feeds of sections (topics, magazines, profiles, boards, cover stories, notifications, likes,
 * searches, related stories) as streams of items, section search, section lists and content guides,
 * and the static files (config.json, services.json, contentGuide.json, ...).
 */
final class Feeds extends Calls {

    Feeds(Store store, Shapes shapes) {
        super(store, shapes);
    }

    // ---- feeds

    /** The feed of each requested section, as a stream of JSON objects one after another. */
    Reply updateFeed(Request r) {
        Account viewer = reader(r);
        StringBuilder out = new StringBuilder();
        if (viewer != null) {
            out.append(shapes.userMetadata(viewer)).append('\n');
        }
        int limit = r.intParam("limit", 10);
        int offset = Math.max(0, r.intParam("pageKey", 0));
        String sections = r.p("sections");
        for (String id : sections == null ? new String[0] : sections.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            Feed feed = viewer == null ? null : feed(id, viewer, r.baseUrl, r.p("coverSections"));
            if (feed != null && feed.link != null) {
                out.append(obj("type", "meta", "sectionID", id, "section", feed.link, "sectionLinks", feed.author)).append('\n');
            }
            if (feed != null && feed.sidebar != null) {
                feed.sidebar.addProperty("sectionID", id);
                out.append(feed.sidebar).append('\n');
            }
            if (feed != null && feed.invite != null) {
                out.append(obj("type", "meta", "sectionID", id, "invite", feed.invite)).append('\n');
            }
            List<JsonObject> items = feed == null ? Collections.<JsonObject>emptyList() : feed.items;
            int end = Math.min(items.size(), offset + Math.max(0, limit));
            boolean more = end < items.size();
            for (int i = offset; i < end; i++) {
                JsonObject item = items.get(i);
                item.addProperty("sectionID", id);
                if (more && i == end - 1) {
                    item.addProperty("nextPageKey", String.valueOf(end));
                }
                out.append(item).append('\n');
            }
            String noItemsText = feed == null ? (viewer == null ? "Please sign in again" : "This section is not available")
                    : feed.noItemsText;
            boolean empty = items.isEmpty();
            out.append(obj("type", "meta", "sectionID", id, "eOS", true, "neverLoadMore", !more,
                    "noItemStatus", empty ? 0 : -1, "noItemsText", empty ? noItemsText : null,
                    "action", viewer == null ? "relogin" : null, "service", viewer == null ? "flipboard" : null)).append('\n');
        }
        return Reply.bytes("application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A section's description (a FeedSectionLink) and all of its items, newest first. */
    static final class Feed {
        JsonObject link;
        /** An invitation to contribute, when the section id carried a valid invite token. */
        JsonObject invite;
        final List<JsonObject> items = new ArrayList<>();
        String noItemsText = "Nothing here yet";
        /** The profile the section is of or by (a one-link list), and the sidebar group of its counts. */
        List<JsonObject> author;
        JsonObject sidebar;
    }

    /** The section a link's URL names: a story's topic for the story's page, an owner's magazine for its page, else the section its path names. */
    String resolve(String encoded) {
        // Facebook's links come URL-encoded twice, web links compressed (CompressionUtil.compress).
        String url = URLDecoder.decode(URLDecoder.decode(encoded, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        if (!url.contains("://")) {
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(url)))) {
                url = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }
        for (Item item : store.items.values()) {
            if (item.original == null && (url.endsWith("/article/" + item.id) || url.equals(item.url) || url.equals(item.link))) {
                return "flipboard/topic/" + item.topic;
            }
        }
        // A magazine's web address: /@owner/title-in-lower-case-with-dashes.
        for (Magazine magazine : store.magazines.values()) {
            Account owner = store.accounts.get(magazine.ownerUid);
            if (owner != null && url.replaceFirst("[?#].*", "").endsWith("/@" + owner.username + "/" + magazine.title.toLowerCase(Locale.ROOT).replace(' ', '-'))) {
                return magazine.remoteid();
            }
        }
        return "flipboard" + url.replaceFirst("^[^:]*://[^/]*", "");
    }

    /** coverSections: sections (comma-separated) that the cover stories are also made of, or null. */
    Feed feed(String requestedId, Account viewer, String base, String coverSections) {
        // A section id may carry a query, e.g. "flipboard/magazine/m1?inviteToken=..."
        int queryAt = requestedId.indexOf('?');
        String linkId = queryAt >= 0 ? requestedId.substring(0, queryAt) : requestedId;
        String query = queryAt >= 0 ? requestedId.substring(queryAt + 1) : "";
        String id = canonical(linkId);
        if (id.startsWith("resolve/flipboard/url/")) {
            // A web or Facebook link: the feed of the section its URL names, which the app takes on.
            String resolved = resolve(id.substring("resolve/flipboard/url/".length()));
            return resolved == null ? null : feed(resolved, viewer, base, coverSections);
        }
        Feed feed = new Feed();
        if (id.equals("flipboard/coverstories")) {
            feed.link = Shapes.link("section", linkId, "Cover stories", "coverstories", null);
            Set<String> seen = new LinkedHashSet<>();
            for (Item item : coverItems(viewer, coverSections)) {
                if (seen.add(store.story(item).id)) {
                    feed.items.add(shapes.itemJson(item, viewer, base));
                }
            }
        } else if (id.equals("flipboard/curator/notifications")) {
            feed.link = Shapes.link("section", linkId, "Notifications", "notifications", null);
            for (Notification note : viewer.notifications) {
                feed.items.add(shapes.notificationJson(note, viewer, base));
            }
            feed.noItemsText = "No notifications yet";
        } else if (id.equals("flipboard/curator/magazines")) {
            feed.link = Shapes.link("section", linkId, "Magazines", "magazines", null);
            for (Magazine magazine : store.magazinesOf(viewer.uid)) {
                feed.items.add(obj("type", "section", "id", "section-" + magazine.id, "service", "flipboard",
                        "title", magazine.title, "section", shapes.magazineLink(magazine, viewer, base)));
            }
            feed.noItemsText = "You have no magazines yet";
        } else if (id.equals("flipboard/curator/magazine/sharedwithyou")) {
            feed.link = Shapes.link("section", linkId, "Shared with you", "magazine", null);
            for (Magazine magazine : store.magazines.values()) {
                if (!magazine.ownerUid.equals(viewer.uid) && magazine.contributors.contains(viewer.uid)) {
                    addItems(feed, magazine.items, viewer, base);
                }
            }
        } else if (id.startsWith("flipboard/curator/likes")) {
            String uid = id.length() > "flipboard/curator/likes".length() ? id.substring("flipboard/curator/likes".length()) : viewer.uid;
            feed.link = Shapes.link("section", linkId, "Likes", "likes", null);
            List<String> liked = new ArrayList<>();
            for (Map.Entry<String, Set<String>> entry : store.likes.entrySet()) {
                if (entry.getValue().contains(uid) && store.items.containsKey(entry.getKey())) {
                    liked.add(0, entry.getKey());
                }
            }
            addItems(feed, liked, viewer, base);
        } else if (id.startsWith("flipboard/search/")) {
            String terms = id.substring("flipboard/search/".length());
            feed.link = Shapes.link("section", linkId, terms, "search", null);
            List<String> found = new ArrayList<>();
            for (Item item : store.items.values()) {
                if (item.original == null && matches(terms, item.title, item.excerpt, item.author, item.domain)) {
                    found.add(item.id);
                }
            }
            addItems(feed, found, viewer, base);
            feed.noItemsText = "No stories match \"" + terms + "\"";
        } else if (id.startsWith("flipboard/related/")) {
            Item item = store.items.get(id.substring("flipboard/related/".length()));
            if (item == null) {
                return null;
            }
            Topic topic = store.topics.get(store.story(item).topic);
            feed.link = Shapes.link("section", linkId, "More from " + topic.title, "related", null);
            List<String> related = new ArrayList<>(topic.items);
            related.remove(store.story(item).id);
            addItems(feed, related, viewer, base);
        } else {
            List<Item> items = sectionItems(id, viewer);
            if (items == null) {
                return null;
            }
            feed.link = shapes.sectionLink(id, viewer, base);
            feed.link.addProperty("remoteid", linkId);
            for (Item item : items) {
                feed.items.add(shapes.itemJson(item, viewer, base));
            }
            Account profile = id.startsWith("flipboard/user/") ? store.accounts.get(id.substring("flipboard/user/".length())) : null;
            Magazine magazine = id.startsWith("flipboard/magazine/") ? store.magazines.get(id.substring("flipboard/magazine/".length())) : null;
            Account author = profile != null ? profile : magazine != null ? store.accounts.get(magazine.ownerUid) : null;
            feed.author = author == null ? null : Collections.singletonList(shapes.userLink(author, viewer, base));
            if (profile != null) {
                int followers = 0;
                for (Account other : store.accounts.values()) {
                    followers += other.following.contains(profile.uid) && !other.deactivated ? 1 : 0;
                }
                int magazines = store.magazinesOf(profile.uid).size();
                feed.sidebar = obj("type", "sidebar", "groupId", "profile", "metrics", Arrays.asList(
                        obj("type", "follower", "displayName", "Followers", "raw", followers, "value", String.valueOf(followers)),
                        obj("type", "magazineCount", "displayName", "Magazines", "raw", magazines, "value", String.valueOf(magazines))));
            }
            if (profile != null && profile.privateProfile && profile != viewer) {
                feed.noItemsText = "This profile is private";
                feed.link.addProperty("noContentDisplayStyle", "privateProfile");
            } else if (magazine != null && magazine.isPrivate() && !magazine.canFlip(viewer.uid)) {
                feed.noItemsText = "This magazine is private";
            }
            String token = query.startsWith("inviteToken=") ? query.substring("inviteToken=".length()) : null;
            if (magazine != null && magazine.inviteToken.equals(token) && !magazine.canFlip(viewer.uid)) {
                Account owner = store.accounts.get(magazine.ownerUid);
                feed.invite = obj("title", magazine.title, "authorDisplayName", owner.displayName(),
                        "authorImage", Shapes.imageJson(owner.image), "magazineTarget", magazine.id, "inviteToken", token);
            }
            if (magazine != null) {
                // The contributors metric: as many as the group's member list shows.
                Set<String> people = new LinkedHashSet<>(magazine.contributors);
                people.add(magazine.ownerUid);
                people.addAll(magazine.members);
                feed.sidebar = obj("type", "sidebar", "groupId", "contributors", "metrics",
                        Collections.singletonList(obj("type", "contributors", "raw", people.size(), "value", String.valueOf(people.size()))));
            }
        }
        return feed;
    }

    void addItems(Feed feed, List<String> ids, Account viewer, String base) {
        List<Item> items = new ArrayList<>();
        for (String id : ids) {
            Item item = store.items.get(id);
            if (item != null && visible(item, viewer)) {
                items.add(item);
            }
        }
        for (Item item : items) {
            feed.items.add(shapes.itemJson(item, viewer, base));
        }
    }

    /**
     * The items of a topic, magazine, profile or board, newest first, as the viewer may see them;
     * null for a section this server doesn't have.
     */
    List<Item> sectionItems(String id, Account viewer) {
        List<String> ids = new ArrayList<>();
        if (id.startsWith("flipboard/topic/")) {
            Topic topic = store.topics.get(id.substring("flipboard/topic/".length()));
            if (topic == null) {
                return null;
            }
            ids.addAll(topic.items);
        } else if (id.startsWith("flipboard/magazine/")) {
            Magazine magazine = store.magazines.get(id.substring("flipboard/magazine/".length()));
            if (magazine == null) {
                return null;
            }
            if (!magazine.isPrivate() || magazine.canFlip(viewer.uid)) {
                ids.addAll(magazine.items);
            }
        } else if (id.startsWith("flipboard/user/")) {
            Account account = store.accounts.get(id.substring("flipboard/user/".length()));
            if (account == null || account.anonymous || account.deactivated) {
                return null;
            }
            if (!account.privateProfile || account == viewer) {
                for (Item item : store.items.values()) {
                    Magazine magazine = item.magazineId != null ? store.magazines.get(item.magazineId) : null;
                    if (account.uid.equals(item.byUid) && magazine != null && (!magazine.isPrivate() || magazine.canFlip(viewer.uid))) {
                        ids.add(item.id);
                    }
                }
            }
        } else if (id.startsWith("flipboard/board/")) {
            Board board = store.boards.get(id.substring("flipboard/board/".length()));
            if (board == null) {
                return null;
            }
            List<String> sections = new ArrayList<>(board.sections);
            for (String magazineId : board.magazines) {
                sections.add("flipboard/magazine/" + magazineId);
            }
            Set<String> stories = new LinkedHashSet<>();
            for (String section : sections) {
                List<Item> items = section.startsWith("flipboard/board/") ? null : sectionItems(canonical(section), viewer);
                for (Item item : items == null ? Collections.<Item>emptyList() : items) {
                    if (!board.exclusions.contains(item.id) && !board.exclusions.contains(store.story(item).id)
                            && stories.add(store.story(item).id)) {
                        ids.add(item.id);
                    }
                }
            }
        } else {
            return null;
        }
        List<Item> result = new ArrayList<>();
        for (String itemId : ids) {
            Item item = store.items.get(itemId);
            if (item != null && visible(item, viewer)) {
                result.add(item);
            }
        }
        result.sort((a, b) -> Long.compare(b.time, a.time));
        return result;
    }

    /**
     * The cover stories: the newest items of the given cover sections (the topics a new reader
     * picked), of the viewer's sections and of the people followed.
     */
    List<Item> coverItems(Account viewer, String coverSections) {
        List<String> sections = new ArrayList<>();
        // A page after the first comes without them: the server keeps the ones it was last sent.
        coverSections = coverSections != null ? (viewer.coverSections = coverSections) : viewer.coverSections;
        if (coverSections != null && !coverSections.isEmpty()) {
            sections.addAll(Arrays.asList(coverSections.split(",")));
        }
        if (viewer.stateData != null && viewer.stateData.has("tocSections") && viewer.stateData.get("tocSections").isJsonArray()) {
            for (JsonElement toc : viewer.stateData.getAsJsonArray("tocSections")) {
                if (toc.isJsonObject() && toc.getAsJsonObject().has("remoteid")) {
                    sections.add(toc.getAsJsonObject().get("remoteid").getAsString());
                }
            }
        }
        for (JsonObject favorite : viewer.favorites) {
            sections.add(favorite.get("remoteid").getAsString());
        }
        for (String uid : viewer.following) {
            sections.add("flipboard/user/" + uid);
        }
        List<Item> items = new ArrayList<>();
        for (String section : sections) {
            String id = canonical(section);
            if (!id.equals("flipboard/coverstories")) {
                List<Item> sectionItems = sectionItems(id, viewer);
                if (sectionItems != null) {
                    items.addAll(sectionItems);
                }
            }
        }
        if (items.isEmpty()) {
            for (Topic topic : store.topics.values()) {
                items.addAll(sectionItems(topic.remoteid(), viewer));
            }
        }
        items.sort((a, b) -> Long.compare(b.time, a.time));
        return items;
    }

    /** Whether the viewer hasn't hidden the item (nor its story, source, author or flipper). */
    boolean visible(Item item, Account viewer) {
        Item story = store.story(item);
        Set<String> hidden = viewer.hidden;
        return !hidden.contains(item.id) && !hidden.contains(story.id) && !hidden.contains(story.domain)
                && !hidden.contains(story.author) && !hidden.contains("flipboard/topic/" + story.topic)
                && (item.byUid == null || (!viewer.blocked.contains(item.byUid) && !hidden.contains(item.byUid)));
    }

    // ---- search and section lists

    Object search(Request r) {
        String query = r.p("q") == null ? "" : r.p("q").trim();
        // The topic pickers ask for "vertical": the topics.
        String only = "vertical".equals(r.p("see_more")) ? "topic" : r.p("see_more");
        List<JsonObject> categories = searchCategories(query, r.baseUrl, signedInOrNull(r));
        if (only != null) {
            categories.removeIf(category -> !only.equals(category.get("category").getAsString()));
        }
        if ("true".equals(r.p("nostream"))) {
            if (only == null) {
                for (JsonObject category : categories) {
                    JsonArray items = category.getAsJsonArray("searchResultItems");
                    if (items.size() > 3) {
                        JsonArray first = new JsonArray();
                        for (int i = 0; i < 3; i++) {
                            first.add(items.get(i));
                        }
                        category.add("searchResultItems", first);
                        category.addProperty("moreResult", category.get("category").getAsString());
                    }
                }
            }
            return obj("success", true, "searchResultCategories", categories);
        }
        if ("medium2".equals(r.p("categories"))) {
            List<JsonObject> topics = new ArrayList<>();
            for (JsonObject category : categories) {
                if (!"top_result".equals(category.get("category").getAsString())) {
                    for (JsonElement element : category.getAsJsonArray("searchResultItems")) {
                        JsonObject result = element.getAsJsonObject();
                        topics.add(obj("remoteid", result.get("remoteid"), "title", result.get("title"),
                                "service", "flipboard", "feedType", result.get("feedType")));
                    }
                }
            }
            return obj("success", true, "topics", topics);
        }
        StringBuilder out = new StringBuilder();
        for (JsonObject category : categories) {
            out.append(category).append('\n');
        }
        return Reply.bytes("application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }


    List<JsonObject> searchCategories(String query, String base, Account viewer) {
        List<JsonObject> topics = new ArrayList<>();
        List<JsonObject> magazines = new ArrayList<>();
        List<JsonObject> profiles = new ArrayList<>();
        List<JsonObject> stories = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Topic topic : store.topics.values()) {
                if (matches(query, topic.title, topic.description, topic.slug)) {
                    topics.add(obj("remoteid", topic.remoteid(), "feedType", "topic", "service", "flipboard",
                            "title", topic.title, "description", topic.description, "imageURL", Shapes.picture(base, topic.slug),
                            "metricsDisplay", shapes.followers(topic.remoteid()) + " followers"));
                }
            }
            for (Magazine magazine : store.magazines.values()) {
                Account owner = store.accounts.get(magazine.ownerUid);
                if (!magazine.isPrivate() && matches(query, magazine.title, magazine.description, magazine.category)) {
                    magazines.add(obj("remoteid", magazine.remoteid(), "feedType", "magazine", "service", "flipboard",
                            "title", magazine.title, "description", magazine.description,
                            "imageURL", shapes.magazineImage(magazine, base), "magazineAuthor", owner.displayName(),
                            "userid", owner.uid));
                }
            }
            for (Account account : store.accounts.values()) {
                // The app's mention field sends the typed "@name".
                if (!account.anonymous && !account.deactivated && matches(query.replaceFirst("^@", ""), account.username, account.realName)) {
                    profiles.add(obj("remoteid", account.remoteid(), "feedType", "profile", "service", "flipboard",
                            "title", account.displayName(), "description", account.description,
                            "imageURL", account.image, "userid", account.uid));
                }
            }
            for (Item item : store.items.values()) {
                if (item.original == null && matches(query, item.title, item.excerpt, item.author, item.domain)) {
                    stories.add(obj("remoteid", "flipboard/search/" + query, "feedType", "keyword_search",
                            "service", "flipboard", "title", "Stories about " + query, "searchTerm", query));
                    break;
                }
            }
        }
        List<JsonObject> categories = new ArrayList<>();
        JsonObject top = !topics.isEmpty() ? topics.get(0) : !magazines.isEmpty() ? magazines.get(0) : !profiles.isEmpty() ? profiles.get(0) : null;
        if (top != null) {
            categories.add(obj("category", "top_result", "categoryTitle", "Top result", "searchResultItems", Collections.singletonList(top)));
        }
        addCategory(categories, "topic", "Topics", topics);
        addCategory(categories, "magazine", "Magazines", magazines);
        addCategory(categories, "profile", "People", profiles);
        addCategory(categories, "story", "Stories", stories);
        return categories;
    }

    static void addCategory(List<JsonObject> categories, String name, String title, List<JsonObject> results) {
        if (!results.isEmpty()) {
            categories.add(obj("category", name, "categoryTitle", title, "searchResultItems", results));
        }
    }

    /** The sections a service offers, a page of 20 at a time. */
    JsonObject sectionList(Request r) {
        List<JsonObject> all = new ArrayList<>();
        for (Topic topic : store.topics.values()) {
            all.add(obj("title", topic.title, "description", topic.description, "remoteid", topic.remoteid(),
                    "feedType", "topic", "service", "flipboard", "imageURL", Shapes.picture(r.baseUrl, topic.slug)));
        }
        for (Magazine magazine : store.magazines.values()) {
            if (!magazine.isPrivate()) {
                all.add(obj("title", magazine.title, "description", magazine.description, "remoteid", magazine.remoteid(),
                        "feedType", "magazine", "service", "flipboard", "imageURL", shapes.magazineImage(magazine, r.baseUrl)));
            }
        }
        int offset = Math.max(0, r.intParam("pageKey", 0));
        int end = Math.min(all.size(), offset + 20);
        return obj("success", true, "sectionListItems", offset < end ? all.subList(offset, end) : Collections.emptyList(),
                "nextPageUrl", end < all.size() ? String.valueOf(end) : null);
    }

    /**
     * The content guide of one section: for a topic its related topics and the magazines about it
     * (the "publishers" to follow), for a magazine the topic it is about and its owner's other
     * magazines. The same appear as sidebar groups.
     */
    JsonObject contentGuideOfSection(Request r) {
        String id = canonical(r.p("section") == null ? "" : r.p("section"));
        Topic topic = id.startsWith("flipboard/topic/") ? store.topics.get(id.substring("flipboard/topic/".length())) : null;
        Magazine magazine = findMagazine(id.startsWith("flipboard/magazine/") ? id : null);
        List<Topic> topics = new ArrayList<>();
        List<Magazine> magazines = new ArrayList<>();
        if (topic != null) {
            for (String slug : topic.related) {
                topics.add(store.topics.get(slug));
            }
            for (Magazine other : store.magazines.values()) {
                if (!other.isPrivate() && topic.slug.equals(other.category)) {
                    magazines.add(other);
                }
            }
        } else if (magazine != null) {
            if (store.topics.containsKey(magazine.category)) {
                topics.add(store.topics.get(magazine.category));
            }
            for (Magazine other : store.magazinesOf(magazine.ownerUid)) {
                if (other != magazine && !other.isPrivate()) {
                    magazines.add(other);
                }
            }
        }
        List<JsonObject> topicEntries = new ArrayList<>();
        List<JsonObject> topicItems = new ArrayList<>();
        for (Topic other : topics) {
            JsonObject image = Shapes.imageJson(Shapes.picture(r.baseUrl, other.slug));
            topicEntries.add(obj("remoteid", other.remoteid(), "title", other.title, "description", other.description,
                    "image", image, "followers", shapes.followers(other.remoteid())));
            topicItems.add(obj("type", "section", "id", other.remoteid(), "remoteid", other.remoteid(), "feedType", "topic",
                    "service", "flipboard", "title", other.title, "description", other.description, "image", image));
        }
        List<JsonObject> magazineEntries = new ArrayList<>();
        List<JsonObject> magazineItems = new ArrayList<>();
        for (Magazine other : magazines) {
            JsonObject image = Shapes.imageJson(shapes.magazineImage(other, r.baseUrl));
            magazineEntries.add(obj("remoteid", other.remoteid(), "title", other.title, "description", other.description,
                    "image", image, "followers", shapes.followers(other.remoteid())));
            magazineItems.add(obj("type", "section", "id", other.remoteid(), "remoteid", other.remoteid(), "feedType", "magazine",
                    "service", "flipboard", "title", other.title, "description", other.description, "image", image));
        }
        String magazinesTitle = magazine != null ? store.accounts.get(magazine.ownerUid).displayName() : "Magazines";
        return obj("success", true,
                "groups", Arrays.asList(obj("groupid", "topics", "sections", topicEntries),
                        obj("groupid", "publishers", "sections", magazineEntries)),
                "sidebarGroups", Arrays.asList(
                        obj("title", "Topics", "groupId", "topics", "usageType", "topics", "items", topicItems),
                        obj("title", magazinesTitle, "groupId", "magazines", "usageType", "magazines", "items", magazineItems)));
    }

    // ---- static files

    Reply staticFile(Request r, String name) {
        JsonElement json;
        if (name == null) {
            return Reply.status(404);
        } else if (name.equals("contentGuide.json")) {
            json = contentGuide(r.baseUrl);
        } else if (name.equals("trendingSearches.json")) {
            List<String> searches = new ArrayList<>();
            for (Topic topic : store.topics.values()) {
                searches.add(topic.title);
            }
            searches.sort((a, b) -> shapes.followers("flipboard/topic/" + slug(b)) - shapes.followers("flipboard/topic/" + slug(a)));
            json = ContentApiServer.toJson(searches);
        } else if (name.equals("firstLaunchFeedDirect.json")) {
            List<JsonObject> sections = new ArrayList<>();
            for (JsonElement slug : store.content.getAsJsonArray("defaultSections")) {
                Topic topic = store.topics.get(slug.getAsString());
                sections.add(obj("remoteid", topic.remoteid(), "title", topic.title, "imageURL", Shapes.picture(r.baseUrl, topic.slug)));
            }
            json = obj("en", sections);
        } else if (name.equals("editorialBoards.json")) {
            List<JsonObject> boards = new ArrayList<>();
            for (Topic topic : store.topics.values()) {
                boards.add(obj("title", topic.title, "description", topic.description, "service", "flipboard",
                        "feedType", "board", "rootTopic", shapes.topicInfo(topic, false), "subsections", shapes.toJsonList(topic.related, false)));
            }
            json = obj("success", true, "results", boards);
        } else if (name.equals("config.json")) {
            json = store.content.getAsJsonObject("static").get(name).deepCopy();
            json.getAsJsonObject().addProperty("AccountHelpURLString", r.baseUrl + "/help");
        } else if (store.content.getAsJsonObject("static").has(name)) {
            json = store.content.getAsJsonObject("static").get(name);
            if (name.endsWith(".html")) {
                return Reply.bytes("text/html; charset=utf-8", json.getAsString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            return Reply.json(404, failure(404, "No such file: " + name));
        }
        // "{base}" in a static file stands for this server's own address.
        byte[] body = ContentApiServer.GSON.toJson(json).replace("{base}", r.baseUrl).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        Reply reply = etag.equals(r.ifNoneMatch) ? Reply.status(304) : Reply.bytes("application/json; charset=utf-8", body);
        reply.headers.put("ETag", etag);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        reply.headers.put("Last-Modified", format.format(new Date(store.startTime * 1000L)));
        return reply;
    }

    JsonObject contentGuide(String base) {
        List<JsonObject> editions = new ArrayList<>();
        for (JsonElement edition : store.content.getAsJsonArray("editions")) {
            JsonObject copy = edition.getAsJsonObject().deepCopy();
            copy.addProperty("currentEdition", editions.isEmpty());
            editions.add(copy);
        }
        List<JsonObject> topics = new ArrayList<>();
        for (Topic topic : store.topics.values()) {
            topics.add(obj("remoteid", topic.remoteid(), "title", topic.title, "description", topic.description,
                    "feedType", "topic", "service", "flipboard", "imageURL", Shapes.picture(base, topic.slug)));
        }
        List<JsonObject> magazines = new ArrayList<>();
        for (Magazine magazine : store.magazines.values()) {
            if (!magazine.isPrivate()) {
                magazines.add(obj("remoteid", magazine.remoteid(), "title", magazine.title, "description", magazine.description,
                        "feedType", "magazine", "service", "flipboard", "imageURL", shapes.magazineImage(magazine, base)));
            }
        }
        return obj("editions", editions, "sections", Arrays.asList(
                obj("title", "Topics", "groupid", "topics", "sections", topics),
                obj("title", "Magazines", "groupid", "magazines", "sections", magazines)));
    }
}
