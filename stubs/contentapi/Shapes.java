/*
 * Turns the Store's accounts, topics, magazines, boards, items, comments, likes and notifications
 * into the JSON objects the app reads, mostly through obj, all sharing one Store and a
 * per-instance cache of generated pictures. Most builders take a viewer account that fills
 * per-user flags such as following, blocking, membership, read state or delete rights, and a base
 * URL from which image, article and media links are formed. Section links are resolved by the
 * prefix of a canonical id, while follower counts, commentary and global counts are found by
 * scanning the whole store on each call. It also renders a story as escaped HTML and draws a
 * single-colour 1200x800 PNG, deflated and wrapped in CRC-checked chunks, cached by name.
 */
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import contentapi.ContentApiServer.Reply;
import contentapi.Store.Account;
import contentapi.Store.Board;
import contentapi.Store.Comment;
import contentapi.Store.Item;
import contentapi.Store.Magazine;
import contentapi.Store.Notification;
import contentapi.Store.Topic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static contentapi.Calls.canonical;
import static contentapi.Calls.escape;
import static contentapi.Calls.slug;
import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>The JSON the app reads, made from the store's state: items as FeedItems, sections as
 * FeedSectionLinks and TocSections, users, magazines, boards, commentary and notifications; and
 * the article pages and plain pictures of the content set.
 */
final class Shapes {
    final Store store;
    private final Map<String, byte[]> pictures = new HashMap<>();

    Shapes(Store store) {
        this.store = store;
    }

    // ---- the JSON of things

    JsonObject userInfo(Account account, String base) {
        List<JsonObject> magazines = new ArrayList<>();
        for (Magazine magazine : store.magazinesOf(account.uid)) {
            magazines.add(magazineJson(magazine, base));
        }
        JsonObject state = stateJson(account);
        return obj("success", true, "userid", account.uid, "privateProfile", account.privateProfile,
                "hasToc", hasToc(account),
                "myServices", services(account, "services"), "myReadLaterServices", services(account, "readLaterServices"), "magazines", magazines,
                "states", state.has("state") ? Collections.singletonList(state.get("state")) : Collections.emptyList(),
                "experiments", new JsonObject());
    }

    static boolean hasToc(Account account) {
        return account.stateData != null && account.stateData.has("tocSections")
                && account.stateData.get("tocSections").isJsonArray() && account.stateData.getAsJsonArray("tocSections").size() > 0;
    }

    /** The account's services of one list of services.json ("services" or "readLaterServices"): its own, then those it connected. */
    List<JsonObject> services(Account account, String list) {
        List<JsonObject> services = new ArrayList<>();
        for (JsonElement service : store.content.getAsJsonObject("static").getAsJsonObject("services.json").getAsJsonArray(list)) {
            String id = service.getAsJsonObject().get("id").getAsString();
            if (id.equals("flipboard") ? !account.anonymous : account.services.contains(id)) {
                JsonObject json = userService(account);
                json.addProperty("service", id);
                services.add(json);
            }
        }
        return services;
    }

    JsonObject userService(Account account) {
        return obj("service", "flipboard", "userid", account.uid, "screenname", account.username,
                "name", account.displayName(), "email", account.email, "profileImageUrl", account.image,
                "description", account.description, "confirmedEmail", account.email != null,
                "dateCreated", account.created, "privateProfile", account.privateProfile,
                "remoteid", account.remoteid(), "profileSectionFeedType", "profile");
    }

    JsonObject userMetadata(Account account) {
        return obj("type", "userMetadata", "user", obj("userid", Long.parseLong(account.uid),
                "stateRevisions", obj("user", String.valueOf(account.stateRevision)),
                "myServices", services(account, "services"), "myReadLaterServices", services(account, "readLaterServices"), "experiments", new JsonObject()));
    }

    JsonObject stateJson(Account account) {
        JsonObject json = obj("type", "user", "userid", Long.parseLong(account.uid));
        if (account.stateData != null) {
            String revision = String.valueOf(account.stateRevision);
            json.add("state", obj("type", "user", "dateModified", account.stateModified, "revision", revision,
                    "data", account.stateData));
            json.addProperty("revision", revision);
        }
        return json;
    }

    JsonObject favoritesJson(Account account) {
        return obj("success", true, "version", account.favoritesVersion, "favorites", account.favorites);
    }

