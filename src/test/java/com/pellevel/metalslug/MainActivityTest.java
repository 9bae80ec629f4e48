/*
 * Drives MainActivity under Robolectric by calling, through reflection, the named interfaces it
 * registers on the player, as the game's JavaScript would, and then reads the replies from the
 * log. The SDK answers by posting to the main looper, so each call is followed by idling it before
 * the test asserts. Tests that hold back that idle check what is true before the answers run. The
 * SDK's static paid flag is reset after every test. Exit paths are caught by a temporary security
 * manager.
 */
package com.pellevel.metalslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anfeng.pay.AnFengSDK;
import com.hjdt.bz1.R;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

/** Plays the game's part: calls the interfaces that MainActivity gives the player. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * paid is static, so a test that sets it would otherwise change pay results in every later
     * test in the same class loader.
     */
    @After
    public void unpay() {
        ReflectionHelpers.setStaticField(AnFengSDK.class, "paid", false);
    }

    /** Robolectric's device reports no OpenGL ES version until one is set. */
    static void setGlEsVersion(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // MainActivity's check compares this value against 0x20000.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    /** Creates the game screen on a device with the given OpenGL ES version, without idling. */
    private void create(int glEsVersion) {
        setGlEsVersion(glEsVersion);
        // Only onCreate runs, with no idle, so SDK answers posted during create are still waiting.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
    }

    private void start() {
        // 0x20000 is the lowest version that passes the player's GL check.
        create(0x20000);
        controller.start().resume().visible();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EgretNativeAndroid player() {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    private INativePlayer.INativeInterface gameInterface(String name) {
        // The player's private map of interfaces that MainActivity registered. An unknown name
        // gives null, and game() then fails with a NullPointerException.
        Map<String, INativePlayer.INativeInterface> interfaces = ReflectionHelpers.getField(player(), "externalInterfaces");
        return interfaces.get(name);
    }

    private void game(String name, String message) {
        gameInterface(name).callback(message);
        // Idling lets the posted SDK answers, and whatever MainActivity does with them, run before
        // the test asserts.
        idle();
    }

    /** Calls an interface from the player's own thread, as the player does, without idling. */
    private void callOnEngineThread(String name, String message) throws Exception {
        INativePlayer.INativeInterface gameInterface = gameInterface(name);
        // get() waits for the thread to end and rethrows any exception from the callback, wrapped
        // in ExecutionException.
        FutureTask<Void> call = new FutureTask<>(() -> gameInterface.callback(message), null);
        new Thread(call).start();
        call.get();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** What the app sent to the game last. */
    private static String toGame() {
        List<String> sent = logs("EgretNativeAndroid");
        // The player logs each message to the game, and each pause and resume, under this tag, so
        // the last entry is the latest. An empty log throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private WebView loadingPage() {
        return ReflectionHelpers.getField(activity, "_webView");
    }

    private void finishLoadingPage(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    }

    /** Runs an exit path, stopping its System.exit, and checks that the app ended. */
    private void assertExits(Runnable exitPath) {
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so that only System.exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception carrying the status, which ends exitPath at
                // that point.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exitPath.run();
            // fail throws an AssertionError, which the catch below lets through.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removes the manager, so later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // ShadowProcess records the pid passed to Process.killProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void gameScreenShowsThePlayerUnderTheNotice() {
        start();
        FrameLayout root = player().getRootFrameLayout();
        assertSame(root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("initialize https://game-res.example/v_metalslug_3931_1/index.html", logs("EgretNativeAndroid").get(0));
        // The player's Config defaults are showFPS true and immersiveMode false, so these two
        // asserts show that MainActivity changed both.
        assertFalse(player().config.showFPS);
        assertTrue(player().config.immersiveMode);
        ImageView notice = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.youxigonggao1, shadowOf(notice.getDrawable()).getCreatedFromResId());
        // Only the notice is shown; the loading page is added once it finishes loading.
        assertEquals(1, root.getChildCount());
        assertTrue(keepsScreenOn());
    }

    @Test
    public void withoutOpenGlEs2OnlyAToastShows() {
        // 0x10000 is below the 0x20000 that the GL check needs, so the player is never
        // initialised.
        create(0x10000);
        idle();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(player().getRootFrameLayout());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(logs("EgretNativeAndroid").isEmpty());
    }

    @Test
    public void loadingPageFinishedBeforeLoginGoesAboveTheGameUntilLogin() throws Exception {
        start();
        WebView page = loadingPage();
        finishLoadingPage(page);
        FrameLayout root = player().getRootFrameLayout();
        assertEquals(2, root.getChildCount());
        // The page goes at index 1, above the notice at index 0.
        assertSame(page, root.getChildAt(1));

        callOnEngineThread("AnFengSDK_Login", "");
        // Login is answered on the main looper, so nothing is removed until the looper is idled.
        assertEquals("views are left to the UI thread", 2, root.getChildCount());
        idle();
        // Login removes the notice as well as the page, and clears the field that held the page.
        assertEquals(0, root.getChildCount());
        assertNull(loadingPage());
    }

    @Test
    public void loadingPageFinishedAfterLoginIsNotShown() {
        start();
        WebView page = loadingPage();
        game("AnFengSDK_Login", "");
        finishLoadingPage(page);
        // Login has already removed the notice, and the late page is never added, which leaves 0
        // children.
        assertEquals(0, player().getRootFrameLayout().getChildCount());
    }

    @Test
    public void loginAfterSdkInitReachesTheGame() {
        start();
        game("AnFengSDK_Login", "");
        // The SDK's openId is a UUID without hyphens, 32 hex digits. The token is a full UUID of
        // 36 characters. MainActivity joins them with "@".
        assertTrue(toGame(), toGame().matches("AnFengSDK_Login_Success: [0-9a-f]{32}@[0-9a-f-]{36}"));
    }

    @Test
    public void loginAskedBeforeSdkInitStartsWhenInitSucceeds() {
        create(0x20000);
        // The SDK's init answer is still waiting on the looper, so the login request comes before
        // init has succeeded.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "_isInitSuccess"));
        game("AnFengSDK_Login", "");
        // Idling runs the init answer first, and the held login then goes through.
        assertTrue(toGame(), toGame().startsWith("AnFengSDK_Login_Success: "));
    }

    @Test
    public void roleDataReachesTheSdkWithItsType() {
        start();
        // Fields split on "@" are openId, roleId, level, roleName, serverName and type; type 0, 1
        // and 2 give ENTER_GAME, CREATE_ROLE and ROLE_LEVELUP.
        game("AnFengSDK_SetRoleData", "u1@r9@12@Hero@S1@0");
        game("AnFengSDK_SetRoleData", "u1@r9@12@Hero@S1@1");
        game("AnFengSDK_SetRoleData", "u1@r9@13@Hero@S1@2");
        // Index 0 is GameApplication's init log, so the three role logs are entries 1 to 3.
        assertEquals(List.of("setRoleData ENTER_GAME u1 r9 12 Hero S1", "setRoleData CREATE_ROLE u1 r9 12 Hero S1",
                "setRoleData ROLE_LEVELUP u1 r9 13 Hero S1"), logs("AnFengSDK").subList(1, 4));
    }

    @Test
    public void payReachesTheSdkWithTwoDecimalsAndUnpaidSendsNothing() {
        start();
        game("AnFengSDK_Pay", "o1@6@gem@60 gems@zone1");
        game("AnFengSDK_Pay", "o2@12.5@gem@125 gems@zone1");
        Locale locale = Locale.getDefault();
        // German formatting would write 30,00. The expected 30.00 below shows the price is
        // formatted the same way in any default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            game("AnFengSDK_Pay", "o3@30@gem@300 gems@zone1");
        } finally {
            // Restored in finally so that a failing call cannot leave other tests in a German
            // locale.
            Locale.setDefault(locale);
        }
        // "o1@6@gem@60 gems@zone1" becomes order o1, price 6.00, goods name gem and description 60
        // gems, with zone1 passed as extra. Likewise 12.5 becomes 12.50.
        assertEquals(List.of("pay o1 6.00 gem 60 gems zone1", "pay o2 12.50 gem 125 gems zone1",
                "pay o3 30.00 gem 300 gems zone1"), logs("AnFengSDK").subList(1, 4));
        // Unpaid orders get onPayFailure, which sends the game no success message.
        assertFalse(toGame().startsWith("AnFengSDK_Pay_Success"));
    }

    @Test
    public void paidOrderReachesTheGame() {
        start();
        ReflectionHelpers.setStaticField(AnFengSDK.class, "paid", true);
        game("AnFengSDK_Pay", "o1@6@gem@60 gems@zone1");
        // The SDK's order id is "AF", the current millis and the order's hash code, which can be
        // negative; \S+ accepts the minus sign.
        assertTrue(toGame(), toGame().matches("AnFengSDK_Pay_Success: AF\\S+"));
    }

    @Test
    public void changeAccountReachesTheGame() {
        start();
        game("AnFengSDK_ChangeAccount", "");
        // The change-account message carries an empty payload after ": ".
        assertEquals("AnFengSDK_ChangeAccount_Success: ", toGame());
    }

    @Test
    public void exitEndsTheApp() {
        start();
        assertExits(() -> game("AnFengSDK_Exit", ""));
    }

    @Test
    public void backKeyLogsOutAndEndsTheApp() {
        start();
        // onKeyDown returns false and does not finish the activity at once; the exit follows only
        // when the looper runs the logout answer.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertExits(MainActivityTest::idle);
    }

    @Test
    public void echoSendsTheMessageBack() {
        start();
        game("sendToNative", "hello");
        assertEquals("sendToJS: Get message: hello", toGame());
    }

    @Test
    public void playerStateAndErrorsAreLogged() {
        start();
        game("@onState", "running");
        game("@onError", "no script");
        // Only the first entry, the @onState log, is checked for ERROR level.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MainActivity").get(0).type);
        assertEquals(List.of("Get @onState: running", "Get @onError: no script"), logs("MainActivity"));
    }

    @Test
    public void pauseAndResumeReachThePlayerAndTheScreen() {
        start();
        controller.pause();
        assertEquals("pause", toGame());
        // Pausing also clears the keep-screen-on flag, and resuming sets it again.
        assertFalse(keepsScreenOn());
        controller.resume();
        assertEquals("resume", toGame());
        assertTrue(keepsScreenOn());
    }
}
