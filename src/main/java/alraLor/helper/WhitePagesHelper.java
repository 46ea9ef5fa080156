/*
 * Looks up a phone number over HTTP and turns each returned listing into a Contact bean.
 * phoneLookup fetches and parses the JSON response. jsonToSugarBean maps one listing's first
 * person, its address and its first phone number onto contact fields.
 */
package alraLor.helper;

import android.content.Context;

import alraLor.bean.Contact;
import alraLor.bean.SugarBean;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitePagesHelper {

	
	public static SugarBean[] phoneLookup(Context con, String phone) {
				
		// The number is appended to the query string exactly as given.
		String urlTo = "http://lookup.example/whitepages/index.php?home_phone=" + phone;
		
		SugarBean[] beans;
		
		// Any failure while connecting, reading or parsing, including a response without a
		// listings array, is logged and gives an empty array, so callers never get null.
		try {
			URL url = new URL(urlTo);
			HttpURLConnection urlConnection;
			String result;
			InputStream inputStream;
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			inputStream = urlConnection.getInputStream();
			result = UploadHelper.convertStreamToString(inputStream);
			inputStream.close();
			JSONObject jObj = new JSONObject(result);
			JSONArray jArr = jObj.getJSONArray("listings");
			beans = new SugarBean[jArr.length()];
			for(int i=0; i < jArr.length(); i++) {
				jObj = jArr.getJSONObject(i);
				beans[i] = jsonToSugarBean(con, jObj);
			}
		} catch (Exception e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			beans = new SugarBean[0];
		}
		
		return beans;
		
	}

	/**
	 * Each of the three sections has its own try, so a missing or malformed section leaves only
	 * its own fields unset while the others still fill. An empty people or phonenumbers array
	 * throws on index 0 and is handled the same way, and only the first entry of each array is
	 * used.
	 */
	private static SugarBean jsonToSugarBean(Context con, JSONObject jObj) {
	
		SugarBean contact = new Contact(con);
		
		try {	
			JSONArray jArr = jObj.getJSONArray("people");
			if(jArr != null) {
				contact.setFieldValue("first_name", jArr.getJSONObject(0).getString("firstname"));
				contact.setFieldValue("last_name", jArr.getJSONObject(0).getString("lastname"));
			}
		} catch(JSONException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
	
		try {	
			JSONObject address = jObj.getJSONObject("address");
			if(address != null) {
				contact.setFieldValue("primary_address_city", address.getString("city"));
				contact.setFieldValue("primary_address_state", address.getString("state"));
				contact.setFieldValue("primary_address_street", address.getString("fullstreet"));
				contact.setFieldValue("primary_address_postalcode", address.getString("zip"));
			}
		} catch(JSONException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}

		try {	
			JSONArray jArr = jObj.getJSONArray("phonenumbers");
			if(jArr != null) {
				contact.setFieldValue("phone_home", jArr.getJSONObject(0).getString("fullphone"));
			}
		} catch(JSONException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
		}
			
		return contact;
		
	}
	
	
}