    int favoriteIndex(Account account, String id) {
        for (int i = 0; i < account.favorites.size(); i++) {
            if (canonical(account.favorites.get(i).get("remoteid").getAsString()).equals(canonical(id))) {
                return i;
            }
        }
        return -1;
    }

    /** A TocSection for any section id this server knows. */
    JsonObject sectionToc(String id, Account viewer, String base) {
        JsonObject link = sectionLink(canonical(id), viewer, base);
        JsonObject toc = obj("remoteid", id, "service", "flipboard");
        if (link != null) {
            for (String key : new String[]{"title", "description", "feedType", "userid", "boardId"}) {
                JsonElement value = link.get(key.equals("userid") ? "userID" : key);
                if (value != null) {
                    toc.add(key, value);
                }
            }
            if (link.has("imageURL")) {
                toc.add("imageUrl", link.get("imageURL"));
            }
            // A topic is its own root topic (what the follow discovery whitelist names).
            if ("topic".equals(toc.get("feedType").getAsString())) {
                toc.add("rootTopic", topicInfo(store.topics.get(slug(id)), false));
            }
        }
        return toc;
    }

    String sectionTitle(String canonicalId) {
        JsonObject link = sectionLink(canonicalId, null, "");
        return link == null ? null : link.get("title").getAsString();
    }

    /** The FeedSectionLink of a topic, magazine, profile or board; null for an unknown one. */
    JsonObject sectionLink(String id, Account viewer, String base) {
        if (id.startsWith("flipboard/topic/")) {
            Topic topic = store.topics.get(id.substring("flipboard/topic/".length()));
            if (topic == null) {
                return null;
            }
            JsonObject link = link("topic", topic.remoteid(), topic.title, "topic", picture(base, topic.slug));
            link.addProperty("description", topic.description);
            link.addProperty("canAddToFlipboard", true);
            return link;
        } else if (id.startsWith("flipboard/magazine/")) {
            Magazine magazine = store.magazines.get(id.substring("flipboard/magazine/".length()));
            return magazine == null ? null : magazineLink(magazine, viewer, base);
        } else if (id.startsWith("flipboard/user/")) {
            Account account = store.accounts.get(id.substring("flipboard/user/".length()));
            return account == null || account.anonymous ? null : userLink(account, viewer, base);
        } else if (id.startsWith("flipboard/board/")) {
            Board board = store.boards.get(id.substring("flipboard/board/".length()));
            if (board == null) {
                return null;
            }
            JsonObject link = link("board", board.remoteid(), board.title, "board", null);
            link.addProperty("description", board.description);
            link.addProperty("userID", board.ownerUid);
            link.addProperty("boardId", board.id);
            return link;
        }
        return null;
    }

    static JsonObject link(String type, String remoteid, String title, String feedType, String imageUrl) {
        return obj("type", type, "remoteid", remoteid, "title", title, "feedType", feedType, "service", "flipboard",
                "imageURL", imageUrl);
    }

    JsonObject userLink(Account account, Account viewer, String base) {
        JsonObject link = link("author", account.remoteid(), account.displayName(), "profile", account.image);
        link.addProperty("description", account.description);
        link.addProperty("username", account.username);
        link.addProperty("userID", account.uid);
        link.addProperty("authorDisplayName", account.displayName());
        link.addProperty("authorUsername", account.username);
        link.addProperty("authorDescription", account.description);
        link.addProperty("_private", account.privateProfile);
        link.addProperty("isFollowingAuthor", viewer != null && viewer.following.contains(account.uid));
        link.addProperty("isBlockingAuthor", viewer != null && viewer.blocked.contains(account.uid));
        link.addProperty("canAddToFlipboard", true);
        return link;
    }

    JsonObject magazineLink(Magazine magazine, Account viewer, String base) {
        Account owner = store.accounts.get(magazine.ownerUid);
        JsonObject link = link("magazine", magazine.remoteid(), magazine.title, magazine.community ? "community" : "magazine",
                magazineImage(magazine, base));
        link.addProperty("description", magazine.description);
        link.addProperty("userID", owner.uid);
        link.addProperty("username", owner.username);
        link.addProperty("authorDisplayName", owner.displayName());
        link.addProperty("authorUsername", owner.username);
        link.addProperty("authorDescription", owner.description);
        link.addProperty("magazineTarget", magazine.id);
        link.addProperty("magazineVisibility", magazine.visibility);
        link.addProperty("magazineContributorsCanInviteOthers", magazine.contributorsCanInvite);
        link.addProperty("_private", magazine.isPrivate());
        link.addProperty("canAddToFlipboard", !magazine.isPrivate());
        link.addProperty("socialId", magazine.remoteid());
        if (magazine.community) {
            link.addProperty("joinTarget", magazine.id);
            link.addProperty("isMember", viewer != null && (magazine.members.contains(viewer.uid) || magazine.canFlip(viewer.uid)));
        }
        return link;
    }

