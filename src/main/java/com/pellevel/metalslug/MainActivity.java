/*
 * Hosts the game in the Egret native player and connects it to the AnFengSDK. onCreate configures
 * and starts the player, registers the interfaces the game's JavaScript can call, starts SDK init,
 * and lays a notice image and a transparent loading WebView over the player's root layout. Game
 * requests for login, role data, payment, account change and exit are posted to the UI thread and
 * passed to the SDK, and SDK results go back to the game through callExternalInterface. Four flags
 * shared across these callbacks decide when login starts and when the overlays are shown or
 * removed.
 */
package com.pellevel.metalslug;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.anfeng.pay.AnFengSDK;
import com.anfeng.pay.entity.OrderInfo;
import com.anfeng.pay.inter.AnFengSDKListener;
import com.anfeng.pay.inter.RoleType;
import com.hjdt.bz1.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    // String that identifies this for logging purposes
    private final String TAG = "MainActivity";
    // Egret engine interaction interface
    private EgretNativeAndroid nativeAndroid;

    /**
     * Notice image overlay; clearLoadView detaches it and sets this to null, so later calls see it
     * gone.
     */
    private ImageView _imgView;
    /**
     * Loading page overlay; it is attached only after its page finishes and is destroyed and set
     * to null by clearLoadView.
     */
    private WebView _webView;

    /**
     * Set only in onInitSuccess; the login interface reads it to decide whether it may start the
     * login itself.
     */
    private boolean _isInitSuccess = false; // 初始化是否成功
    /**
     * Set when the game calls AnFengSDK_Login; once true, a finished loading page clears the
     * overlays instead of showing them.
     */
    private boolean _isLogin = false;       // 是否开始登陆
    /**
     * Set directly in onCreate with no delay, so the gate at the top of starShowHtml and
     * clearLoadView is open once setup reaches that point.
     */
    private boolean _isTimeEnd = false;
    /**
     * Set when the loading page reports it has finished; starShowHtml then attaches the WebView.
     */
    private boolean _isLoadEnd = false;

    /**
     * The callbacks and helpers reach the activity's fields through this static reference, not
     * through the enclosing instance.
     */
    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any callback is registered, so every callback that goes through instance
        // sees this activity.
        instance = this;

        // Initialize the Egret player
        // 创建一个egret player类
        nativeAndroid = new EgretNativeAndroid(this);

        // Check the status of Egret player support for OpenGL ES
        // 判断手机是否支持 OpenGL ES 2.0
        if (!nativeAndroid.checkGlEsVersion()) {
            // Returning here skips all further setup: no content view, no JavaScript interfaces
            // and no SDK init.
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * Option to change the default player configuration
         */
        nativeAndroid.config.showFPS = false;

        // The number of frames per second that prints the FPS to the log
        nativeAndroid.config.fpsLogTime = 30;

        // Whether to disable native rendering
        nativeAndroid.config.disableNativeRender = false;

        // Clear the cache
        nativeAndroid.config.clearCache = false;

        // Loading timeout (milliseconds) is set to 0 and no timeout is used.
        // 加载超时时间，单位：毫秒
        nativeAndroid.config.loadingTimeout = 0;

        // 设置是否为沉浸式全面屏
        nativeAndroid.config.immersiveMode=true;

        // 设置是否使用刘海屏安全区域
        nativeAndroid.config.useCutout = false;

        // Communication interface settings to support JS call Native
        setExternalInterfaces();

        // 游戏路径
        String game_url = "https://game-res.example/v_metalslug_3931_1/index.html";

        // Initialize the game starts
        if (!nativeAndroid.initialize(game_url)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The player's root frame layout becomes the content view, and the overlays added later
        // are stacked on top of it, above the game.
        setContentView(nativeAndroid.getRootFrameLayout());

        // SDK init and the game's login request can arrive in either order. The _isInitSuccess and
        // _isLogin flags, both handled on the UI thread, let whichever comes second start the login.
        AnFengSDK.sdkInit(this, new AnFengSDKListener() {
            // If the game already asked to log in, _isLogin is true and login starts here;
            // otherwise the AnFengSDK_Login interface starts it once it is called.
            @Override
            public void onInitSuccess() {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        instance._isInitSuccess = true;
                        if (instance._isLogin){
                            AnFengSDK.login(MainActivity.this);
                        }
                    }
                });
            }

            @Override
            public void onInitFailure(String s) {

            }

            @Override
            public void onLoginSuccess(final String openId, final String token) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Both values travel in one string joined by "@", e.g. openId "u1" and
                        // token "t9" give "u1@t9".
                        nativeAndroid.callExternalInterface("AnFengSDK_Login_Success", openId +"@"+ token);
                    }
                });
            }

            @Override
            public void onLoginFailure(String s) {

            }

            @Override
            public void onLoginCancel() {

            }

            @Override
            public void onChangeUser() {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // The account switch is reported to the game with an empty message.
                        nativeAndroid.callExternalInterface("AnFengSDK_ChangeAccount_Success", "");
                    }
                });
            }

            @Override
            public void onRealNameRegister(String s) {

            }

            @Override
            public void onLogout() {
                // An SDK logout closes the whole app: the activity is finished and then the
                // process is killed.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
            }

            @Override
            public void onPaySuccess(final String sdkOrderId) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // The SDK's order id is passed to the game unchanged.
                        nativeAndroid.callExternalInterface("AnFengSDK_Pay_Success", sdkOrderId);
                    }
                });
            }

            @Override
            public void onPayFailure(String s) {
            }

            @Override
            public void onPayCancel() {
            }

            @Override
            public void onPayUnderway(String s) {

            }

            @Override
            public void onPreventWallowQuery(String s) {

            }
        });


        // 屏幕常亮
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        {
            // The image is added first, so the WebView, added later, sits above it.
            instance._imgView = new ImageView(instance);
            instance._imgView.setImageDrawable(getResources().getDrawable(R.drawable.youxigonggao1));

            nativeAndroid.getRootFrameLayout().addView(instance._imgView);


            WebView w = new WebView(instance);
            // With a transparent background, any part of the page without its own background shows
            // the image and the game beneath.
            w.setBackgroundColor(Color.TRANSPARENT);
            instance._webView = w;

            w.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 支持缓存
            w.getSettings().setJavaScriptEnabled(true);
            // The page loads while the WebView is still detached; starShowHtml attaches it only
            // when the page has finished.
            w.loadUrl("https://game-res.example/v_metalslug_3931_1/loading.html");

            instance._isTimeEnd = true;


            w.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Loading the new URL in this same WebView and returning true keeps every link
                    // inside the overlay instead of handing it to another app.
                    webView.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // This can fire once for each page that finishes, including pages reached
                    // through links, so starShowHtml must tolerate repeated calls.
                    instance._isLoadEnd = true;
                    instance.starShowHtml();


                }

            });
        }



    }

    /**
     * Decides what a finished loading page does. Nothing happens while _isTimeEnd is false. If the
     * game has already asked to log in, both overlays are cleared. Otherwise, once the page has
     * loaded, the WebView is placed on top of the root layout.
     */
    private void starShowHtml()
    {
        if (!instance._isTimeEnd){
            return;
        }

        // After AnFengSDK_Login, a later page finish must not bring the WebView back, so clearing
        // is repeated instead; once both views are null this does nothing.
        if (instance._isLogin){
            instance.clearLoadView();
            return;
        }
        else if (instance._isLoadEnd){
            // Removing first keeps a second page finish from adding a view that already has a
            // parent, which addView rejects with an exception. Adding it again makes it the last
            // child, drawn above the player and the image.
            nativeAndroid.getRootFrameLayout().removeView(instance._webView);
            nativeAndroid.getRootFrameLayout().addView(instance._webView);

            return;
        }
    }

    /**
     * Removes both overlays from the root layout and drops the references to them. Because every
     * step is guarded by a null check, repeated calls from the login interface and from
     * starShowHtml are harmless.
     */
    private void clearLoadView()
    {
        if (!instance._isTimeEnd){
            return;
        }

        if (instance._webView != null){
            if (instance._webView.getParent() != null){
                nativeAndroid.getRootFrameLayout().removeView(instance._webView);
            }
            // The WebView is destroyed only after it has been taken out of the view hierarchy, and
            // the field is then set to null so it cannot be reused.
            instance._webView.destroy();
            instance._webView = null;
        }

        if (instance._imgView != null){
            if (instance._imgView.getParent() != null){
                nativeAndroid.getRootFrameLayout().removeView(instance._imgView);
            }

            // The image is only detached and set to null; it needs no destroy call.
            instance._imgView = null;
        }
    }



    @Override
    protected void onPause() {
        // Pauses the game and lets the screen turn off while the activity is in the background;
        // onResume reverses both.
        super.onPause();
        // Pause the game
        nativeAndroid.pause();

        // 关闭屏幕常亮
        instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        // Resumes the game and keeps the screen on again, as onCreate did.
        super.onResume();
        // Resume the game
        nativeAndroid.resume();
        // 屏幕常亮
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is not called, so the back key leads to the SDK logout instead of the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            AnFengSDK.logout(this);
            Log.d(TAG, "onKeyDown()");
        }
        // Every key, back included, is reported as not handled here.
        return false;
    }

    /**
     * 为了支持 JS 调用 Native，需要定义 Native 接口。
     * 可以通过 setExternalInterface 方法定义 Native 接口。
     */
    private void setExternalInterfaces() {

        // Marks the login as requested and removes the overlays at once. If SDK init has finished,
        // login starts here; otherwise onInitSuccess starts it.
        nativeAndroid.setExternalInterface("AnFengSDK_Login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        instance._isLogin = true;
                        instance.clearLoadView();

                        if (instance._isInitSuccess){
                            AnFengSDK.login(MainActivity.this);
                        }
                    }
                });
            }
        });
        nativeAndroid.setExternalInterface("AnFengSDK_SetRoleData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Expects "openId@roleId@level@roleName@serverName@type" with an integer
                        // level and type, e.g. "u1@r7@12@Hero@S1@1" gives level 12 and
                        // CREATE_ROLE.
                        String arg[] = message.split("@");

                        final String openId = arg[0];
                        final String roleId = arg[1];
                        final int level = Integer.parseInt(arg[2]);
                        final String roleName = arg[3];
                        final String severName = arg[4];

                        final int type = Integer.parseInt(arg[5]);
                        {
                            // Type 0 selects ENTER_GAME, 1 selects CREATE_ROLE, and any other
                            // value, e.g. 2, keeps ROLE_LEVELUP.
                            RoleType roleType = RoleType.ROLE_LEVELUP;
                            if (type == 0){
                                roleType = RoleType.ENTER_GAME;
                            }
                            else if (type == 1){
                                roleType = RoleType.CREATE_ROLE;
                            }
                            AnFengSDK.setRoleData(MainActivity.this, roleType, openId, roleId, level, roleName, severName);
                        }
                    }
                });
            }
        });

        nativeAndroid.setExternalInterface("AnFengSDK_Pay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Fields are separated by "@": the order id, the price, two more values
                        // passed to OrderInfo, and a fifth passed on to pay.
                        String arg[] = message.split("@");

                        final String orderID = arg[0];
                        final String orderPrice = arg[1];

                        // The price is always sent with two decimals and a point, whatever the
                        // locale, e.g. "6" becomes "6.00" and "12.5" becomes "12.50".
                        final DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                        final double orderPriceDouble = Double.parseDouble(orderPrice);
                        // For "A1@6@x@y@z" this builds OrderInfo("A1", "6.00", "x", "y") and calls
                        // pay with "z".
                        final OrderInfo orderInfo = new OrderInfo(orderID, df.format(orderPriceDouble), arg[2], arg[3]);
                        AnFengSDK.pay(MainActivity.this, orderInfo, arg[4]);
                    }
                });
            }
        });
        nativeAndroid.setExternalInterface("AnFengSDK_ChangeAccount", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only asks the SDK to switch accounts; the game hears about the new
                        // account through onChangeUser.
                        AnFengSDK.changeAccount(MainActivity.this);
                    }
                });
            }
        });
        nativeAndroid.setExternalInterface("AnFengSDK_Exit", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Closes the app the same way onLogout does, but without going through the
                        // SDK.
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
            }
        });

        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Unlike the other interfaces, this one is not posted to the UI thread; it echoes
                // the message straight back to the game through sendToJS.
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });

        /**
         * 注册播放器 onstate 回调的相关执行处理
         */
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Player state reports are only logged, at error level like @onError.
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        /**
         * 注册播放器 onerror 回调的相关执行处理
         */
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Only the default teardown runs here.
        super.onDestroy();
    }
}
