/*
 * Callbacks an app implements for log, ready and currency events.
 */
package com.velronix.library;

import android.support.annotation.Keep;

@Keep
public interface Tap2_Listener
{
    void OnAddLog(String _s);
	void OnReady();
	void OnCurrencyChanged(int newCurrency);
}
