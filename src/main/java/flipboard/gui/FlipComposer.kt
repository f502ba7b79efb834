/*
 * Builds the bottom-sheet view for flipping one feed item into a magazine, with an optional
 * caption and Twitter/Facebook share toggles, and then carries out the flip. The constructor
 * inflates the view and wires a magazine picker so that a chosen magazine goes to flipToMagazine.
 * It also listens for newly added favorite sections and flips into a matching magazine.
 * flipToMagazine uploads a local image first and then calls itself again with the uploaded URL. It
 * creates a placeholder magazine on the server if needed and passes control to publishFlip, which
 * sends the compose request and records a usage event. sourceUrl and localImage are state shared
 * across these calls, and the upload step changes them.
 */
package flipboard.gui

import android.Manifest
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.widget.LinearLayout

import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoriteSections
import flipboard.io.FavoriteSections.FavoriteChange
import flipboard.json.JsonSerializer
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.resources.AppResources.ColorRes
import flipboard.resources.AppResources.IdRes
import flipboard.resources.AppResources.LayoutRes
import flipboard.resources.AppResources.StringRes
import flipboard.service.FLAdManager
import flipboard.service.Flap
import flipboard.service.ImageUploader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.Utils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataMethod
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.usage.UsageEventFactory
import flipboard.util.ShareHelper
import flipboard.util.ImageUploadRequest
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

import java.util.ArrayList

/**
 * section may be null, in which case no section id goes to the picker or the compose request.
 * navFrom is passed through to usage tracking, and callback is notified from flipToMagazine.
 */
class FlipComposer(activity: FlipboardActivity, private val section: Section?, private val feedItem: FeedItem, val navFrom: String?, private var callback: FlipComposer.FlipCallback) {
    val view: View
    private var commentary: FLMentionEditText
    private var twitterToggle: FLChameleonToggleButton
    private var facebookToggle: FLChameleonToggleButton
    val activity: FlipboardActivity
    /**
     * Starts as the feed item's sourceURL. After a local image upload succeeds, it is replaced by
     * the URL returned from the upload.
     */
    private var sourceUrl: String? = null
    /**
     * True for an image item whose source is not an http or https URL. It is cleared after the
     * upload so that the re-entered flipToMagazine takes the normal path.
     */
    private var localImage: Boolean = false

    /**
     * Set through setListener and fired when the caption field is clicked or gains focus; it stays
     * null until then.
     */
    private var listener: FocusListener? = null

    interface FocusListener {
        fun onClicked()
    }

    interface FlipCallback {
        fun onFlipDone()
    }

