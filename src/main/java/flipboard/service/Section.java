/*
 * A Section is built from one of many models (a feed link, feed item, magazine, config entry,
 * search result, user service or stored row), and every constructor fills in a TocSection and runs
 * init exactly once. init subscribes to the section's own progress bus and turns each
 * ProgressEvent into an Event on itemEventBus, while keeping fetched and fetchEnded in step for
 * isFetched and getSidebarGroups. Items start empty. They come from storage at most once through
 * loadItems, or from an update through replaceItems and addItems, which swap in a fresh list.
 * applyMutes then drops muted items and tells observers with ITEMS_CHANGED. Sidebar groups are
 * gathered from sidebar items during a fetch and handed out once a fetch has ended.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.io.ItemStorage;
import flipboard.json.JsonUtil;
import flipboard.model.AdHints;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Invite;
import flipboard.model.Magazine;
import flipboard.model.Metric;
import flipboard.model.SearchResultItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.toolbox.Notifier;
import flipboard.toolbox.rx.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * One section of content (a topic, magazine, profile, board, ...): its identity as a TocSection,
 * the meta data the server sends with its feed, and its items. SectionUpdater loads and refreshes
 * it; observers and the buses hear about each step.
 */
public class Section extends Notifier<Section, Section.Message, Object> implements SectionHolder {

    public static final String NOTIFICATIONS_REMOTE_ID = "auth/flipboard/curator/notifications";
    /**
     * isCoverStories compares the remote id against this exact string, without the "auth/"
     * variants that matchesRemoteId allows.
     */
    private static final String COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories";

    /** Section-wide events: saved, refreshed, loaded. */
    public static final Bus<SectionEvent> sectionEventsBus = new Bus<>();
    /**
     * Both names refer to the same Bus instance, so an event emitted on either reaches subscribers
     * of both.
     */
    public static final Bus<SectionEvent> sectionEvents = sectionEventsBus;

    /**
     * Remote id, title, service, feed type, board id and privacy are all read from here, so
     * replacing it (as BoardInfoHandler does with fresh board info) changes what those getters
     * return.
     */
    public TocSection tocSection;
    /**
     * Row id in the "sections" table; saveSection writes the section only while this is above
     * zero.
     */
    public long databaseId;
    public int position;
    public boolean inToc;
    /**
     * The methods of this class swap in a new list instead of changing this one after
     * construction, so a list a caller got earlier keeps its contents.
     */
    public List<FeedItem> items = new ArrayList<>();
    /** The items of ads shown in the section: found by id, but not laid out as its own stories. */
    private final List<FeedItem> adItems = new ArrayList<>();
    /**
     * Meta is an inner class; its getRootTopic reads this section's tocSection.
     */
    public Meta meta = new Meta();

    public boolean needsRefresh;
    public boolean needsUpdate;
    public boolean needsPersonalization;
    /** Set when the server asked for a full refresh; load-more waits for one. */
    public boolean ephemeral;
    /** Reset when an update finishes. */
    public Boolean endsUpdate;
    /** The feed has no more items to load. */
    public boolean isStub;
    /**
     * Set when setInProgress(false) ends an update; reset clears it again.
     */
    public boolean isLoaded;
    /**
     * True for a section that shows one item in place of a feed; its items are filled in by the
     * constructor, not loaded from storage.
     */
    public boolean isSingleItem;
    public boolean isNotifications;
    public boolean isVisible = true;
    public boolean isSaved;
    /**
     * When false, saveSection never writes the section, even with a database id.
     */
    public boolean persistEnabled = true;
    public boolean preselected;
    public boolean tapToReload;
    public boolean singleAuthor;
    /**
     * Set by markUpdated; nothing in this class clears it.
     */
    public boolean hasNewItems;
    /** Set on favorite sections once they were loaded from the server's favorites list. */
    public boolean isSynced;
    /**
     * Compared by hasStyle; for example "privateProfile" makes shouldShowProfileCover false.
     */
    public String style;

    // Where the section was opened from, for usage events.
    public int adId;
    public String adType;
    public String referringSectionId;
    public int rank;
    public String subtitle;
    public String description;
    public AdMetricValues adMetrics;

    public List<Commentary> contributors;
    /**
     * Starts as an empty list, so getRelatedSections gives an empty list until a content guide is
     * set.
     */
    public List<ContentGuideEntry> contentGuide = Collections.emptyList();
    /**
     * Set by tryPickTocItem to the first item with an image that is not a section cover.
     */
    public FeedItem tocItem;

    /**
     * While true, canFetchMore is false; setInProgress sets it, and setting it to false also marks
     * the section loaded.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean();
    /** True while a fetch of this section runs; {@link #isFetched()} tells whether one has ended with no page left to fetch now. */
    public final AtomicBoolean fetched = new AtomicBoolean();
    /**
     * Set by the init subscription when a fetch ends with items, at the end of the feed, or with a
     * failure. Once true, it stays true until reset.
     */
    private volatile boolean fetchEnded;

