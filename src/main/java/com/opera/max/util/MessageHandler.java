/*
 * Delivers messages queued on a Handler to the subclass's onMessage, with what, arg1, arg2 and obj
 * passed as separate parameters. sendMessage and sendDelayedMessage first drop any pending message
 * with the same code, so only the latest stays queued; sendMessageNow queues without removing
 * anything. onMessage's return value becomes the Handler.Callback result.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MessageHandler {

    private final Handler handler;

    public MessageHandler() {
        // Uses the calling thread's looper, so this constructor needs a thread that has already
        // prepared a Looper.
        this(Looper.myLooper());
    }

    public MessageHandler(Looper looper) {
        handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Returning false lets the Handler run its own handleMessage after the callback.
                return MessageHandler.this.onMessage(message.what, message.arg1, message.arg2, message.obj);
            }
        });
    }

    protected abstract boolean onMessage(int messageCode, int arg1, int arg2, Object objectParam);

    /**
     * Sends the code with arguments 0, 0 and null after the delay, replacing any pending message
     * with that code.
     */
    public void sendDelayed(long delayMillis, int messageCode) {
        sendDelayedMessage(delayMillis, messageCode, 0, 0, null);
    }

    public void sendMessage(int messageCode, int arg1, int arg2, Object objectParam) {
        removeMessages(messageCode);
        handler.sendMessage(handler.obtainMessage(messageCode, arg1, arg2, objectParam));
    }

    public void sendMessageNow(int messageCode, int arg1, int arg2, Object objectParam) {
        // Nothing is removed here, so several messages with the same code can be queued and each
        // is delivered in turn.
        handler.sendMessage(handler.obtainMessage(messageCode, arg1, arg2, objectParam));
    }

    public void sendDelayedMessage(long delayMillis, int messageCode, int arg1, int arg2, Object objectParam) {
        // Removing first means a repeated call restarts the delay instead of queuing a second
        // delivery.
        removeMessages(messageCode);
        handler.sendMessageDelayed(handler.obtainMessage(messageCode, arg1, arg2, objectParam), delayMillis);
    }

    public void removeMessages(int messageCode) {
        handler.removeMessages(messageCode);
    }

}
