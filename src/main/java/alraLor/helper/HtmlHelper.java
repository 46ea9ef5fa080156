/*
 * Converts an HTML string into a styled Spanned for display.
 */
package alraLor.helper;

import android.text.Html;
import android.text.Spanned;

public class HtmlHelper {
	public static Spanned spannedString(String htmlString) {
		return Html.fromHtml(htmlString);
	}
}
