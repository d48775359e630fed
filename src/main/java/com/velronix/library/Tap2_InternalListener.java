/*
 * Callbacks raised for log lines, currency changes, user ID and sync info.
 */
package com.velronix.library;

import android.support.annotation.Keep;

@Keep
public interface Tap2_InternalListener
{
    void OnAddLog(String _s);
	void OnCurrencyChanged(int newCurrency);
	void OnUIDReady(String _uid);
	void OnSyncChangeCheck(String _syncInfo);
}
