/*
 * Builds a bare test screen with one button per SDK action. A click passes that action's name and
 * argument array to a Platform instance, and the activity receives results back through putAction,
 * which only logs them. The arrays btnNames, actNames and args are read by the same index, so they
 * must keep the same length and order. onCreate tries to load an agent class by name before it
 * creates the Platform. Later lifecycle callbacks forward Pause, Resume, Destroy and activity
 * results to the platform once it exists.
 */
package com.example.sdktemplate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

import platform.Actionable;
import platform.Platform;

public class MainActivity extends Activity implements Actionable {
    String TAG = "SdkInvoker";
    /**
     * Button labels; entry i pairs with actNames[i] and args[i].
     */
    String[] btnNames = { "初始化", "登录", "登出", "支付", "联系人"};
    String[] actNames = { "Initialize", "Login", "Logout", "Pay", "Contacts"};
    /**
     * Per-action arguments, cast to Object[] on click; a null entry reaches doAction as null. Only
     * the Pay entry carries values.
     */
    Object[] args = {
            null,
            null,
            null,
            new Object[] { "P2XwjpJpZ0Q", "123_1231", "0", "1", "0100500000000001",  "哔哩机器猫", "1005", "超能S5服", "release", "6", "1", "player000099", "appkey" },
            null,
    };
    Platform platform;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "create...........");
        super.onCreate(savedInstanceState);
        LinearLayout vbox = new LinearLayout(this);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layout.topMargin = 10;
        setContentView(vbox, layout);
        for(int i=0;i<btnNames.length;i++) {
            Button btn = new Button(this);
            btn.setText(btnNames[i]);
            // idx copies the loop counter so each anonymous listener captures its own fixed index.
            int idx = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("TryDead".equalsIgnoreCase(actNames[idx])) {
                        int divisor = 0;
                        int x = 105 / divisor;
                    }
                    platform.doAction(actNames[idx], (Object[]) args[idx]);
                }
            });
            vbox.addView(btn);
        }
        // Runs exactly once. Class.forName loads and initializes the agent class, and any failure,
        // such as the class being absent, is only logged so the screen still comes up.
        do {
            PackageManager pm = getPackageManager();
            String pkgName = getPackageName();
            try {
                pm.getApplicationInfo(pkgName,
                        PackageManager.GET_META_DATA);
                String agentClass = "com.sdk.agent.Agent_jugame";
                Log.i(TAG, "agentClass:" + agentClass);
                Class.forName(agentClass);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, e.getMessage());
            }
        } while(false);
        // Created last, after the buttons exist; the lifecycle callbacks below skip forwarding
        // while it is still null.
        platform = new Platform(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result as {requestCode, resultCode, data} under the action name "Result".
        if (platform != null) platform.doAction("Result", new Object[] { requestCode, resultCode, data });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (platform != null) platform.doAction("Pause", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (platform != null) platform.doAction("Resume", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (platform != null) platform.doAction("Destroy", null);
    }

    @Override
    public void putAction(Object[] param) {
        Log.i("SdkInvoker", Arrays.toString(param));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
