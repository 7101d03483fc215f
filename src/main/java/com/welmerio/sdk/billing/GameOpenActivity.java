/*
 * Shows a full-screen splash background, then after three seconds starts the activity named by the
 * g_class_name string resource and finishes itself. onCreate queues the delayed message first and
 * reads the class name afterwards; the handler reads className only when the message fires, after
 * onCreate has returned on the main thread. onDestroy drops the pending message, so leaving the
 * splash early starts nothing.
 */
package com.welmerio.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welmerio.sdk.billing.common.ResourceUtil;

public class GameOpenActivity extends Activity {

    private String className;

    private Handler mHandler = new Handler() {
        public final void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.setClassName(GameOpenActivity.this, className);
            startActivity(intent);
            finish();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delay is 3000 ms, and message code 0 is the one that onDestroy removes.
        mHandler.sendEmptyMessageDelayed(0, 3000);

        Log.d("GameOpenActivity",
                "version:" + com.welmerio.sdk.billing.utils.Platform.isVersion);

        // 让应用主窗口全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout layout = new FrameLayout(this);

        layout.setBackgroundResource(ResourceUtil.getIdentifier(this,
                "drawable", "ysten_start"));

        // This comes after requestWindowFeature, which the platform rejects once content has been
        // set.
        setContentView(layout);

        className =                 getResources()
                .getString(ResourceUtil.getIdentifier(this, "string",
                        "g_class_name"));

    }

    @Override
    protected void onDestroy() {
        // left within the delay: the game is not opened
        mHandler.removeMessages(0);
        super.onDestroy();
    }

}
