/*
 * A broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.ixlerel.dev14664.app718152;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
