/*
 * Models one user's stored state: a State with a revision string and a Data payload of hidden
 * URLs, muted authors, muted domains, sections, share services and push settings. Mutating methods
 * on UserState edit state.data in place and set the transient modified flag when something
 * changed. The State copy constructor builds a detached Data, copying lists into new containers
 * while sharing their elements, and guarantees non-null hiddenURLStrings, mutedAuthors and
 * tocSections. Muted authors are matched through the equals rule defined on MutedAuthor.
 */
package flipboard.model;

import android.support.v4.util.ArrayMap;

import flipboard.json.BaseModel;
import flipboard.json.HasUnknownElements;
import flipboard.toolbox.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserState extends FlapObjectResult {
    static final String USER = "user";
    /**
     * getRevision reports this value when no revision string is stored.
     */
    public static final int INITIAL_REVISION = -1;
    public String type = USER;
    public long userid;
    public State state;
    public String revision;
    /**
     * Because it is transient, Java serialization does not persist it; the mutators below set it
     * when they change data.
     */
    public transient boolean modified;
    public UserStatistics statistics;

    public UserState() {
    }

    /**
     * A null oldState, or one whose state is null, still produces a State with empty
     * hiddenURLStrings, mutedAuthors and tocSections. The outer revision and statistics are not
     * carried over.
     */
    public UserState(long userid, UserState oldState) {
        this.userid = userid;
        this.state = new State(oldState == null ? null : oldState.state);
    }

    public UserState(UserInfo masterUserInfo) {
        // Uses the first entry of the states list directly, so this object and masterUserInfo
        // refer to the same State object.
        this.state = masterUserInfo.get().states.get(0);
    }

    public boolean empty() {
        return this.state == null;
    }

    public static class State extends BaseModel {
        public String type;
        public long dateModified;
        public Data data;
        public String revision;
        public boolean unmodified;

        public State() {}

        /**
         * Lists and the _more map are copied into new containers, but their elements, the push
         * settings map and the bug-report address list are shared with from. selectedShareServices
         * and unmodified are not copied at all.
         */
        public State(State from) {
            this.data = new Data();
            if (from != null) {
                type = from.type;
                dateModified = from.dateModified;
                revision = from.revision;
                if (from.data != null) {
                    if (from.data.hiddenURLStrings != null) {
                        this.data.hiddenURLStrings = new ArrayList<>(from.data.hiddenURLStrings);
                    }
                    if (from.data.mutedAuthors != null) {
                        this.data.mutedAuthors = new ArrayList<>(from.data.mutedAuthors);
                    }
                    this.data.mutedSourceDomains = new ArrayList<>(from.data.mutedSourceDomains);
                    this.data.pushNotificationSettings = from.data.pushNotificationSettings;
                    this.data.emailAddressesForBugReporting = from.data.emailAddressesForBugReporting;
                    this.data.prominenceOverrideType = from.data.prominenceOverrideType;
                    if (from.data._more != null) {
                        this.data._more = new ArrayMap<>();
                        this.data._more.putAll(from.data._more);
                    }
                    data.rateMeReply = from.data.rateMeReply;
                }
            }
            // These fallbacks make hiddenURLStrings and mutedAuthors non-null whether or not from
            // supplied them.
            if (this.data.hiddenURLStrings == null) {
                this.data.hiddenURLStrings = new ArrayList<>();
            }
            if (this.data.mutedAuthors == null) {
                this.data.mutedAuthors = new ArrayList<>();
            }
            // tocSections always starts empty, even when from has sections, so addSection can
            // append without a null check.
            this.data.tocSections = new ArrayList<>();
        }

        public int getRevision() {
            // A revision of "12" gives 12 and null gives -1; a non-numeric string makes
            // Integer.parseInt throw NumberFormatException.
            return revision == null ? INITIAL_REVISION : Integer.parseInt(revision);
        }
    }

    public boolean addHiddenURL(String urlString) {
        // Requires non-null state and state.data. For an ArrayList, add always returns true, so a
        // repeated URL is appended again, and the result is false only when the list is null.
        if (state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.add(urlString)) {
            modified = true;
            return true;
        }
        return false;
    }

    /**
     * Unlike addHiddenURL, this accepts a null state, data or list and answers false.
     */
    public boolean isHiddenURL(String urlString) {
        return state != null && state.data != null && state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.contains(urlString);
    }

    public static class TargetAuthor extends BaseModel {
        public String serviceName;
        public String authorDisplayName;
        public String authorID;
        public String authorUsername;

        @Override
        public boolean equals(Object o) {
            if (o instanceof TargetAuthor) {
                TargetAuthor targetAuthor = (TargetAuthor) o;
                // Two authors match when both serviceNames are non-null and equal under
                // Utils.equalsIgnoringSpaces. In addition, either both authorIDs must be non-null
                // and exactly equal, or both usernames must be non-null and equal under the same
                // helper. A username match can therefore succeed even when the IDs differ.
                return targetAuthor.serviceName != null && serviceName != null && Utils.equalsIgnoringSpaces(targetAuthor.serviceName, serviceName)
                        && (targetAuthor.authorID != null && authorID != null && targetAuthor.authorID.equals(authorID)
                                || (targetAuthor.authorUsername != null && authorUsername != null && Utils.equalsIgnoringSpaces(targetAuthor.authorUsername, authorUsername)));
            }
            return false;
        }
    }

    public static class MutedAuthor extends TargetAuthor implements HasUnknownElements {

        @Override
        public boolean equals(Object o) {
            // Uses the same matching rule as TargetAuthor, but only against another MutedAuthor;
            // contains and remove on the muted list depend on it.
            if (o instanceof MutedAuthor) {
                MutedAuthor mutedAuthor = (MutedAuthor) o;
                return mutedAuthor.serviceName != null && serviceName != null && Utils.equalsIgnoringSpaces(mutedAuthor.serviceName, serviceName)
                        && (mutedAuthor.authorID != null && authorID != null && mutedAuthor.authorID.equals(authorID)
                                || (mutedAuthor.authorUsername != null && authorUsername != null && Utils.equalsIgnoringSpaces(mutedAuthor.authorUsername, authorUsername)));
            }
            return false;
        }

        public Map<String, Object> _more;

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }
    }

    public static class Data extends BaseModel implements HasUnknownElements {
        public List<String> hiddenURLStrings;
        public List<TocSection> tocSections;
        public List<MutedAuthor> mutedAuthors;
        /**
         * Starts as an empty list, unlike the other Data lists.
         */
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> emailAddressesForBugReporting;
        public List<String> selectedShareServices;
        public Map<String, Boolean> pushNotificationSettings;
        public String prominenceOverrideType;
        public Map<String, Object> _more;
        public String rateMeReply;

        public List<MutedAuthor> getMutedAuthors() {
            // Creates and stores an empty list on first use, so the caller always gets the live,
            // non-null list.
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }

            return mutedAuthors;
        }

        List<String> getSelectedShareServices() {
            return this.selectedShareServices;
        }

        /**
         * Always returns a new ArrayMap, empty when nothing is stored, so edits to the result
         * never reach the stored map.
         */
        Map<String, Boolean> getPushNotificationSettings() {
            if (this.pushNotificationSettings == null) {
                return new ArrayMap<>();
            }
            ArrayMap<String, Boolean> result = new ArrayMap<>();
            result.putAll(pushNotificationSettings);
            return result;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }
    }

    public void addSection(TocSection tocSection) {
        // Needs a non-null tocSections, which the State copy constructor supplies.
        state.data.tocSections.add(tocSection);
    }

    public boolean muteAuthors(List<MutedAuthor> mutedAuthors) {
        int count = 0;
        for (MutedAuthor mutedAuthor : mutedAuthors) {
            // An author is added only if it has a serviceName plus an ID or username, and no equal
            // entry is already present. A second equal author in the same input is skipped,
            // because the first was just added.
            if ((mutedAuthor.authorID != null || mutedAuthor.authorUsername != null) && mutedAuthor.serviceName != null && !state.data.getMutedAuthors().contains(mutedAuthor)) {
                state.data.getMutedAuthors().add(mutedAuthor);
                count++;
            }
        }
        // This assignment replaces the flag, so a call that adds nothing sets modified to false
        // even if it was true before.
        return modified = count > 0;
    }

    public boolean unmuteAuthors(List<MutedAuthor> mutedAuthors) {
        int count = 0;
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor mutedAuthor : mutedAuthors) {
                // List.remove uses MutedAuthor.equals and drops only the first equal entry.
                if (state.data.mutedAuthors.remove(mutedAuthor)) {
                    count++;
                }
            }
        }
        return modified = count > 0;
    }

    public boolean isAuthorMuted(MutedAuthor mutedAuthor) {
        return state != null && state.data != null && state.data.mutedAuthors != null && state.data.mutedAuthors.contains(mutedAuthor);
    }

    public int getRevision() {
        // Requires a non-null state.
        return state.getRevision();
    }

    public List<String> getSelectedShareServices() {
        // Returns the stored list itself, which may be null.
        return state.data.getSelectedShareServices();
    }

    public void setSelectedShareServices(List<String> selectedShareServices) {
        state.data.selectedShareServices = selectedShareServices;
        modified = true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Needs a non-null state. With null data it returns null; otherwise it returns a copy of
        // the settings.
        return state.data != null ? state.data.getPushNotificationSettings() : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> dialogSettings) {
        // Does nothing, and leaves modified unchanged, when state or data is null. The map is
        // stored as given, not copied.
        if (state != null && state.data != null) {
            state.data.pushNotificationSettings = dialogSettings;
            modified = true;
        }
    }
}
