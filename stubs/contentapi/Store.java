package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>The stand-in server's state, all in memory: the content set read from content.json and
 * everything the users have done since the server started.
 */
final class Store {

    /** A user: an account (with a password) or an anonymous reader that only has a state. */
    static final class Account {
        final String uid;
        boolean anonymous;
        boolean deactivated;
        String username;
        String email;
        String password;
        String realName;
        String description;
        String image;
        boolean privateProfile;
        long created = now();
        /** The other services (and read-later services) the user connected. */
        final Set<String> services = new LinkedHashSet<>();
        /** The "data" of the user's state as the app uploaded it, and its revision. */
        JsonObject stateData;
        int stateRevision;
        long stateModified;
        final List<JsonObject> favorites = new ArrayList<>();
        int favoritesVersion;
        final Set<String> optedOutFavorites = new LinkedHashSet<>();
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** Items, comments, domains, authors or sections this user asked not to see. */
        final Set<String> hidden = new LinkedHashSet<>();
        final Set<String> readItems = new LinkedHashSet<>();
        final List<String> savedItems = new ArrayList<>();
        final Set<String> communities = new LinkedHashSet<>();
        final List<Notification> notifications = new ArrayList<>();
        /** How many of the notifications (the oldest ones) the user has seen. */
        int notificationsSeen;
        final Set<String> pushTokens = new LinkedHashSet<>();
        /** The sections the user's cover stories are also made of (a new reader's picked topics). */
        String coverSections;

        Account(String uid) {
            this.uid = uid;
        }

        String remoteid() {
            return "flipboard/user/" + uid;
        }

        String displayName() {
            return realName != null && !realName.isEmpty() ? realName : username;
        }
    }

    /** Something that happened to a user's content, for the notifications feed. */
    static final class Notification {
        String id;
        final String type;
        final String actorUid;
        final String itemId;
        final String text;
        final String magazineId;
        final long time = now();

        Notification(String type, String actorUid, String itemId, String text, String magazineId) {
            this.type = type;
            this.actorUid = actorUid;
            this.itemId = itemId;
            this.text = text;
            this.magazineId = magazineId;
        }
    }

    static final class Topic {
        String slug;
        String title;
        String description;
        final List<String> related = new ArrayList<>();
        final List<String> items = new ArrayList<>();

        String remoteid() {
            return "flipboard/topic/" + slug;
        }
    }

    /**
     * An item: a story of the content set, or a flip of one into a magazine (then original,
     * flipper and magazine are set and the story's text is the original's).
     */
    static final class Item {
        String id;
        String topic;
        String title;
        String excerpt;
        String domain;
        String author;
        String url;
        /** A video or audio item: its type, its media file on this server or its link elsewhere, its length. */
        String type;
        String media;
        String link;
        double duration;
        final List<String> body = new ArrayList<>();
        long time = now();
        String original;
        String byUid;
        String caption;
        String magazineId;
    }

    static final class Magazine {
        String id;
        String ownerUid;
        String title;
        String description;
        String category;
        String visibility = "public";
        String link;
        boolean community;
        boolean contributorsCanInvite = true;
        String coverItemId;
        String coverImageUrl;
        String inviteToken;
        final List<String> contributors = new ArrayList<>();
        final Set<String> members = new LinkedHashSet<>();
        /** Flip ids, newest first. */
        final List<String> items = new ArrayList<>();
        long created = now();

        String remoteid() {
            return "flipboard/magazine/" + id;
        }

        boolean isPrivate() {
            return "private".equals(visibility);
        }

        boolean canFlip(String uid) {
            return ownerUid.equals(uid) || contributors.contains(uid) || (community && members.contains(uid));
        }
    }

    static final class Board {
        String id;
        String ownerUid;
        String title;
        String description;
        String rootTopic;
        final List<String> sections = new ArrayList<>();
        final List<String> magazines = new ArrayList<>();
        final Set<String> exclusions = new LinkedHashSet<>();
        int version = 1;

