package contentapi;

import com.google.gson.JsonObject;

import contentapi.ContentApiServer.Request;
import contentapi.Store.Account;
import contentapi.Store.Board;
import contentapi.Store.Comment;
import contentapi.Store.Item;
import contentapi.Store.Magazine;
import contentapi.Store.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>What users do with items and with each other: commentary, likes, flips into magazines, magazines
 * and their contributors, community groups, boards, follows, blocks, reports and short links.
 */
final class Social extends Calls {

    Social(Store store, Shapes shapes) {
        super(store, shapes);
    }

    // ---- commentary, likes and flips

    JsonObject commentary(Request r) {
        Account viewer = signedInOrNull(r);
        List<String> oids = r.all("oid");
        List<JsonObject> items = new ArrayList<>();
        for (String oid : oids) {
            JsonObject item = shapes.commentaryItem(oid, viewer, r.baseUrl);
            if (r.boolParam("global") || !"social/comments".equals(r.segment(1) + "/" + r.segment(2))) {
                item.add("global", shapes.globalCounts(oid));
            }
            items.add(item);
        }
        return obj("success", true, "items", items);
    }

    JsonObject reply(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return reloginResult();
        }
        String text = r.p("text");
        String oid = r.p("oid");
        if (oid == null || text == null || text.trim().isEmpty()) {
            return failure(ERROR_GENERAL, "A comment needs some text");
        }
        Comment parent = r.p("parent") != null ? store.comments.get(r.p("parent")) : null;
        Comment comment = new Comment();
        comment.id = store.newId("c");
        comment.oid = oid;
        comment.uid = account.uid;
        comment.text = text;
        comment.parent = parent != null ? parent.id : null;
        store.comments.put(comment.id, comment);
        Item item = store.items.get(oid);
        if (item != null && item.byUid != null) {
            store.notify(item.byUid, shapes.note("comment", account.uid, oid, "commented: " + text, item.magazineId));
        }
        if (parent != null && (item == null || !parent.uid.equals(item.byUid))) {
            store.notify(parent.uid, shapes.note("comment", account.uid, oid, "replied: " + text, null));
        }
        return success(shapes.commentJson(comment, account, r.baseUrl));
    }

    /**
     * The app sends the item's id as oid and the comment's id as target; either may name the
     * comment.
     */
    JsonObject removeReply(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return reloginResult();
        }
        Comment comment = store.comments.get(r.p("target"));
        if (comment == null) {
            comment = store.comments.get(r.p("oid"));
        }
        if (comment == null) {
            return failure(ERROR_GENERAL, "No such comment");
        }
        Item item = store.items.get(comment.oid);
        if (!comment.uid.equals(account.uid) && (item == null || !account.uid.equals(item.byUid))) {
            return failure(ERROR_GENERAL, "Only the author can remove this comment");
        }
        String id = comment.id;
        store.comments.values().removeIf(c -> c.id.equals(id) || id.equals(c.parent));
        return success(obj("id", id));
    }

    /** Not signed in, for calls whose result is a map: the app looks for the relogin action there. */
    private static JsonObject reloginResult() {
        JsonObject failure = notSignedIn();
        failure.add("result", obj("action", "relogin", "service", "flipboard"));
        return failure;
    }

    JsonObject vote(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Comment comment = store.comments.get(r.p("oid"));
        if (comment == null) {
            return failure(ERROR_GENERAL, "No such comment");
        }
        String vote = r.p("vote") == null ? "" : r.p("vote").toUpperCase(Locale.ROOT);
        if (vote.equals("UP")) {
            comment.votes.put(account.uid, 1);
        } else if (vote.equals("DOWN")) {
            comment.votes.put(account.uid, -1);
        } else {
            comment.votes.remove(account.uid);
        }
        return success();
    }

    JsonObject like(Request r, boolean like) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String oid = r.p("oid");
        if (oid == null) {
            return failure(ERROR_GENERAL, "Nothing to like");
        }
        Set<String> likers = store.likes.computeIfAbsent(oid, k -> new LinkedHashSet<>());
        if (like) {
            store.kept.computeIfAbsent("social/like", k -> new ArrayList<>()).add(oid + " " + r.p("implicitShare"));
        }
        if (like && likers.add(account.uid)) {
            Item item = store.items.get(oid);
            if (item != null && item.byUid != null) {
                store.notify(item.byUid, shapes.note("like", account.uid, oid, "liked your flip", item.magazineId));
            }
        } else if (!like) {
            likers.remove(account.uid);
        }
        return obj("success", true, "likeCount", likers.size());
    }

    JsonObject share(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String oid = r.p("oid");
        store.shares.merge(oid, 1, Integer::sum);
        return obj("success", true, "shareCount", store.shares.get(oid));
    }

    /**
     * Flips a link into magazines (the target magazines, or the one sectionid names), with the
     * message as its caption. The result is the id of the new flip.
     */
    JsonObject compose(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<String> targets = new ArrayList<>(r.all("target"));
        if (targets.isEmpty() && r.p("sectionid") != null) {
            targets.add(r.p("sectionid"));
        }
        List<Magazine> magazines = new ArrayList<>();
        for (String target : targets) {
            Magazine magazine = findMagazine(target);
            if (magazine == null || !magazine.canFlip(account.uid)) {
                return failure(ERROR_GENERAL, "You can't flip into " + target);
            }
            magazines.add(magazine);
        }
        if (magazines.isEmpty()) {
            return failure(ERROR_GENERAL, "Pick a magazine to flip into");
        }
        // Without a link the message is a post of its own, by the one who wrote it (not also its caption).
        String url = r.p("url");
        boolean textPost = url == null || url.isEmpty();
        String message = r.p("message");
        if (textPost && (message == null || message.trim().isEmpty())) {
            return failure(ERROR_GENERAL, "There is nothing to post");
        }
        Item story = textPost ? textPost(account, message.trim()) : storyForUrl(url, message, r.baseUrl);
        String flipId = null;
        for (Magazine magazine : magazines) {
            Item flip = store.flip(story, magazine, account.uid, textPost ? null : message);
            flipId = flipId == null ? flip.id : flipId;
            if (!magazine.ownerUid.equals(account.uid)) {
                store.notify(magazine.ownerUid, shapes.note("addedPost", account.uid, flip.id, "flipped into " + magazine.title, magazine.id));
            }
        }
        return success(flipId);
    }

    /** A post written in the app: its text is the story, the account its author. */
    Item textPost(Account account, String text) {
        Item item = new Item();
        item.id = store.newId("post");
        item.title = text;
        item.author = account.displayName();
        store.items.put(item.id, item);
        return item;
    }

    /** The story a URL points at: one of this server's articles, an item with that URL, or a new one. */
    Item storyForUrl(String url, String title, String base) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int articleAt = url.indexOf("/article/");
        if (articleAt >= 0 && store.items.containsKey(url.substring(articleAt + "/article/".length()))) {
            return store.story(store.items.get(url.substring(articleAt + "/article/".length())));
        }
        for (Item item : store.items.values()) {
            if (url.equals(item.url) && item.original == null) {
                return item;
            }
        }
        Item item = new Item();
        item.id = store.newId("link");
        item.url = url;
        String host = url.replaceFirst("^[a-zA-Z]+://", "");
        item.domain = host.contains("/") ? host.substring(0, host.indexOf('/')) : host;
        // A page's title, as a server reads it off the page: a short link of this server names its section's.
        String target = url.startsWith(base + "/s/") ? store.shortLinks.get(url.substring(base.length() + 3)) : null;
        String named = target != null && target.contains("title=") ? ContentApiServer.decode(target.replaceFirst(".*[?&]title=([^&]*).*", "$1"), true) : url;
        item.title = title != null && !title.isEmpty() ? title : named;
        store.items.put(item.id, item);
        return item;
    }

    /** Removes a flip from a magazine, by the flipper or the magazine's owner. */
    JsonObject destroy(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Item item = store.items.get(r.p("oid"));
        Magazine magazine = item != null ? store.magazines.get(item.magazineId) : null;
        if (magazine == null) {
            return failure(ERROR_GENERAL, "No such item in a magazine");
        }
        if (!account.uid.equals(item.byUid) && !magazine.ownerUid.equals(account.uid)) {
            return failure(ERROR_GENERAL, "Only the flipper or the magazine's owner can remove this");
        }
        magazine.items.remove(item.id);
        store.items.remove(item.id);
        if (item.id.equals(magazine.coverItemId)) {
            magazine.coverItemId = null;
            magazine.coverImageUrl = null;
        }
        return success();
    }

    JsonObject save(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String oid = r.p("oid");
        if (oid == null) {
            return failure(ERROR_GENERAL, "Nothing to save");
        }
        store.kept.computeIfAbsent("social/save", k -> new ArrayList<>()).add(r.p("service") + " " + r.p("url"));
        if (!account.savedItems.contains(oid)) {
            account.savedItems.add(0, oid);
        }
        return success();
    }

    JsonObject markRead(Request r, boolean read) {
        Account account = reader(r);
        if (account == null) {
            return notSignedIn();
        }
        List<String> oids = new ArrayList<>(r.all("oid"));
        if (NOTIFICATIONS.equals(r.p("sectionid")) || canonical(String.valueOf(r.p("sectionid"))).equals(canonical(NOTIFICATIONS))) {
            account.notificationsSeen = read ? account.notifications.size() : 0;
        }
        for (String oid : oids) {
            if (read) {
                account.readItems.add(oid);
            } else {
                account.readItems.remove(oid);
            }
        }
        return success();
    }

    /** A report about an item, comment, magazine or user: it is kept, and the reporter no longer sees it. */
    JsonObject flag(Request r) {
        Account account = reader(r);
        if (account == null) {
            return notSignedIn();
        }
        String type = r.p("type");
        String target = r.p("commentid") != null ? r.p("commentid") : r.p("fuid") != null ? r.p("fuid")
                : r.p("oid") != null ? r.p("oid") : r.p("section");
        if (target == null) {
            return failure(ERROR_GENERAL, "Nothing to report");
        }
        store.flags.computeIfAbsent(target, k -> new ArrayList<>()).add(account.uid + ":" + type);
        account.hidden.add(target);
        return success();
    }

    // ---- magazines and groups

    JsonObject createMagazine(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String title = r.p("title");
        if (title == null || title.trim().isEmpty()) {
            return failure(ERROR_GENERAL, "A magazine needs a title");
        }
        for (Magazine magazine : store.magazinesOf(account.uid)) {
            if (magazine.title.equalsIgnoreCase(title.trim())) {
                return failure(ERROR_GENERAL, "You already have a magazine with this title");
            }
        }
        Magazine magazine = store.newMagazine(account.uid, title.trim(), blankToNull(r.p("description")),
                "private".equals(r.p("magazineVisibility")) ? "private" : "public");
        magazine.category = r.p("magazineCategory");
        magazine.link = r.p("link");
        return obj("success", true, "magazine", shapes.magazineJson(magazine, r.baseUrl));
    }

    /** Sets the magazine's values: each key is paired with the value at the same position. */
    JsonObject editMagazine(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine magazine = findMagazine(r.p("target"));
        if (magazine == null) {
            return failure(ERROR_GENERAL, "No such magazine");
        }
        if (!magazine.ownerUid.equals(account.uid) && !(magazine.contributorsCanInvite && magazine.contributors.contains(account.uid))) {
            return failure(ERROR_GENERAL, "Only the magazine's owner can change it");
        }
        List<String> keys = r.all("key");
        List<String> values = r.all("value");
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            String value = values.get(i);
            switch (keys.get(i)) {
                case "magazineVisibility":
                    magazine.visibility = "private".equals(value) ? "private" : "public";
                    break;
                case "title":
                    if (!value.trim().isEmpty()) {
                        magazine.title = value.trim();
                    }
                    break;
                case "description":
                    magazine.description = value;
                    break;
                case "magazineContributorsCanInviteOthers":
                    magazine.contributorsCanInvite = Boolean.parseBoolean(value);
                    break;
                case "magazineCategory":
                    magazine.category = value;
                    break;
                case "coverItemId":
                    magazine.coverItemId = blankToNull(value);
                    break;
                case "imageURL":
                    magazine.coverImageUrl = blankToNull(value);
                    break;
                default:
                    break;
            }
        }
        if (keys.contains("coverItemId") && magazine.coverItemId == null) {
            magazine.coverImageUrl = null;
        }
        return obj("success", true, "magazine", shapes.magazineJson(magazine, r.baseUrl));
    }

    JsonObject destroyMagazine(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine magazine = findMagazine(r.p("target"));
        if (magazine == null || !magazine.ownerUid.equals(account.uid)) {
            return failure(ERROR_GENERAL, "Only the owner can delete this magazine");
        }
        store.magazines.remove(magazine.id);
        store.magazineOrder.get(account.uid).remove(magazine.id);
        for (String id : magazine.items) {
            store.items.remove(id);
        }
        return success();
    }

    JsonObject userMagazines(Request r) {
        Account viewer = signedInOrNull(r);
        String owner = r.p("ownerid") != null ? r.p("ownerid") : r.uid();
        List<JsonObject> result = new ArrayList<>();
        for (Magazine magazine : store.magazinesOf(owner)) {
            if (!magazine.isPrivate() || (viewer != null && magazine.canFlip(viewer.uid))) {
                result.add(shapes.magazineJson(magazine, r.baseUrl));
            }
        }
        return obj("success", true, "magazines", result);
    }

    JsonObject contributorMagazines(Request r) {
        String contributor = r.p("contributorid") != null ? r.p("contributorid") : r.uid();
        List<JsonObject> result = new ArrayList<>();
        for (Magazine magazine : store.magazines.values()) {
            if (magazine.contributors.contains(contributor)) {
                result.add(shapes.magazineJson(magazine, r.baseUrl));
            }
        }
        return obj("success", true, "magazines", result);
    }

    JsonObject magazineContributors(Request r) {
        Magazine magazine = findMagazine(r.p("sectionid"));
        if (magazine == null) {
            return failure(ERROR_GENERAL, "No such magazine");
        }
        List<JsonObject> result = new ArrayList<>();
        for (String uid : magazine.contributors) {
            result.add(shapes.person(store.accounts.get(uid), "contributor", r.baseUrl));
        }
        return obj("success", true, "contributors", result);
    }

    JsonObject acceptInvite(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine magazine = findMagazine(r.p("target"));
        if (magazine == null || !magazine.inviteToken.equals(r.p("inviteToken"))) {
            return failure(ERROR_GENERAL, "This invitation is not valid");
        }
        if (!magazine.ownerUid.equals(account.uid) && !magazine.contributors.contains(account.uid)) {
            magazine.contributors.add(account.uid);
            store.notify(magazine.ownerUid, shapes.note("acceptedYourInvite", account.uid, null,
                    "now contributes to " + magazine.title, magazine.id));
        }
        return obj("success", true, "magazine", shapes.magazineJson(magazine, r.baseUrl));
    }

    JsonObject removeContributor(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine magazine = findMagazine(r.p("target"));
        String contributor = r.p("contributorid");
        if (magazine == null || !(magazine.ownerUid.equals(account.uid) || account.uid.equals(contributor))) {
            return failure(ERROR_GENERAL, "Only the owner can remove contributors");
        }
        if (!magazine.contributors.remove(contributor)) {
            return failure(ERROR_GENERAL, "Not a contributor of this magazine");
        }
        return success();
    }

    /** Moves a magazine to just after the anchor (to the top without one) in the owner's list. */
    JsonObject moveMagazine(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine moved = findMagazine(r.p("moveId"));
        List<String> order = store.magazineOrder.get(account.uid);
        if (moved == null || order == null || !order.contains(moved.id)) {
            return failure(ERROR_GENERAL, "No such magazine of yours");
        }
        order.remove(moved.id);
        Magazine anchor = findMagazine(r.p("anchorId"));
        int index = anchor == null ? -1 : order.indexOf(anchor.id);
        order.add(index + 1, moved.id);
        return success();
    }

    JsonObject join(Request r, boolean join) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Magazine group = findMagazine(r.p("target"));
        if (group == null || !group.community) {
            return failure(ERROR_GENERAL, "No such group");
        }
        if (join) {
            group.members.add(account.uid);
            account.communities.add(group.id);
        } else {
            group.members.remove(account.uid);
            account.communities.remove(group.id);
        }
        return groupsOf(account.uid, r.baseUrl);
    }

    JsonObject members(Request r) {
        Magazine group = findMagazine(r.p("target"));
        if (group == null) {
            return failure(ERROR_GENERAL, "No such group");
        }
        List<String> uids = new ArrayList<>();
        uids.add(group.ownerUid);
        uids.addAll(group.contributors);
        if (!"experts".equals(r.p("filter"))) {
            for (String uid : group.members) {
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
        }
        int limit = Math.max(1, r.intParam("limit", 20));
        int offset = Math.max(0, r.intParam("pageKey", 0));
        List<JsonObject> page = new ArrayList<>();
        for (int i = offset; i < uids.size() && i < offset + limit; i++) {
            page.add(shapes.person(store.accounts.get(uids.get(i)), group.ownerUid.equals(uids.get(i)) ? "owner" : "member", r.baseUrl));
        }
        return obj("success", true, "contributors", page,
                "pageKey", offset + limit < uids.size() ? String.valueOf(offset + limit) : null);
    }

    JsonObject userGroups(Request r) {
        return groupsOf(r.p("ownerid") != null ? r.p("ownerid") : r.uid(), r.baseUrl);
    }

    JsonObject groupsOf(String uid, String base) {
        List<JsonObject> groups = new ArrayList<>();
        for (Magazine magazine : store.magazines.values()) {
            if (magazine.community && (magazine.ownerUid.equals(uid) || magazine.members.contains(uid) || magazine.contributors.contains(uid))) {
                groups.add(shapes.magazineJson(magazine, base));
            }
        }
        return obj("success", true, "magazines", groups, "communities", groups);
    }

    // ---- boards

    JsonObject createBoard(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String title = r.p("title");
        if (title == null || title.trim().isEmpty()) {
            return failure(ERROR_GENERAL, "A board needs a title");
        }
        Board board = new Board();
        board.id = store.newId("b");
        board.ownerUid = account.uid;
        board.title = title.trim();
        board.description = r.p("description");
        String root = r.p("rootTopic");
        board.rootTopic = root != null && store.topics.containsKey(slug(root)) ? canonical(root) : null;
        for (String section : r.all("addSection")) {
            addToBoard(board, section);
        }
        store.boards.put(board.id, board);
        return obj("success", true, "results", Collections.singletonList(shapes.boardJson(board, r.baseUrl)));
    }

    void addToBoard(Board board, String section) {
        String id = canonical(section);
        if (id.startsWith("flipboard/magazine/")) {
            String magazineId = id.substring("flipboard/magazine/".length());
            if (store.magazines.containsKey(magazineId) && !board.magazines.contains(magazineId)) {
                board.magazines.add(magazineId);
            }
        } else if (!board.sections.contains(id) && (id.equals(board.rootTopic) || shapes.sectionTitle(id) != null)) {
            board.sections.add(id);
        }
    }

    JsonObject updateBoard(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Board board = store.boards.get(r.p("boardId"));
        if (board == null || !board.ownerUid.equals(account.uid)) {
            return failure(ERROR_GENERAL, "No such board of yours");
        }
        if (r.p("title") != null && !r.p("title").trim().isEmpty()) {
            board.title = r.p("title").trim();
        }
        if (r.p("description") != null) {
            board.description = r.p("description");
        }
        if (r.p("addExclusion") != null) {
            board.exclusions.add(r.p("addExclusion"));
        }
        for (String section : r.all("addSection")) {
            addToBoard(board, section);
        }
        for (String magazine : r.all("addMagazines")) {
            addToBoard(board, magazine.startsWith("flipboard/") || magazine.startsWith("auth/") ? magazine : "flipboard/magazine/" + magazine);
        }
        for (String section : r.all("removeSection")) {
            String id = canonical(section);
            board.sections.remove(id);
            board.magazines.remove(id.substring(id.lastIndexOf('/') + 1));
        }
        board.version++;
        return obj("success", true, "results", Collections.singletonList(shapes.boardJson(board, r.baseUrl)));
    }

    JsonObject deleteBoard(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        Board board = store.boards.get(r.p("boardId"));
        if (board == null || !board.ownerUid.equals(account.uid)) {
            return failure(ERROR_GENERAL, "No such board of yours");
        }
        store.boards.remove(board.id);
        return success();
    }

    JsonObject boards(Request r) {
        // A reader without an account has no boards.
        Account account = signedInOrNull(r);
        List<String> wanted = r.p("boardIds") == null ? null : Arrays.asList(r.p("boardIds").split(","));
        List<JsonObject> result = new ArrayList<>();
        for (Board board : store.boards.values()) {
            if (account != null && board.ownerUid.equals(account.uid) && (wanted == null || wanted.contains(board.id))) {
                result.add(shapes.boardJson(board, r.baseUrl));
            }
        }
        return obj("success", true, "results", result);
    }

    /** Topics worth a board: those the user has no board for yet, each with its related topics. */
    JsonObject recommendBoards(Request r) {
        Account account = signedInOrNull(r);
        Set<String> taken = new LinkedHashSet<>();
        for (Board board : store.boards.values()) {
            if (account != null && board.ownerUid.equals(account.uid) && board.rootTopic != null) {
                taken.add(board.rootTopic);
            }
        }
        List<JsonObject> recommended = new ArrayList<>();
        List<JsonObject> editorial = new ArrayList<>();
        for (Topic topic : store.topics.values()) {
            JsonObject info = shapes.topicInfo(topic, false);
            info.add("subsections", shapes.toJsonList(topic.related, true));
            editorial.add(info);
            if (!taken.contains(topic.remoteid())) {
                recommended.add(info);
            }
        }
        return obj("success", true, "recommendedResults", recommended, "editorialResults", editorial);
    }

    /** Topics to add to a board about the given topic: its related topics, the first ones preselected. */
    JsonObject customizeBoard(Request r) {
        Topic topic = store.topics.get(slug(r.p("topicId") == null ? "" : r.p("topicId")));
        List<JsonObject> groups = new ArrayList<>();
        if (topic != null) {
            groups.add(obj("remoteid", topic.remoteid(), "title", "Related to " + topic.title, "feedType", "topic",
                    "service", "flipboard", "subsections", shapes.toJsonList(topic.related, true)));
        }
        return obj("success", true, "groups", groups);
    }


    // ---- people

    JsonObject follow(Request r, boolean follow) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<String> ids = new ArrayList<>(r.all("serviceUserid"));
        if (ids.isEmpty() && r.p("username") != null) {
            ids.add(r.p("username"));
        }
        for (String id : ids) {
            Account other = store.findAccount(id);
            if (other == null || other == account) {
                return failure(ERROR_GENERAL, "No such person to follow: " + id);
            }
            if (follow && account.following.add(other.uid)) {
                store.notify(other.uid, shapes.note("followYou", account.uid, null, "started following you", null));
            } else if (!follow) {
                account.following.remove(other.uid);
            }
        }
        return success();
    }

    JsonObject followers(Request r) {
        Account viewer = signedInOrNull(r);
        Account account = store.findAccount(r.p("serviceUserid"));
        if (account == null) {
            return failure(ERROR_GENERAL, "No such person");
        }
        List<Account> followers = new ArrayList<>();
        for (Account other : store.accounts.values()) {
            if (other.following.contains(account.uid) && !other.deactivated) {
                followers.add(other);
            }
        }
        return page(followers, r.intParam("pageKey", 0), viewer, r.baseUrl);
    }

    /** People to follow: by hashed email when given, otherwise those with magazines the user doesn't follow yet. */
    JsonObject suggestedFollows(Request r) {
        Account viewer = signedIn(r);
        if (viewer == null) {
            return notSignedIn();
        }
        List<String> hashes = r.all("email");
        List<Account> people = new ArrayList<>();
        for (Account other : store.accounts.values()) {
            if (other == viewer || other.anonymous || other.deactivated || viewer.following.contains(other.uid)) {
                continue;
            }
            boolean byEmail = other.email != null && hashes.contains(sha1(other.email.toLowerCase(Locale.ROOT) + "friend"));
            if ("social/suggestedFollowsFromEmail".equals(r.segment(1) + "/" + r.segment(2)) ? byEmail : !store.magazinesOf(other.uid).isEmpty()) {
                people.add(other);
            }
        }
        return page(people, r.intParam("pageKey", 0), viewer, r.baseUrl);
    }

    JsonObject page(List<Account> people, int offset, Account viewer, String base) {
        List<JsonObject> items = new ArrayList<>();
        for (int i = Math.max(0, offset); i < people.size() && i < offset + 20; i++) {
            items.add(shapes.userLink(people.get(i), viewer, base));
        }
        return obj("success", true, "items", items, "pageKey", offset + 20 < people.size() ? String.valueOf(offset + 20) : null);
    }

    JsonObject block(Request r, boolean block) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        for (String id : r.all("serviceUserid")) {
            Account other = store.findAccount(id);
            if (other == null || other == account) {
                return failure(ERROR_GENERAL, "No such person: " + id);
            }
            if (block) {
                account.blocked.add(other.uid);
                account.following.remove(other.uid);
            } else {
                account.blocked.remove(other.uid);
            }
        }
        return success();
    }

    JsonObject blocks(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<JsonObject> items = new ArrayList<>();
        for (String uid : account.blocked) {
            items.add(shapes.userLink(store.accounts.get(uid), account, r.baseUrl));
        }
        return obj("success", true, "items", items);
    }

    // ---- links

    /**
     * A short link to a section. It stands for a link the app opens itself
     * (flipboard://showSection/ID?title=...); an invitation to contribute to a magazine adds the
     * magazine's invite token to the section id, and the section's feed then carries the invite.
     * The reply's displaymessage is a second short link, to the section itself: what the app flips,
     * and the magazine an invite mail shows.
     */
    JsonObject shortenSection(Request r) {
        String section = r.p("sectionid");
        if (section == null) {
            return failure(ERROR_GENERAL, "No section to share");
        }
        String sectionId = section;
        if ("inviteToContribute".equals(r.p("createAction"))) {
            Account account = signedIn(r);
            Magazine magazine = findMagazine(section);
            if (account == null) {
                return notSignedIn();
            }
            if (magazine == null || !(magazine.ownerUid.equals(account.uid)
                    || (magazine.contributorsCanInvite && magazine.contributors.contains(account.uid)))) {
                return failure(ERROR_GENERAL, "You can't invite others to this magazine");
            }
            sectionId += "?inviteToken=" + magazine.inviteToken;
        }
        JsonObject link = shapes.sectionLink(canonical(section), null, r.baseUrl);
        String query = "?feedType=" + encode(link != null ? link.get("feedType").getAsString() : "")
                + "&title=" + encode(r.p("title") != null ? r.p("title") : link != null ? link.get("title").getAsString() : "");
        if (r.p("imageURL") != null) {
            query += "&imageURL=" + encode(r.p("imageURL"));
        }
        JsonObject reply = success(shortLink("flipboard://showSection/" + encode(sectionId) + query, r.baseUrl));
        reply.addProperty("displaymessage", shortLink("flipboard://showSection/" + encode(section) + query, r.baseUrl));
        return reply;
    }

    JsonObject shortenUrl(Request r) {
        String url = r.p("url");
        return url == null || url.isEmpty() ? failure(ERROR_GENERAL, "No link to shorten") : success(shortLink(url, r.baseUrl));
    }

    JsonObject lengthenUrl(Request r) {
        String url = r.p("url") == null ? "" : r.p("url");
        int at = url.indexOf("/s/");
        String longUrl = at >= 0 ? store.shortLinks.get(url.substring(at + 3)) : null;
        if (longUrl == null) {
            return store.shortLinks.containsValue(url) ? success(url) : failure(ERROR_GENERAL, "Not a short link of this server");
        }
        return success(longUrl);
    }

    JsonObject reserveUrl(Request r) {
        String code = store.newId("s");
        store.shortLinks.put(code, r.baseUrl + "/");
        return obj("success", true, "result", r.baseUrl + "/s/" + code);
    }

    String shortLink(String url, String base) {
        for (Map.Entry<String, String> entry : store.shortLinks.entrySet()) {
            if (entry.getValue().equals(url)) {
                return base + "/s/" + entry.getKey();
            }
        }
        String code = store.newId("s");
        store.shortLinks.put(code, url);
        return base + "/s/" + code;
    }
}