    /**
     * The producing side of an update; the subscription in init turns these steps into
     * itemEventBus events.
     */
    public final Bus<ProgressEvent> messages = new Bus<>();
    public final Bus<Event> itemEventBus = new Bus<>();
    /** Keeps the last invite a fetch brought for a screen that subscribes later, until {@link #inviteShown()}. */
    public final BehaviorSubject<InviteEvent> sectionChangedSubject = BehaviorSubject.create();
    /**
     * The null that inviteShown pushes becomes the subject's latest value and is filtered out
     * here, so a later subscriber gets nothing until the next invite.
     */
    public final Observable<InviteEvent> sectionChangedObservable = sectionChangedSubject.filter(event -> event != null);

    /** The invite is shown: a screen that subscribes later is not given it again. */
    public void inviteShown() {
        sectionChangedSubject.onNext(null);
    }

    /**
     * Keyed by group id; re-putting an existing id replaces the group but keeps its first
     * position, because LinkedHashMap keeps insertion order.
     */
    private final Map<String, SidebarGroup> sidebarGroups = new LinkedHashMap<>();
    private long lastUpdateTime;
    private long lastRefreshTime;
    private FeedItem endItem;
    /**
     * Once true, loadItems no longer reads storage; nothing in this class sets it back to false.
     */
    private boolean itemsLoaded;
    private boolean localChanges;
    /**
     * Combined with the descriptor's own hidden flag in isHidden.
     */
    private boolean hidden;

    public Section(String remoteId, String sectionId, String title, String service, String image, boolean isPrivate) {
        TocSection toc = new TocSection();
        toc.setRemoteid(remoteId);
        toc.setSectionTitle(title);
        toc.setService(service);
        toc.setImageUrl(image);
        toc.set_private(isPrivate);
        // A null section id leaves the feed type as TocSection starts it, so the isProfile,
        // isMagazine and other feed-type checks are all false.
        if (sectionId != null) {
            toc.setFeedType(sectionId);
        }
        // Every constructor reaches init once, either directly or through this(...), so each
        // section has exactly one subscription to its messages bus.
        init(toc);
    }

    public Section(TocSection tocSection) {
        init(tocSection);
    }

    public Section(FeedSectionLink link) {
        // The image is the link's image URL, else the smallest URL of its image, else null.
        this(link.remoteid, link.feedType, link.title, link.service,
                link.imageURL != null ? link.imageURL : (link.image != null ? link.image.getSmallestAvailableUrl() : null), link._private);
        tocSection.setUserid(link.userID);
        tocSection.setFollowingAuthor(link.isFollowingAuthor);
    }

    public Section(FeedSectionLink link, String title) {
        this(link);
        tocSection.setSectionTitle(title);
    }

    public Section(FeedItem item) {
        this(item.remoteid != null ? item.remoteid : item.getId(), item.feedType, item.getTitle(), item.getService(), null, false);
        // An item with no remote id becomes a one-item section whose remote id is the item's own
        // id; an item with a remote id opens that feed, which is fetched as usual.
        isSingleItem = item.remoteid == null;
        if (isSingleItem) {
            items.add(item);
            // Marking items as loaded keeps loadItems from replacing the one item with stored
            // items.
            itemsLoaded = true;
        }
    }

    /** A section that shows the one item; used to open an item outside its section. */
    public Section(FeedItem item, FeedItem primaryItem) {
        // The identity and service come from the primary item, while the title comes from the
        // shown item.
        this(primaryItem.getId(), null, item.getTitle(), primaryItem.getService(), null, false);
        isSingleItem = true;
        items.add(item);
        itemsLoaded = true;
    }

    public Section(Magazine magazine) {
        // The section is private only for privateMagazine visibility; any other value, null
        // included, makes it public.
        this(magazine.remoteid, "magazine", magazine.title, "flipboard", magazine.image != null ? magazine.image.getSmallestAvailableUrl() : null,
                magazine.magazineVisibility == MagazineVisibility.privateMagazine);
        // setMagazineTarget also sets meta's modified flag.
        meta.setMagazineTarget(magazine.magazineTarget);
    }

    public Section(ConfigSection configSection) {
        this(String.valueOf(configSection.remoteid), configSection.feedType, configSection.title, configSection.service, configSection.imageURL, false);
    }

    public Section(ConfigSection configSection, String title) {
        this(configSection);
        tocSection.setSectionTitle(title);
    }

    public Section(FirstRunSection firstRunSection, String title) {
        this(firstRunSection.remoteid, null, title, "flipboard", firstRunSection.imageURL, false);
    }

    public Section(TopicInfo topic) {
        this(topic.remoteid, topic.feedType, topic.title, topic.service, null, false);
    }

    public Section(SearchResultItem result) {
        this(String.valueOf(result.remoteid), result.feedType, result.title, result.service, result.imageURL, false);
    }

    /** A section opened from a content drawer (guide) list entry. */
    public Section(ContentDrawerListItemSection item) {
        this(String.valueOf(item.remoteid), item.feedType, item.title, item.service, item.imageURL, false);
    }

    public Section(UserService userService) {
        // The remote id is built from service and user id, e.g. service "flipboard" and user "42"
        // give "auth/flipboard/user/42".
        this("auth/" + userService.getService() + "/user/" + userService.getUserid(), "profile", userService.getName(), userService.getService(),
                userService.getProfileImageUrl(), false);
        tocSection.setUserid(userService.getUserid());
    }

