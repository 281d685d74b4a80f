package me.dalvorix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import me.dalvorix.app.config.ConfigParams;

/**
 * Opens CallPrompt when the phone starts ringing, unless the app is switched off on the main
 * window.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
				&& TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
				&& ConfigParams.getInstance(context).isEnable()) {
			CallPrompt.launch(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		}
	}
}
