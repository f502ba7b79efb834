package flipboard.service.audio;

/**
 * One playable stream: its URL and what the player shows for it.
 */
public class AudioTrack {
    public final String title;
    public final String artist;
    public final String url;
    public String description;
    /** Small image for the notification. */
    public String imageUrl;
    /** Large image for the player screen. */
    public String artworkUrl;

    public AudioTrack(String title, String artist, String url) {
        this.title = title;
        this.artist = artist;
        this.url = url;
    }

    @Override
    public String toString() {
        return "AudioTrack[" + title + ", " + url + "]";
    }
}
