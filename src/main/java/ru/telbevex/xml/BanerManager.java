/*
 * Keeps the app's single list of banners, filled by BanerXMLLoader.readXML and sorted by priority,
 * and decides which banner to show next. A banner is eligible while unvisited, and again once its
 * count of games opened since the last visit exceeds 20. Text banners serve as "friend" apps.
 * Clicking one opens its store page, logs an analytics event, marks it visited, resets its counter
 * and calls GameManager.instance.incValerian(30).
 */
package ru.telbevex.xml;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.telbevex.GameManager;
import ru.telbevex.Main;
import ru.telbevex.utils.CatUtils;
import ru.telbevex.xml.vo.BanerAdMobXO;
import ru.telbevex.xml.vo.BanerTextXO;
import ru.telbevex.xml.vo.BanerXO;

/**
 * Управление список баннеров
 */
public class BanerManager {
	public static BanerManager instance = new BanerManager();
	
	/** Приоритет админмоба по отношению к собственным баннерам */
	public int admobPriority = 1;
	/**
	 * Ordered highest priority first by sort(); readXML rebuilds it on each load.
	 */
	public ArrayList<BanerXO> baners = new ArrayList<BanerXO>();
	
	/**
	 * Banner returned by the previous getNextBaner call; the rotation resumes after it.
	 */
	private BanerXO lastBanerXO = null;
	/** Приходится отдельно хранить список посещенных чтобы всегда помнить что они были посещены */
	public ArrayList<BanerXO> loadedVisitedFriends = new ArrayList<BanerXO>();
	
	// ***********************************************************************************************************************************
	public void clear() {
		// lastBanerXO is reset too, so the rotation never resumes from a banner that is no longer
		// in the list.
		baners.clear();
		lastBanerXO = null;
	}

	public BanerXO getFirstNotVisited() {
		BanerXO banerXO;
		for (int i = 0; i < baners.size(); i++) {
			banerXO = baners.get(i);
			// More than 20 games since the last visit makes a visited banner eligible again.
			if (!banerXO.isVisited || banerXO.countOpenedGameAfterLastVisit > 20) return banerXO;
		}
		
		return null;
	}
	
	public BanerXO getNextBaner() {
		BanerXO result;
		// With no previous banner, or with a single banner, the first eligible one is returned,
		// which may be null; after a null result the next call takes this path again.
		if (lastBanerXO == null || baners.size() == 1) {
			lastBanerXO = getFirstNotVisited();
			return lastBanerXO;
		}
		
		// An unvisited banner repeats until its showCount reaches its priority: with priority 3
		// and showCount 0, it is returned again while showCount goes to 1, 2 and 3.
		if ((lastBanerXO != null && !lastBanerXO.isVisited && lastBanerXO.showCount < lastBanerXO.priority)) {
			lastBanerXO.showCount++;
			result = lastBanerXO;
		} else {
			int i = -1;
			boolean findNext = false;
			int loop = 1;
			// Scans to the last banner, then takes the first eligible banner after it. Index size
			// maps to element 0 so the scan can wrap, and one restart from the start covers the
			// banners before the last one. If none qualifies, the previous banner is returned
			// unchanged.
			while(i < baners.size()) {
				i++;
				BanerXO vo = baners.size() > i ? baners.get(i) : baners.get(0);
				if (lastBanerXO == vo) {
					findNext = true;
				}else if (findNext && (!vo.isVisited || vo.countOpenedGameAfterLastVisit > 20)) {
					lastBanerXO = vo;
					lastBanerXO.showCount++;
					// showCount wraps to 0 on reaching the priority, so a newly picked banner with
					// priority 1 is reset at once.
					if (lastBanerXO.showCount >= lastBanerXO.priority) lastBanerXO.showCount = 0;
					break;
				} else if (findNext && i >= baners.size() && loop == 1) {
					loop++;
					i = -1;
				}
			}
			
			result = lastBanerXO;
		}
		
		return result;
	}

	public void sort() {
		Collections.sort(baners, new Comparator<BanerXO>() {
			public int compare(BanerXO lhs, BanerXO rhs) {
				// Descending order: priority 3 sorts before priority 1.
				return rhs.priority - lhs.priority;
			}
		});
	}
	
	//*** LOGIC ******************************************************************************************************************************
	public boolean hasNotVisitedFriend() {
		return getNotVisitedFriend() != null;
	}
	
	public BanerXO getNotVisitedFriend() {
		BanerXO banerXO;
		for (int i = 0; i < baners.size(); i++) {
			banerXO = baners.get(i);
			// Only text banners count as friends, which is what lets initShowFriendButton cast the
			// result.
			if (!(banerXO instanceof BanerTextXO)) continue;
			if (!banerXO.isVisited || banerXO.countOpenedGameAfterLastVisit > 20) return banerXO;
		}
		
		return null;
	}
	
	/** Открываем приложение из списка которые не открывали */
	public void openNotVisitedFriend() {
		// Call only when hasNotVisitedFriend() is true; otherwise banerXO is null here.
		BanerXO banerXO = getNotVisitedFriend();
		CatUtils.trackerCreateEvent("BanerManager", "openNotVisitedFriend", banerXO.url, null);
		Main.instance.openMarketApplication(banerXO.url);
		banerXO.isVisited = true;
		banerXO.countOpenedGameAfterLastVisit = 0;
		GameManager.instance.incValerian(30);
	}

	public View.OnClickListener initShowFriendButton(Button btnVisitFriend, boolean restartAfterClick) {
		BanerTextXO banerTextXO = (BanerTextXO) getNotVisitedFriend();
		btnVisitFriend.setVisibility(banerTextXO != null ? View.VISIBLE : View.INVISIBLE);
		if (banerTextXO != null) btnVisitFriend.setText(banerTextXO.text);
		CatUtils.setFontIn(btnVisitFriend);
		// The listener is returned, not attached; the caller sets it, and gets null when there is
		// no friend to show.
		return banerTextXO != null ? getBanerButtonOnClickListener(btnVisitFriend, banerTextXO, restartAfterClick, false) : null;
	}
	
	public void setBanerTextButton(final Button btnBaner, final BanerTextXO banerTextXO, final boolean restartAfterClick, final boolean setButtonInvisible) {
		btnBaner.setText(banerTextXO.text);
		CatUtils.setFontIn(btnBaner);
		btnBaner.setOnClickListener(getBanerButtonOnClickListener(btnBaner, banerTextXO, restartAfterClick, setButtonInvisible));
	}
	
	private View.OnClickListener getBanerButtonOnClickListener(final Button btnBaner, final BanerXO banerXO, final boolean restartAfterClick, final boolean setButtonInvisible) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CatUtils.trackerCreateEvent("BanerManager", "openUrl", banerXO.url, null);
				Main.instance.openMarketApplication(banerXO.url);
				banerXO.isVisited = true;
				banerXO.countOpenedGameAfterLastVisit = 0;
				GameManager.instance.incValerian(30);
				// The restart runs only after the visited flag and counter have been updated.
				if (restartAfterClick) GameManager.instance.restart();
				if (setButtonInvisible) btnBaner.setVisibility(View.INVISIBLE);
			}
		};
	}

}
