/*
 * Initializes VivoUnionSDK when the application process starts, before any activity is created.
 */
package com.example.sdktemplate;

import android.app.Application;

import com.vivo.unionsdk.open.VivoUnionSDK;

public class MyApplication extends Application{
    @Override
    public void onCreate(){
        super.onCreate();
        VivoUnionSDK.initSdk(getApplicationContext(), "YOUR_VIVO_APP_ID", false);
    }
}