    private void init(TocSection toc) {
        this.tocSection = toc;
        // Forward progress to the item event stream that pagers observe.
        messages.events().subscribe(new rx.functions.Action1<ProgressEvent>() {
            @Override
            public void call(ProgressEvent event) {
                if (event instanceof ProgressEvent.Started) {
                    // fetched is true only between Started and the Completed or Failed that ends
                    // the same fetch.
                    fetched.set(true);
                    itemEventBus.emit(new Event.Started());
                } else if (event instanceof ProgressEvent.Stopped) {
                    itemEventBus.emit(new Event.FetchStarted(event.endsUpdate));
                } else if (event instanceof ProgressEvent.ItemChanged) {
                    itemEventBus.emit(new Event.NewItem(((ProgressEvent.ItemChanged) event).item));
                } else if (event instanceof ProgressEvent.Completed || event instanceof ProgressEvent.Failed) {
                    fetched.set(false);
                    // A refresh for the section's meta data alone (limit 0) brings no items: its feed is still to be fetched.
                    fetchEnded = fetchEnded || event instanceof ProgressEvent.Failed || !items.isEmpty() || isStub;
                    // fetchEnded is updated before FetchEnded is emitted, so a subscriber that
                    // reacts to the event already sees isFetched and getSidebarGroups answer for
                    // the ended fetch.
                    itemEventBus.emit(new Event.FetchEnded(event.endsUpdate));
                }
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // An exception thrown while handling an event ends up here; RxJava ends the
                // subscription after an error, so later progress is no longer forwarded.
                FlipboardManager.getInstanceStatic().log.warning("section event failed: %s", throwable);
            }
        });
    }

    /** Restores a row of the "sections" table; null when the row has no usable descriptor. */
    public static Section fromCursor(DbTask task) {
        TocSection toc = null;
        // The stored JSON descriptor is preferred; the single columns are read only when it is
        // missing or does not parse.
        byte[] descriptor = task.getBlob("descriptor");
        if (descriptor != null) {
            toc = JsonUtil.fromBytes(descriptor, TocSection.class);
        }
        if (toc == null) {
            String remoteId = task.getString("remoteId");
            if (remoteId == null) {
                // Without a descriptor and without a remote id, the row cannot name a section, so
                // no Section is made.
                return null;
            }
            toc = new TocSection();
            toc.setRemoteid(remoteId);
            toc.setSectionTitle(task.getString("title"));
            toc.setService(task.getString("service"));
            toc.setImageUrl(task.getString("image"));
            // Any non-zero value in the "private" column marks the section as private.
            toc.set_private(task.getInt("private") != 0);
        }
        Section section = new Section(toc);
        // The row id and position are set after construction, so every restored section can be
        // saved again by saveSection.
        section.databaseId = task.getLong("id");
        section.position = task.getInt("pos");
        return section;
    }

    public static void saveSection(Section section) {
        // A section that was never stored (id 0) or that has persisting turned off is skipped
        // without an error.
        if (section.persistEnabled && section.databaseId > 0) {
            FlipboardManager.getInstanceStatic().getUser().saveSection(section);
        }
    }

    public static void persist(Section section) {
        saveSection(section);
    }

    public static boolean isMuted(FeedItem item) {
        return FlipboardManager.getInstanceStatic().getUser().isMuted(item);
    }

    // Identity

    public long getId() {
        return databaseId;
    }

    public void setId(long id) {
        databaseId = id;
    }

    @Override
    public int getDatabaseId() {
        return (int) databaseId;
    }

    @Override
    public String getTableName() {
        return "sections";
    }

    public String getRemoteId() {
        return tocSection.getRemoteid();
    }

    /**
     * The feed to fetch instead of the section's own, e.g. a sub-path a flipboard:// link pointed
     * at; the section keeps its identity. Null fetches the section's own remote id.
     */
    public String overrideRemoteId;

