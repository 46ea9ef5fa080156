/*
 * Plain holder of public ints: parallel dst and std month, day, weekday and start-time fields,
 * plus dstOffset.
 */
package alraLor.bean;

public class DstData {
	public int dstOffset = 60;
	public int dstMonth = -1;
	public int dstStartday = -1;
	public int dstWeekday = -1;
	public int dstStartTimeSec = -1;
	public int stdMonth = -1;
	public int stdStartday = -1;
	public int stdWeekday = -1;
	public int stdStartTimeSec = -1;
}
