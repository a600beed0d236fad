/*
 * Starts TimeExpirationService for every broadcast it receives, without checking the intent's
 * action.
 */
package ua.daltefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TimeExpirationService.startService(context);

    }
}