        String remoteid() {
            return "flipboard/board/" + id;
        }
    }

    static final class Comment {
        String id;
        String oid;
        String uid;
        String text;
        String parent;
        long time = now();
        final Map<String, Integer> votes = new HashMap<>();
    }

    final JsonObject content;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The devices (udid) each account is signed in on. */
    final Map<String, Set<String>> sessions = new HashMap<>();
    /** Third-party sign-in identities ("service:token") and the account each belongs to. */
    final Map<String, String> externalIds = new HashMap<>();
    /** Tokens handed out for the app's own API use, with the user and device they stand for. */
    final Map<String, String[]> apiTokens = new HashMap<>();
    /** Tokens a signed-in user confirmed (e.g. from a QR code), with that user. */
    final Map<String, String> authorizedTokens = new HashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Magazine> magazines = new LinkedHashMap<>();
    /** Each owner's magazines in the order the owner arranged them. */
    final Map<String, List<String>> magazineOrder = new HashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    /** What the read-later saves ("social/save") and the usage uploads ("usage") were sent, in order. */
    final Map<String, List<String>> kept = new HashMap<>();
    /** The issue tracker's issues by key. */
    final Map<String, JsonObject> issues = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();
    final Map<String, Integer> shares = new HashMap<>();
    final Map<String, List<String>> flags = new LinkedHashMap<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> imageTypes = new HashMap<>();
    /** The sections the ad server filled once, and the impressions and clicks it was told of. */
    final Set<String> adsServed = new LinkedHashSet<>();
    final List<String> adEvents = new ArrayList<>();
    private int nextUid = 1000;
    private int nextId = 1;
    final long startTime = now();

