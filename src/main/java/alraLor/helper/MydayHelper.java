/*
 * Parses the My Day counts XML held in UserPreferences.myday_counts into a shared static
 * MydayCounts, and builds SQL id filters from it. parseMydayCounts replaces myDayCounts with a
 * fresh object and fills in a count and an id list for each recognised element. generateWhere
 * returns an empty string until that has run; after that it looks up an id list by key and turns
 * it into an IN clause.
 */
package alraLor.helper;

import alraLor.bean.MydayCounts;
import alraLor.bean.UserPreferences;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MydayHelper {

	/**
	 * Null until parseMydayCounts gets past reading the document; generateWhere treats null as
	 * having no ids.
	 */
	public static MydayCounts myDayCounts = null;
	public static String currCount = "(0)";
		
	/**
	 * Any exception not caught by the inner blocks is swallowed here; if it happens after the
	 * fresh MydayCounts is assigned, the partly filled object stays in place.
	 */
	public static void parseMydayCounts() {
		try {
			Document doc = XmlHelper.getXMLDocument(UserPreferences.myday_counts);
			// Shape read here: the root's children are modules and each module's children are
			// count elements. Each count element's first child wraps the number text, and its last
			// child holds one child per id whose text is the id.
			NodeList modules = doc.getDocumentElement().getChildNodes();
			
			myDayCounts = new MydayCounts();
			
			for (int i = 0; i < modules.getLength(); i++) {
				Node module = modules.item(i);
				String moduleName = module.getNodeName();
				NodeList counts = module.getChildNodes();
				for (int j = 0; j < counts.getLength(); j++) {
					Node count = counts.item(j);
					String nodeName = count.getNodeName();
					// -1 marks a count whose number could not be read, and such a count is skipped
					// entirely below.
					int countValue = -1;
					try {
						// Surrounding whitespace is trimmed, so " 3 " gives 3; non-numeric text
						// throws NumberFormatException, which is logged.
						countValue = Integer.parseInt(count.getFirstChild().getFirstChild().getNodeValue().trim()); 
					}
					catch (Exception e) {
						AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());						
					}
					Node ids = count.getLastChild();
					NodeList idList = ids.getChildNodes();
					List<String> countIdsList = new ArrayList<String>();
					for (int k = 0; k < idList.getLength(); k++) {
						Node id = idList.item(k);
						try {
							// An id element with no text child is logged and left out of the list.
							countIdsList.add(id.getFirstChild().getNodeValue());
						}
						catch (Exception e) {
							AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());							
						}
					}
					// Names match case-insensitively, only the first matching branch runs, unknown
					// names are ignored, and a repeated name overwrites the earlier values.
					// due_today and past_due are stored only under module Calls or Tasks. For
					// example, due_today with value 3 and ids a and b under Tasks sets
					// due_today_tasks to 3 and due_today_tasks_ids to [a, b], while the same
					// element under any other module is dropped.
					if (countValue != -1) {
						if (nodeName.equalsIgnoreCase("new_leads")) {
							myDayCounts.new_leads = countValue;
							myDayCounts.new_leads_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("walk_ins")) {
							myDayCounts.walk_ins = countValue;
							myDayCounts.walk_ins_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("internet_leads")) {
							myDayCounts.internet_leads = countValue;
							myDayCounts.internet_leads_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("phone_up")) {
							myDayCounts.phone_up = countValue;
							myDayCounts.phone_up_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("no_response")) {
							myDayCounts.no_response = countValue;
							myDayCounts.no_response_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("total")) {
							myDayCounts.total = countValue;
							myDayCounts.total_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("delivered")) {
							myDayCounts.delivered = countValue;
							myDayCounts.delivered_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("scheduled")) {
							myDayCounts.scheduled = countValue;
							myDayCounts.scheduled_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("confirmed")) {
							myDayCounts.confirmed = countValue;
							myDayCounts.confirmed_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("be_backs")) {
							myDayCounts.be_backs = countValue;
							myDayCounts.be_backs_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("shown")) {
							myDayCounts.shown = countValue;
							myDayCounts.shown_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("no_show")) {
							myDayCounts.no_show = countValue;
							myDayCounts.no_show_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("cancelled")) {
							myDayCounts.cancelled = countValue;
							myDayCounts.cancelled_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("due_today") && moduleName.equalsIgnoreCase("Calls")) {
							myDayCounts.due_today_calls = countValue;
							myDayCounts.due_today_calls_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("past_due") && moduleName.equalsIgnoreCase("Calls")) {
							myDayCounts.past_due_calls = countValue;
							myDayCounts.past_due_calls_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("inbound_calls")) {
							myDayCounts.inbound_calls = countValue;
							myDayCounts.inbound_calls_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("outbound_calls")) {
							myDayCounts.outbound_calls = countValue;
							myDayCounts.outbound_calls_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("due_equity_alerts")) {
							myDayCounts.due_equity_alerts = countValue;
							myDayCounts.due_equity_alerts_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("past_due_equity_alerts")) {
							myDayCounts.past_due_equity_alerts = countValue;
							myDayCounts.past_due_equity_alerts_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("new_cases")) {
							myDayCounts.new_cases = countValue;
							myDayCounts.new_cases_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("closed_cases")) {
							myDayCounts.closed_cases = countValue;
							myDayCounts.closed_cases_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("due_today") && moduleName.equalsIgnoreCase("Tasks")) {
							myDayCounts.due_today_tasks = countValue;
							myDayCounts.due_today_tasks_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("past_due") && moduleName.equalsIgnoreCase("Tasks")) {
							myDayCounts.past_due_tasks = countValue;
							myDayCounts.past_due_tasks_ids = countIdsList;
						}
						else if (nodeName.equalsIgnoreCase("completed")) {
							myDayCounts.completed = countValue;
							myDayCounts.completed_ids = countIdsList;
						}
					}

					
				}
			}
			AlertHelper.logError("Myday Counts", "All Counts and IDs retrieved.");			
		}
		catch(Exception e) {

		} 
		
	}
	
	/**
	 * Example: if the key's ids are [a, b] and the module is Leads, the result is "leads.id IN
	 * ('a', 'b')". Each id is passed through sqlEscapeString, which wraps it in single quotes and
	 * doubles any quotes inside it. The result is "" when counts are unparsed, when the key gives
	 * a null list, or when the list is empty.
	 */
	public static String generateWhere(String key, String module) {
		String where = "";
		List<String> ids;
		if (myDayCounts == null) {
			return where;
		} else {
			ids = myDayCounts.getIdsFromKey(key);
			if (ids != null) {
				for(int i = 0; i < ids.size(); i++) {
					if (i > 0) {
						where += ", ";
					}
					where += DatabaseUtils.sqlEscapeString(String.valueOf(ids.get(i)));
				}
				if (ids.size() > 0) {
					where = module.toLowerCase() + ".id IN (" + where + ")";
				}
			}
		}
		
		return where;
	}
	
}
