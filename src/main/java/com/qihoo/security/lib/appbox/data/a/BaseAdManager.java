package com.qihoo.security.lib.appbox.data.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;

/**
 * Base of the box's singletons: the SDK context and a main-thread handler whose messages go to
 * handleMessage.
 */
public abstract class BaseAdManager {
    public final Context context;
    public final Handler handler;

    protected BaseAdManager() {
        context = AppBoxSdk.getInstance().getContext();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseAdManager.this.handleMessage(msg);
            }
        };
    }

    protected abstract void handleMessage(Message msg);

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
