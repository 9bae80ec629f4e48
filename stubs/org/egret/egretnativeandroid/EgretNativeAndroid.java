// Stand-in for the Egret native player, an engine and renderer that is not rebuilt here: it keeps
// the game's URL and interfaces and a root layout, and logs what the app sends to the game. See README.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS = true;
        public int fpsLogTime = 0;
        public boolean disableNativeRender = false;
        public boolean clearCache = false;
        public long loadingTimeout = 0;
        public boolean immersiveMode = false;
        public boolean useCutout = false;
    }

    public final Config config = new Config();

    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    private FrameLayout rootFrameLayout;
    private String gameUrl;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
    }

    /** The player renders with OpenGL ES 2.0 or later. */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        if (!URLUtil.isNetworkUrl(url)) {
            return false;
        }
        gameUrl = url;
        rootFrameLayout = new FrameLayout(activity);
        Log.d(TAG, "initialize " + gameUrl);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        externalInterfaces.put(name, callback);
    }

    /** Sends a message to the game's JavaScript, which here is the log. */
    public void callExternalInterface(String name, String message) {
        Log.d(TAG, name + ": " + message);
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }
}
