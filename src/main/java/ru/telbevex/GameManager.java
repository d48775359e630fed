/*
 * Runs one game round over the shared image list. It picks the next unfinished image, shows it
 * from assets or asks ImageStorage to fetch it, and counts down a per-image time limit while the
 * valerian balance is earned and spent. Two self-rescheduling one-second callbacks on the view
 * drive it: one ticks the timer while it is started and calls timeOut at zero, the other counts
 * seconds since the wait dialog opened and closes it. The constructor needs Storage.instance and
 * Main.instance to exist already, because the field initializers and invalidateMainTextFields read
 * them. Answer, skip and timeout paths change the balance only through incValerian.
 */
package ru.telbevex;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kernel.intf.KrnOnComplete;
import kernel.utils.KrnImages;
import kernel.utils.Trace;

import ru.telbevex.utils.CatUtils;
import ru.telbevex.vo.ImageVO;

public class GameManager {
	public static GameManager instance; 
	public static final int WAIT_DIALOG_SECONDS = 7;
	/**
	 * Static, so it is shared by every instance; showWaitDialog resets it to 0 and the
	 * closeWaitDialog callback adds one each second.
	 */
	private static final AtomicInteger secondsBeforeCloseWaitDialog = new AtomicInteger(0);
    private ViewWork viewWork;
    
    public int currentImageIndex = 0;
    /**
     * The constructor replaces this default with the stored balance.
     */
    public int valerian = 30;
    public static final int MAP_TIME = 300;
    /**
     * Read from Storage when the object is created, before the constructor body runs.
     */
    public int seconds = Storage.instance.lastGameSeconds;
    private boolean timerStarted = false;
    public boolean isCurrentImageLoaded = false;
    
