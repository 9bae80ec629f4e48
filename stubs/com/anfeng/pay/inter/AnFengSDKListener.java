// Stand-in for the AnFeng SDK's listener: the callbacks that the app overrides. See README.
package com.anfeng.pay.inter;

public interface AnFengSDKListener {
    void onInitSuccess();

    void onInitFailure(String message);

    void onLoginSuccess(String openId, String token);

    void onLoginFailure(String message);

    void onLoginCancel();

    void onChangeUser();

    void onRealNameRegister(String message);

    void onLogout();

    void onPaySuccess(String sdkOrderId);

    void onPayFailure(String message);

    void onPayCancel();

    void onPayUnderway(String message);

    void onPreventWallowQuery(String message);
}
