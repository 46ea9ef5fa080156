/*
 * Maps one record of the Inv_Inventory module to named fields and turns its rolus_picture value, a
 * comma-separated list of image URLs, into bitmaps. getPrimaryImage chooses one URL, downloads it
 * through ImageDownloader and keeps a 350 by 350 copy in primaryImg. getImages downloads every URL
 * into images, and getUrlOfimage only reports the chosen URL together with the record id. The two
 * bitmap fields act as caches that are not rebuilt once set, so the record's id and rolus_picture
 * must be loaded before either download method runs. getPrimaryImage and getUrlOfimage choose the
 * primary URL by the same rule.
 */
package alraLor.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import alraLor.helper.ImageDownloader;

import java.io.File;

public class Inventory extends SugarBean{
	/**
	 * Set only by getPrimaryImage; it stays null until that call succeeds, and also stays null
	 * when the record has no pictures.
	 */
	public Bitmap primaryImg=null;
	/**
	 * Set only by getImages: null means not yet loaded, an empty array means no pictures, and
	 * otherwise there is one slot per URL in rolus_picture order.
	 */
	public Bitmap[] images=null;
	public Inventory(Context con) {
		super(con);
		moduleName="Inv_Inventory";
		// Every field here gets a null option table, so Field.loadValue and Field.getKey must not
		// be called on them; each map key equals the Field's own name.
		String[][] options=null;
        fields.put("id", new Field("id","id",options,"LBL_ID",""));
        fields.put("name", new Field("name","varchar",options,"LBL_NAME",""));
        fields.put("date_entered", new Field("date_entered","datetime",options,"LBL_DATE_ENTERED",""));
        fields.put("date_modified", new Field("date_modified","datetime",options,"LBL_DATE_MODIFIED",""));
        fields.put("modified_user_id", new Field("modified_user_id","id",options,"LBL_MODIFIED_ID",""));
        fields.put("modified_by_name", new Field("modified_by_name","relate",options,"LBL_MODIFIED_NAME",""));
        fields.put("created_by", new Field("created_by","id",options,"LBL_CREATED_ID",""));
        fields.put("created_by_name", new Field("created_by_name","relate",options,"LBL_CREATED",""));
        fields.put("description", new Field("description","text",options,"LBL_DESCRIPTION",""));
        // deleted is the only field with a non-empty default, "0"; every other field starts as an
        // empty string.
        fields.put("deleted", new Field("deleted","bool",options,"LBL_DELETED","0"));
        fields.put("assigned_user_id", new Field("assigned_user_id","id",options,"LBL_ASSIGNED_TO_ID",""));
        fields.put("assigned_user_name", new Field("assigned_user_name","relate",options,"LBL_ASSIGNED_TO_NAME",""));
        fields.put("stock_number_c", new Field("stock_number_c","varchar",options,"LBL_STOCK_NUMBER",""));
        fields.put("status_c", new Field("status_c","varchar",options,"LBL_STATUS",""));
        fields.put("vehicle_type_c", new Field("vehicle_type_c","int",options,"LBL_VEHICLE_TYPE",""));
        fields.put("vehicle_category_c", new Field("vehicle_category_c","varchar",options,"LBL_VEHICLE_CATEGORY",""));
        
        fields.put("transmission_c", new Field("transmission_c","varchar",options,"LBL_TRANSMISSION",""));
        
        fields.put("engine_displacement_c", new Field("engine_displacement_c","varchar",options,"LBL_ENGINE_DISPLACEMENT",""));
        fields.put("engine_size_c", new Field("engine_size_c","varchar",options,"LBL_ENGINE_SIZE",""));
        fields.put("induction_c", new Field("induction_c","varchar",options,"LBL_INDUCTION",""));
        fields.put("drive_train_c", new Field("drive_train_c","varchar",options,"LBL_DRIVE_TRAIN",""));
        fields.put("fuel_type_c", new Field("fuel_type_c","varchar",options,"LBL_FUEL_TYPE",""));
        fields.put("fuel_economy_city_c", new Field("fuel_economy_city_c","float",options,"LBL_FUEL_ECONOMY_CITY",""));
        fields.put("fuel_economy_highway_c", new Field("fuel_economy_highway_c","float",options,"LBL_FUEL_ECONOMY_HIGHWAY",""));
        fields.put("fuel_economy_combined_c", new Field("fuel_economy_combined_c","float",options,"LBL_FUEL_ECONOMY_COMBINED",""));
        fields.put("doors_c", new Field("doors_c","int",options,"LBL_DOORS",""));
        fields.put("oem_model_code_c", new Field("oem_model_code_c","varchar",options,"LBL_OEM_MODEL_CODE",""));
        fields.put("generic_color_c", new Field("generic_color_c","varchar",options,"LBL_GENERIC_COLOR",""));
        fields.put("internet_price_c", new Field("internet_price_c","int",options,"LBL_INTERNET_PRICE",""));
        fields.put("comparison_price_c", new Field("comparison_price_c","int",options,"LBL_COMPARISON_PRICE",""));
        fields.put("certification_warrenty_c", new Field("certification_warrenty_c","int",options,"LBL_CERTIFICATION_WARRENTY",""));
        fields.put("warrenty_month_c", new Field("warrenty_month_c","int",options,"LBL_WARRENTY_MONTH",""));
        fields.put("warranty_miles_c", new Field("warranty_miles_c","int",options,"LBL_WARRANTY_MILES",""));
        fields.put("certification_number_c", new Field("certification_number_c","varchar",options,"LBL_CERTIFICATION_NUMBER",""));
        fields.put("service_contract_c", new Field("service_contract_c","varchar",options,"LBL_SERVICE_CONTRACT",""));
        fields.put("in_service_date_c", new Field("in_service_date_c","datetimecombo",options,"LBL_IN_SERVICE_DATE",""));
        fields.put("certification_date_c", new Field("certification_date_c","datetimecombo",options,"LBL_CERTIFICATION_DATE",""));
        fields.put("date_manufactured_c", new Field("date_manufactured_c","datetimecombo",options,"LBL_DATE_MANUFACTURED",""));
        fields.put("date_removed_c", new Field("date_removed_c","datetimecombo",options,"LBL_DATE_REMOVED",""));
        fields.put("super_size_photo_c", new Field("super_size_photo_c","int",options,"LBL_SUPER_SIZE_PHOTO",""));
        fields.put("addendum_details_c", new Field("addendum_details_c","text",options,"LBL_ADDENDUM_DETAILS",""));
        fields.put("department_comments_c", new Field("department_comments_c","varchar",options,"LBL_DEPARTMENT_COMMENTS",""));
        fields.put("vehicle_comments_c", new Field("vehicle_comments_c","text",options,"LBL_VEHICLE_COMMENTS",""));
        fields.put("options_c", new Field("options_c","text",options,"LBL_OPTIONS",""));
        fields.put("purchase_payment_c", new Field("purchase_payment_c","float",options,"LBL_PURCHASE_PAYMENT",""));
        fields.put("purchase_down_payment_c", new Field("purchase_down_payment_c","float",options,"LBL_PURCHASE_DOWN_PAYMENT",""));
        fields.put("purchase_term_c", new Field("purchase_term_c","int",options,"LBL_PURCHASE_TERM",""));
        fields.put("purchase_disclosure_c", new Field("purchase_disclosure_c","text",options,"LBL_PURCHASE_DISCLOSURE",""));
        fields.put("purchase_rate_c", new Field("purchase_rate_c","float",options,"LBL_PURCHASE_RATE",""));
        fields.put("lease_payment_c", new Field("lease_payment_c","float",options,"LBL_LEASE_PAYMENT",""));
        fields.put("lease_down_payment_c", new Field("lease_down_payment_c","float",options,"LBL_LEASE_DOWN_PAYMENT",""));
        fields.put("lease_term_c", new Field("lease_term_c","int",options,"LBL_LEASE_TERM",""));
        fields.put("lease_disclosure_c", new Field("lease_disclosure_c","text",options,"LBL_LEASE_DISCLOSURE",""));
        fields.put("lease_rate_c", new Field("lease_rate_c","float",options,"LBL_LEASE_RATE",""));
        fields.put("reserved1_c", new Field("reserved1_c","varchar",options,"LBL_RESERVED1",""));
        fields.put("reserved2_c", new Field("reserved2_c","varchar",options,"LBL_RESERVED2",""));
        fields.put("reserved3_c", new Field("reserved3_c","varchar",options,"LBL_RESERVED3",""));
        fields.put("reserved4_c", new Field("reserved4_c","varchar",options,"LBL_RESERVED4",""));
        fields.put("reserved5_c", new Field("reserved5_c","varchar",options,"LBL_RESERVED5",""));
        fields.put("reserved6_c", new Field("reserved6_c","varchar",options,"LBL_RESERVED6",""));
        fields.put("sales_price_c", new Field("sales_price_c","currency",options,"LBL_SALE_PRICE",""));
        fields.put("model_number_c", new Field("model_number_c","varchar",options,"LBL_MODEL_NUMBER",""));
        fields.put("bodystyle_c", new Field("bodystyle_c","varchar",options,"LBL_BODYSTYLE",""));
        fields.put("currency_id", new Field("currency_id","id",options,"LBL_CURRENCY",""));
        fields.put("dealer_id_c", new Field("dealer_id_c","varchar",options,"LBL_DEALER_ID",""));
        fields.put("exteriorcolor_c", new Field("exteriorcolor_c","varchar",options,"LBL_EXTERIORCOLOR",""));
        fields.put("interiorcolor_c", new Field("interiorcolor_c","varchar",options,"LBL_INTERIORCOLOR",""));
        
        fields.put("invoiceprice_c", new Field("invoiceprice_c","currency",options,"LBL_INVOICEPRICE",""));
        fields.put("make_c", new Field("make_c","varchar",options,"LBL_MAKE",""));
        fields.put("miles_c", new Field("miles_c","varchar",options,"LBL_MILES",""));
        fields.put("model_c", new Field("model_c","varchar",options,"LBL_MODEL",""));
        fields.put("msrp_c", new Field("msrp_c","currency",options,"LBL_MSRP",""));
        fields.put("stocktype_c", new Field("stocktype_c","varchar",options,"LBL_STOCKTYPE",""));
        fields.put("trim_c", new Field("trim_c","varchar",options,"LBL_TRIM",""));
        fields.put("vin_c", new Field("vin_c","varchar",options,"LBL_VIN",""));
        fields.put("year_c", new Field("year_c","varchar",options,"LBL_YEAR",""));
        fields.put("image_c", new Field("image_c","varchar",options,"LBL_IMAGE",""));
        fields.put("age_c", new Field("age_c","int",options,"LBL_AGE",""));
        fields.put("pricinginternet_c", new Field("pricinginternet_c","currency",options,"LBL_PRICINGINTERNET",""));
        fields.put("stockeddate_c", new Field("stockeddate_c","date",options,"LBL_STOCKEDDATE",""));
        fields.put("asking_price_c", new Field("asking_price_c","currency",options,"LBL_ASKING_PRICE",""));
        fields.put("current_cost_price_c", new Field("current_cost_price_c","currency",options,"LBL_CURRENT_COST_PRICE",""));
        fields.put("standard_features_c", new Field("standard_features_c","text",options,"LBL_STANDARD_FEATURES",""));
        fields.put("mechanical_features_c", new Field("mechanical_features_c","varchar",options,"LBL_MECHANICAL_FEATURES",""));
        fields.put("interior_features_c", new Field("interior_features_c","varchar",options,"LBL_INTERIOR_FEATURES",""));
        fields.put("safety_features_c", new Field("safety_features_c","varchar",options,"LBL_SAFETY_FEATURES",""));
        fields.put("exterior_features_c", new Field("exterior_features_c","varchar",options,"LBL_EXTERIOR_FEATURES",""));
        fields.put("after_market_options_c", new Field("after_market_options_c","text",options,"LBL_AFTER_MARKET_OPTIONS",""));
        fields.put("category_c", new Field("category_c","varchar",options,"LBL_CATEGORY",""));
        fields.put("mpg_c", new Field("mpg_c","varchar",options,"LBL_DRIVE_TRAIN",""));
        fields.put("source_c", new Field("source_c","varchar",options,"LBL_SOURCE_C",""));
        // Read by all three image methods; a blank or all-space value means the record has no
        // pictures.
        fields.put("rolus_picture", new Field("rolus_picture","text",options,"LBL_ROLUS_PICTURE",""));
	}
	/**
	 * The image is downloaded and scaled once, then cached in primaryImg. Later calls, or an empty
	 * rolus_picture, do nothing. The file is stored under AlraLor/<record id>/<last path
	 * segment of the URL>.
	 */
	public void getPrimaryImage(Activity activity) throws Exception{
		// The value is trimmed before the test, so a value made only of spaces counts as empty;
		// the constructor guarantees that rolus_picture exists in the map.
		if(primaryImg!=null || fields.get("rolus_picture").value.trim().equalsIgnoreCase("")){
			
		}else{
			// Only the whole value is trimmed, so spaces after commas stay inside the URLs, and
			// split drops trailing empty entries.
			String[] imagesURL=fields.get("rolus_picture").value.trim().split(",");
			// the primary image is the one whose file name (without extension) ends with "1c"
			int primary=0;
			for(int i=0;i<imagesURL.length;i++){
				// Each URL must contain a '.', otherwise substring(0, -1) throws. Example:
				// "a/b/car_1c.jpg" is cut to "a/b/car_1c", which ends with "1c"; if no URL
				// matches, the first one is used.
				if(imagesURL[i].substring(0,imagesURL[i].lastIndexOf('.')).endsWith("1c")){
					primary=i;
					break;
				}
			}
			// The file name is the text after the last '/', for example "car_1c.jpg". The bitmap
			// is stretched to exactly 350 by 350 pixels with filtering, so its aspect ratio is not
			// kept.
			primaryImg=Bitmap.createScaledBitmap(ImageDownloader.download(activity,imagesURL[primary],"AlraLor"+File.separator+fields.get("id").value+File.separator,imagesURL[primary].substring(imagesURL[primary].lastIndexOf('/')+1,imagesURL[primary].length())) , 350, 350, true);
		}
	}
	/**
	 * Chooses the same URL as getPrimaryImage but downloads nothing; the result is {url, record
	 * id}, or two nulls when rolus_picture is blank.
	 */
	public String[] getUrlOfimage() throws Exception{
		// Both slots start as null and stay null in the blank case.
		String[] urlID=new String[2];
		if(fields.get("rolus_picture").value.trim().equalsIgnoreCase("")){
			
		}else{
			String[] imagesURL=fields.get("rolus_picture").value.trim().split(",");
			// the primary image is the one whose file name (without extension) ends with "1c"
			int primary=0;
			for(int i=0;i<imagesURL.length;i++){
				if(imagesURL[i].substring(0,imagesURL[i].lastIndexOf('.')).endsWith("1c")){
					primary=i;
					break;
				}
			}
			
			String id=fields.get("id").value.toString();
			urlID[0]= imagesURL[primary];
			urlID[1]= id;
			
		}
		return urlID;
	}
	public void getImages(Activity activity) throws Exception{
		if(images!=null){
			
		}else{
			String value=fields.get("rolus_picture").value;
			if(value.trim().equalsIgnoreCase("")){
				// An empty array rather than null marks the blank case, so later calls return at
				// once.
				images=new Bitmap[0];
				
			}else{
				String[] imagesURL=fields.get("rolus_picture").value.trim().split(",");
				// images is assigned before the downloads, so if one download throws, the array
				// keeps null slots and later calls return without retrying.
				images=new Bitmap[imagesURL.length];
				for(int i=0;i<imagesURL.length;i++){
					// No '.' is needed in the URL here; a URL ending in '/' gives an empty file
					// name.
					images[i]=ImageDownloader.download(activity,imagesURL[i],"AlraLor"+File.separator+fields.get("id").value+File.separator,imagesURL[i].substring(imagesURL[i].lastIndexOf('/')+1,imagesURL[i].length()));
					
				}
			}
			
		}
	}
}
