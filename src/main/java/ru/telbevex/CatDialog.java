/*
 * Shows the game's modal popups by swapping layouts inside one reusable dialog, and a static field
 * holds the last instance built. Each show method first checks that the main activity is not
 * finishing. It then calls preshow to load the layout, fonts and cat picture, wires the buttons
 * and calls show. Every wired button shares one close listener that dismisses the dialog and then
 * runs the callback stored for that button in buttonsCache. The wait variant instead plays a
 * loading animation beside a banner and is closed by closeWait, while currentLayoutResID tells
 * whether it is open.
 */
package ru.telbevex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import kernel.utils.KrnImages;
import kernel.utils.Trace;

import ru.telbevex.utils.CatUtils;
import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.vo.BanerAdMobXO;
import ru.telbevex.xml.vo.BanerTextXO;
import ru.telbevex.xml.vo.BanerXO;

public class CatDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Set by each constructor call, so it refers to the most recently built dialog; preshow and
	 * showValerianGet take their context through it.
	 */
	public static CatDialog instance;
	private TextView text;
	private ImageView imgCat;
	
	public CatDialog(Context context, int theme) {
		super(context, theme);
		instance = this;
		setContentView(R.layout.dialog_run);
		// An alpha of 0x88 on black dims the screen behind the dialog to about half opacity.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x88000000));
		
		// Shared by every wired button. Dismissing before running the callback lets the callback
		// open the next dialog without it being closed right after, and nulling loadAnimation
		// stops onWindowFocusChanged from restarting the animation.
		onButtonCloseClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				loadAnimation = null;
				// Buttons wired with a null callback have no entry, so they only close the dialog.
				View.OnClickListener listener = buttonsCache.get(v);
				if (listener != null) {
					listener.onClick(v);
					buttonsCache.remove(v);
				}
			}
		};
		
		// Built and requested once per dialog; showWait reattaches this same view each time the
		// next banner is an AdMob one.
		adView = new AdView(Main.instance);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(DFP_AD_UNIT_ID);
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		
	}
	
	public boolean isWaitOpened() {
		// closeWait sets the id to -1, so this is true only between showWait and closeWait.
		return currentLayoutResID == R.layout.dialog_hide;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Shows whatever layout is currently set, or returns false without showing while the main
	 * activity is finishing.
	 */
	public boolean checkedShow() {
		if (Main.instance.isFinishing()) return false;
		
		show();
		return true;
	}
	
	/**
	 * Set by showWait and cleared only by the close listener; while set, focus changes restart it.
	 */
	private AnimationDrawable loadAnimation;
	
	/**
	 * Callbacks for the buttons of the dialog now shown; preshow clears it for each new layout.
	 */
	private HashMap<Button, View.OnClickListener> buttonsCache = new HashMap<Button, View.OnClickListener>(); 
	public int currentLayoutResID = 0;
	/**
	 * Banner container of the previous wait layout, kept so the shared ad views can be detached
	 * from it on the next showWait.
	 */
	private LinearLayout lastHideLinearLayout;
	
	/**
	 * Must run before buttons are wired, because it clears buttonsCache so callbacks from the
	 * previous dialog cannot fire, and it replaces the content view that findViewById searches.
	 */
	private void preshow(int layoutResID, String imageName) {
		currentLayoutResID = layoutResID;
		buttonsCache.clear();
		setContentView(layoutResID);
		
		text = (TextView) findViewById(R.id.dialog_tvText);
		
		if (text != null) {
			text.setGravity(Gravity.CENTER);
			CatUtils.setFontIn(text);
		}
		
		imgCat = (ImageView) findViewById(R.id.dialog_imgCat);
		
		// A null name leaves the picture untouched, while an asset that cannot be opened gives a
		// null bitmap, which clears the picture.
		if (imageName != null) {
			Bitmap bmp = KrnImages.getBitmapFromAsset(instance.getContext(), "img/dialog_cats/" + imageName);
			imgCat.setImageBitmap(bmp);
		}
		// The back key cannot close the dialog, so the wired buttons and closeWait are the ways it
		// closes.
		setCancelable(false);
	}

	public boolean canShow() {
		return !Main.instance.isFinishing();
	}
	
	private View.OnClickListener onButtonCloseClickListener;
	
	/**
	 * The callback is stored only when non-null, and it runs at most once, since the close
	 * listener removes it after the call.
	 */
	private void setOnButtonCloseClickListener(int id, View.OnClickListener onButtonClick) {
		Button btn = (Button) findViewById(id);
		btn.setOnClickListener(onButtonCloseClickListener);
		
		if (onButtonClick != null) {
			buttonsCache.put(btn, onButtonClick);
		}
		
		CatUtils.setFontIn(btn);
	}
	
	//DIALOGS::
	
	public void showRun(View.OnClickListener onButton4minClick, View.OnClickListener onButton1HourClick) {
		// Each show method returns silently while the main activity is finishing, leaving any open
		// dialog as it is.
		if (!canShow()) return;

		preshow(R.layout.dialog_run, "cat_birdhouse.png");
		setOnButtonCloseClickListener(R.id.dialogRun_BtnBuy4Min, onButton4minClick);
		setOnButtonCloseClickListener(R.id.dialogRun_BtnBuy1Hour, onButton1HourClick);
		show();
	}
	
	/**
	 * A null text keeps the wording from the layout.
	 */
	public void showBonus(View.OnClickListener onButtonOkClick, String text) {
		if (!canShow()) return;

		preshow(R.layout.dialog_bonus, "cat_gift.png");
		if (text != null) this.text.setText(text);
		setOnButtonCloseClickListener(R.id.dialogBonus_BtnOk, onButtonOkClick);
		show();
	}
	
	public void showPause(View.OnClickListener onButtonOkClick, View.OnClickListener onButtonCloseClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_pause, "cat_paper.png");
		setOnButtonCloseClickListener(R.id.dialogPause_BtnOk, onButtonOkClick);
		setOnButtonCloseClickListener(R.id.dialogPause_btnClose, onButtonCloseClick);
		show();
	}		
	
	public void showValerianEnd(View.OnClickListener onButtonExitClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_valerian_end, null);
		Button btn = (Button) findViewById(R.id.dialogValerianEnd_btnInstallFriendGame);
		// BanerManager sets up the friend-game button and returns the callback that runs after the
		// dialog closes.
		setOnButtonCloseClickListener(R.id.dialogValerianEnd_btnInstallFriendGame, BanerManager.instance.initShowFriendButton(btn, true));
		setOnButtonCloseClickListener(R.id.dialogValerianEnd_btnExit, onButtonExitClick);
		show();
	}	
	
	public void showSkip(View.OnClickListener onButtonOkClick, View.OnClickListener onButtonCancelClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_skip, "cat_tied.png");
		setOnButtonCloseClickListener(R.id.dialogSkip_BtnOk, onButtonOkClick);
		setOnButtonCloseClickListener(R.id.dialogSkip_BtnCancel, onButtonCancelClick);
		show();
	}
	
	public void showWait() {
		if (!canShow()) return;

		preshow(R.layout.dialog_hide, null);
		
		// Clears any picture left from an earlier dialog so only the animation background shows.
		imgCat.setImageBitmap(null);
		
		imgCat.setBackgroundResource(R.drawable.load_animation);
		loadAnimation = (AnimationDrawable) imgCat.getBackground();
		loadAnimation.start();
		
		// adView and the banner button can each have only one parent, so the previous wait layout
		// is emptied before either is added to the new one.
		if (lastHideLinearLayout != null) lastHideLinearLayout.removeAllViews();
		lastHideLinearLayout = (LinearLayout) findViewById(R.id.hideBanerLayout);
		
		Button btnBaner = (Button)findViewById(R.id.dialogHide_btnBaner);
		btnBaner.setVisibility(View.VISIBLE);
		
		// btnBaner may be a child of this layout, so it is detached here. An AdMob banner then
		// shows only adView, a text banner only the button, and any other banner leaves the layout
		// empty.
		lastHideLinearLayout.removeAllViews();
		
		BanerXO baner = BanerManager.instance.getNextBaner();
		
		if (baner instanceof BanerAdMobXO) {
			lastHideLinearLayout.addView(adView, 0);
		} else if (baner instanceof BanerTextXO) {
			BanerManager.instance.setBanerTextButton(btnBaner, (BanerTextXO) baner, false, true);
			lastHideLinearLayout.addView(btnBaner, 0);
		}	
		
		show();
		Trace.log("CatDialog.showWait()");
	}	
	
	public void closeWait() {
		if (loadAnimation != null) {			
			// loadAnimation stays set after this, since only the close listener nulls it.
			loadAnimation.stop();
		}
		
		// No layout id equals -1, so isWaitOpened becomes false.
		currentLayoutResID = -1;
		
		Trace.log("CatDialog.closeWait()");
		
		
		hide();
	}	
	
	public void showHelp(View.OnClickListener onButtonOkClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_help, "cat_sing.png");
		setOnButtonCloseClickListener(R.id.dialogHelp_BtnOk, onButtonOkClick);
		show();
	}
	
	public void showEndAllLevels(View.OnClickListener onButtonOkClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_end_all_level, "cat_eyes.png");
		setOnButtonCloseClickListener(R.id.dialogEnd_BtnOk, onButtonOkClick);
		show();
	}	
	
	public void showEndLocalLevelsPleaseConnectToMoreLevels(View.OnClickListener onButtonLoadClick, View.OnClickListener onButtonCloseClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_end_local_level, "cat_eyes.png");
		setOnButtonCloseClickListener(R.id.dialogEndLocalLevel_BtnLoad, onButtonLoadClick);
		setOnButtonCloseClickListener(R.id.dialogEndLocalLevel_BtnClose, onButtonCloseClick);
		show();
	}		
	
	public void showValerian(View.OnClickListener onOfferwallButtonClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_valerian, "cat_drunk.png");
		// The OK button gets no callback, so it only closes the dialog.
		setOnButtonCloseClickListener(R.id.dialogValerian_BtnOk, null);
		setOnButtonCloseClickListener(R.id.dialogValerian_buttonOfferwall, onOfferwallButtonClick);
		Button btn = (Button) findViewById(R.id.dialogValerian_btnInstallFriendGame);
		setOnButtonCloseClickListener(R.id.dialogValerian_btnInstallFriendGame, BanerManager.instance.initShowFriendButton(btn, false));
		
		show();
	}	
	
	public void showValerianGet(int value, View.OnClickListener onButtonOkClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_valerian_get, "cat_drunk.png");
		
		// Appends the number to the string resource; a value of 5 gives the resource text followed
		// directly by 5.
		text.setText(instance.getContext().getString(R.string.dialog_valerian_get) + value);
		
		setOnButtonCloseClickListener(R.id.dialogValerian_BtnOk, onButtonOkClick);
		show();
	}
	
	public void showRate(View.OnClickListener onButtonRateClick, View.OnClickListener onButtonSkipClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_rate, "cat_grumpy.png");
		setOnButtonCloseClickListener(R.id.dialogRate_btnRate, onButtonRateClick);
		setOnButtonCloseClickListener(R.id.dialogRate_btnSkip, onButtonSkipClick);
		show();
	}	
	
	public void alert(String message, final View.OnClickListener onButtonOkClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_alert, null);
		// dialog_alert must contain dialog_tvText, because message is set without a null check.
		text.setText(message);
		setOnButtonCloseClickListener(R.id.dialogAlert_BtnOk, onButtonOkClick);
		show();
	}
	
	public void showConfirm(final View.OnClickListener onButtonOkClick, View.OnClickListener onButtonCancelClick) {
		if (!canShow()) return;

		preshow(R.layout.dialog_confirm, null);
		setOnButtonCloseClickListener(R.id.dialogConfirm_btnOk, onButtonOkClick);
		setOnButtonCloseClickListener(R.id.dialogConfirm_btnCancel, onButtonCancelClick);
		show();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (loadAnimation != null) {
			loadAnimation.start();
		}
	}
	
	/**
	 * Ad unit given to the AdView built in the constructor.
	 */
	private static final String DFP_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;

	@Override
	public void onClick(View v) {
		// This dialog is never registered as any view's listener.
		dismiss();
	}
	
}
