/*
 * Distinct integer request codes, one for each request kind; no constant uses 1.
 */
package alraLor.helper;

public class StartActivityForResultHelper {

	public static final int NORMAL = 0;
	public static final int EDIT_DESCRIPTION = 2;
	public static final int GET_LOCATION = 3;
	public static final int SELECT_IMAGE = 4;
	public static final int REGISTER_CONTACT = 5;
	public static final int CAPTURE_IMAGE = 6;
}
