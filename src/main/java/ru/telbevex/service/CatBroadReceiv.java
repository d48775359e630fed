/*
 * Starts CatService whenever this receiver gets any broadcast it is registered for.
 */
package ru.telbevex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CatBroadReceiv extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CatService.class));
    }
}
