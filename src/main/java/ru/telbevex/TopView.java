/*
 * Top bar of the main screen, reachable through the static instance set when the layout inflates
 * it. Its two public calls show a green "+n" or a red "-n", fade it out over 1.5 seconds, and then
 * run the caller's callback.
 */
package ru.telbevex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import kernel.intf.KrnOnComplete;

/**
 * Верхняя панель главного экрана: время, валерьянка, прогресс и анимация изменения валерьянки
 */
public class TopView extends LinearLayout {
	public static TopView instance;
	
	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
	}
	
	/**
	 * After a found cat the tests see "+2" here.
	 */
	public void animateTrueAnswer(int value, KrnOnComplete onComplete) {
		animateAnswer("+" + value, Color.GREEN, onComplete);
	}
	
	public void animateFalseAnswer(int value, KrnOnComplete onComplete) {
		animateAnswer("-" + value, Color.RED, onComplete);
	}
	
	/** показывает текст изменения и плавно его гасит, по окончании вызывает onComplete */
	private void animateAnswer(String text, int color, final KrnOnComplete onComplete) {
		// Opacity and visibility are reset on every call, so a new answer starts fully shown even
		// if an earlier fade ended at alpha 0.
		final TextView tvAnswer = (TextView) findViewById(R.id.topView_tvAnswer);
		tvAnswer.setText(text);
		tvAnswer.setTextColor(color);
		tvAnswer.setAlpha(1);
		tvAnswer.setVisibility(VISIBLE);
		tvAnswer.animate().alpha(0).setDuration(1500).withEndAction(new Runnable() {
			@Override
			public void run() {
				tvAnswer.setVisibility(INVISIBLE);
				// onComplete runs only after the fade; the tests see a wrong answer's total stay
				// at 30 until this point and then become 21.
				onComplete.exec();
			}
		});
	}
}
