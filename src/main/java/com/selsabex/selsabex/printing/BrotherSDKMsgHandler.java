/*
 * Logs the object of each MSG_SDK_EVENT message at debug level under LOG_TAG and ignores other
 * message codes; such a message must carry a non-null obj.
 */
package com.selsabex.selsabex.printing;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BrotherSDKMsgHandler extends Handler {
    public static final int MSG_SDK_EVENT = 10001;
    protected static final String LOG_TAG = "SelsaBex.BrotherSDK";

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SDK_EVENT:
                Log.d(LOG_TAG, msg.obj.toString());
                break;
        }
    };
}
