/*
 * Defines the email template record and fetches or counts templates through a SOAP client that
 * logs in anew on each call. retrieveAllBase logs in, narrows the where clause to the current
 * user's scope unless filters are ignored, and asks for the declared field names one page at a
 * time. It then turns each returned row of name/value pairs into a new bean. getRecordsCount
 * applies the same narrowing and asks the server for a total. A failed login gives an empty array
 * or zero rather than an exception.
 */
package alraLor.bean;

import android.content.Context;

import alraLor.soap.SOAPClient;

import java.util.ArrayList;
import java.util.Enumeration;

public class EmailTemplates extends SugarBean{
	public static String NO_TEMPLATE_ID = "007";
	public static String EMAIL_BCC = "test1@crm-mail.example";
	/**
	 * Only the names registered here are requested from the server, because retrieveAllBase builds
	 * its select list from the fields map.
	 */
	public EmailTemplates(Context con) {
		super(con);
		moduleName="EmailTemplates";
		String[][] options=null;
		fields.put("id", new Field("id","id",options,"LBL_ID",""));
        fields.put("subject", new Field("subject","varchar",options,"LBL_DOCUMENT_NAME",""));
        
        fields.put("name", new Field("name","varchar",options,"LBL_OPPORTUNITY_NAME",""));
        
        fields.put("body_html", new Field("body_html","varchar",options,"LBL_DATE_MODIFIED",""));
        
        fields.put("stop_the_clock_c", new Field("stop_the_clock_c","varchar",options,"LBL_MODIFIED_ID",""));
        fields.put("autoresponder_c", new Field("autoresponder_c","varchar",options,"LBL_CREATED_ID",""));
        fields.put("template_type_c", new Field("template_type_c","varchar",options,"LBL_DESCRIPTION",""));
	}
	@Override
	public SugarBean[] retrieveAllBase(String where, String orderBy, int offset,int maxRecords,boolean myDay, boolean ignoreFilters) throws Exception {
		SOAPClient com=new SOAPClient(UserPreferences.url);
		// Login must return 1; any other result gives an empty array.
		if(com.login(UserPreferences.userName, UserPreferences.password)==1){
			if (moduleName != null && com!=null) {
				if(!moduleName.equalsIgnoreCase("Users") && !ignoreFilters)
					loadAllUsers(con);
				
				if(!ignoreFilters)
					where=appendUserWhere(where,myDay);
				
				String[] fieldList=new String[fields.size()];
				int i=0;
				for(Enumeration<Field> em=this.fields.elements();em.hasMoreElements();)
					fieldList[i++]=em.nextElement().name;
				
				// id becomes a second sort key so rows with equal sort values keep one order
				// across page requests; a blank orderBy stays blank.
				if(orderBy!=null && orderBy.trim().length()>0)
					orderBy+=", id ASC";
				
				ArrayList<ArrayList<String[]>> records=new ArrayList<ArrayList<String[]>>();
				// fetch records page by page up to maxRecords
				int recordsPerPage=20;
				// Example: offset 0 and maxRecords 50 request pages at 0, 20 and 40, each asking
				// for 20 rows; an offset already at or past maxRecords sends no request and yields
				// an empty array.
				while(true){
					if(offset>=maxRecords)
						break;
					records.addAll(com.getEntryList(moduleName,fieldList,where,recordsPerPage,offset,orderBy,ignoreFilters));
					offset+=recordsPerPage;
				}
				
				if (records != null) {
					SugarBean list[] = new SugarBean[records.size()];
					for (int c = 0; c < records.size(); c++) {
						ArrayList<String[]> record = records.get(c);
						list[c] = this.getBean();
						for (int j = 0; j < record.size(); j++) {
							String name=record.get(j)[0];
							// A null value is skipped, so that field keeps its default.
							if(record.get(j)[1]!=null)
								list[c].setFieldValue(name, record.get(j)[1]);
						}
						
						// A lookup is skipped when the bean has no such id field, because
						// fields.get returns null for it.
						if(!UserPreferences.liveData){
							Field usrField=list[c].fields.get("assigned_user_id");
							if(usrField!=null)
								list[c].setFieldValue("assigned_user_name",getUserFromID(usrField.value));
							usrField=list[c].fields.get("modified_user_id");
							if(usrField!=null)
								list[c].setFieldValue("modified_by_name",getUserFromID(usrField.value));
							usrField=list[c].fields.get("created_by");
							if(usrField!=null)
								list[c].setFieldValue("created_by_name",getUserFromID(usrField.value));
						}
					}
					return list;
				}
			}else{
				if(moduleName==null)
					throw new Exception("Module is null");
				if(com==null)
					throw new Exception("Com is null");
			}
			throw new Exception("No record Found");
		}else
			return new SugarBean[0];
	}
	@Override
	public long getRecordsCount(String cond,boolean ignoreFilters) throws Exception {
		SOAPClient com=new SOAPClient(UserPreferences.url);
		if(com.login(UserPreferences.userName, UserPreferences.password)!=1)
			return 0;
		
		// The narrowing is the same as in retrieveAllBase, with myDay always false.
		if(!ignoreFilters)
			cond=appendUserWhere(cond,false);
		return com.getEntriesCount(moduleName,cond,ignoreFilters);
	}
}