    private Store(JsonObject content) {
        this.content = content;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    Account newAccount(boolean anonymous) {
        Account account = new Account(String.valueOf(nextUid++));
        account.anonymous = anonymous;
        accounts.put(account.uid, account);
        return account;
    }

    /** Reads content.json from the class path and builds the starting state from it. */
    static Store load() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/contentapi/content.json");
        if (in == null) {
            throw new IOException("contentapi/content.json is not on the class path");
        }
        JsonObject content;
        try {
            content = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        Store store = new Store(content);
        Map<String, String> uidsByName = new HashMap<>();
        for (JsonElement element : content.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            Account account = store.newAccount(false);
            account.username = string(user, "username");
            account.realName = string(user, "realName");
            account.email = string(user, "email");
            account.password = string(user, "password");
            account.description = string(user, "description");
            uidsByName.put(account.username, account.uid);
        }
        for (JsonElement element : content.getAsJsonArray("topics")) {
            JsonObject json = element.getAsJsonObject();
            Topic topic = new Topic();
            topic.slug = string(json, "slug");
            topic.title = string(json, "title");
            topic.description = string(json, "description");
            for (JsonElement related : json.getAsJsonArray("related")) {
                topic.related.add(related.getAsString());
            }
            store.topics.put(topic.slug, topic);
        }
        for (JsonElement element : content.getAsJsonArray("items")) {
            JsonObject json = element.getAsJsonObject();
            Item item = new Item();
            item.id = string(json, "id");
            item.topic = string(json, "topic");
            item.title = string(json, "title");
            item.excerpt = string(json, "excerpt");
            item.domain = string(json, "domain");
            item.author = string(json, "author");
            item.time = store.startTime - json.get("hoursAgo").getAsLong() * 3600L;
            item.type = string(json, "type");
            item.media = string(json, "media");
            item.link = string(json, "link");
            item.duration = json.has("duration") ? json.get("duration").getAsDouble() : 0;
            for (JsonElement paragraph : json.getAsJsonArray("body")) {
                item.body.add(paragraph.getAsString());
            }
            store.items.put(item.id, item);
            store.topics.get(item.topic).items.add(item.id);
        }
        for (JsonElement element : content.getAsJsonArray("magazines")) {
            JsonObject json = element.getAsJsonObject();
            Magazine magazine = store.newMagazine(uidsByName.get(string(json, "owner")), string(json, "title"),
                    string(json, "description"), "public");
            magazine.category = string(json, "category");
            magazine.community = json.has("community") && json.get("community").getAsBoolean();
            JsonArray flips = json.getAsJsonArray("items");
            for (int i = flips.size() - 1; i >= 0; i--) {
                JsonObject flip = flips.get(i).getAsJsonObject();
                Item original = store.items.get(string(flip, "item"));
                Item copy = store.flip(original, magazine, magazine.ownerUid, string(flip, "caption"));
                copy.time = original.time + 600L;
            }
        }
        return store;
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    Magazine newMagazine(String ownerUid, String title, String description, String visibility) {
        Magazine magazine = new Magazine();
        magazine.id = newId("m");
        magazine.ownerUid = ownerUid;
        magazine.title = title;
        magazine.description = description;
        if (visibility != null) {
            magazine.visibility = visibility;
        }
        magazine.inviteToken = newId("invite-");
        magazines.put(magazine.id, magazine);
        magazineOrder.computeIfAbsent(ownerUid, k -> new ArrayList<>()).add(magazine.id);
        return magazine;
    }

    /** Puts a copy of the item at the top of the magazine, flipped by the given user. */
    Item flip(Item original, Magazine magazine, String byUid, String caption) {
        Item copy = new Item();
        copy.id = newId("f");
        copy.original = original.original != null ? original.original : original.id;
        Item source = items.get(copy.original);
        copy.topic = source.topic;
        copy.title = source.title;
        copy.excerpt = source.excerpt;
        copy.domain = source.domain;
        copy.author = source.author;
        copy.url = source.url;
        copy.body.addAll(source.body);
        copy.byUid = byUid;
        copy.caption = caption == null || caption.isEmpty() ? null : caption;
        copy.magazineId = magazine.id;
        items.put(copy.id, copy);
        magazine.items.add(0, copy.id);
        return copy;
    }

    /** The story an item stands for: the original of a flip, the item itself otherwise. */
    Item story(Item item) {
        return item.original != null ? items.get(item.original) : item;
    }

    /** The account by uid, username or email (case ignored for the latter two). */
    Account findAccount(String key) {
        if (key == null) {
            return null;
        }
        Account byUid = accounts.get(key);
        if (byUid != null && !byUid.anonymous) {
            return byUid;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        for (Account account : accounts.values()) {
            if (!account.anonymous && (lower.equalsIgnoreCase(account.username) || lower.equalsIgnoreCase(account.email))) {
                return account;
            }
        }
        return null;
    }

    boolean signedIn(Account account, String udid) {
        Set<String> devices = sessions.get(account.uid);
        return devices != null && !devices.isEmpty() && (udid.isEmpty() || devices.contains(udid));
    }

    void signIn(Account account, String udid) {
        sessions.computeIfAbsent(account.uid, k -> new LinkedHashSet<>()).add(udid);
    }

    void signOut(String uid, String udid) {
        Set<String> devices = sessions.get(uid);
        if (devices != null) {
            devices.remove(udid);
        }
    }

    void notify(String toUid, Notification notification) {
        Account account = accounts.get(toUid);
        if (account != null && !toUid.equals(notification.actorUid) && !account.blocked.contains(notification.actorUid)) {
            account.notifications.add(0, notification);
        }
    }

    List<Magazine> magazinesOf(String ownerUid) {
        List<Magazine> result = new ArrayList<>();
        for (String id : magazineOrder.getOrDefault(ownerUid, new ArrayList<String>())) {
            Magazine magazine = magazines.get(id);
            if (magazine != null) {
                result.add(magazine);
            }
        }
        return result;
    }
}