    public GameManager(final ViewWork viewWork) {
    	this.viewWork = viewWork;
        instance = this;
        valerian = Storage.instance.valerian;
    	invalidateMainTextFields();
    	
    	// Reschedules itself every second whether or not the timer is started, so pausing only
    	// skips the decrement. For example, seconds 1 becomes 0, is clamped there and timeOut
    	// runs.
    	Runnable r = new Runnable() {
    		public void run() {
        		if (timerStarted) {
	        		seconds--;
	    			invalidateMainTextFields();
	        		if (seconds <= 0) {
	        			seconds = 0;
	        			timeOut();
	        		}
        		}
    			viewWork.postDelayed(this, 1000);
    		}
    	};
    	viewWork.postDelayed(r, 1000);
    	
    	// Counts every second even while no wait dialog is open, and stops rescheduling once the
    	// activity is finishing.
    	closeWaitDialog = new Runnable() {
    		public void run() {
    			incSecondsBeforeCloseWaitDialog();
	    			if (CatDialog.instance.isWaitOpened())
	    				checkCloseWaitDialog();
    			if (!Main.instance.isFinishing())
                    viewWork.postDelayed(GameManager.this.closeWaitDialog, 1000);
    		}
    	};
        viewWork.postDelayed(closeWaitDialog, 1000);
        
        onCloseApplicationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.close();
			}
		};
    }
    private View.OnClickListener onCloseApplicationListener;
    
    public boolean isSetCurrentImageVO() {
    	// first() sets -1 before calling next(), meaning no image is chosen yet.
    	return currentImageIndex != -1;
    }
    
    private void incSecondsBeforeCloseWaitDialog() {
    	secondsBeforeCloseWaitDialog.incrementAndGet();
    }
    
    /**
     * Closes the dialog once more than 7 seconds have passed and the image is shown. For example,
     * an image shown at second 3 leaves the dialog open, and the periodic callback closes it at
     * second 8. With no image after more than 30 seconds, the dialog closes and the please-connect
     * dialog opens.
     */
    private void checkCloseWaitDialog() {
    	if (secondsBeforeCloseWaitDialog.get() > WAIT_DIALOG_SECONDS)
			Trace.log("GameManager.checkCloseWaitDialog()", secondsBeforeCloseWaitDialog.get(), instance.isCurrentImageLoaded);
    	if (secondsBeforeCloseWaitDialog.get() > WAIT_DIALOG_SECONDS && instance.isCurrentImageLoaded) {
			CatDialog.instance.closeWait();
    	} else if (secondsBeforeCloseWaitDialog.get() > 30) {
			CatDialog.instance.closeWait();
			showTryConnectDialog();
    	}
    }
    
    private void showWaitDialog() {
    	secondsBeforeCloseWaitDialog.getAndSet(0);
		if (!CatDialog.instance.isWaitOpened()) {
    		CatDialog.instance.showWait();
        	secondsBeforeCloseWaitDialog.getAndSet(0);
    	}
    }
    
    private final Runnable closeWaitDialog;
	
	public void first() {
		// Starting from -1 makes next() scan from index 0.
		if (valerian > 0) {
			currentImageIndex = -1;
			next();
		} else {
			showValerianEnd();
		}
	}

	public boolean isTimerStarted() {
		return timerStarted;
	}
	
	public void startTimer() {
		this.timerStarted = true;
	}
	
	public void stopTimer() {
		this.timerStarted = false;
	}

	private void showCurrent() {
		stopTimer();
		showWaitDialog();
    	// The restored time is kept only while seconds still equals the saved value, so a resumed
    	// game keeps its clock. Otherwise each image starts at 300 seconds, shown as 5:00.
    	if (seconds != Storage.instance.lastGameSeconds) {
	    	seconds = MAP_TIME;
    	}
    	invalidateMainTextFields();
    	Main.instance.invalidateProgress();
		final ImageVO imageVO = ImageStorage.instance.images.get(currentImageIndex);
		// Cleared so that checkCloseWaitDialog does not close the dialog on the previous image's
		// flag.
		isCurrentImageLoaded = false;
		// Asset images are shown at once. Remote ones arrive later through
		// imageStorageLoadComplete, or go through restart after a failure.
		if (imageVO.isLocal) {
			Bitmap bitmap = KrnImages.getBitmapFromAsset(viewWork.getContext(), imageVO.url);
			showImageInView(imageVO, bitmap);
		} else
			ImageStorage.instance.load(imageVO.url);
	}
	
	public ImageVO getCurrentImageVO() {
		return ImageStorage.instance.images.get(currentImageIndex);
	}
	
	public void last() {
		currentImageIndex = ImageStorage.instance.images.size() - 1;
		showCurrent();
	}

	/**
	 * Walks forward from currentImageIndex, wrapping to 0, and counts wraps in i. It stops at the
	 * first image that is not complete, failed or skipped. For example, with 3 images and index 2,
	 * it wraps to 0 with i=1; if every image is done it wraps again with i=2 and stops. It returns
	 * true only when an image was shown.
	 */
	public boolean next() {
		int i = 0;
		while (true) {
			if (i < 2) {
				if (ImageStorage.instance.images.size() > currentImageIndex + 1) {
					currentImageIndex++;
				} else {
					currentImageIndex = 0;
					i ++;
				}
			} else 
				break;
			if (!getCurrentImageVO().isComplete && !getCurrentImageVO().isErrorOnLoading && !getCurrentImageVO().isSkipped)
					break;
		}
		Trace.log("GameManager.next - (currentImageIndex=" + currentImageIndex + ")");
		if (i != 2)
			showCurrent();
		else if (ImageStorage.instance.isExistsSkipedImages()) {
			ImageStorage.instance.setAllImagesNotSkipped();
			next();
		} else if (ImageStorage.instance.isExistsImagesOnServerAndAllComplete()) {
			CatDialog.instance.showEndAllLevels(onCloseApplicationListener);
		} else {
			showTryConnectDialog();
		}
		return i != 2;
	}
	
	public void showTryConnectDialog() {
		CatDialog.instance.showEndLocalLevelsPleaseConnectToMoreLevels(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.instance.openMarketApplication("market://details?id=ru.telbevex");
						Main.close();
					}
				}, onCloseApplicationListener);
	}
	
	private void showImageInView(ImageVO imageVO, Bitmap bitmap) {
		Trace.log("GameManager.showImageInView() - " + imageVO.url);
		CatUtils.trackerCreateEvent("GameManager", "showImageInView", imageVO.url, null);
		viewWork.show(bitmap, imageVO.catPosition, imageVO.catWidth, imageVO.catHeight);
		isCurrentImageLoaded = true;
		checkCloseWaitDialog();
	}
	
	public void imageStorageLoadComplete(ImageVO imageVO, Bitmap bitmap) {
		showImageInView(imageVO, bitmap);
	}
	
	/**
	 * The image is marked done and saved right away. The move to the next image waits for the
	 * answer animation's callback.
	 */
	public void answerTrue() {
		Trace.log("GameManager.answerTrue()");
		stopTimer();
		getCurrentImageVO().isComplete = true;
		incValerian(+2);
		TopView.instance.animateTrueAnswer(+2, new KrnOnComplete() {
			@Override
			public void exec() {
				if (next())
					showWaitDialog();
			}
		});
		Storage.instance.save();
	}
	
	public void answerFalse() {
		Trace.log("GameManager.answerFalse()");
		stopTimer();
		// The 9-point penalty and the timer restart happen only when the animation completes.
		TopView.instance.animateFalseAnswer(9, new KrnOnComplete() {
			@Override
			public void exec() {
				startTimer();
				incValerian(-9);
			}
		});
		Storage.instance.save();
	}
	
	public void skip() {
		// A skip costs 30, so with 25 the balance falls to -5. incValerian then sets it to 0 and
		// shows the end dialog, and next() is not called.
		if (valerian <= 10) {
			CatDialog.instance.alert(CatUtils.getString(R.string.gameManager_skip_haveNotValerian), null);
		} else {
			CatDialog.instance.showSkip(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
			    			CatUtils.trackerCreateEvent("GameManager", "skip", getCurrentImageVO().url, null);
							getCurrentImageVO().isSkipped = true;
							incValerian(-30);
							if (valerian > 0) {
								CatDialog.instance.showWait();
								next();
							}
							Storage.instance.save();
						}
					}, null
			);
		}
	}
	
	public void restart() {
		showCurrent();
	}
	
	
	public void timeOut() {
		viewWork.timeOut();
		stopTimer();
		CatDialog.instance.showRun(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Buying time costs 10 for 240 seconds, or 20 for 240*15 = 3600 seconds.
						// Spending exactly the whole balance leaves 0, so the timer stays stopped
						// behind the end dialog.
						if (valerian >= 10) {
							seconds = 240;
							incValerian(-10);
							if (valerian > 0) startTimer();
						} else {
							showValerianEnd();
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (valerian >= 20) {
							seconds = 240 * 15;
							incValerian(-20);
							if (valerian > 0) startTimer();
						} else {
							showValerianEnd();
						}
					}
				}
		);
	}
	
	public void pause() {
		timerStarted = false;
		CatDialog.instance.showPause(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resume();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.close();
					}
				}
		);
	}
	public void resume() {
		timerStarted = true;
	}

	/**
	 * The balance is reset to 0 and the game ends when it falls to 0 or below, or rises above
	 * 5000. For example, 3 - 9 = -6 becomes 0. Every change is shown and stored.
	 */
	public void incValerian(int v) {
		valerian += v;
		Trace.log("GameManager.incValerian - (valerian=" + valerian + ")");
		CatUtils.trackerCreateEvent("GameManager", "incValerian", String.valueOf(valerian), null);
		if (valerian <= 0 || valerian > 5000) {
			valerian = 0;
			showValerianEnd();
		}
		invalidateMainTextFields();		
		Storage.instance.updateValerian();
    }
	
	public void showValerianEnd() {
		Trace.log("GameManager.showValerianEnd()");
		stopTimer();
		CatDialog.instance.showValerianEnd(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.close();
					}
				}
		);
	}
    
    public void invalidateMainTextFields() {
    	// Whole minutes and seconds, e.g. 300 gives 5:00 and 3600 gives 60:00.
    	Main.instance.tvTime.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    	Main.instance.tvValerian.setText(String.valueOf(valerian));
    }
}
