/*
 * Bound service that lets client apps in other processes request library feed content through
 * Messenger messages. A client registers (what 1) with a bundle of app data, asks for updates
 * (what 3) and unregisters (what 2). Registering resumes the shared network manager, and removing
 * the last client pauses it unless BuildInfo reports active. An update resolves the request to a
 * section ID through the feeds file and LibraryHelper, then refreshes or pages that section. The
 * answer is a what-3 reply carrying a responseKey, a result flag and, on failure, an error name;
 * clients and clientBundles are the state that handlers, timeouts and callbacks share.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceConfig;
import flipboard.service.WatchedFile;
import flipboard.toolbox.BuildInfo;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessengerService extends Service {
    public static Log log = Log.getLog("library server");

    /**
     * Incoming messages go to IncomingHandler, which holds this service only through a weak
     * reference, so the binder does not keep the service reachable; once the service is collected,
     * messages are dropped.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(new WeakReference<MessengerService>(this)));

    /**
     * Registered reply messengers; a timeout reply is sent only while its client is still in this
     * list.
     */
    ArrayList<Messenger> clients = new ArrayList<Messenger>(1);
    /**
     * The data bundle sent with each client's registration, keyed by its reply messenger; it is
     * read later for the AppPackageName and LibraryVersion metadata.
     */
    Map<Messenger, Bundle> clientBundles = new android.support.v4.util.ArrayMap();

    WatchedFile feedsFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Starts a fetch of the feeds file at bind time so it may be ready before the first update
        // request; the same object is used later to remove update listeners.
        feedsFile = FlipboardManager.getInstanceStatic().getCachedRemoteFile(LibraryHelper.LIBRARY_FEEDS_FILE);
        feedsFile.fetchIfStale(false);
        return messenger.getBinder();
    }

    /**
     * These names reach clients as the errorMessage string through toString, which yields the
     * constant name such as "TIMEOUT".
     */
    enum ErrorMessage {
        INVALID_ARGUMENTS,
        NO_NETWORK_CONNECTIVITY,
        TIMEOUT
    }

    static final class IncomingHandler extends Handler {
        private final WeakReference<MessengerService> serviceRef;

        IncomingHandler(WeakReference<MessengerService> serviceRef) {
            this.serviceRef = serviceRef;
        }

        @Override
        public final void handleMessage(final Message message) {
            final MessengerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // Code 3 is both the incoming update request and the code of the reply sent back by
            // sendReply.
            switch (message.what) {
                case 1: // register client
                    // The network resumes on every register message, even one without a replyTo,
                    // and such a message is then not recorded.
                    FlipboardManager.getInstanceStatic().getNetworkManager().resume();
                    log.info("resuming network");
                    if (message.replyTo != null) {
                        service.clients.add(message.replyTo);
                        service.clientBundles.put(message.replyTo, message.getData());
                    }
                    break;
                case 2: // unregister client
                    service.clients.remove(message.replyTo);
                    service.clientBundles.remove(message.replyTo);
                    // Removing a messenger that is not registered changes nothing; the network
                    // pauses only once no clients remain.
                    if (service.clients.isEmpty() && !BuildInfo.isActive()) {
                        FlipboardManager.getInstanceStatic().getNetworkManager().pause();
                        log.info("pausing network");
                    }
                    break;
                case 3: // update request
                    // The request is handled once per registered client, walking the list from
                    // last to first, and each pass reads the same message data.
                    int i = service.clients.size() - 1;
                    while (i >= 0) {
                        final Bundle data = message.getData();
                        log.info("update triggered: %s", data.getString("token") + " " + data.getString("categoryId") + " " + data.getString("pageKey")
                                + " " + data.getString("contentType") + " " + data.getString("country"));

                        final String categoryId = data.getString("categoryId");
                        // The reply key echoes the request: categoryId "tech", country "US" and
                        // contentType "X" give "tech_US_X". Unlike LibraryHelper's lookup key,
                        // nothing is lowercased here.
                        final String responseKey = categoryId + "_" + data.getString("country") + "_" + data.getString("contentType");
                        final Messenger messenger = service.clients.get(i);
                        final FLFeedItemContentProvider.ContentType contentType = parseContentType(data.getString("contentType"));
                        final String language = data.getString("language");
                        final String country = data.getString("country");
                        // Missing or unknown fields get an immediate INVALID_ARGUMENTS reply and
                        // no fetch; i must be decremented before continue or the loop would not
                        // advance.
                        if (contentType == null || language == null || country == null) {
                            log.warning("Invalid arguments for library update: %s", responseKey);
                            sendReply(service, responseKey, false, messenger, ErrorMessage.INVALID_ARGUMENTS.toString());
                            i--;
                            continue;
                        }
                        final Locale locale = new Locale(language, country);

                        //timeout callback
                        final int timeout = ServiceConfig.get().FeedFetchLibraryTimeoutInterval;
                        // The timeout is configured in seconds, so a value of 30 schedules the
                        // check 30000 ms later. The check is not cancelled when the update
                        // succeeds; it is skipped only if the client has unregistered.
                        FlipboardManager.getInstanceStatic().postDelayed(1000L * timeout,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (service.clients.contains(messenger)) {
                                            log.warning("Timeout of %d seconds has occured while fetching items for library, replying error", timeout);
                                            sendReply(service, responseKey, false, messenger, ErrorMessage.TIMEOUT.toString());
                                        }
                                    }
                                });

                        // Every outcome of the feeds-file fetch, whether data, error or
                        // maintenance, runs the same updateSections, so each outcome leads either
                        // to a section update or to an error reply.
                        WatchedFile watchedFile = FlipboardManager.getInstanceStatic().getRemoteFile(LibraryHelper.LIBRARY_FEEDS_FILE, new WatchedFile.Listener() {
                            @Override
                            public void onData(String filename, byte[] buf, boolean didChange) {
                                log.info("feeds file ready");
                                updateSections();
                            }

                            @Override
                            public void onError2(String error) {
                                log.warning("feeds file failed: %s", error);
                                updateSections();
                            }

                            @Override
                            public void onServiceDown(String message) {
                                log.warning("feeds file maintenance: %s", message);
                                updateSections();
                            }

                            private void updateSections() {
                                Log.main.info("doing the section update");
                                Bundle clientData = service.clientBundles.get(messenger);
                                // The metadata tags the feed request with the calling app's
                                // package, its library version and the request token; it stays
                                // empty for a client with no stored bundle.
                                Map<String, String> dynamicMetadata = new android.support.v4.util.ArrayMap<>();
                                if (clientData != null) {
                                    dynamicMetadata.put("apic", clientData.getString("AppPackageName"));
                                    dynamicMetadata.put("apiv", clientData.getString("LibraryVersion"));
                                    dynamicMetadata.put("apit", data.getString("token"));
                                }

                                if (FlipboardManager.getInstanceStatic().getNetworkManager().isConnected()) {
                                    String sectionId = LibraryHelper.getSectionId(categoryId, locale, contentType);
                                    final String pageKey = data.getString("pageKey");
                                    // A present pageKey means the client wants the next page
                                    // instead of a fresh refresh.
                                    final boolean isLoadMore = pageKey != null;
                                    if (sectionId != null) {
                                        updateSection(service, sectionId, responseKey, pageKey, isLoadMore, messenger, dynamicMetadata);
                                    } else {
                                        sendReply(service, responseKey, false, messenger, ErrorMessage.INVALID_ARGUMENTS.toString());
                                    }
                                } else {
                                    sendReply(service, responseKey, false, messenger, ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                }
                                // The listener removes itself after one run so that it serves this
                                // request only.
                                service.feedsFile.removeListener(this);
                            }
                        });
                        watchedFile.refreshRequested = true;
                        watchedFile.fetchIfStale(false);
                        i--;
                    }
                    break;
                default:
                    super.handleMessage(message);
            }
        }

        /**
         * Returns null instead of throwing for a null or unrecognised name, so the caller can
         * reply INVALID_ARGUMENTS.
         */
        private static FLFeedItemContentProvider.ContentType parseContentType(String name) {
            if (name == null) {
                return null;
            }
            try {
                return FLFeedItemContentProvider.ContentType.valueOf(name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Looks the section up in the current user; an unknown ID creates a new section, flags it
         * as a library section and adds it as pending. The observer is attached before the update
         * starts so that the end, error or relogin event reaches SectionUpdateCallback.
         */
        private void updateSection(final MessengerService service, final String sectionId,
                                   final String responseKey, final String pageKey, final boolean isLoadMore,
                                   final Messenger messenger, Map<String, String> dynamicMetadata) {
            if (sectionId == null) {
                Log.main.warning("Invalid section id for: %s", responseKey);
                sendReply(service, responseKey, false, messenger, ErrorMessage.INVALID_ARGUMENTS.toString());
            } else {
                Section section = FlipboardManager.getInstanceStatic().getUser().findSection(sectionId);
                if (section == null) {
                    Log.main.warning("Adding section to Flipboard: " + responseKey);
                    section = new Section(sectionId, null, null, null, null, false);
                    section.meta.setLibrarySection(true);
                    FlipboardManager.getInstanceStatic().getUser().addPendingSection(section);
                }
                section.addObserver(new SectionUpdateCallback(this, service, messenger, responseKey));
                if (isLoadMore)
                    SectionUpdater.loadMoreFromPage(section, pageKey, dynamicMetadata);
                else
                    SectionUpdater.refreshWithParams(section, dynamicMetadata);
            }
        }

        /**
         * Must run on the UI thread, which the assertion checks. It builds a what-3 message whose
         * replyTo is this service's messenger so the client can answer, and adds errorMessage only
         * when result is false. A RemoteException, such as one from a client process that has
         * died, is logged and dropped.
         */
        static void sendReply(MessengerService service, String responseKey, boolean result, Messenger messenger, String errorMessage) {
            ShareHelper.assertOnUiThread("MessengerService:reply");
            try {
                Message reply = Message.obtain(null, 3);
                reply.replyTo = service.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("responseKey", responseKey);
                bundle.putBoolean("result", result);
                if (!result) {
                    bundle.putString("errorMessage", errorMessage);
                }

                reply.setData(bundle);
                messenger.send(reply);
            } catch (RemoteException e) {
                log.warning("Message not recieved");
                Log.main.error(e);
            }
        }
    }
}
