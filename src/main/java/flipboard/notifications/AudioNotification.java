/*
 * Builds a media-control notification for one audio track, fetching its artwork first and turning
 * the resulting bitmap into a Notification. buildNotification picks an artwork source and falls
 * back to a bundled default image when there is no URL, the fetch fails or the fetch takes over
 * five seconds. It then maps the bitmap into compact and expanded RemoteViews whose buttons send
 * numbered audio_action extras to MediaPlayerService. The track, playing flag and showTitle flag
 * are fixed at construction and decide the text and the play/pause button's icon, target and
 * description. BaseNotification handles showing the notification and the delete intent.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import flipboard.activities.AudioPlayerActivity;
import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.util.ImageManager;

import java.util.concurrent.TimeUnit;

import rx.functions.Func1;
import rx.Observable;

public final class AudioNotification extends BaseNotification {

    AudioTrack track;
    boolean playing;
    /**
     * Holds the 70dp-sized copy of the artwork from the most recent build; it stays null until the
     * built observable has emitted.
     */
    public Bitmap bitmap;
    boolean showTitle;

    /**
     * The notification id is always 3, and BaseNotification posts under that id, so showing a
     * second AudioNotification replaces the first instead of adding another.
     */
    public AudioNotification(boolean showTitle, AudioTrack track, boolean playing) {
        super(3);
        this.showTitle = showTitle;
        this.track = track;
        this.playing = playing;
    }


    @Override
    protected final Observable<Notification> buildNotification(final Context context, String channelId) {
        // Logs whether the build starts on the main thread; the logged value is null when no
        // FlipboardManager instance exists.
        log.info("buildAndStartNOtification running on UI Thread ? %s", FlipboardManager.getInstance() != null ? FlipboardManager.getInstance().isMainThread() : null);
        Intent audioIntent = new Intent(context, AudioPlayerActivity.class);
        audioIntent.putExtra("extra_notification_id", this.notificationId);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier content intent for
        // AudioPlayerActivity, so its extra carries the current notification id.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, audioIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        final CharSequence title;

        // With artist "A" and title "B" the title is "A - B"; without an artist it is just "B".
        if (track.artist != null) {
            title = track.artist + " - " + track.title;
        } else {
            title = track.title;
        }
        final int smallImageSize = DisplayUtil.dpToPx(70, context);
        final int largeImageSize = DisplayUtil.dpToPx(125, context);

        Observable<Bitmap> iconObservable = null;

        // Any error, including the timeout after five seconds, is replaced by the bundled default
        // artwork through onErrorReturn, so the stream still emits one bitmap and the notification
        // is still built.
        if (track.imageUrl != null) {
            iconObservable = ImageManager.with(context)
                    .withUrl(track.imageUrl)
                    .fetchBitmap(largeImageSize, largeImageSize)
                    .timeout(5, TimeUnit.SECONDS)
                    .onErrorReturn(new Func1() {
                        @Override
                        public Object call(Object o) {
                            return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default);
                        }
                    });
        } else {
            // Without a URL the default artwork is decoded immediately on the calling thread,
            // before anything subscribes.
            iconObservable = Observable.just(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default));
        }
        return iconObservable.map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap icon) {
                builder.setContentIntent(contentIntent);

                builder.setSmallIcon(R.drawable.flipboard_status_bar);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                builder.setWhen(System.currentTimeMillis());
                if (showTitle) {
                    builder.setContentTitle(title);
                }
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);
                // The expanded text is the title alone. With title "A - B" and description "D" it
                // becomes "A - B", a blank line, then "D".
                bigText.bigText((track.description != null && track.description.length() > 0) ? Format.format("%s\n\n%s", title, track.description) : title);

                // The service intents differ only in their audio_action extra, and PendingIntent
                // matching ignores extras. Each one therefore needs its own request code (62234 to
                // 62239). If two shared a code, FLAG_UPDATE_CURRENT would overwrite the extra and
                // both buttons would send the last action.
                Intent previousIntent = new Intent(context, MediaPlayerService.class);
                previousIntent.putExtra("audio_action", 1001);
                PendingIntent pReplay = PendingIntent.getService(context, 62234, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent resumeIntent = new Intent(context, MediaPlayerService.class);
                resumeIntent.putExtra("audio_action", 1004);
                PendingIntent pResume = PendingIntent.getService(context, 62237, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent nextIntent = new Intent(context, MediaPlayerService.class);
                nextIntent.putExtra("audio_action", 1002);
                PendingIntent pNext = PendingIntent.getService(context, 62235, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent prevIntent = new Intent(context, MediaPlayerService.class);
                prevIntent.putExtra("audio_action", 1003);
                PendingIntent pPrevious = PendingIntent.getService(context, 62236, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                Intent stopIntent = new Intent(context, MediaPlayerService.class);
                stopIntent.putExtra("audio_action", 1005);
                PendingIntent pStop = PendingIntent.getService(context, 62238, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent mediaPlayerIntent = new Intent(context, MediaPlayerService.class);
                mediaPlayerIntent.putExtra("audio_action", 1006);
                PendingIntent pOpenSource = PendingIntent.getService(context, 62239, mediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.music_controls_notification_small);
                final RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.music_controls_notification);

                // Scaling with filtering off is faster but rougher. The small copy is both shown
                // and kept in the public bitmap field.
                bitmap = Bitmap.createScaledBitmap(icon, smallImageSize, smallImageSize, false);
                smallView.setImageViewBitmap(R.id.image, bitmap);
                bigView.setImageViewBitmap(R.id.image, Bitmap.createScaledBitmap(icon, largeImageSize, largeImageSize, false));
                // Before API 21 the special button is tinted with a white color filter applied
                // through RemoteViews.
                if (Build.VERSION.SDK_INT < 21) {
                    bigView.setInt(R.id.notification_button_special, "setColorFilter", 0xffffffff);
                }
                // Both layouts get the same text, click targets and play/pause state, so the
                // compact and expanded views agree.
                for (RemoteViews view : new RemoteViews[]{smallView, bigView}) {
                    view.setTextViewText(R.id.title, track.title != null ? track.title : "");
                    view.setTextViewText(R.id.content, track.artist != null ? track.artist : "");
                    view.setOnClickPendingIntent(R.id.close, pStop);
                    view.setOnClickPendingIntent(R.id.notification_button_previous, pPrevious);

                    // While playing, the play/pause button sends action 1001 and shows the pause
                    // icon; otherwise it sends 1004 and shows the play arrow. Its content
                    // description follows the same flag.
                    view.setOnClickPendingIntent(R.id.notification_button_play_pause, playing ? pReplay : pResume);
                    view.setImageViewResource(R.id.notification_button_play_pause, playing ? R.drawable.audio_pause : R.drawable.audio_play_arrow);

                    view.setOnClickPendingIntent(R.id.notification_button_next, pNext);

                    view.setOnClickPendingIntent(R.id.notification_button_special, pOpenSource);

                    view.setContentDescription(R.id.notification_button_play_pause, context.getString(playing ? R.string.pause_button : R.string.play_button));
                }

                builder.setContent(smallView);
                Notification n = builder.build();
                // The expanded layout is set directly on the built Notification, after build() has
                // run, rather than through the builder.
                n.bigContentView = bigView;
                return n;
            }
        });
    }
}
