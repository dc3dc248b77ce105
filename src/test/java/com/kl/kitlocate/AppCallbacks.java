/*
 * Records each callback that reaches the app as a "name:detail" string on Host.calls, in arrival
 * order, so tests can wait for one with Host.call, which matches the name before the colon and
 * returns the detail.
 */
package com.kl.kitlocate;

import android.content.Context;

import com.kl.kitlocate.utilities.interfaces.IKLSuccessFailResponse;

/**
 * The app's callback class and response object, which record what reaches them.
 */
public class AppCallbacks {

    public static void onSuccessInitKitLocate(Context context, int code) {
        Host.calls.add("onSuccessInitKitLocate:" + code);
    }

    public static void onFailInitKitLocate(Context context, int code) {
        Host.calls.add("onFailInitKitLocate:" + code);
    }

    public static void onChangeKitLocateUserID(Context context, String previous) {
        Host.calls.add("onChangeKitLocateUserID:" + previous);
    }

    public static void pushReceived(Context context, android.os.Bundle extras) {
        // The detail is the "text" extra; a null Bundle throws here.
        Host.calls.add("pushReceived:" + extras.getString("text"));
    }

    /**
     * The request id becomes the detail, so "success:7" comes back from Host.call("success", ...)
     * as "7".
     */
    public static final IKLSuccessFailResponse RESPONSE = new IKLSuccessFailResponse() {
        @Override
        public void success(int requestId) {
            Host.calls.add("success:" + requestId);
        }

        @Override
        public void fail(int requestId) {
            Host.calls.add("fail:" + requestId);
        }
    };
}
