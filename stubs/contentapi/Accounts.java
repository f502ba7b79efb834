/*
 * Handles account calls against the Store: each method reads parameters from a Request, changes an
 * Account or the Store's maps, and returns a JSON reply built with success, failure, obj or
 * shapes. Most changes first require signedIn(r), while userInfo, the state calls and
 * negativePreferences use reader(r). Logins go through store.signIn with the request's udid, and
 * each successful favorites change raises favoritesVersion. addStartingFavorites expects every
 * username in content.json to already have an account.
 */
package contentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import contentapi.ContentApiServer.Reply;
import contentapi.ContentApiServer.Request;
import contentapi.Store.Account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>Accounts and sign-in (by password, by another service's token, by API token), profiles, the
 * user state the app syncs, the carousel favorites, hidden things and notification registration.
 */
final class Accounts extends Calls {

    Accounts(Store store, Shapes shapes) {
        super(store, shapes);
    }

    // ---- accounts and sign-in

    JsonObject login(Request r) {
        Account account = store.findAccount(r.p("username"));
        if (account == null || account.password == null || !account.password.equals(r.p("password"))) {
            return failure(ERROR_WRONG_CREDENTIALS, "The username or password is not right");
        }
        if (account.deactivated) {
            return failure(ERROR_ACCOUNT_DISABLED, "This account has been deactivated");
        }
        store.signIn(account, r.udid());
        return shapes.userInfo(account, r.baseUrl);
    }

    JsonObject xauthLogin(Request r) {
        // Only the flipboard login service is accepted here; any other service gets a
        // wrong-credentials failure rather than being checked with that service.
        if (!"flipboard".equals(r.p("loginService"))) {
            return failure(ERROR_WRONG_CREDENTIALS, "Signing in to " + r.p("loginService") + " is not offered here");
        }
        return login(r);
    }

    /** Sign-up: makes the calling reader (or a new user) an account with email and password. */
    JsonObject connect(Request r) {
        String email = r.p("email");
        String password = r.p("password");
        if (!validEmail(email)) {
            return failure(ERROR_GENERAL, "Please enter a valid email address");
        }
        if (store.findAccount(email) != null) {
            return failure(ERROR_EMAIL_TAKEN, "An account already uses this email address");
        }
        if (password == null || password.length() < 6) {
            return failure(ERROR_GENERAL, "The password must have at least 6 characters");
        }
        Account account = store.accounts.get(r.uid());
        if (account == null || !account.anonymous) {
            account = store.newAccount(false);
        }
        account.anonymous = false;
        account.email = email;
        account.password = password;
        account.realName = blankToNull(r.p("realName"));
        account.image = blankToNull(r.p("image"));
        account.username = freeUsername(email.substring(0, email.indexOf('@')));
        store.signIn(account, r.udid());
        // The account is new, whatever sections the reader kept: hasToc false tells the app so,
        // and it goes on to ask for the account's details.
        JsonObject info = shapes.userInfo(account, r.baseUrl);
        info.addProperty("hasToc", false);
        return info;
    }

    JsonObject logout(Request r) {
        store.signOut(r.uid(), r.udid());
        return success();
    }

    /**
     * Sign-in with another service's token. This stand-in can't check the token with that service,
     * so the service and token together name the identity; create says whether an unknown one
     * becomes a new account.
     */
    JsonObject tokenLogin(Request r, boolean create) {
        String service = r.p("service");
        String token = r.p("access_token");
        if (service == null || token == null || token.isEmpty()) {
            return failure(ERROR_WRONG_CREDENTIALS, "The sign-in token is missing");
        }
        String key = service + ":" + token;
        Account account = store.accounts.get(store.externalIds.get(key));
        boolean newAccount = false;
        if (account == null) {
            if (!create) {
                return failure(ERROR_WRONG_CREDENTIALS, "No account belongs to this " + service + " sign-in");
            }
            account = signedIn(r);
            if (account == null) {
                newAccount = true;
                account = store.accounts.get(r.uid());
                if (account == null || !account.anonymous) {
                    account = store.newAccount(false);
                }
                account.anonymous = false;
                account.username = freeUsername(service);
                account.realName = service + " reader";
            }
            store.externalIds.put(key, account.uid);
            account.services.add(service);
        }
        if (account.deactivated) {
            return failure(ERROR_ACCOUNT_DISABLED, "This account has been deactivated");
        }
        store.signIn(account, r.udid());
        // As for an email sign-up: hasToc false tells the app the account is new, to ask its details.
        JsonObject info = shapes.userInfo(account, r.baseUrl);
        if (newAccount) {
            info.addProperty("hasToc", false);
        }
        return info;
    }

    JsonObject removeService(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String service = r.p("service");
        if ("flipboard".equals(service)) {
            return failure(ERROR_GENERAL, "The main account can't be removed");
        }
        store.externalIds.keySet().removeIf(key -> key.startsWith(service + ":") && account.uid.equals(store.externalIds.get(key)));
        account.services.remove(service);
        return success();
    }

    /**
     * A service's web sign-in page (users/services): the user agrees at once, the service joins the
     * account, and the page redirects to the app's flipboard://yoyo link with the user info, deflated
     * and base64-encoded as the app reads it.
     */
    Reply connectService(Request r) {
        Account account = signedIn(r);
        String service = r.p("loginService");
        JsonObject info = account == null ? failure(ERROR_GENERAL, "Not signed in") : null;
        if (account != null) {
            account.services.add(service);
            info = shapes.userInfo(account, r.baseUrl);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(ContentApiServer.GSON.toJson(info).getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        Reply reply = Reply.status(302);
        reply.headers.put("Location", "flipboard://yoyo?json=" + Base64.getUrlEncoder().encodeToString(out.toByteArray()));
        return reply;
    }

    JsonObject authorizeToken(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String token = r.p("token");
        if (token == null || token.isEmpty()) {
            return failure(ERROR_GENERAL, "The token is missing");
        }
        store.authorizedTokens.put(token, account.uid);
        return success();
    }

    JsonObject getApiToken(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String token = UUID.randomUUID().toString();
        store.apiTokens.put(token, new String[]{account.uid, r.udid(), r.p("tuuid")});
        return obj("success", true, "access_token", token, "refresh_token", UUID.randomUUID().toString(),
                "client_id", r.p("client_id"));
    }

    JsonObject convertToken(Request r) {
        String[] owner = store.apiTokens.get(r.p("token"));
        if (owner == null) {
            return failure(ERROR_GENERAL, "Unknown token");
        }
        return obj("success", true, "userid", owner[0], "udid", owner[1], "tuuid", owner[2]);
    }

    JsonObject userInfo(Request r) {
        Account account = reader(r);
        return account == null ? notSignedIn() : shapes.userInfo(account, r.baseUrl);
    }

    JsonObject updateProfile(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String username = blankToNull(r.p("username"));
        if (username != null && !username.equalsIgnoreCase(account.username)) {
            if (!validUsername(username)) {
                return failure(ERROR_GENERAL, "A username has 2 to 30 letters, digits or underscores");
            }
            if (store.findAccount(username) != null) {
                return failure(ERROR_GENERAL, "That username is taken");
            }
            account.username = username;
        } else if (username == null && r.boolParam("generateUsername")) {
            account.username = freeUsername(account.displayName());
        }
        if (r.p("realName") != null) {
            account.realName = r.p("realName");
        }
        if (r.p("description") != null) {
            account.description = r.p("description");
        }
        if (r.p("image") != null) {
            account.image = blankToNull(r.p("image"));
        }
        if (r.p("privateProfile") != null) {
            account.privateProfile = r.boolParam("privateProfile");
        }
        return shapes.userInfo(account, r.baseUrl);
    }

    JsonObject changePassword(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        if (account.password != null && !account.password.equals(r.p("password"))) {
            return failure(ERROR_WRONG_CREDENTIALS, "The current password is not right");
        }
        String newPassword = r.p("newPassword");
        if (newPassword == null || newPassword.length() < 6) {
            return failure(ERROR_GENERAL, "The password must have at least 6 characters");
        }
        account.password = newPassword;
        return success();
    }

    JsonObject updateEmail(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        String email = r.p("email");
        if (!validEmail(email)) {
            return failure(ERROR_GENERAL, "Please enter a valid email address");
        }
        Account other = store.findAccount(email);
        if (other != null && other != account) {
            return failure(ERROR_EMAIL_TAKEN, "An account already uses this email address");
        }
        account.email = email;
        return success(email);
    }

    JsonObject deactivate(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        if (account.password != null && !account.password.equals(r.p("password"))) {
            return failure(ERROR_WRONG_CREDENTIALS, "The password is not right");
        }
        account.deactivated = true;
        store.sessions.remove(account.uid);
        return success();
    }

    JsonObject checkEmail(Request r) {
        String email = r.p("email");
        if (!validEmail(email)) {
            return obj("success", false, "valid", false, "errorcode", ERROR_GENERAL, "errormessage", "Not a valid email address");
        }
        if (store.findAccount(email) != null) {
            return obj("success", false, "valid", false, "errorcode", ERROR_EMAIL_TAKEN,
                    "errormessage", "An account already uses this email address");
        }
        return obj("success", true, "valid", true);
    }

    JsonObject checkUsername(Request r) {
        String username = r.p("username");
        boolean available = validUsername(username) && store.findAccount(username) == null;
        return obj("success", true, "username", username, "available", available);
    }

    /** Keeps an uploaded image (the body, or the first part of a multipart body) and gives its URL. */
    JsonObject uploadImage(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        byte[] data = r.body;
        String type = r.contentType != null ? r.contentType : "application/octet-stream";
        if (type.startsWith("multipart/")) {
            String[] part = firstPart(r.body, type);
            if (part == null) {
                return failure(ERROR_GENERAL, "No image in the upload");
            }
            type = part[0];
            data = part[1].getBytes(StandardCharsets.ISO_8859_1);
        }
        if (data.length == 0) {
            return failure(ERROR_GENERAL, "No image in the upload");
        }
        String id = store.newId("img");
        store.images.put(id, data);
        store.imageTypes.put(id, type);
        String url = r.baseUrl + "/v1/images/" + id;
        if ("Avatar".equals(r.p("type"))) {
            account.image = url;
        }
        return success(url);
    }

    // ---- user state and favorites

    JsonObject getState(Request r) {
        Account account = reader(r);
        if (account == null) {
            return notSignedIn();
        }
        JsonObject state = shapes.stateJson(account);
        state.addProperty("success", true);
        return state;
    }

    JsonObject putState(Request r) {
        Account account = reader(r);
        if (account == null) {
            return notSignedIn();
        }
        JsonObject data = decodeStateData(r);
        if (data == null) {
            return failure(ERROR_GENERAL, "The state could not be read");
        }
        account.stateData = data;
        account.stateRevision++;
        account.stateModified = Store.now();
        return obj("success", true, "type", "user", "userid", Long.parseLong(account.uid),
                "revision", String.valueOf(account.stateRevision));
    }

    /**
     * Gives the content set's users the carousel favorites that content.json lists for them, and the
     * saved state an account that has used the app holds: here it follows the same sections.
     */
    void addStartingFavorites(String base) {
        for (JsonElement element : store.content.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            Account account = store.findAccount(Store.string(user, "username"));
            if (user.has("favorites")) {
                for (JsonElement id : user.getAsJsonArray("favorites")) {
                    account.favorites.add(shapes.sectionToc(id.getAsString(), account, base));
                }
            }
            account.stateData = obj("tocSections", account.favorites).deepCopy();
            account.stateRevision = 1;
            account.stateModified = Store.now();
        }
    }

    JsonObject getFavorites(Request r) {
        Account account = signedIn(r);
        return account == null ? notSignedIn() : shapes.favoritesJson(account);
    }

    JsonObject addFavorites(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        List<String> ids = new ArrayList<>(r.all("sections"));
        if (r.p("sectionId") != null) {
            ids.add(r.p("sectionId"));
        }
        int max = store.content.getAsJsonObject("static").getAsJsonObject("config.json").get("MaxFavoritesCount").getAsInt();
        for (String id : ids) {
            if (shapes.favoriteIndex(account, id) >= 0) {
                continue;
            }
            if (account.favorites.size() >= max) {
                return failure(ERROR_GENERAL, "You can have at most " + max + " favorites");
            }
            JsonObject toc = shapes.sectionToc(id, account, r.baseUrl);
            if (ids.size() == 1 && blankToNull(r.p("title")) != null) {
                toc.addProperty("title", r.p("title"));
            }
            if (ids.size() == 1 && blankToNull(r.p("imageURL")) != null) {
                toc.addProperty("imageUrl", r.p("imageURL"));
            }
            account.favorites.add(toc);
            account.optedOutFavorites.remove(canonical(id));
        }
        account.favoritesVersion++;
        return obj("success", true, "version", account.favoritesVersion);
    }

    JsonObject removeFavorites(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        for (String id : r.all("sections")) {
            int index = shapes.favoriteIndex(account, id);
            if (index >= 0) {
                account.favorites.remove(index);
            }
        }
        account.favoritesVersion++;
        return obj("success", true, "result", account.favoritesVersion);
    }

    JsonObject moveFavorite(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        int from = r.intParam("fromIndex", -1);
        int to = r.intParam("toIndex", -1);
        if (from < 0 || from >= account.favorites.size() || to < 0 || to >= account.favorites.size()) {
            return failure(ERROR_GENERAL, "No favorite at that position");
        }
        account.favorites.add(to, account.favorites.remove(from));
        account.favoritesVersion++;
        return obj("success", true, "result", account.favoritesVersion);
    }

    /** Hides the given sections from the carousel for good. */
    JsonObject optOutFavorite(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        for (String id : r.all("addSections")) {
            int index = shapes.favoriteIndex(account, id);
            if (index >= 0) {
                account.favorites.remove(index);
            }
            account.optedOutFavorites.add(canonical(id));
        }
        account.favoritesVersion++;
        return shapes.favoritesJson(account);
    }

    JsonObject negativePreferences(Request r) {
        Account account = reader(r);
        if (account == null) {
            return notSignedIn();
        }
        String entity = r.p("entity");
        if (entity == null) {
            return failure(ERROR_GENERAL, "Nothing to hide");
        }
        if (r.boolParam("undo")) {
            account.hidden.remove(entity);
        } else {
            account.hidden.add(entity);
        }
        return success();
    }

    // ---- notifications

    JsonObject unreadCount(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        int unread = account.notifications.size() - account.notificationsSeen;
        JsonObject counts = new JsonObject();
        counts.addProperty(NOTIFICATIONS, unread);
        return obj("success", true, "unreadCounts", counts);
    }

    JsonObject registerNotification(Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return notSignedIn();
        }
        if (r.p("registrationId") == null) {
            return failure(ERROR_GENERAL, "The registration id is missing");
        }
        account.pushTokens.add(r.p("registrationId"));
        return success();
    }

    JsonObject unregisterNotification(Request r) {
        Account account = store.accounts.get(r.uid());
        if (account != null) {
            account.pushTokens.remove(r.p("registrationId"));
        }
        return success();
    }
}
