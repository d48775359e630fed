/*
 * Static helpers used across the app: they apply the bundled font to text views, pick the visit
 * bonus from the stored last-visit date, and wrap Google Analytics event sending. The tracker is
 * created lazily from the activity stored by initTracker, so that call must come before
 * getDefaultTracker or trackerCreateEvent first runs. Bonus texts are looked up through
 * Storage.instance.context.
 */
package ru.telbevex.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kernel.utils.KrnFonts;
import kernel.utils.Trace;

import ru.telbevex.Main;
import ru.telbevex.R;
import ru.telbevex.Storage;
import ru.telbevex.vo.BonusVO;

public class CatUtils {
	/** Google */
	public static Tracker mTracker;
	/**
	 * Set by initTracker; getDefaultTracker needs it non-null when it first builds the tracker.
	 */
	static Activity mActivity;
	
	// * LOGIC ***************************************************************************************************************************************	
	/** меняет шрифт всем дочерним элментам */
	public static void setFont(ViewGroup parent) {
		KrnFonts.setFont(parent, getFont());
	}
	
	/** меняет шрифт переданному текстовому элементу */
	public static void setFontIn(Object obj) {
		((TextView)obj).setTypeface(getFont());
	}
	
	/** меняет шрифт всем переданным текстовым элементам */
	public static void setFontIn(Object... obj) {
		// With one argument, Java resolves the call to the non-varargs setFontIn(Object), which
		// casts to TextView, so every element must be a TextView.
		for (int i = 0; i < obj.length; i++) setFontIn(obj[i]);
	}
		
	private static Typeface getFont() {
		// Loads the typeface from the app assets through KrnFonts on each call, which needs
		// Main.instance to already exist.
		return KrnFonts.getTypeface(Main.instance.getAssets(), "font/stuff.ttf");
	}
	
	// * BONUS **************************************************************************************************************************************
	public static BonusVO getBonus() {
		// Default when the stored last visit falls on today: id NONE, value 0 and empty texts.
		BonusVO bonusVO = new BonusVO(BonusVO.NONE, 0, "", "");
		Calendar lastVisit = Storage.instance.lastVisit;
		Calendar now = new GregorianCalendar();
		Trace.log("CatUtils.getBonus - ", lastVisit.get(Calendar.DAY_OF_YEAR), now.get(Calendar.DAY_OF_YEAR));
		
		// Friday is tested before Tuesday, and both before the plain new-day case. Only the day of
		// year is compared, so the same day number in another year counts as today. Example: last
		// visit on day 100, today is day 101 and a Friday, which gives EVERY_FRIDAY worth 30.
		if (lastVisit.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			bonusVO = new BonusVO(BonusVO.EVERY_FRIDAY, BonusVO.VALUE_EVERY_FRIDAY, getString(R.string.dialog_bonus_every_friday_text), 
										getString(R.string.dialog_bonus_every_friday_thuesday_notify));
		} else if (lastVisit.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			bonusVO = new BonusVO(BonusVO.EVERY_TUESDAY, BonusVO.VALUE_EVERY_TUESDAY, getString(R.string.dialog_bonus_every_tuesday_text), 
										getString(R.string.dialog_bonus_every_friday_thuesday_notify));
		} else if (lastVisit.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			// Any other new day gives EVERY_DAY worth 20, with no notify text.
			bonusVO = new BonusVO(BonusVO.EVERY_DAY, BonusVO.VALUE_EVERY_DAY, getString(R.string.dialog_bonus_every_day_text), "");
		}
		
		return bonusVO;
	}
	
	// * GOOGLE *************************************************************************************************************************************
	/** 
	 * Returns the shared {@link Tracker}, creating it on first use.
	 * 
	 * @return tracker
	 */
	synchronized public static Tracker getDefaultTracker() {
		// Built once under the class lock; later calls return the same tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
	    	analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			
			mTracker = analytics.newTracker(mActivity.getString(R.string.ga_trackingId));
			mTracker.enableAutoActivityTracking(true);
		}
		
		return mTracker;
	}
		
	public static void initTracker(Activity activity) {
		mActivity = activity;
		CatUtils.mTracker = getDefaultTracker();
	}

	public static void trackerCreateEvent(String category, String action, String label, Long value) {
		// Ensures the tracker exists, creating it from mActivity if needed.
		CatUtils.mTracker = CatUtils.getDefaultTracker();
		if (CatUtils.mTracker != null) {
			// Nulls become empty text or 0 because every field is set on the builder
			// unconditionally.
			if (category == null) category = "";
			if (action == null) action = "";
			if (label == null) label = "";
			if (value == null) value = 0L;
			
			CatUtils.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value)
					.build());
		}
	}
	
	/** Get string res */
	public static String getString(int resId) {
		// Needs Storage.instance and its context to be set; an unknown id throws
		// Resources.NotFoundException.
		return Storage.instance.context.getString(resId);
	}
}
