/*
 * Base class for CRM module records: each bean keeps its columns as Field objects in a table keyed
 * by field name. One Communicator, shared by all beans, performs every fetch, count, save and
 * relationship lookup. It is created by the first constructor or replaced by loadCom, and whether
 * it is a DBClient decides the sync behaviour. Reads pull name-value pairs and pass them to
 * setFieldValue, then fill user-name fields from the static users table. Saves call
 * updateAdditionalFields first, then send the parallel name and value arrays built from the
 * changed fields.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.communication.CommunicationFactory;
import alraLor.communication.Communicator;
import alraLor.db.DBClient;
import alraLor.helper.AlertHelper;
import alraLor.helper.DateHelper;
import alraLor.helper.HtmlHelper;
import alraLor.helper.QueryHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SugarBean {

	public String moduleName;

	/**
	 * Static, so a loadCom call or the first constructor switches the data source for every bean
	 * at once.
	 */
	protected static Communicator com = null;

	/**
	 * Keyed by field name; the order of enumeration over this table decides the column order in
	 * both requests and saves.
	 */
	public Hashtable<String, Field> fields = new Hashtable<String, Field>();
	public Boolean SyncOnSave = false;

	protected Context con = null;

	/**
	 * users[0] holds user ids and users[1] holds the matching names at the same index, as
	 * getUserFromID reads them.
	 */
	public static String[][] users = null;

	/**
	 * The communicator is built only if none exists yet, so later beans share it whatever context
	 * they are given. The SyncOnSave field is added to every bean, with "0" as its fifth argument.
	 */
	public SugarBean(Context c) {
		if (com == null) {
			com = CommunicationFactory.getCommunicator(c, false);
		}
		con = c;
		fields.put("SyncOnSave", new Field("SyncOnSave", "bool", null, "", "0"));
	}

	/**
	 * Loads preferences if needed, then fills the users table once, and only when not in live-data
	 * mode. Any failure is logged and left unrethrown, so callers continue with users possibly
	 * still null.
	 */
	public static void loadAllUsers(Context context) {
		try {
			if (!UserPreferences.loaded) {
				UserPreferences.loadPrefernces(context);
			}

			if (users == null && !UserPreferences.liveData) {
				users = new User(context).getUsersList();
			}
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
	}

	/**
	 * Replaces the shared communicator for all beans; the live flag is passed straight to the
	 * factory.
	 */
	public static void loadCom(Context context, boolean live) {
		com = CommunicationFactory.getCommunicator(context, live);
	}

	/**
	 * Requests every defined field for one id, then copies back each returned pair whose value is
	 * not null, so fields missing from the reply keep their current values.
	 */
	public void retrieve(String id) throws Exception {
		if (moduleName != null && com != null && id != null) {
			if (!moduleName.equalsIgnoreCase("Users")) {
				loadAllUsers(con);
			}
			String sel[] = new String[fields.size()];
			int count = 0;

			for (Enumeration<Field> elements = fields.elements(); elements.hasMoreElements();) {
				sel[count++] = elements.nextElement().name;
			}

			ArrayList<String[]> nameValPair = com.getEntry(moduleName, sel, id);

			for (int k = 0; k < nameValPair.size(); k++) {
				String name = nameValPair.get(k)[0];
				if (nameValPair.get(k)[1] != null) {
					setFieldValue(name, nameValPair.get(k)[1]);
				}
			}

			// Outside live-data mode, display names are resolved locally from the cached users
			// table; an id with no match gets "".
			if (!UserPreferences.liveData) {
				Field field = fields.get("assigned_user_id");
				if (field != null) {
					setFieldValue("assigned_user_name", getUserFromID(field.value));
				}
				field = fields.get("modified_user_id");
				if (field != null) {
					setFieldValue("modified_by_name", getUserFromID(field.value));
				}
				field = fields.get("created_by");
				if (field != null) {
					setFieldValue("created_by_name", getUserFromID(field.value));
				}
			}
		} else if (moduleName == null) {
			throw new Exception("Module is null");
		} else if (com == null) {
			throw new Exception("Com is null");
		} else {
			throw new Exception("Id is null");
		}
	}

	public SugarBean[] retrieveAllMyDay(String where, String orderBy, int offset, int limit) throws Exception {
		return retrieveAllBase(where, orderBy, offset, limit, true, false);
	}

	public SugarBean[] retrieveAll(String where, String orderBy, int offset, int limit) throws Exception {
		return retrieveAllBase(where, orderBy, offset, limit, false, false);
	}

	public SugarBean[] retrieveAllForSync(String where, String orderBy, int offset, int limit) throws Exception {
		return retrieveAllBase(where, orderBy, offset, limit, false, true);
	}

	/**
	 * Shared by the three list methods. MyDay chooses the kind of user filter, and sync skips both
	 * the user filter and the users-table load.
	 */
	public SugarBean[] retrieveAllBase(String where, String orderBy, int offset, int limit, boolean MyDay, boolean sync) throws Exception {
		if (moduleName != null && com != null) {

			if (!moduleName.equalsIgnoreCase("Users") && !sync) {
				loadAllUsers(con);
			}

			if (!sync) {
				where = this.appendUserWhere(where, MyDay);
			}

			String sel[] = new String[fields.size()];
			int count = 0;

			for (Enumeration<Field> elements = fields.elements(); elements.hasMoreElements();) {
				sel[count++] = elements.nextElement().name;
			}

			// Adds id as a tiebreaker so paging with offset stays stable; for example
			// "date_modified DESC" becomes "date_modified DESC, id ASC". An empty or blank orderBy
			// is passed through unchanged.
			if (orderBy != null && orderBy.trim().length() > 0) {
				orderBy = orderBy + ", id ASC";
			}

			ArrayList<ArrayList<String[]>> records = com.getEntryList(moduleName, sel, where, limit, offset, orderBy, sync);

			// A null result from the communicator ends up in the "No record Found" exception
			// below, while an empty list returns an empty array.
			if (records != null) {
				SugarBean beans[] = new SugarBean[records.size()];

				for (int index = 0; index < records.size(); index++) {
					ArrayList<String[]> record = records.get(index);
					// A fresh bean of the concrete module type holds each record, so subclass
					// fields are present before the values are copied in.
					beans[index] = getBean();
					for (int j = 0; j < record.size(); j++) {
						String name = record.get(j)[0];
						if (record.get(j)[1] != null) {
							beans[index].setFieldValue(name, record.get(j)[1]);
						}
					}

					if (!UserPreferences.liveData) {
						Field field = beans[index].fields.get("assigned_user_id");
						if (field != null) {
							beans[index].setFieldValue("assigned_user_name", getUserFromID(field.value));
						}
						field = beans[index].fields.get("modified_user_id");
						if (field != null) {
							beans[index].setFieldValue("modified_by_name", getUserFromID(field.value));
						}
						field = beans[index].fields.get("created_by");
						if (field != null) {
							beans[index].setFieldValue("created_by_name", getUserFromID(field.value));
						}
					}
				}
				return beans;
			}
		} else if (moduleName == null) {
			throw new Exception("Module is null");
		} else if (com == null) {
			throw new Exception("Com is null");
		}
		throw new Exception("No record Found");
	}

	/**
	 * Same user filtering as retrieveAllMyDay, but asks only for the count.
	 */
	public long getRecordsCountMyDay(String where) throws Exception {

		where = this.appendUserWhere(where, true);

		return com.getEntriesCount(moduleName, where, false);
	}

	public long getRecordsCount(String where, boolean sync) throws Exception {

		if (!sync) {
			where = appendUserWhere(where, false);
		}

		return com.getEntriesCount(moduleName, where, sync);
	}

	/**
	 * Outside sync, stamps the modification time and user. A bean whose id is blank is treated as
	 * new and gets its creation time, creator and deleted="0". The bean must define an id field.
	 */
	public void updateAdditionalFields(boolean performingSync) {
		if (!performingSync) {
			this.updateFieldValue("date_modified", DateHelper.getCurrentDbDateTime());
			if (UserPreferences.userID != null) {
				this.updateFieldValue("modified_user_id", UserPreferences.userID);
			}
		}
		if (this.fields.get("id").value.trim().equalsIgnoreCase("")) {
			this.updateFieldValue("date_entered", DateHelper.getCurrentDbDateTime());
			if (UserPreferences.userID != null) {
				this.updateFieldValue("created_by", UserPreferences.userID);
			}
			this.updateFieldValue("deleted", "0");
		}
	}

	/**
	 * Picks the fields to send: changed fields, every field during sync, and id in every case. Its
	 * filter matches getValueArray's exactly, so the two arrays line up index by index as long as
	 * the fields table is not changed between the calls.
	 */
	public String[] getNameArray(boolean performingSync) {
		String[] name_tmp = new String[this.fields.size()];
		int i = 0;
		for (Enumeration<Field> elements = this.fields.elements(); elements.hasMoreElements();) {
			Field field = elements.nextElement();
			if (field.updated || performingSync || field.name.equalsIgnoreCase("id")) {
				name_tmp[i] = field.name;
				i++;
			}
		}

		// The scratch array is sized for every field; this copies only the first i filled slots.
		String[] name = new String[i];
		for (int j = 0; j < i; j++) {
			name[j] = name_tmp[j];
		}

		return name;
	}

	public String[] getValueArray(boolean performingSync) {
		String[] value_tmp = new String[this.fields.size()];
		int i = 0;
		for (Enumeration<Field> elements = this.fields.elements(); elements.hasMoreElements();) {
			Field field = elements.nextElement();
			if (field.updated || performingSync || field.name.equalsIgnoreCase("id")) {
				// Enum fields that have options send their key, while other fields send the text
				// form of HtmlHelper.spannedString's result.
				if (field.type.contains("enum") && field.options != null) {
					value_tmp[i] = field.getKey();
				} else {
					value_tmp[i] = HtmlHelper.spannedString(field.value).toString();
				}
				i++;
			}
		}

		String[] value = new String[i];
		for (int j = 0; j < i; j++) {
			value[j] = value_tmp[j];
		}

		return value;
	}

	public String save(boolean performingSync) throws Exception {
		String id;
		if (com == null) {
			throw new Exception("com is null");
		}

		updateAdditionalFields(performingSync);

		// Additional fields are updated first, so the stamps are included in the name and value
		// arrays built here.
		id = com.setEntry(this.moduleName, this.getNameArray(performingSync), this.getValueArray(performingSync), isNewWithID(performingSync), performingSync);

		// "-1" from the communicator is not stored as the id; any other reply becomes the bean's
		// id.
		if (!id.equalsIgnoreCase("-1")) {
			updateFieldValue("id", id);
		}

		return id;
	}

	/**
	 * Prepares each bean the same way save does, then sends all of them in one call under this
	 * bean's module name, so every bean should belong to that module.
	 */
	public String[] saveAll(SugarBean[] beans, boolean performingSync) {
		Vector<String[]> nameLists = new Vector<String[]>();
		Vector<String[]> valueLists = new Vector<String[]>();
		boolean[] isNewWithID = new boolean[beans.length];
		for (int i = 0; i < beans.length; i++) {
			beans[i].updateAdditionalFields(performingSync);
			nameLists.add(beans[i].getNameArray(performingSync));
			valueLists.add(beans[i].getValueArray(performingSync));
			isNewWithID[i] = beans[i].isNewWithID(performingSync);
		}

		return com.setEntryList(moduleName, nameLists, valueLists, isNewWithID, performingSync);
	}

	/**
	 * Only during sync, and only for a bean with a non-empty id. With the local database it is
	 * true when no local copy with that id exists, or when date_entered compared with the last
	 * sync gives 1, and SyncOnSave is not "No" or "0". Failures are logged and give false.
	 */
	public boolean isNewWithID(boolean performingSync) {
		boolean result = false;
		SugarBean localCopy;
		if (performingSync && !this.fields.get("id").value.trim().equalsIgnoreCase("")) {
			if (com instanceof DBClient) {
				try {
					localCopy = getBean();

					localCopy.retrieve(this.fields.get("id").value.trim());

					result = (localCopy.fields.get("id").value.trim().equalsIgnoreCase("") || DateHelper.compareDates(getFieldValue("date_entered"), UserPreferences.lastSync) == 1)
							&& !this.getFieldValue("SyncOnSave").trim().equalsIgnoreCase("No") && !this.getFieldValue("SyncOnSave").trim().equalsIgnoreCase("0");
				} catch (Exception e) {
					AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
				}
			} else {
				// Otherwise SyncOnSave must be exactly "Yes" or "1", after trimming and ignoring
				// case.
				result = this.fields.get("SyncOnSave").value.trim().equalsIgnoreCase("Yes") || this.fields.get("SyncOnSave").value.trim().equalsIgnoreCase("1");
			}
		}
		return result;
	}

	public String[] getRelatedIds(String relatedModuleName) throws Exception {
		if (com == null) {
			throw new Exception("com is null");
		}
		return com.getRelationships(this.moduleName, this.fields.get("id").value, relatedModuleName);
	}

	/**
	 * Marks the field as changed so getNameArray and getValueArray include it; returns false and
	 * changes nothing if the name is not a defined field.
	 */
	public boolean updateFieldValue(String name, String value) {
		boolean updated = true;
		Field field = this.fields.get(name);
		if (field != null) {
			field.value = value;
			field.updated = true;
			this.fields.put(name, field);
		} else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Stores the option display value at index optionVal of options[1], so optionVal must be a
	 * valid index into that row.
	 */
	public boolean updateFieldValue(String name, int optionVal) {
		boolean updated = true;
		Field field = this.fields.get(name);
		if (field != null) {
			field.value = field.options[1][optionVal];
			field.updated = true;
			this.fields.put(name, field);
		} else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Loads values that come from a fetch without marking them changed, so fetched values are not
	 * sent back on save; enum fields with options go through loadValue. Unknown names are ignored.
	 */
	public void setFieldValue(String name, String value) {
		Field field = this.fields.get(name);
		if (field != null) {
			if (field.type.contains("enum") && field.options != null) {
				field.loadValue(value);
			} else {
				field.value = value;
			}
			this.fields.put(name, field);
		}
	}

	/**
	 * When either name part exists, the two are joined with a space and trimmed; otherwise the
	 * name field is used, or "" if that is absent too.
	 */
	public String getListTitle() {
		return this.fields.get("first_name") == null && this.fields.get("last_name") == null ? (this.fields.get("name") != null ? this.fields.get("name").value
				: "") : (this.fields.get("first_name").value + " " + this.fields.get("last_name").value).trim();
	}

	/**
	 * Returns the option value row; if the field or its options are missing, falls back to {"",
	 * current value}, or to {""} if the field does not exist.
	 */
	public String[] getFieldOptions(String fieldName) {
		String result[] = { "" };
		try {
			result = this.fields.get(fieldName).options[1];
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getName(), e.getMessage());
			try {
				result = new String[] { "", this.fields.get(fieldName).value };
			} catch (Exception e1) {
				AlertHelper.logError(e1.getClass().getName(), e1.getMessage());
				result = new String[] { "" };
			}
		}
		return result;
	}

	/**
	 * A missing field is caught, logged and gives ""; a field whose value is null gives null.
	 */
	public String getFieldValue(String fieldName) {
		String result = "";
		try {
			result = this.fields.get(fieldName).value;
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getName(), e.getMessage());
			result = "";
		}
		return result;
	}

	/**
	 * Maps the module name, ignoring case, to its subclass; unknown modules get a plain SugarBean
	 * with only the SyncOnSave field.
	 */
	protected SugarBean getBean() {
		return this.moduleName.equalsIgnoreCase("Opportunities") ? new Opportunity(con) : this.moduleName.equalsIgnoreCase("Meetings") ? new Appointment(con) : this.moduleName
				.equalsIgnoreCase("Calls") ? new Call(con) : this.moduleName.equalsIgnoreCase("Tasks") ? new Task(con) : this.moduleName.equalsIgnoreCase("Cases") ? new Case(con)
				: this.moduleName.equalsIgnoreCase("Inv_Inventory") ? new Inventory(con) : this.moduleName.equalsIgnoreCase("Users") ? new User(con)
						: this.moduleName.equalsIgnoreCase("Contacts") ? new Contact(con) : this.moduleName.equalsIgnoreCase("Notes") ? new Note(con)
								: this.moduleName.equalsIgnoreCase("Trd_TradeIns") ? new TradeIns(con) : this.moduleName.equalsIgnoreCase("CFM_CoBuyer") ? new CoBuyer(con)
										: this.moduleName.equalsIgnoreCase("Call_Tracking") ? new CallTracking(con) : this.moduleName.equalsIgnoreCase("cfm_documentpacket") ? new CfmDocumentPacket(con)
												: this.moduleName.equalsIgnoreCase("cfm_forms") ? new CfmForms(con) : this.moduleName.equalsIgnoreCase("campaigns") ? new Campaigns(con)
														: this.moduleName.equalsIgnoreCase("EmailTemplates") ? new EmailTemplates(con) : new SugarBean(con);
	}

	/**
	 * Linear scan comparing trimmed ids without regard to case; gives "" when no match is found or
	 * the users table has not been loaded.
	 */
	protected String getUserFromID(String id) {
		if (users != null) {
			for (int i = 0; i < users[0].length; i++) {
				if (users[0][i].trim().equalsIgnoreCase(id.trim())) {
					return users[1][i];
				}
			}
		}
		return "";
	}

	/**
	 * First resets the shared communicator to non-live, which affects every bean, then resets the
	 * flag only on the local database.
	 */
	public void resetSyncFlag() {
		SugarBean.loadCom(this.con, false);
		if (com instanceof DBClient) {
			com.resetSyncFlag(this.moduleName);
		}
	}

	public boolean usingDB() throws Exception {
		if (com == null) {
			throw new Exception("com is null");
		}
		return com instanceof DBClient;
	}

	/**
	 * Joins the caller's filter with the user filter, wrapping the caller's part in parentheses so
	 * any OR inside it stays grouped; for example "a OR b" becomes "(a OR b) AND " plus the user
	 * filter.
	 */
	protected String appendUserWhere(String where, boolean MyDay) {
		// These modules are not filtered by the assigned user
		if (!this.moduleName.equalsIgnoreCase("Inv_Inventory") && !this.moduleName.equalsIgnoreCase("Contacts") && !this.moduleName.equalsIgnoreCase("Users")
				&& !this.moduleName.equalsIgnoreCase("Notes") && !this.moduleName.equalsIgnoreCase("cfm_documentpacket") && !this.moduleName.equalsIgnoreCase("cfm_forms")) {
			String userWhere = QueryHelper.getUserWhere(con, moduleName.toLowerCase(), MyDay);
			if (where != null) {
				where = "(" + where + ") AND " + userWhere;
			} else {
				where = userWhere;
			}
		}
		return where;
	}
}
