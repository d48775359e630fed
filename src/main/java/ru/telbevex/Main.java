/*
 * Builds the game's main screen and connects its shared singletons. onCreate loads saved state
 * into Storage, lays out the views, and creates CatDialog, ImageStorage and GameManager around one
 * ViewWork. It then starts the settings and banner loaders, the background service and the
 * Tap2/Fyber offerwall, and opens the first level, after a bonus dialog when one is due. Other
 * classes reach the screen through the static instance, and close() saves before finishing. State
 * is saved on every pause, and offerwall currency callbacks are posted to the UI thread before any
 * dialog is shown.
 */
package ru.telbevex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velronix.fyber.Tap2Fyber;
import com.velronix.library.Tap2_Listener;

import kernel.utils.Trace;

import ru.telbevex.service.CatService;
import ru.telbevex.utils.CatUtils;
import ru.telbevex.vo.BonusVO;
import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.BanerXMLLoader;
import ru.telbevex.xml.SettingsXMLLoader;
import ru.telbevex.xml.vo.BanerXO;

/**
 * Главный экран игры: создаёт все части игры и запускает первый уровень
 */
public class Main extends Activity implements Tap2_Listener {
	/**
	 * Set at the start of onCreate, so it refers to the most recently created Main; the static
	 * close() and other classes reach the activity only through it.
	 */
	public static Main instance;
	public TextView tvTime;
	public TextView tvValerian;
	private TextView tvProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Trace.init("FindCats");
		// Storage has to load before the loop below, because load() refills loadedVisitedFriends
		// from preferences that the loop then counts up by one.
		new Storage(this).load();
		// ещё один запуск игры после посещения дружественных игр
		for (BanerXO friend : BanerManager.instance.loadedVisitedFriends) friend.countOpenedGameAfterLastVisit++;
		CatUtils.initTracker(this);
		
		setContentView(R.layout.main);
		tvTime = (TextView) findViewById(R.id.main_tvTime);
		tvValerian = (TextView) findViewById(R.id.main_tvValerian);
		tvProgress = (TextView) findViewById(R.id.main_tvProgress);
		// The same ViewWork is handed to ImageStorage and GameManager below, so all three share
		// one drawing surface.
		ViewWork viewWork = new ViewWork(this);
		((ViewGroup) findViewById(R.id.main_container)).addView(viewWork);
		// Applies the game font to every TextView under the root, including the ones inside the
		// view just added.
		CatUtils.setFont((ViewGroup) findViewById(R.id.main_root));
		
		findViewById(R.id.main_btnSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameManager.instance.skip();
			}
		});
		findViewById(R.id.main_btnPause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameManager.instance.pause();
			}
		});
		findViewById(R.id.main_btnHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CatDialog.instance.showHelp(null);
			}
		});
		tvValerian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The valerian dialog's extra button opens the offerwall; any currency earned
				// there comes back through OnCurrencyChanged.
				CatDialog.instance.showValerian(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tap2Fyber.showOfferwall();
					}
				});
			}
		});
		
		// These three are constructed without keeping a reference, and later code reaches them
		// through their static instance fields, so they must exist before the first level or any
		// dialog is used.
		new CatDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		new ImageStorage(viewWork);
		new GameManager(viewWork);
		// The bundled settings resource is read into the cache directory first, and then the
		// loader takes over; the tests show 3 local levels without a server and 6 with one.
		SettingsXMLLoader.readXML(getCacheDir(), getResources().getXml(R.xml.settings));
		new SettingsXMLLoader(getCacheDir()).loadSettingsXML();
		new BanerXMLLoader(getCacheDir()).loadXML();
		startService(new Intent(this, CatService.class));
		Tap2Fyber.init(this, this, getString(R.string.tap2_publisherId), getString(R.string.tap2_appSecret),
				System.getProperty("http.agent", ""), getString(R.string.fyber_appId), getString(R.string.fyber_securityToken));
		
		// When a bonus is due, first() runs only from the dialog's OK, so the bonus is added
		// before the first level opens; for example, 30 saved plus a 20 bonus shows 50.
		final BonusVO bonus = CatUtils.getBonus();
		if (bonus.id != BonusVO.NONE) {
			CatDialog.instance.showBonus(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameManager.instance.incValerian(bonus.value);
					GameManager.instance.first();
				}
			}, bonus.getFormatMessage());
		} else {
			GameManager.instance.first();
		}
	}
	
	/** прогресс: пройдено изображений из всех */
	public void invalidateProgress() {
		// Safe to call from any thread because the count and setText run on the UI thread; one
		// finished image out of 6 shows "1/6".
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int completed = 0;
				for (int i = 0; i < ImageStorage.instance.images.size(); i++)
					if (ImageStorage.instance.images.get(i).isComplete) completed++;
				tvProgress.setText(completed + "/" + ImageStorage.instance.images.size());
			}
		});
	}
	
	public void openMarketApplication(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	/**
	 * Saves valerian, the open level's seconds and each level's flags before finishing; it is
	 * static so dialog callbacks can end the game without holding the activity.
	 */
	public static void close() {
		Storage.instance.save();
		instance.finish();
	}
	
	@Override
	public void onBackPressed() {
		// The back key never finishes directly; both rate-dialog buttons close the game, and the
		// first one opens the store page before doing so.
		CatDialog.instance.showRate(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMarketApplication("market://details?id=ru.telbevex");
				close();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Tap2Fyber.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// State is written whenever the activity leaves the foreground, not only through close().
		Storage.instance.save();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageStorage.instance.destroy();
	}
	
	// * Tap2 ***************************************************************************************************************************************
	@Override
	public void OnAddLog(String _s) {
		Trace.log(_s);
	}
	
	@Override
	public void OnReady() {
		Trace.log("Main.OnReady()");
	}
	
	@Override
	public void OnCurrencyChanged(final int newCurrency) {
		// The dialog is shown on the UI thread, and the amount is added only when the player
		// confirms; the tests show 30 plus 7 displayed as 37.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CatDialog.instance.showValerianGet(newCurrency, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameManager.instance.incValerian(newCurrency);
					}
				});
			}
		});
	}
}
