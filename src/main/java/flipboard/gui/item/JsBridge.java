package flipboard.gui.item;

import com.flipboard.bridge.Callback;

/**
 * The calls the app makes into a flipping magazine page: its scroll size, which page is shown,
 * and the state of the audio the page started.
 */
public interface JsBridge {
    void getScrollHeight(Callback<Integer> callback);

    void getScrollWidth(Callback<Integer> callback);

    void didFlipToPageAtIndex(int index);

    void audioPlaybackDidStart(String url);

    void audioPlaybackDidPause(String url);

    void audioPlaybackDidFinish(String url);

    /** The audio the page started ended somewhere outside it. */
    void audioPlaybackDidFinish();

    void audioBufferingDidStart(String url);
}
