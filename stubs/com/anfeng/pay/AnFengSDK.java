// Stand-in for the AnFeng login and payment SDK, a sign-in and billing service that is not rebuilt
// here. It answers on the main thread: init succeeds, login makes a new user, pay answers unpaid.
// See README.
package com.anfeng.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anfeng.pay.entity.OrderInfo;
import com.anfeng.pay.inter.AnFengSDKListener;
import com.anfeng.pay.inter.RoleType;

import java.util.UUID;

public class AnFengSDK {

    private static final String TAG = "AnFengSDK";

    private static AnFengSDKListener listener;
    // Nothing here takes payments: every order is answered unpaid.
    private static boolean paid = false;

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void sdkInit(Activity activity, AnFengSDKListener sdkListener) {
        listener = sdkListener;
        answer(() -> listener.onInitSuccess());
    }

    public static void login(Activity activity) {
        String openId = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        answer(() -> listener.onLoginSuccess(openId, token));
    }

    public static void changeAccount(Activity activity) {
        answer(() -> listener.onChangeUser());
    }

    public static void logout(Activity activity) {
        answer(() -> listener.onLogout());
    }

    public static void setRoleData(Activity activity, RoleType roleType, String openId, String roleId,
                                   int level, String roleName, String serverName) {
        Log.d(TAG, "setRoleData " + roleType + " " + openId + " " + roleId + " " + level + " "
                + roleName + " " + serverName);
    }

    public static void pay(Activity activity, OrderInfo orderInfo, String extra) {
        Log.d(TAG, "pay " + orderInfo + " " + extra);
        if (paid) {
            String sdkOrderId = "AF" + System.currentTimeMillis() + orderInfo.hashCode();
            answer(() -> listener.onPaySuccess(sdkOrderId));
        } else {
            answer(() -> listener.onPayFailure("unpaid"));
        }
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
