/*
 * Shows a title-less dialog with an on-screen decimal keypad that edits its own copy of a target
 * field and mirrors each change into that target. Both key callbacks pass their code to
 * handleKeyCode, which looks the code up in keyLabels, appends or deletes, and then moves the
 * cursor to the end. The copy starts from the target's current text, so the two stay equal while
 * only this dialog edits them.
 */
package com.jalreza.de.units;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.jalreza.de.R;

/**
 * Dialog with a numeric keypad for decimal input
 *
 */
public class DecimalInputDialog extends Dialog implements
		KeyboardView.OnKeyboardActionListener, View.OnKeyListener {
	private EditText decimalInput;
	private EditText target;
	private SparseArray<String> keyLabels;

	DecimalInputDialog(Context context, EditText target) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.number_decimal_dialog);

		decimalInput = findViewById(R.id.decimalInput);
		this.target = target;
		decimalInput.setText(target.getText());

		Button backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(v -> dismissOnBack(v));

		KeyboardView keyboardView = findViewById(R.id.keyboardView);
		Keyboard keyboard = new Keyboard(context, R.layout.number_decimal_keyboard);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyListener(this);
		keyboardView.setOnKeyboardActionListener(this);

		// Only codes stored here produce text: 47 yields the comma and 48 to 57 yield the digits 0
		// to 9; any other code is ignored unless it is the delete code handled in handleKeyCode.
		keyLabels = new SparseArray<>();
		keyLabels.put(47, ",");
		keyLabels.put(48, "0");
		keyLabels.put(49, "1");
		keyLabels.put(50, "2");
		keyLabels.put(51, "3");
		keyLabels.put(52, "4");
		keyLabels.put(53, "5");
		keyLabels.put(54, "6");
		keyLabels.put(55, "7");
		keyLabels.put(56, "8");
		keyLabels.put(57, "9");
	}

	/**
	 * Dismisses the dialog when the back button is clicked
	 * 
	 * @param v the clicked view
	 */
	private void dismissOnBack(View v) {
		dismiss();
	}

	private void handleKeyCode(int keyCode) {
		String label = keyLabels.get(keyCode);
		String text = decimalInput.getText().toString();
		if (label != null) {
			// A label is appended only while the text has fewer than six characters, and a comma
			// only if none is present yet; for example "12,5" ignores a second comma but accepts
			// "3" and becomes "12,53".
			if ((!label.equals(",") || text.contains(",") != true) && text.length() < 6) {
				decimalInput.append(label);
				target.append(label);
			}
		} else if (keyCode == -5) {
			if (text.length() > 0) {
				decimalInput.setText(text.substring(0, text.length() - 1));
				// On delete the whole shortened text is copied into the target rather than
				// trimming it separately, which also brings the target back in line if the two had
				// differed.
				target.setText(decimalInput.getText().toString());
			}
		}
		decimalInput.setSelection(decimalInput.getText().toString().length());
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		handleKeyCode(primaryCode);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		handleKeyCode(keyCode);
		// Returning false leaves the event unconsumed, so the view may still handle the key after
		// it has been applied here.
		return false;
	}

	// Unused Listeners
	@Override
	public void onPress(int primaryCode) {}

	@Override
	public void onRelease(int primaryCode) {}

	@Override
	public void onText(CharSequence text) {}

	@Override
	public void swipeDown() {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeUp() {}
}
