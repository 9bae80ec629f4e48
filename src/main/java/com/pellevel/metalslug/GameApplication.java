/*
 * Initializes the AnFengSDK with the application as soon as its base context is attached, before
 * any activity is created.
 */
package com.pellevel.metalslug;

import android.app.Application;
import android.content.Context;

import com.anfeng.pay.AnFengSDK;

public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AnFengSDK.init(this);
    }
}
