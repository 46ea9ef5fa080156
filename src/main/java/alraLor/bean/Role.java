/*
 * Holds five public integer permission levels with fixed defaults.
 */
package alraLor.bean;

public class Role {
	public int access = 89;
	public int view = 90;
	public int list = 90;
	public int edit = 90;
	public int delete = 90;
}
