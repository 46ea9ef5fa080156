package alraLor.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Phone number helpers: US number mask while typing, digits only, and dialing.
 */
public class PhoneHelper {

	// US number mask, every '_' takes one digit. Places not yet typed stay '_', which the
	// phone search turns into the SQL wildcard.
	private static final String PHONE_MASK = "(___) ___-____";
	private static final int MAX_DIGITS = 10;

	/**
	 * Attaches a watcher that keeps the text of the box in the form "(555) 12_-____".
	 * The result of formatting a formatted text is the same text, so attaching it again to the
	 * same box does no harm.
	 * @param editText phone field
	 */
	public static void setTextChangeListener(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

			private boolean formatting = false;
			private boolean deleting = false;
			private int changeStart = 0;
			private int digitsBefore = 0;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (formatting) {
					return;
				}
				deleting = count > 0 && after == 0;
				changeStart = start;
				digitsBefore = removeCharacher(s.toString()).length();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (formatting) {
					return;
				}
				String text = s.toString();
				String digits = removeCharacher(text);
				// Deleting only a mask character ('_', '(', ')', ' ', '-') removes the digit in front of it
				if (deleting && digits.length() == digitsBefore) {
					int before = removeCharacher(text.substring(0, Math.min(changeStart, text.length()))).length();
					if (before > 0) {
						digits = digits.substring(0, before - 1) + digits.substring(before);
					}
				}
				if (digits.length() > MAX_DIGITS) {
					digits = digits.substring(0, MAX_DIGITS);
				}

				String formatted = "";
				int cursor = 0;
				if (digits.length() > 0) {
					StringBuilder sb = new StringBuilder();
					int used = 0;
					for (int i = 0; i < PHONE_MASK.length(); i++) {
						char c = PHONE_MASK.charAt(i);
						if (c == '_' && used < digits.length()) {
							sb.append(digits.charAt(used++));
							cursor = i + 1;
						} else {
							sb.append(c);
						}
					}
					formatted = sb.toString();
				}

				if (!formatted.equals(text)) {
					formatting = true;
					s.replace(0, s.length(), formatted);
					formatting = false;
				}
				// The cursor goes after the last typed digit
				if (cursor <= s.length()) {
					Selection.setSelection(s, cursor);
				}
			}
		});
	}

	/**
	 * @param phone phone text with formatting or wildcard characters
	 * @return only the digits of the text
	 */
	public static String removeCharacher(String phone) {
		return phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Opens the phone dialer with the number filled in.
	 * @param act calling screen
	 * @param number phone number as stored
	 */
	public static void generateCall(Activity act, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		act.startActivity(intent);
	}
}