    JsonObject magazineJson(Magazine magazine, String base) {
        Account owner = store.accounts.get(magazine.ownerUid);
        String image = magazineImage(magazine, base);
        return obj("remoteid", magazine.remoteid(), "magazineTarget", magazine.id,
                "feedType", magazine.community ? "community" : "magazine", "service", "flipboard",
                "title", magazine.title, "description", magazine.description, "magazineCategory", magazine.category,
                "imageURL", image, "image", imageJson(image),
                "author", obj("userid", owner.uid, "authorUsername", owner.username, "authorDisplayName", owner.displayName(),
                        "authorDescription", owner.description, "authorImage", imageJson(owner.image)),
                "magazineVisibility", visibilityName(magazine.visibility),
                "magazineIsDefault", false, "magazineContributorsCanInviteOthers", magazine.contributorsCanInvite,
                "link", magazine.link);
    }

    /** The app's Magazine reads its visibility as the name of a MagazineVisibility constant. */
    static String visibilityName(String visibility) {
        return "private".equals(visibility) ? "privateMagazine" : "publicMagazine";
    }

    String magazineImage(Magazine magazine, String base) {
        if (magazine.coverImageUrl != null) {
            return magazine.coverImageUrl;
        }
        String coverId = magazine.coverItemId != null ? magazine.coverItemId : magazine.items.isEmpty() ? null : magazine.items.get(0);
        Item cover = coverId != null ? store.items.get(coverId) : null;
        return cover != null && store.story(cover).url == null ? picture(base, store.story(cover).id) : null;
    }

    JsonObject boardJson(Board board, String base) {
        List<JsonObject> subsections = new ArrayList<>();
        for (String section : board.sections) {
            if (!section.equals(board.rootTopic)) {
                Topic topic = store.topics.get(slug(section));
                if (topic != null) {
                    subsections.add(topicInfo(topic, false));
                }
            }
        }
        List<JsonObject> magazines = new ArrayList<>();
        for (String id : board.magazines) {
            Magazine magazine = store.magazines.get(id);
            if (magazine != null) {
                magazines.add(magazineJson(magazine, base));
            }
        }
        Topic root = board.rootTopic != null ? store.topics.get(slug(board.rootTopic)) : null;
        return obj("remoteid", board.remoteid(), "boardId", board.id, "title", board.title, "description", board.description,
                "service", "flipboard", "feedType", "board", "userid", board.ownerUid, "version", board.version,
                "rootTopic", root != null ? topicInfo(root, false) : null, "subsections", subsections, "magazines", magazines);
    }

    JsonObject topicInfo(Topic topic, boolean preselect) {
        return obj("remoteid", topic.remoteid(), "title", topic.title, "service", "flipboard", "feedType", "topic",
                "followers", followers(topic.remoteid()), "preselect", preselect);
    }

    /** How many users have the section in their table of contents or favorites. */
    int followers(String remoteid) {
        int count = 0;
        for (Account account : store.accounts.values()) {
            boolean follows = favoriteIndex(account, remoteid) >= 0;
            if (!follows && hasToc(account)) {
                for (JsonElement toc : account.stateData.getAsJsonArray("tocSections")) {
                    JsonElement id = toc.isJsonObject() ? toc.getAsJsonObject().get("remoteid") : null;
                    follows |= id != null && canonical(id.getAsString()).equals(canonical(remoteid));
                }
            }
            count += follows ? 1 : 0;
        }
        return count;
    }

