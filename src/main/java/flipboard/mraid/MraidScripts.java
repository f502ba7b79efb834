package flipboard.mraid;

import android.content.Context;

/**
 * Builds the HTML page an MRAID ad runs in: a small {@code mraid} object for the ad's script to
 * call, then the ad's own markup. The page's calls reach {@link MraidView} as {@code mraid://}
 * links ({@code mraid://open?url=...}, {@code mraid://expand}, ...); the view answers through
 * {@code mraid._ready(...)} and {@code mraid._setState(...)}.
 */
public final class MraidScripts {
    static final String SCHEME = "mraid";

    private static final String BRIDGE = "(function(){"
            + "var state='loading',features=[],listeners={};"
            + "function fire(e,args){(listeners[e]||[]).slice().forEach(function(l){l.apply(null,args);});}"
            + "function call(command,url){location.href='" + SCHEME + "://'+command+(url?'?url='+encodeURIComponent(url):'');}"
            + "window.mraid={"
            + "getVersion:function(){return '2.0';},"
            + "getState:function(){return state;},"
            + "isViewable:function(){return true;},"
            + "supports:function(f){return features.indexOf(f)>=0;},"
            + "addEventListener:function(e,l){(listeners[e]=listeners[e]||[]).push(l);},"
            + "removeEventListener:function(e,l){var a=listeners[e]||[],i=a.indexOf(l);if(i>=0)a.splice(i,1);},"
            + "open:function(url){call('open',url);},"
            + "playVideo:function(url){call('playvideo',url);},"
            + "expand:function(){call('expand');},"
            + "close:function(){call('close');},"
            + "_ready:function(f){features=f;state='default';fire('ready',[]);},"
            + "_setState:function(s){state=s;fire('stateChange',[s]);}"
            + "};"
            + "window.addEventListener('load',function(){call('loaded');});"
            + "})();";

    private MraidScripts() {
    }

    /**
     * Returns a whole HTML page holding the bridge script and, in its body, the ad's markup as it
     * came. The context is not needed to build the page.
     */
    public static String wrapScript(String script, Context context) {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                + "<style>html,body{margin:0;padding:0;overflow:hidden;}</style>"
                + "<script>" + BRIDGE + "</script>"
                + "</head><body>" + script + "</body></html>";
    }
}