    /**
     * Drops the contributor from {@link #contributors} and asks the server to remove him from the
     * magazine; on an error the list is put back before the callback hears of it.
     */
    public void removeContributor(String magazineTarget, final Commentary contributor, final Flap.Callback<? super Map<String, Object>> callback) {
        // The old list is kept so that onError can put it back; the new list is a copy without the
        // contributor, so readers of the old list never see it change.
        final List<Commentary> list = contributors;
        if (list != null) {
            List<Commentary> remaining = new ArrayList<>(list);
            // remove drops only the first contributor equal to the given one.
            remaining.remove(contributor);
            contributors = remaining;
        }
        // The request is sent even when contributors is null; in that case nothing is removed here
        // and an error sets the field back to null.
        FlipboardManager.getInstanceStatic().flap.removeContributor(magazineTarget, contributor.userid, new Flap.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                // The list from the start of the call is restored, so a contributors list set
                // while the request ran is replaced by it.
                contributors = list;
                callback.onError(errorMessage);
            }
        });
    }

    /** The remote id that refresh and load-more ask the server for. */
    public String getFetchRemoteId() {
        return overrideRemoteId != null ? overrideRemoteId : getRemoteId();
    }

    public TocSection getSectionInfo() {
        return tocSection;
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String getDisplayTitle() {
        String title = tocSection.getTitle();
        // Without a title, the author's display name from meta is shown, which may also be null.
        return title != null ? title : meta.getAuthorDisplayName();
    }

    public String getAuthorName() {
        // The preference is the reverse of getDisplayTitle: the author's name first, then the
        // title.
        return meta.getAuthorDisplayName() != null ? meta.getAuthorDisplayName() : getTitle();
    }

    public String getAuthorDisplayName() {
        return meta.getAuthorDisplayName();
    }

    public String getService() {
        return tocSection.getService();
    }

    public String getServiceName() {
        return tocSection.getService();
    }

    public String getServiceId() {
        return tocSection.getService();
    }

    public String getFollowService() {
        // A section without a service is followed as a "flipboard" section.
        return getService() != null ? getService() : "flipboard";
    }

    public String getContentServiceName() {
        // The service meta names for the content wins over the descriptor's service.
        return meta.getContentService() != null ? meta.getContentService() : getService();
    }

    public String getFeedType() {
        return tocSection.getFeedType();
    }

    public String getPartnerId() {
        return meta.getPartnerId();
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public String getFavoriteKey() {
        return tocSection.getRemoteid();
    }

    /** The section's own display density, or else the one the user chose for everywhere. */
    public String getProminenceOverrideType() {
        String type = tocSection.getProminenceOverrideType();
        // The user's state is looked up only when the section sets no density of its own.
        UserState state = type == null ? FlipboardManager.getInstanceStatic().getUser().getUserState() : null;
        // Example: with the section's type "dense", state is null and "dense" comes back; with no
        // type, the user's chosen value comes back (possibly null), or null when the user state
        // has no data.
        return state != null && state.state != null && state.state.data != null ? state.state.data.prominenceOverrideType : type;
    }

    public Image getTileImage() {
        // The topic image from meta wins over the descriptor's image.
        return meta.getTopicImage() != null ? meta.getTopicImage() : tocSection.getImage();
    }

    public Meta getMeta() {
        return meta;
    }

    public Meta meta() {
        return meta;
    }

    public boolean matches(Section other) {
        // Sections match by remote id alone; two sections that both have a null remote id also
        // match.
        return other != null && TextUtils.equals(getRemoteId(), other.getRemoteId());
    }

    public boolean isSameSection(Section other) {
        return matches(other);
    }

    public boolean matchesRemoteId(String remoteId) {
        // The "auth/" prefix may be on either side: "flipboard/x" matches a section
        // "auth/flipboard/x", and "auth/flipboard/x" matches a section "flipboard/x". A null id
        // never matches.
        return remoteId != null && (remoteId.equals(getRemoteId()) || ("auth/" + remoteId).equals(getRemoteId()) || remoteId.equals("auth/" + getRemoteId()));
    }

    public boolean matchesLink(FeedSectionLink link) {
        return link != null && matchesRemoteId(link.remoteid);
    }

    // Kinds of section

    public boolean isCoverStories() {
        return COVER_STORIES_REMOTE_ID.equals(getRemoteId());
    }

    public boolean isProfile() {
        return "profile".equals(getFeedType());
    }

    public boolean isFlipboardProfile() {
        return isProfile() && "flipboard".equals(getService());
    }

    public boolean isMagazine() {
        return "magazine".equals(getFeedType());
    }

    public boolean isPublicMagazine() {
        return isMagazine() && !tocSection.get_private();
    }

    public boolean isTopic() {
        return "topic".equals(getFeedType());
    }

    public boolean isCommunity() {
        return "community".equals(getFeedType());
    }

    public boolean isGroup() {
        return isCommunity();
    }

    public Meta getGroupInfo() {
        return meta;
    }

    public boolean isBoardFeed() {
        return "board".equals(getFeedType());
    }

    public boolean isBoardWithoutRoot() {
        // A board is without root when its descriptor has no root topic; only boards with one can
        // be personalized.
        return isBoardFeed() && tocSection.getRootTopic() == null;
    }

    public boolean isBundle() {
        return "bundle".equals(getFeedType());
    }

    public boolean isHidden() {
        // Hidden by either this object's flag or the descriptor's; setHidden(false) cannot show a
        // section that the descriptor hides.
        return hidden || tocSection.getHidden();
    }

    /** Hides the section from the table of contents. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getCanPersonalize() {
        return isBoardFeed() && !isBoardWithoutRoot();
    }

    public boolean hasStyle(String name) {
        return name != null && name.equals(style);
    }

    public boolean paginatesOnDemand() {
        // Profiles and magazines load further pages on demand.
        return isProfile() || isMagazine();
    }

    public boolean shouldShowProfileCover() {
        return isProfile() && !hasStyle("privateProfile");
    }

    public boolean canImplicitlyShare() {
        // Private sections and profiles are never shared implicitly.
        return !tocSection.get_private() && !isProfile();
    }

    // Following and ownership

    public boolean isFollowingAuthor() {
        return tocSection.isFollowingAuthor();
    }

    public boolean isFollowing() {
        return isFollowed();
    }

    public boolean isFollowed() {
        // A section counts as followed when it is in the table of contents or when its author is
        // followed.
        return inToc || isFollowingAuthor();
    }

    public boolean isFollowedOrAuthor() {
        return isFollowed() || isAuthor(FlipboardManager.getInstanceStatic().getUser());
    }

    public boolean isBlocked() {
        return tocSection.isBlockingAuthor();
    }

    public boolean isBlockingAuthor() {
        return tocSection.isBlockingAuthor();
    }

    public boolean isAuthor(User user) {
        // Authorship compares the user's uid with the descriptor's user id; a missing uid never
        // matches.
        return user != null && user.uid != null && user.uid.equals(tocSection.getUserid());
    }

    public boolean matchesUser(User user) {
        return isAuthor(user) || (user != null && user.isOwnMagazine(this));
    }

    public boolean isOwnedBy(String userId) {
        return userId != null && userId.equals(tocSection.getUserid());
    }

    public boolean canBeManagedBy(User user) {
        // The owner can always manage the section; a contributor can only when the magazine lets
        // contributors invite others.
        return matchesUser(user) || (user != null && user.isContributorSection(this) && meta.getMagazineContributorsCanInviteOthers());
    }

    // Items

    public List<FeedItem> getItems() {
        return items;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public boolean hasItem(FeedItem item) {
        return items.contains(item);
    }

    /** True when the user's mutes hide some of the items (the no-content page then offers to manage them). */
    public boolean hasUnmutedItems() {
        // The loop stops at the first muted item, so the answer is true as soon as one item is
        // muted.
        User user = FlipboardManager.getInstanceStatic().getUser();
        for (FeedItem item : items) {
            if (user.isMuted(item)) {
                return true;
            }
        }
        return false;
    }

    public FeedItem findItemById(String id) {
        // A null id finds nothing.
        if (id == null) {
            return null;
        }
        // The search order is: the feed items, then the items that refer to each of them (one
        // level deep), then ad items; the first match wins.
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
            if (item.referredByItems != null) {
                for (FeedItem child : item.referredByItems) {
                    if (id.equals(child.getId())) {
                        return child;
                    }
                }
            }
        }
        for (FeedItem item : adItems) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** Sections related to this one that the user may want to follow: its content guide. */
    public List<ContentGuideEntry> getRelatedSections() {
        return contentGuide;
    }

    public FeedItem getCoverItem() {
        // The first item marked as a section cover, or null when there is none.
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    public FeedItem getPreviewItem() {
        for (FeedItem item : items) {
            // The first item that is not a cover and has an image; tryPickTocItem uses the same
            // test.
            if (!item.isSectionCover() && item.getAvailableImage() != null) {
                return item;
            }
        }
        return null;
    }

    /** Loads the stored items once, when the section has none in memory. */
    public synchronized void loadItems() {
        // Storage is read only for a section that was never loaded and has no items in memory.
        if (!itemsLoaded && items.isEmpty()) {
            List<FeedItem> stored = ItemStorage.load(this);
            if (stored != null) {
                // The stored list is copied, so later changes here do not touch what ItemStorage
                // returned.
                items = new ArrayList<>(stored);
            }
        }
        // The flag is set even when storage had nothing, so storage is read at most once per
        // Section object.
        itemsLoaded = true;
    }

    public List<FeedItem> ensureItems() {
        loadItems();
        return items;
    }

    public void restoreItems() {
        loadItems();
    }

    public Observable<List<FeedItem>> getItemsAsync() {
        // fromCallable loads the items when the Observable is subscribed to, on the subscriber's
        // thread; loadItems is synchronized.
        return Observable.fromCallable(new java.util.concurrent.Callable<List<FeedItem>>() {
            @Override
            public List<FeedItem> call() {
                return ensureItems();
            }
        });
    }

    /** The stored items as NewItem events followed by FetchEnded, for a pager starting fresh. */
    public Observable<Event> getExistingItems() {
        return getItemsAsync().flatMap(new rx.functions.Func1<List<FeedItem>, Observable<Event>>() {
            @Override
            public Observable<Event> call(List<FeedItem> list) {
                // One event per item plus the closing FetchEnded: 3 stored items give 4 events,
                // the last with endsUpdate false.
                List<Event> events = new ArrayList<>(list.size() + 1);
                for (FeedItem item : list) {
                    events.add(new Event.NewItem(item));
                }
                events.add(new Event.FetchEnded(false));
                return Observable.from(events);
            }
        });
    }

    public synchronized void replaceItems(List<FeedItem> newItems) {
        // The new list replaces everything and counts as loaded. endItem is cleared but isStub is
        // kept, and applyMutes may then drop items and send ITEMS_CHANGED.
        items = new ArrayList<>(newItems);
        itemsLoaded = true;
        endItem = null;
        applyMutes();
    }

    public synchronized void addItems(List<FeedItem> newItems) {
        // Items already present (by equals) are skipped and the rest are appended in order: for
        // example, [a, b] plus [b, c] gives [a, b, c]. Mutes are not applied here.
        List<FeedItem> list = new ArrayList<>(items);
        for (FeedItem item : newItems) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
        items = list;
    }

    public void addExtraItems(List<FeedItem> extraItems) {
        addItems(extraItems);
    }

    public synchronized void addAdItems(List<FeedItem> adItems) {
        // Ad items are appended without removing duplicates and are seen only by findItemById.
        this.adItems.addAll(adItems);
    }

    public synchronized void resetItems() {
        // Only the feed items and end state are cleared; ad items and the loaded flag stay, so
        // loadItems will not read storage again.
        items = new ArrayList<>();
        isStub = false;
        endItem = null;
    }

    /** Forgets items and state, e.g. when the service asks the user to log in again. */
    public void reset() {
        // Items, sidebar groups and fetch state are cleared; inProgress and ad items are left as
        // they are.
        resetItems();
        sidebarGroups.clear();
        fetched.set(false);
        fetchEnded = false;
        isLoaded = false;
    }

    /** Marks the end of the feed; without an item the feed simply ended. */
    public void setEndItem(FeedItem item) {
        endItem = item;
        // A null item still marks the end of the feed, so canFetchMore becomes false.
        isStub = true;
    }

    public boolean getEof() {
        return isStub;
    }

    public boolean getEndOfFeed() {
        return isStub;
    }

    public boolean hasReachedEnd() {
        return isStub;
    }

    public boolean canFetchMore() {
        // More can be fetched only when the feed has not ended, no full refresh is pending, and no
        // update is running.
        return !isStub && !ephemeral && !inProgress.get();
    }

    public void applyMutes() {
        User user = FlipboardManager.getInstanceStatic().getUser();
        // Example: 10 items with 2 muted leave 8, and observers get ITEMS_CHANGED. When nothing is
        // muted, the list stays the same object and no message is sent.
        List<FeedItem> kept = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            if (!user.isMuted(item)) {
                kept.add(item);
            }
        }
        if (kept.size() != items.size()) {
            items = kept;
            notifyChanged();
        }
    }

    public void notifyChanged() {
        notifyObservers(Message.ITEMS_CHANGED, null);
    }

    /** Picks the first item that can stand for the board in the table of contents. */
    public void tryPickTocItem() {
        // When no item qualifies, tocItem keeps its old value and no message is sent.
        for (FeedItem item : items) {
            if (!item.isSectionCover() && item.getAvailableImage() != null) {
                tocItem = item;
                notifyObservers(Message.NEW_TOC_ITEM, item);
                return;
            }
        }
    }

    // Update state

    public void setInProgress(boolean value) {
        inProgress.set(value);
        // Ending an update marks the section as loaded; starting one does not clear that mark.
        if (!value) {
            isLoaded = true;
        }
    }

    public AtomicBoolean getIsUpdating() {
        return inProgress;
    }

    public boolean isFetching() {
        return inProgress.get();
    }

    public boolean isFetched() {
        // Example: a fetch that reached the end of the feed gives true. A fetch that ended with
        // more pages left, no pending full refresh and no running update gives false, because
        // canFetchMore is still true.
        return fetchEnded && !canFetchMore();
    }

    public boolean needsRefresh() {
        return needsRefresh || needsUpdate;
    }

    public void markUpdated() {
        // Recording an update also clears needsUpdate, so needsRefresh is then driven by
        // needsRefresh alone.
        lastUpdateTime = System.currentTimeMillis();
        needsUpdate = false;
        hasNewItems = true;
    }

    public long lastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLastUpdateTime2() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime2(long time) {
        lastUpdateTime = time;
    }

    public void setLastRefreshTime(long time) {
        lastRefreshTime = time;
    }

    public boolean hasLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(boolean changed) {
        localChanges = changed;
    }

    public Observable<InviteEvent> observeChanges() {
        return sectionChangedObservable;
    }

    // Sidebar

    /**
     * Keeps a sidebar item from the feed as a sidebar group (the item carries the group's fields),
     * replacing an earlier group with the same id.
     */
    public synchronized void handleSidebarItem(FeedItem item) {
        // The item is round-tripped through JSON to read its group fields; fields that
        // SidebarGroup lacks are dropped, and an item that does not convert is ignored.
        SidebarGroup group = JsonUtil.fromJson(JsonUtil.toJson(item), SidebarGroup.class);
        if (group == null) {
            return;
        }
        if (group.groupId == null) {
            // Without its own group id, the group is keyed by the item's sidebar type.
            group.groupId = item.sidebarType;
        }
        if (group.items == null) {
            group.items = new ArrayList<>();
        }
        sidebarGroups.put(group.groupId, group);
    }

    public synchronized List<SidebarGroup> getSidebar() {
        // A copy, so callers can keep it while a fetch adds groups.
        return new ArrayList<>(sidebarGroups.values());
    }

    /** The sidebar groups once the section has been fetched. */
    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // After a fetch has ended, the groups come at once; otherwise the Observable waits for the
        // next FetchEnded and emits one list, then completes.
        if (fetchEnded) {
            return Observable.just(getSidebar());
        }
        return itemEventBus.events().filter(new rx.functions.Func1<Event, Boolean>() {
            @Override
            public Boolean call(Event event) {
                return event instanceof Event.FetchEnded;
            }
        }).first().map(new rx.functions.Func1<Event, List<SidebarGroup>>() {
            @Override
            public List<SidebarGroup> call(Event event) {
                return getSidebar();
            }
        });
    }

    /** The first metric of that type in the sidebar groups, or null. */
    public Observable<Metric> getSidebarMetric(final String type) {
        return getSidebarGroups().map(new rx.functions.Func1<List<SidebarGroup>, Metric>() {
            @Override
            public Metric call(List<SidebarGroup> groups) {
                // Groups are searched in map order and their metrics in list order; null is
                // emitted when no metric has that type.
                for (SidebarGroup group : groups) {
                    if (group.metrics != null) {
                        for (Metric metric : group.metrics) {
                            if (type.equals(metric.getType())) {
                                return metric;
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    public Observable<Metric> getMetric(String type) {
        return getSidebarMetric(type);
    }

    // SectionHolder

    @Override
    public String toString() {
        // Shows the remote id, title and item count, e.g. "Section[auth/flipboard/x: News, 12
        // items]".
        return "Section[" + getRemoteId() + ": " + getTitle() + ", " + items.size() + " items]";
    }

    /**
     * Feed meta data of a section, as the server sends it with the feed, plus values the client
     * keeps for it.
     */
    public class Meta {
        /**
         * Set by the partner id and magazine target setters only; the other setters leave it as it
         * is.
         */
        private boolean modified;
        private String partnerId;
        private String magazineTarget;
        private String noItemsText;
        private Image mastheadLogoLight;
        private Image mastheadLogoDark;
        private boolean numbered;
        private Image topicImage;
        private boolean magazineContributorsCanInviteOthers;
        private String contentService;
        private String ecommerceCheckoutURL;
        private String campaignTarget;
        private String authorDisplayName;
        private String authorUsername;
        private String authorDescription;
        private String magazineVisibility;
        private boolean canAddToFlipboard = true;
        private boolean member;
        private String joinTarget;
        private Object reason;
        private AdHints adHints;
        private boolean dynamicFeed;
        private long lastShownFollowDiscoveryTimeMillis;
        private String rootTopic;
        private FeedSectionLink profileSectionLink;
        private String briefingSectionImageUrl;
        private boolean librarySection;

        public boolean isModified() { return modified; }
        public void setModified(boolean modified) { this.modified = modified; }
        public String getPartnerId() { return partnerId; }
        public void setPartnerId(String partnerId) { this.partnerId = partnerId; modified = true; }
        public String getMagazineTarget() { return magazineTarget; }
        public void setMagazineTarget(String magazineTarget) { this.magazineTarget = magazineTarget; modified = true; }
        public String getNoItemsText() { return noItemsText; }
        public void setNoItemsText(String noItemsText) { this.noItemsText = noItemsText; }
        public Image getMastheadLogoLight() { return mastheadLogoLight; }
        public void setMastheadLogoLight(Image image) { this.mastheadLogoLight = image; }
        public Image getMastheadLogoDark() { return mastheadLogoDark; }
        public void setMastheadLogoDark(Image image) { this.mastheadLogoDark = image; }
        public boolean isNumbered() { return numbered; }
        public boolean getNumbered() { return numbered; }
        public void setNumbered(boolean numbered) { this.numbered = numbered; }
        public Image getTopicImage() { return topicImage; }
        public void setTopicImage(Image topicImage) { this.topicImage = topicImage; }
        public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
        public void setMagazineContributorsCanInviteOthers(boolean value) { this.magazineContributorsCanInviteOthers = value; }
        public String getContentService() { return contentService; }
        public void setContentService(String contentService) { this.contentService = contentService; }
        public String getEcommerceCheckoutURL() { return ecommerceCheckoutURL; }
        public void setEcommerceCheckoutURL(String url) { this.ecommerceCheckoutURL = url; }
        public String getCampaignTarget() { return campaignTarget; }
        public void setCampaignTarget(String campaignTarget) { this.campaignTarget = campaignTarget; }
        public String getAuthorDisplayName() { return authorDisplayName; }
        public void setAuthorDisplayName(String name) { this.authorDisplayName = name; }
        public String getAuthorUsername() { return authorUsername; }
        public void setAuthorUsername(String name) { this.authorUsername = name; }
        public String getAuthorDescription() { return authorDescription; }
        public void setAuthorDescription(String description) { this.authorDescription = description; }
        public String getMagazineVisibility() { return magazineVisibility; }
        public void setMagazineVisibility(String visibility) { this.magazineVisibility = visibility; }
        public boolean getCanAddToFlipboard() { return canAddToFlipboard; }
        public void setCanAddToFlipboard(boolean value) { this.canAddToFlipboard = value; }
        public boolean isMember() { return member; }
        public void setMember(boolean member) { this.member = member; }
        public String getJoinTarget() { return joinTarget; }
        public void setJoinTarget(String joinTarget) { this.joinTarget = joinTarget; }
        public Object getReason() { return reason; }
        public void setReason(Object reason) { this.reason = reason; }
        public AdHints getAdHints() { return adHints; }
        public void setAdHints(AdHints adHints) { this.adHints = adHints; }
        public boolean getDynamicFeed() { return dynamicFeed; }
        public void setDynamicFeed(boolean dynamicFeed) { this.dynamicFeed = dynamicFeed; }
        public long getLastShownFollowDiscoveryTimeMillis() { return lastShownFollowDiscoveryTimeMillis; }
        public void setLastShownFollowDiscoveryTimeMillis(long time) { this.lastShownFollowDiscoveryTimeMillis = time; }
        /** The root topic of a board: the one set, else the board's own. */
        public String getRootTopic() {
            if (rootTopic != null) {
                return rootTopic;
            }
            // This tocSection is the enclosing section's field; a board with neither value gives
            // null.
            return tocSection != null && tocSection.getRootTopic() != null ? tocSection.getRootTopic().remoteid : null;
        }
        public void setRootTopic(String rootTopic) { this.rootTopic = rootTopic; }
        public FeedSectionLink getProfileSectionLink() { return profileSectionLink; }
        public void setProfileSectionLink(FeedSectionLink link) { this.profileSectionLink = link; }
        public String getBriefingSectionImageUrl() { return briefingSectionImageUrl; }
        public void setBriefingSectionImageUrl(String url) { this.briefingSectionImageUrl = url; }
        public boolean isLibrarySection() { return librarySection; }
        public void setLibrarySection(boolean value) { this.librarySection = value; }
    }

    /** A publisher or profile suggested by a section's content guide. */
    public static class ContentGuideEntry {
        /**
         * The values are copied from the server's entry when the entry is built and cannot change
         * afterwards.
         */
        public final String remoteId;
        public final String title;
        public final String description;
        public final Image image;
        public final int followers;

        public ContentGuideEntry(ContentGuideResponse.Section entry) {
            this.remoteId = entry.getRemoteid();
            this.title = entry.getTitle();
            this.description = entry.getDescription();
            this.image = entry.getImage();
            this.followers = entry.getFollowers();
        }
    }

    /**
     * The messages observers of a section receive through notifyObservers; OfflineSyncTask waits
     * for END_UPDATE or EXCEPTION.
     */
    public enum Message {
        END_UPDATE,
        EXCEPTION,
        RELOGIN,
        ACCEPT_INVITE,
        IN_PROGRESS,
        NEW_TOC_ITEM,
        ITEMS_CHANGED;

        /**
         * True for the message that ends an update. A failed update sends EXCEPTION and then
         * END_UPDATE too, so only END_UPDATE counts.
         */
        public boolean isEndMessage() {
            return this == END_UPDATE;
        }
    }

    /** Progress of a long update, sent with IN_PROGRESS. */
    public static class Progress {
        /**
         * Both values are sent as the server counts them; nothing here checks that progress stays
         * within maxProgress.
         */
        public final int progress;
        public final int maxProgress;

        public Progress(int progress, int maxProgress) {
            this.progress = progress;
            this.maxProgress = maxProgress;
        }
    }

    /** Steps of one update; endsUpdate is true for a load-more, which keeps the earlier items. */
    public abstract static class ProgressEvent {
        /**
         * Copied into the FetchStarted and FetchEnded events that init emits for this step.
         */
        public final boolean endsUpdate;

        ProgressEvent(boolean endsUpdate) {
            this.endsUpdate = endsUpdate;
        }

        public static final class Started extends ProgressEvent {
            public Started(boolean endsUpdate) {
                super(endsUpdate);
            }
        }

        public static final class Stopped extends ProgressEvent {
            public Stopped(boolean endsUpdate) {
                super(endsUpdate);
            }
        }

        public static final class ItemChanged extends ProgressEvent {
            public final FeedItem item;

            public ItemChanged(boolean endsUpdate, FeedItem item) {
                super(endsUpdate);
                this.item = item;
            }
        }

        public static final class Completed extends ProgressEvent {
            public Completed(boolean endsUpdate) {
                super(endsUpdate);
            }
        }

        /** An update that ended with an error. */
        public abstract static class Error extends ProgressEvent {
            /**
             * The error that ended the update; init does not pass it on to the item event stream.
             */
            public final Throwable throwable;

            Error(boolean endsUpdate, Throwable throwable) {
                super(endsUpdate);
                this.throwable = throwable;
            }
        }

        /**
         * Ends a fetch like Completed does, but always sets fetchEnded, even with no items.
         */
        public static final class Failed extends Error {
            public Failed(boolean endsUpdate, Throwable throwable) {
                super(endsUpdate, throwable);
            }
        }
    }

    /** The item stream of a section, as pagers consume it. */
    public abstract static class Event {
        /**
         * Emitted when a ProgressEvent.Started arrives, right after fetched is set.
         */
        public static final class Started extends Event {
        }

        public static final class FetchStarted extends Event {
            public final boolean endsUpdate;

            public FetchStarted(boolean endsUpdate) {
                this.endsUpdate = endsUpdate;
            }
        }

        public static final class NewItem extends Event {
            public final FeedItem item;

            public NewItem(FeedItem item) {
                this.item = item;
            }
        }

        /**
         * Also implements the marker interface, so views can filter for the end of a fetch without
         * this class.
         */
        public static final class FetchEnded extends Event implements SectionItemEvent.FetchEnded {
            public final boolean endsUpdate;

            public FetchEnded(boolean endsUpdate) {
                this.endsUpdate = endsUpdate;
            }
        }
    }

    /** Kinds of item events that views filter for. */
    public interface SectionItemEvent {
        interface FetchEnded {
        }
    }

    /**
     * Carried on sectionEventsBus, each event naming the section it is about.
     */
    public abstract static class SectionEvent {
        public final Section section;

        SectionEvent(Section section) {
            this.section = section;
        }

        public static final class SectionSaved extends SectionEvent {
            public SectionSaved(Section section) {
                super(section);
            }
        }

        public static final class SectionRefreshed extends SectionEvent {
            public SectionRefreshed(Section section) {
                super(section);
            }
        }

        public static final class Loaded extends SectionEvent {
            public Loaded(Section section) {
                super(section);
            }
        }

        /**
         * Sent for a section whose service session is no longer valid.
         */
        public static final class BadSession extends SectionEvent {
            public BadSession(Section section) {
                super(section);
            }
        }
    }

    public abstract static class InviteEvent {
        /**
         * The only kind of InviteEvent; sectionChangedSubject replays the latest one until
         * inviteShown is called.
         */
        public static final class InviteReceived extends InviteEvent {
            public final Invite invite;

            public InviteReceived(Invite invite) {
                this.invite = invite;
            }
        }
    }
}