    /** An item as a FeedItem: a story, or a flip of one into a magazine with its caption. */
    JsonObject itemJson(Item item, Account viewer, String base) {
        Item story = store.story(item);
        Topic topic = store.topics.get(story.topic);
        Magazine magazine = item.magazineId != null ? store.magazines.get(item.magazineId) : null;
        Account flipper = item.byUid != null ? store.accounts.get(item.byUid) : null;
        List<JsonObject> links = new ArrayList<>();
        if (topic != null) {
            links.add(link("topic", topic.remoteid(), topic.title, "topic", null));
            links.add(link("moreStories", "flipboard/related/" + story.id, "More on " + topic.title, "related", null));
        }
        if (magazine != null) {
            links.add(magazineLink(magazine, viewer, base));
        }
        if (flipper != null) {
            links.add(userLink(flipper, viewer, base));
        }
        JsonObject json = obj("type", "post", "id", item.id, "service", "flipboard", "flipboardSocialId", item.id,
                "flipboardSocialActivityId", item.id, "title", story.title, "excerptText", story.excerpt,
                "sourceURL", story.link != null ? story.link : story.url != null ? story.url : base + "/article/" + story.id,
                "sourceDomain", story.domain, "hostDisplayName", story.domain, "publisher", story.domain,
                "dateCreated", item.time, "authorDisplayName", story.author,
                "image", story.url == null ? imageJson(picture(base, story.id)) : null,
                "canLike", true, "canUnlike", true, "canShare", true, "canShareLink", true, "canReply", true,
                "canFetchCommentary", true, "canRead", true, "canUnread", true,
                "isRead", viewer != null && viewer.readItems.contains(item.id),
                "sectionID", magazine != null ? magazine.remoteid() : topic != null ? topic.remoteid() : null,
                "sectionLinks", links, "userid", item.byUid, "magazineTarget", item.magazineId);
        if (story.type != null) {
            json.addProperty("type", story.type);
            json.addProperty("duration", story.duration);
            json.addProperty("canAutoplay", true);
            if (story.media != null) {
                json.addProperty(story.media.endsWith(".mp3") ? "audioURL" : "h264URL", base + "/media/" + story.media);
            }
        }
        if (flipper != null && item.caption != null) {
            json.add("referredByItems", ContentApiServer.toJson(Collections.singletonList(obj("type", "status",
                    "id", item.id + "-caption", "service", "flipboard", "flipboardSocialId", item.id, "text", item.caption, "dateCreated", item.time, "canReply", true,
                    "userid", flipper.uid, "authorUsername", flipper.username, "authorDisplayName", flipper.displayName(),
                    "authorImage", imageJson(flipper.image), "sectionLinks", Collections.singletonList(userLink(flipper, viewer, base))))));
        }
        return json;
    }

    JsonObject notificationJson(Notification note, Account viewer, String base) {
        Account actor = store.accounts.get(note.actorUid);
        Item item = note.itemId != null ? store.items.get(note.itemId) : null;
        List<JsonObject> links = new ArrayList<>();
        links.add(userLink(actor, viewer, base));
        Magazine magazine = note.magazineId != null ? store.magazines.get(note.magazineId) : null;
        if (magazine != null) {
            links.add(magazineLink(magazine, viewer, base));
        }
        // The text names the actor first ("Tomas Reed commented: ..."): the app sets the name in bold within it.
        JsonObject json = obj("type", "status", "id", note.id, "service", "flipboard", "notificationType", note.type,
                "text", actor.displayName() + " " + note.text, "dateCreated", note.time, "userid", actor.uid, "authorUsername", actor.username,
                "authorDisplayName", actor.displayName(), "authorImage", imageJson(actor.image), "sectionLinks", links,
                "isRead", viewer.notifications.size() - viewer.notifications.indexOf(note) <= viewer.notificationsSeen);
        if (item != null) {
            json.add("refersTo", itemJson(item, viewer, base));
            if ("comment".equals(note.type) || "addedPost".equals(note.type)) {
                json.add("referredByItems", ContentApiServer.toJson(Collections.singletonList(itemJson(item, viewer, base))));
            }
        }
        return json;
    }

    Notification note(String type, String actorUid, String itemId, String text, String magazineId) {
        Notification note = new Notification(type, actorUid, itemId, text, magazineId);
        note.id = store.newId("n");
        return note;
    }

