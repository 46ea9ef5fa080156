/*
 * Holds one integer counter and one list of record ids for each category of a daily summary, such
 * as leads, appointments, calls, equity alerts, cases and tasks. The two lookup methods map a
 * category key string, ignoring case, to the matching counter or id list. The key is the counter's
 * field name, and the list field is that name plus "_ids". Adding a category means adding both
 * fields and a branch to each lookup chain, or the lookups will never reach it.
 */
package alraLor.bean;

import java.util.List;

public class MydayCounts {

	/**
	 * Counters start at 0, so a category that is never filled reads as zero rather than failing.
	 */
	public int new_leads = 0;
	public int walk_ins = 0;
	public int internet_leads = 0;
	public int phone_up = 0;
	public int no_response = 0;
	public int total = 0;
	public int delivered = 0;
	public int scheduled = 0;
	public int confirmed = 0;
	public int be_backs = 0;
	public int shown = 0;
	public int no_show = 0;
	public int cancelled = 0;
	public int due_today_calls = 0;
	public int past_due_calls = 0;
	public int inbound_calls = 0;
	public int outbound_calls = 0;
	public int due_equity_alerts = 0;
	public int past_due_equity_alerts = 0;
	public int new_cases = 0;
	public int closed_cases = 0;
	public int due_today_tasks = 0;
	public int past_due_tasks = 0;
	public int completed = 0;

	/**
	 * Id lists start as null, not empty, so readers must check for null before iterating. A list
	 * is not tied to its counter's value; each one is set on its own.
	 */
	public List<String> new_leads_ids = null;
	public List<String> walk_ins_ids = null;
	public List<String> internet_leads_ids = null;
	public List<String> phone_up_ids = null;
	public List<String> no_response_ids = null;
	public List<String> total_ids = null;
	public List<String> delivered_ids = null;
	public List<String> scheduled_ids = null;
	public List<String> confirmed_ids = null;
	public List<String> be_backs_ids = null;
	public List<String> shown_ids = null;
	public List<String> no_show_ids = null;
	public List<String> cancelled_ids = null;
	public List<String> due_today_calls_ids = null;
	public List<String> past_due_calls_ids = null;
	public List<String> inbound_calls_ids = null;
	public List<String> outbound_calls_ids = null;
	public List<String> due_equity_alerts_ids = null;
	public List<String> past_due_equity_alerts_ids = null;
	public List<String> new_cases_ids = null;
	public List<String> closed_cases_ids = null;
	public List<String> due_today_tasks_ids = null;
	public List<String> past_due_tasks_ids = null;
	public List<String> completed_ids = null;