    init {

        val inflater = LayoutInflater.from(activity)
        // attachToRoot is false, so the view is not added to the bottom sheet here and whoever
        // shows it must attach it.
        view = inflater.inflate(LayoutRes.flip_ui, activity.bottomSheet, false)
        val layout = view.findViewById(IdRes.flip_ui_layout) as LinearLayout
        commentary = view.findViewById(IdRes.flip_ui_commentary) as FLMentionEditText
        twitterToggle = view.findViewById(IdRes.flip_ui_share_twitter) as FLChameleonToggleButton
        facebookToggle = view.findViewById(IdRes.flip_ui_share_facebook) as FLChameleonToggleButton

        val offcolor = ContextCompat.getColor(activity, ColorRes.gray_medium)
        val oncolor = ContextCompat.getColor(activity, ColorRes.gray)

        this.activity = activity
        commentary.addMentionWatcher(activity, "flipboard", null)
        commentary.setText(null)

        sourceUrl = feedItem.sourceURL
        // For example, an image item whose source is a content URI fails isNetworkUrl, so
        // localImage becomes true.
        localImage = feedItem.isImage && !URLUtil.isNetworkUrl(sourceUrl)

        // The lambda asserts that the picked magazine is non-null before flipping into it.
        val presenter = FlipUIPresenter(activity, if (section != null) section.tocSection.remoteid else null) { magazine -> flipToMagazine(magazine!!) }
        layout.addView(presenter.recyclerView)

        // The account list is copied into a new list before iterating, so the loop does not walk
        // the manager's own list directly.
        val composeAccounts = ArrayList(FlipboardManager.getInstanceStatic().composeAccounts)
        val user = FlipboardManager.getInstanceStatic().user
        // When the user has no userState, selectedServices is null and both toggles end up
        // unchecked.
        var selectedServices = if (user.userState == null) null else user.userState!!.selectedShareServices

        // Only accounts whose service is exactly "twitter" or "facebook" make a toggle visible;
        // any other service is ignored.
        for (account in composeAccounts) {
            when (account.service) {
                "twitter" -> {
                    // The "#FF" prefix adds full alpha to the configured tile color, so a
                    // six-digit RRGGBB value becomes an opaque #FFRRGGBB color.
                    val twitterColor = Color.parseColor("#FF" + FlipboardManager.getInstanceStatic().getConfigService("twitter").tocServiceTileColor)
                    twitterToggle.setColors(offcolor, twitterColor, oncolor, twitterColor)
                    twitterToggle.isChecked =
                            selectedServices != null && selectedServices.contains("twitter")
                    twitterToggle.visibility = View.VISIBLE
                }
                "facebook" -> {
                    val facebookColor = Color.parseColor("#FF" + FlipboardManager.getInstanceStatic().getConfigService("facebook").tocServiceTileColor)
                    facebookToggle.setColors(offcolor, facebookColor, oncolor, facebookColor)
                    facebookToggle.isChecked =
                            selectedServices != null && selectedServices.contains("facebook")
                    facebookToggle.visibility = View.VISIBLE
                }
            }
        }

        commentary.setOnClickListener {
            listener?.onClicked()
        }
        // The listener fires only when focus is gained, not when it is lost.
        commentary.setOnFocusChangeListener { view, hasFocus ->
            if (listener != null && hasFocus) {
                listener!!.onClicked()
            }
        }
        // Flip into a magazine as soon as it has been added
        FavoriteSections.changes
                .events()
                .compose(RxLifecycleAndroid.bindView(view))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : ErrorSubscriber<FavoriteChange>() {
                    // Only SectionAdded events that carry a remote id are acted on. The first
                    // magazine with a matching remoteid is flipped into.
                    override fun onNext(change: FavoriteChange?) {
                        super.onNext(change)
                        if (change is FavoriteChange.SectionAdded) {
                            change.remoteId?.let { remoteId ->
                                FlipboardManager.getInstanceStatic().user.allMagazines.forEach {
                                    if (it.remoteid == remoteId) {
                                        flipToMagazine(it)
                                        // Because forEach is inline, this return leaves onNext
                                        // itself, so at most one magazine is flipped per event.
                                        return
                                    }
                                }
                            }
                        }
                    }
                })
    }

    internal fun flipToMagazine(magazine: Magazine) {
        if (localImage) {
            // A local image is uploaded first; the flip then continues with the uploaded URL
            val url = sourceUrl
            // If permission is denied, the exception travels down the chain to onError, which
            // shows the generic failure toast.
            activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .flatMap {
                        if (!it!!) {
                            throw RuntimeException("User denied permission!")
                        }
                        // The first request asks the server for an upload. Its "result" string is
                        // paired with the local file path in an ImageUploadRequest, which the next
                        // step hands to ImageUploader.
                        Observable.create(Observable.OnSubscribe<ImageUploadRequest> { subscriber ->
                            val path = ShareHelper.getImagePathFromUri(url?.let { android.net.Uri.parse(it) }, activity)
                            val manager = FlipboardManager.getInstanceStatic()

                            subscriber.onStart()
                            val obs = object : Flap.ResultObserver<Any> {
                                override fun notifySuccess(data: Any?) {
                                    // The success payload is assumed to be a map with a string
                                    // "result" entry.
                                    val map = data as Map<String, Any>
                                    subscriber.onNext(ImageUploadRequest(Utils.getString(map, "result"), path))
                                }

                                override fun notifyFailure(error: String) {
                                    subscriber.onError(RuntimeException(error))
                                }
                            }
                            manager.flap.UploadImageRequest(manager.user).submit(obs)
                        })
                    }
                    .flatMap { imageToUpload ->
                        val flapApiClient = FlipboardManager.getInstanceStatic().flapApiClient
                        RxUtil.applySchedulers(Observable.just(imageToUpload as ImageUploadRequest))
                                .flatMap(ImageUploader(flapApiClient))
                                .map(FlapObjectResult<String>::result)
                    }.compose(RxLifecycleAndroid.bindView(view)).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorSubscriber<String>() {

                        override fun onNext(result: String?) {
                            sourceUrl = result
                            localImage = false
                            // Re-enters with localImage now false, so the second pass goes
                            // straight to magazine creation or publishing.
                            flipToMagazine(magazine)
                        }

                        override fun onError(e: Throwable?) {
                            ProgressToast.showFailureToast(activity, activity.resources.getString(StringRes.flip_error_generic))
                        }
                    })
            // Returning here means onFlipDone is not posted for the upload pass; the re-entered
            // call posts it instead.
            return
        }

        // A placeholder magazine must be created on the server before anything can be flipped into
        // it.
        if (magazine.isDummyMagazine) {
            val manager = FlipboardManager.getInstanceStatic()
            val observer = object : Flap.ResultObserver<Any> {
                override fun notifySuccess(data: Any?) {
                    val magData = Utils.getMap(data as Map<String, Any>, "magazine")
                    if (magData != null) {
                        // The returned map is converted to JSON and back to build a Magazine. If
                        // the "magazine" entry is missing or parsing yields null, nothing is
                        // published and no error is shown.
                        val newMagazine = JsonSerializer.fromJson(JsonSerializer.toJson(magData), Magazine::class.java)
                        if (newMagazine != null) {
                            ShareHelper.trackMagazineView(newMagazine, navFrom)
                            manager.user.addMagazine(newMagazine)
                            // publishFlip reads the UI fields, so it is posted to the UI thread
                            // rather than run from the network callback.
                            FlipboardManager.getInstanceStatic().postOnUiThread(Runnable { publishFlip(newMagazine) })
                        }
                    }
                }

                override fun notifyFailure(error: String) {
                    manager.postOnUiThread(Runnable {
                        // The offline message is chosen when the network manager reports no
                        // connection; otherwise the generic message is used.
                        val message = if (!FlipboardManager.getInstanceStatic().networkManager.isConnected()) activity.getString(StringRes.flip_error_offline) else activity.getString(StringRes.flip_error_generic)
                        activity.messageView.showFailure(message)
                    })
                }
            }
            val link = if (magazine.link != null) magazine.link!!.toString() else null
            manager.flap
                    .CreateMagazineRequest(manager.user)
                    .create(magazine.title, magazine.magazineVisibility, link, observer)
        } else {
            publishFlip(magazine)
        }

        // This is posted right after the create or publish request starts, without waiting for the
        // server to answer.
        FlipboardManager.getInstanceStatic().postOnUiThread(Runnable { callback.onFlipDone() })
    }

    internal fun publishFlip(magazine: Magazine) {
        val mentions = commentary.mentions
        // This local string shadows the field, so this.commentary below refers to the edit text
        // and not to the stripped text.
        val commentary = commentary.strippedText

        val event = UsageEventFactory.create(EventCategory.item, EventAction.flip, this.section, feedItem, null)
        val authStrippedRemoteId = magazine.authStrippedRemoteId

        val networks = ArrayList<String>()
        // Share networks are added only when the caption field has text. For example, an empty
        // caption with Twitter checked gives an empty networks list.
        if (this.commentary.length() > 0) {
            if (twitterToggle.isChecked) {
                networks.add("twitter")
            }
            if (facebookToggle.isChecked) {
                networks.add("facebook")
            }
        }
        event.set(CommonEventData.type, if (magazine.isMagazineVisible) EventDataType.public_mag else EventDataType.private_mag)
        event.set(CommonEventData.magazine_name, magazine.title)
        event.set(CommonEventData.magazine_category, if (magazine.magazineCategory == null) "" else magazine.magazineCategory)
        event.set(CommonEventData.magazine_id, authStrippedRemoteId)
        event.set(CommonEventData.method, if (commentary.isEmpty()) EventDataMethod.without_caption else EventDataMethod.with_caption)
        event.set(CommonEventData.target_id, networks)
        // number_items records the caption's character count, and tap_count records the number of
        // mentions.
        event.set(CommonEventData.number_items, commentary.length)
        event.set(CommonEventData.tap_count, mentions.size)
        event.set(CommonEventData.nav_from, navFrom)

        if (magazine.magazineIsDefault) {
            // A default magazine titled, for example, "Ideas" is recorded as "default_Ideas".
            val magazine_type = DisplayUtil.concat("default_", magazine.title)
            event.set(CommonEventData.magazine_type, magazine_type)
        }

        val sectionIdentifier = if (this.section != null) this.section.tocSection.remoteid else null
        val selectedTargets = ArrayList<String>()
        // The magazine's target always comes first in the list, followed by any chosen share
        // networks.
        selectedTargets.add(magazine.magazineTarget)
        selectedTargets.addAll(networks)
        val sourceURL = sourceUrl

        val feedItem = feedItem
        // The map step runs on the io scheduler. Only after a successful response does it refresh
        // the magazine's section, mark the user changed and submit the usage event.
        FlipboardManager.getInstanceStatic().flapApiClient.flapApi.compose(commentary, magazine.service, sourceURL, sectionIdentifier, selectedTargets, mentions)
                .subscribeOn(Schedulers.io())
                .map(object : Func1<FlapObjectResult<*>, String> {
                    override fun call(flapResult: FlapObjectResult<*>): String {
                        if (!flapResult.success) {
                            // Throwing here routes the failure to onError, so the event is not
                            // submitted and no ad metric is tracked.
                            throw RuntimeException("Flap returned false")
                        }

                        val magazineSection = FlipboardManager.getInstanceStatic().user.findSection(magazine.remoteid)
                        if (magazineSection != null) {
                            SectionUpdater.update(magazineSection, false)
                        }

                        FlipboardManager.getInstanceStatic().user.markChanged(true)
                        event.submit(true)
                        return flapResult.result as String
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorSubscriber<String>() {
                    override fun onError(e: Throwable?) {
                        // The application context is used for the toast, so the failure message
                        // does not depend on this activity's view.
                        val context = FlipboardManager.getInstanceStatic().appContext
                        ProgressToast(context).showFailure(if (!FlipboardManager.getInstanceStatic().networkManager.isConnected()) context.getString(StringRes.flip_error_offline) else context.getString(StringRes.flip_error_generic))
                    }

                    override fun onNext(s: String?) {
                        // Runs only after a successful compose, so the flip is counted once.
                        val metricValues = feedItem.adMetricValues
                        if (metricValues != null) {
                            FLAdManager.trackMetric(metricValues.flip, feedItem.flintAd, true, false)
                        }
                    }
                })

        // This success toast is shown as soon as the request is sent, before its result is known.
        ProgressToast.showInfoToast(activity, String.format(activity.getString(StringRes.flipped_into_format), magazine.title))
    }

    /**
     * Replaces any earlier listener; only one listener is kept at a time.
     */
    fun setListener(listener: FocusListener) {
        this.listener = listener
    }
}
