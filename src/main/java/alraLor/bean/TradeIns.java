/*
 * Defines the field set of a trade-in record as a list of Field entries in the inherited fields
 * map, covering the vehicle, its appraisal values and its links to other records. It has no
 * methods of its own: reading, saving and value updates all go through the SugarBean members that
 * work on this map. The map keys double as the field names passed to each Field, so a field is
 * looked up by the same string it is declared with.
 */
package alraLor.bean;

import android.content.Context;

/**
 *	Bean class for trade-ins
 *
 */
public class TradeIns extends SugarBean {

	/**
	 * The constructor must set moduleName and fill every field before the bean is used, because
	 * inherited operations work only on the keys placed here.
	 */
	public TradeIns(Context context) {
		super(context);
		
		// module name
		moduleName = "Trd_TradeIns";
		
		// initialize fields - name, type, options, label, value
		fields.put("id", new Field("id", "id", null, "LBL_ID", ""));		
		fields.put("name", new Field("name", "varchar", null, "LBL_NAME", ""));		
		fields.put("date_entered", new Field("date_entered", "datetime", null, "LBL_DATE_ENTERED", ""));
		fields.put("date_modified", new Field("date_modified", "datetime", null, "LBL_DATE_MODIFIED", ""));
		fields.put("modified_user_id", new Field("modified_user_id", "id", null, "LBL_MODIFIED_ID", ""));
		fields.put("modified_by_name", new Field("modified_by_name", "relate", null, "LBL_MODIFIED_NAME", ""));
		fields.put("created_by", new Field("created_by", "id", null, "LBL_CREATED_ID", ""));
		fields.put("created_by_name", new Field("created_by_name", "relate", null, "LBL_CREATED", ""));
		fields.put("description", new Field("description", "text", null, "LBL_DESCRIPTION", ""));
		fields.put("deleted", new Field("deleted", "bool", null, "LBL_DELETED", "0"));
		fields.put("assigned_user_id", new Field("assigned_user_id", "id", null, "LBL_ASSIGNED_TO_ID", ""));
		fields.put("assigned_user_name", new Field("assigned_user_name", "relate", null, "LBL_ASSIGNED_TO_NAME", ""));
		// appraised_by_c is a multienum with no options array and an empty label, so no choices
		// are defined for it in this class.
		fields.put("appraised_by_c", new Field("appraised_by_c", "multienum", null, "", ""));
		fields.put("acv_c", new Field("acv_c", "varchar", null, "LBL_ACV", ""));
		// The blkbk_ and nada_ currency fields each hold one appraisal figure, split by retail or
		// wholesale and by a condition grade, with each grade taken from its field name.
		fields.put("blkbk_retail_average_c", new Field("blkbk_retail_average_c", "currency", null, "LBL_BLKBK_RETAIL_AVERAGE", ""));
		fields.put("blkbk_retail_rough_c", new Field("blkbk_retail_rough_c", "currency", null, "LBL_BLKBK_RETAIL_ROUGH", ""));
		fields.put("blkbk_retail_xtraclean_c", new Field("blkbk_retail_xtraclean_c", "currency", null, "LBL_BLKBK_RETAIL_XTRACLEAN", ""));
		fields.put("blkbk_whole_average_c", new Field("blkbk_whole_average_c", "currency", null, "LBL_BLKBK_WHOLE_AVERAGE", ""));
		fields.put("blkbk_whole_clean_c", new Field("blkbk_whole_clean_c", "currency", null, "LBL_BLKBK_WHOLE_CLEAN", ""));
		fields.put("blkbk_whole_rough_c", new Field("blkbk_whole_rough_c", "currency", null, "LBL_BLKBK_WHOLE_ROUGH", ""));
		fields.put("blkbk_whole_xclean_c", new Field("blkbk_whole_xclean_c", "currency", null, "LBL_BLKBK_WHOLE_XCLEAN", ""));
		fields.put("bodystyle_c", new Field("bodystyle_c", "varchar", null, "LBL_BODYSTYLE", ""));
		// currency_id is an id field stored alongside the currency amounts in this record.
		fields.put("currency_id", new Field("currency_id", "id", null, "LBL_CURRENCY", ""));
		fields.put("blkbk_retail_clean_c", new Field("blkbk_retail_clean_c", "currency", null, "LBL_BLKBK_RETAIL_CLEAN", ""));
		fields.put("exteriorcolor_c", new Field("exteriorcolor_c", "varchar", null, "LBL_EXTERIORCOLOR", ""));
		fields.put("interiorcolor_c", new Field("interiorcolor_c", "varchar", null, "LBL_INTERIORCOLOR", ""));
		fields.put("make_c", new Field("make_c", "varchar", null, "LBL_MAKE", ""));
		// mileage_c is the only int field; it still starts as an empty string like the others, so
		// code that reads it should not assume a number is present.
		fields.put("mileage_c", new Field("mileage_c", "int", null, "LBL_MILEAGE", ""));
		fields.put("model_c", new Field("model_c", "varchar", null, "LBL_MODEL", ""));
		fields.put("nada_retail_average_c", new Field("nada_retail_average_c", "currency", null, "LBL_NADA_RETAIL_AVERAGE", ""));
		fields.put("nada_retail_clean_c", new Field("nada_retail_clean_c", "currency", null, "LBL_NADA_RETAIL_CLEAN", ""));
		fields.put("nada_retail_rough_c", new Field("nada_retail_rough_c", "currency", null, "LBL_NADA_RETAIL_ROUGH", ""));
		fields.put("nada_retail_xtraclean_c", new Field("nada_retail_xtraclean_c", "currency", null, "LBL_NADA_RETAIL_XTRACLEAN", ""));
		fields.put("nada_whole_average_c", new Field("nada_whole_average_c", "currency", null, "LBL_NADA_WHOLE_AVERAGE", ""));
		fields.put("nada_whole_clean_c", new Field("nada_whole_clean_c", "currency", null, "LBL_NADA_WHOLE_CLEAN", ""));
		fields.put("nada_whole_rough_c", new Field("nada_whole_rough_c", "currency", null, "LBL_NADA_WHOLE_ROUGH", ""));
		fields.put("nada_whole_xtraclean_c", new Field("nada_whole_xtraclean_c", "currency", null, "LBL_NADA_WHOLE_XTRACLEAN", ""));
		fields.put("payoff_c", new Field("payoff_c", "currency", null, "LBL_PAYOFF", ""));
		fields.put("trim_c", new Field("trim_c", "varchar", null, "LBL_TRIM", ""));
		// vehiclecondition_c is an enum but, unlike the enums in Task, it is given a null options
		// array, so any choices have to come from somewhere other than this class.
		fields.put("vehiclecondition_c", new Field("vehiclecondition_c", "enum", null, "LBL_VEHICLECONDITION", ""));
		fields.put("vin_c", new Field("vin_c", "varchar", null, "LBL_VIN", ""));
		fields.put("year_c", new Field("year_c", "varchar", null, "LBL_YEAR", ""));
		// contact_id_c and opportunity_id_c hold record ids but are typed varchar, not id.
		fields.put("contact_id_c", new Field("contact_id_c", "varchar", null, "LBL_CONTACT_ID", ""));
		fields.put("opportunity_id_c", new Field("opportunity_id_c", "varchar", null, "LBL_OPPORTUNITY_ID", ""));
		// inv_inventory_id_c holds the linked inventory record id, and stock_number_c is a relate
		// field shown with that link.
		fields.put("inv_inventory_id_c", new Field("inv_inventory_id_c", "id", null, "LBL_LIST_RELATED_TO", ""));
		fields.put("stock_number_c", new Field("stock_number_c", "relate", null, "LBL_STOCK_NUMBER", ""));
		fields.put("value_c", new Field("value_c", "float", null, "LBL_value_c", ""));
		// images_c has an empty type and an empty label, so any code that branches on the field
		// type or label sees empty strings here.
		fields.put("images_c", new Field("images_c", "", null, "", ""));
		
	}
}