	/**
	 * Scans the key names one by one and returns the first field whose name matches the key,
	 * ignoring case; for example "WALK_INS" returns walk_ins. The key must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public int getCountFromKey(String key) {
		int val = 0;
		// Each branch compares the key against one fixed name, so the chain's order has no effect
		// because no two names are equal.
		if (key.equalsIgnoreCase("new_leads")) {
			val = new_leads;
		} else if (key.equalsIgnoreCase("walk_ins")) {
			val = walk_ins;
		} else if (key.equalsIgnoreCase("internet_leads")) {
			val = internet_leads;
		} else if (key.equalsIgnoreCase("phone_up")) {
			val = phone_up;
		} else if (key.equalsIgnoreCase("no_response")) {
			val = no_response;
		} else if (key.equalsIgnoreCase("total")) {
			val = total;
		} else if (key.equalsIgnoreCase("delivered")) {
			val = delivered;
		} else if (key.equalsIgnoreCase("scheduled")) {
			val = scheduled;
		} else if (key.equalsIgnoreCase("confirmed")) {
			val = confirmed;
		} else if (key.equalsIgnoreCase("be_backs")) {
			val = be_backs;
		} else if (key.equalsIgnoreCase("shown")) {
			val = shown;
		} else if (key.equalsIgnoreCase("no_show")) {
			val = no_show;
		} else if (key.equalsIgnoreCase("cancelled")) {
			val = cancelled;
		} else if (key.equalsIgnoreCase("due_today_calls")) {
			val = due_today_calls;
		} else if (key.equalsIgnoreCase("past_due_calls")) {
			val = past_due_calls;
		} else if (key.equalsIgnoreCase("inbound_calls")) {
			val = inbound_calls;
		} else if (key.equalsIgnoreCase("outbound_calls")) {
			val = outbound_calls;
		} else if (key.equalsIgnoreCase("due_equity_alerts")) {
			val = due_equity_alerts;
		} else if (key.equalsIgnoreCase("past_due_equity_alerts")) {
			val = past_due_equity_alerts;
		} else if (key.equalsIgnoreCase("new_cases")) {
			val = new_cases;
		} else if (key.equalsIgnoreCase("closed_cases")) {
			val = closed_cases;
		} else if (key.equalsIgnoreCase("due_today_tasks")) {
			val = due_today_tasks;
		} else if (key.equalsIgnoreCase("past_due_tasks")) {
			val = past_due_tasks;
		} else if (key.equalsIgnoreCase("completed")) {
			val = completed;
		}
		// An unknown key falls through every branch and yields 0, which looks the same as a
		// category whose count is zero.
		return val;
	}

	/**
	 * Uses the same key names and matching as getCountFromKey, but returns the list reference
	 * itself, so changes the caller makes to the returned list show up in this object.
	 */
	public List<String> getIdsFromKey(String key) {
		List<String> val = null;
		if (key.equalsIgnoreCase("new_leads")) {
			val = this.new_leads_ids;
		} else if (key.equalsIgnoreCase("walk_ins")) {
			val = this.walk_ins_ids;
		} else if (key.equalsIgnoreCase("internet_leads")) {
			val = this.internet_leads_ids;
		} else if (key.equalsIgnoreCase("phone_up")) {
			val = this.phone_up_ids;
		} else if (key.equalsIgnoreCase("no_response")) {
			val = this.no_response_ids;
		} else if (key.equalsIgnoreCase("total")) {
			val = this.total_ids;
		} else if (key.equalsIgnoreCase("delivered")) {
			val = this.delivered_ids;
		} else if (key.equalsIgnoreCase("scheduled")) {
			val = this.scheduled_ids;
		} else if (key.equalsIgnoreCase("confirmed")) {
			val = this.confirmed_ids;
		} else if (key.equalsIgnoreCase("be_backs")) {
			val = this.be_backs_ids;
		} else if (key.equalsIgnoreCase("shown")) {
			val = this.shown_ids;
		} else if (key.equalsIgnoreCase("no_show")) {
			val = this.no_show_ids;
		} else if (key.equalsIgnoreCase("cancelled")) {
			val = this.cancelled_ids;
		} else if (key.equalsIgnoreCase("due_today_calls")) {
			val = this.due_today_calls_ids;
		} else if (key.equalsIgnoreCase("past_due_calls")) {
			val = this.past_due_calls_ids;
		} else if (key.equalsIgnoreCase("inbound_calls")) {
			val = this.inbound_calls_ids;
		} else if (key.equalsIgnoreCase("outbound_calls")) {
			val = this.outbound_calls_ids;
		} else if (key.equalsIgnoreCase("due_equity_alerts")) {
			val = this.due_equity_alerts_ids;
		} else if (key.equalsIgnoreCase("past_due_equity_alerts")) {
			val = this.past_due_equity_alerts_ids;
		} else if (key.equalsIgnoreCase("new_cases")) {
			val = this.new_cases_ids;
		} else if (key.equalsIgnoreCase("closed_cases")) {
			val = this.closed_cases_ids;
		} else if (key.equalsIgnoreCase("due_today_tasks")) {
			val = this.due_today_tasks_ids;
		} else if (key.equalsIgnoreCase("past_due_tasks")) {
			val = this.past_due_tasks_ids;
		} else if (key.equalsIgnoreCase("completed")) {
			val = this.completed_ids;
		}

		// Null is returned both for an unknown key and for a known key whose list was never
		// assigned; callers cannot tell these two cases apart.
		return val;
	}
}