    /** The commentary of one item: its comments, likes and flips (shares), with their counts. */
    JsonObject commentaryItem(String oid, Account viewer, String base) {
        List<JsonObject> entries = new ArrayList<>();
        int comments = 0;
        for (Comment comment : store.comments.values()) {
            if (comment.oid.equals(oid) && comment.parent == null && (viewer == null || !viewer.hidden.contains(comment.id))) {
                entries.add(commentJson(comment, viewer, base));
                comments++;
            }
        }
        Collections.reverse(entries);
        Set<String> likers = store.likes.getOrDefault(oid, Collections.<String>emptySet());
        for (String uid : likers) {
            Account account = store.accounts.get(uid);
            entries.add(person(account, "like", base));
        }
        Item item = store.items.get(oid);
        int shares = store.shares.getOrDefault(oid, 0);
        if (item != null) {
            for (Item other : store.items.values()) {
                if (other != item && other.byUid != null && store.story(other) == store.story(item)) {
                    JsonObject share = person(store.accounts.get(other.byUid), "share", base);
                    share.addProperty("id", other.id);
                    Magazine magazine = store.magazines.get(other.magazineId);
                    if (magazine != null && !magazine.isPrivate()) {
                        share.getAsJsonArray("sectionLinks").add(magazineLink(magazine, viewer, base));
                    }
                    entries.add(share);
                    shares++;
                }
            }
        }
        return obj("id", oid, "commentary", entries, "commentCount", comments, "likeCount", likers.size(), "shareCount", shares);
    }

    /** The counts of all copies of the item's story together. */
    JsonObject globalCounts(String oid) {
        Item item = store.items.get(oid);
        int comments = 0;
        int likes = 0;
        int flips = 0;
        for (Item other : store.items.values()) {
            if (other.id.equals(oid) || (item != null && store.story(other) == store.story(item))) {
                for (Comment comment : store.comments.values()) {
                    comments += comment.oid.equals(other.id) ? 1 : 0;
                }
                likes += store.likes.getOrDefault(other.id, Collections.<String>emptySet()).size();
                flips += other.byUid != null ? 1 : 0;
            }
        }
        return obj("id", oid, "commentCount", comments, "likeCount", likes, "shareCount", flips);
    }

    JsonObject commentJson(Comment comment, Account viewer, String base) {
        Account author = store.accounts.get(comment.uid);
        JsonObject json = person(author, "comment", base);
        Item item = store.items.get(comment.oid);
        List<JsonObject> replies = new ArrayList<>();
        for (Comment reply : store.comments.values()) {
            if (comment.id.equals(reply.parent)) {
                replies.add(commentJson(reply, viewer, base));
            }
        }
        json.addProperty("id", comment.id);
        json.addProperty("text", comment.text);
        json.addProperty("dateCreated", comment.time);
        json.addProperty("canDelete", viewer != null && (viewer.uid.equals(comment.uid) || (item != null && viewer.uid.equals(item.byUid))));
        json.addProperty("userVote", viewer == null ? 0 : comment.votes.getOrDefault(viewer.uid, 0));
        json.addProperty("commentCount", replies.size());
        json.add("referredByItems", ContentApiServer.toJson(replies));
        return json;
    }

    /** A person as a Commentary entry (a like, share, contributor, ...) with a link to the profile. */
    JsonObject person(Account account, String type, String base) {
        return obj("id", type + "-" + account.uid, "type", type, "service", "flipboard", "userid", account.uid,
                "authorUsername", account.username, "authorDisplayName", account.displayName(),
                "authorDescription", account.description, "authorImage", imageJson(account.image),
                "dateCreated", account.created, "sectionLinks", new ArrayList<>(Collections.singletonList(userLink(account, null, base))));
    }

    static JsonObject imageJson(String url) {
        return url == null ? null : obj("smallURL", url, "mediumURL", url, "largeURL", url,
                "original_width", 1200, "original_height", 800);
    }

    static String picture(String base, String name) {
        return base + "/image/" + name + ".png";
    }

    JsonArray toJsonList(List<String> slugs, boolean preselectFirst) {
        JsonArray array = new JsonArray();
        for (String slug : slugs) {
            array.add(topicInfo(store.topics.get(slug), preselectFirst && array.size() == 0));
        }
        return array;
    }

    // ---- pages this server serves to a web view

    Reply article(Item story) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(story.title)).append("</title></head><body><h1>").append(escape(story.title))
                .append("</h1><p><em>").append(escape(story.author)).append(" &middot; ").append(escape(story.domain))
                .append("</em></p>");
        for (String paragraph : story.body) {
            html.append("<p>").append(escape(paragraph)).append("</p>");
        }
        html.append("</body></html>");
        return Reply.bytes("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain PNG of one colour (from the name), 1200x800, for the pictures of the content set. */
    byte[] pictureBytes(String name) {
        byte[] png = pictures.get(name);
        if (png != null) {
            return png;
        }
        int width = 1200;
        int height = 800;
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, at = 0; y < height; y++) {
            raw[at++] = 0;
            for (int x = 0; x < width; x++) {
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        png = out.toByteArray();
        pictures.put(name, png);
        return png;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
