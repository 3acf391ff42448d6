/*
 * Builds and shows the tip dialog in one call. The question's tip, with its comment added as a
 * paragraph, goes into a CustomWebView, and closing the dialog flushes the SpeechUnit.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;

import com.jalreza.de.R;

/**
 * The explanation of a question, over the question; a tap on it or the button closes it, and the
 * reading of it stops then.
 */
public class TipDialog extends Dialog {
	private final Question question;
	private final SpeechUnit speech;

	public TipDialog(Activity activity, Question question, SpeechUnit speech) {
		super(activity);
		this.question = question;
		this.speech = speech;
	}

	public void showTip() {
		// Must come before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_tip);
		Button closeButton = findViewById(R.id.tipCloseButton);
		closeButton.setOnClickListener(v -> dismiss());
		CustomWebView tipView = findViewById(R.id.tipWebView);
		tipView.setParentDialog(this);
		String tip = question.getTip();
		if (question.getComment() != null) {
			tip += "<p>" + question.getComment() + "</p>";
		}
		tipView.loadHtml(tip);
		// Set on dismiss, so both the button and a tap stop the reading.
		setOnDismissListener(dialog -> speech.flushSpeech());
		show();
	}
}
