-- Local database of the app: one table per bean, named after the bean's moduleName in lower case,
-- with a TEXT column for every field the bean declares (DBClient selects and writes them all, relate
-- names and SyncOnSave included), plus deleted, and the opportunity link tables. The CRM server
-- stand-in (stubs/crm_server.py) builds its store from this file too.

CREATE TABLE opportunities (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, opportunity_type TEXT, account_name TEXT, campaign_id TEXT,
	campaign_name TEXT, lead_source TEXT, amount TEXT, amount_usdollar TEXT, currency_id TEXT, currency_name TEXT,
	currency_symbol TEXT, date_closed TEXT, next_step TEXT, sales_stage TEXT, probability TEXT, account_manger TEXT,
	birthdate TEXT, amount_c TEXT, bodystyle_c TEXT, campaign_c TEXT, campaign_id_c TEXT, comments_c TEXT,
	conditionstocktype_c TEXT, contact_id_c TEXT, contact_id1_c TEXT, contact_id2_c TEXT, contact_id3_c TEXT,
	contact_id4_c TEXT, contactname_c TEXT, contacttype_c TEXT, currency_c TEXT, date_entered_c TEXT, delta_c TEXT,
	doors_c TEXT, email_c TEXT, exteriorcolor_c TEXT, financebalance_c TEXT, financebalancecurrency_c TEXT,
	financemethod_c TEXT, financetype_c TEXT, firstname_c TEXT, imagetag_c TEXT, imagetagalttext_c TEXT,
	imagetagheight_c TEXT, imagetagwidth_c TEXT, importid_c TEXT, interest_c TEXT, interiorcolor_c TEXT,
	inv_inventory_id_c TEXT, lastname_c TEXT, make_c TEXT, manufacturercode_c TEXT, mileage_c TEXT,
	mileagereadingdate_c TEXT, model_c TEXT, mpd_c TEXT, name_c TEXT, odometer_c TEXT, odometerstatus_c TEXT,
	odometerunits_c TEXT, opportunity_type_c TEXT, opportunity_type2_c TEXT, optionname_c TEXT, phonehome_c TEXT,
	phonemobile_c TEXT, phonework_c TEXT, preference_c TEXT, price_c TEXT, pricecomments_c TEXT, pricetype_c TEXT,
	proofdate_c TEXT, proofedby_c TEXT, prospectid_c TEXT, purchase_date_c TEXT, rawmake_c TEXT, rawmodel_c TEXT,
	reasonlost_c TEXT, relativeto_c TEXT, salesstage_c TEXT, source_c TEXT, status_c TEXT, stock_c TEXT,
	test_c TEXT, transmission_c TEXT, trim_c TEXT, updateid_c TEXT, vehicletype_c TEXT, vin_c TEXT,
	weighting_c TEXT, yearmanufactured_c TEXT, msrp_c TEXT, invoice_price_c TEXT, internet_price_c TEXT,
	backend_gross_c TEXT, frontend_gross_c TEXT, financeterm_c TEXT, loanmaturitydate_c TEXT,
	name_popup_text_c TEXT, last_activity_text_c TEXT, maturity_date_c TEXT, response_time_c TEXT, la_c TEXT,
	time_followup_c TEXT, finance_source_c TEXT, payment_c TEXT, rate_c TEXT, residual_c TEXT, loantype_c TEXT,
	contact_address_postalcode_c TEXT, contact_address_state_c TEXT, contact_address_city_c TEXT,
	contact_address_c TEXT, internet_lead_viewed_c TEXT, case_outcome_c TEXT, lead_category_c TEXT,
	lead_sub_type_c TEXT, lead_classification_c TEXT, lead_type_c TEXT, service_preferred_date_time_c TEXT,
	preferred_appt_date_time_c TEXT, requested_service_c TEXT, oil_life_prediction_c TEXT,
	next_est_oil_change_date_time_c TEXT, oil_life_reading_percentage_c TEXT, recall_campaign_number_c TEXT,
	recall_number_description_c TEXT, tire_pressure_reading_right_front_c TEXT,
	tire_pressure_reading_left_front_c TEXT, tire_pressure_reading_right_rear_c TEXT,
	tire_pressure_reading_left_rear_c TEXT, part_number_c TEXT, part_description_c TEXT,
	parts_customer_account_number_c TEXT, parts_stock_number_c TEXT, message_type_code_c TEXT,
	contract_start_date_c TEXT, contract_end_date_c TEXT, contract_term_c TEXT, optin_optout_c TEXT,
	privacy_disclaimers_c TEXT, vehicle_code_c TEXT, mfr_lead_score_c TEXT, source_code_c TEXT,
	source_code_description_c TEXT, payment_amount_c TEXT, warranty_notes_c TEXT, current_mileage_c TEXT,
	repair_order_number_c TEXT, additional_vehicle_1_c TEXT, additional_vehicle_2_c TEXT,
	additional_vehicle_3_c TEXT, additional_vehicle_4_c TEXT, additional_service_request_c TEXT,
	additional_parts_request_c TEXT, opportunity_type_man_c TEXT, service_sales_stage_c TEXT,
	response_time_text_c TEXT, promised_ship_date_c TEXT, lead_status_c TEXT, relationship_type_code_c TEXT,
	message_category_c TEXT, partner_id_c TEXT, response_status_c TEXT, message_type_c TEXT, deal_number_c TEXT,
	priority_c TEXT, companyname_c TEXT, commission_c TEXT, quote_price_c TEXT, offer_price_c TEXT,
	skate_alert_c TEXT, customer_type_c TEXT, service_type_c TEXT, salesperson_c TEXT, finance_c TEXT, esp_c TEXT,
	gap_c TEXT, pp_c TEXT, ins_c TEXT, custom_c TEXT, vsc_c TEXT, additional_maintenance_c TEXT, SyncOnSave TEXT
);

CREATE TABLE contacts (
	id TEXT PRIMARY KEY, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, modified_by_name TEXT,
	created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT, assigned_user_id TEXT,
	assigned_user_name TEXT, salutation TEXT, first_name TEXT, last_name TEXT, primary_address_street TEXT,
	primary_address_city TEXT, primary_address_state TEXT, primary_address_postalcode TEXT,
	primary_address_country TEXT, phone_home TEXT, phone_work TEXT, phone_mobile TEXT, email1 TEXT,
	s_dl_photo_path_c TEXT, SyncOnSave TEXT
);

CREATE TABLE cfm_cobuyer (
	id TEXT PRIMARY KEY, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, modified_by_name TEXT,
	created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT, assigned_user_id TEXT,
	assigned_user_name TEXT, salutation TEXT, first_name TEXT, last_name TEXT, title TEXT, department TEXT,
	do_not_call TEXT, phone_home TEXT, phone_mobile TEXT, phone_work TEXT, phone_other TEXT, phone_fax TEXT,
	email1 TEXT, email2 TEXT, primary_address_street TEXT, primary_address_city TEXT, primary_address_state TEXT,
	primary_address_postalcode TEXT, primary_address_country TEXT, alt_address_street TEXT, alt_address_city TEXT,
	alt_address_state TEXT, alt_address_postalcode TEXT, alt_address_country TEXT, assistant TEXT,
	assistant_phone TEXT, license_number TEXT, contact_id_c TEXT, contact_name TEXT, license_number_c TEXT,
	s_dl_photo_base64_c TEXT, s_dl_photo_path_c TEXT, businessname_c TEXT, middlename_c TEXT, contacttype_c TEXT,
	birthdate_c TEXT, SyncOnSave TEXT
);

CREATE TABLE trd_tradeins (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, appraised_by_c TEXT, acv_c TEXT, blkbk_retail_average_c TEXT,
	blkbk_retail_rough_c TEXT, blkbk_retail_xtraclean_c TEXT, blkbk_whole_average_c TEXT, blkbk_whole_clean_c TEXT,
	blkbk_whole_rough_c TEXT, blkbk_whole_xclean_c TEXT, bodystyle_c TEXT, currency_id TEXT,
	blkbk_retail_clean_c TEXT, exteriorcolor_c TEXT, interiorcolor_c TEXT, make_c TEXT, mileage_c TEXT,
	model_c TEXT, nada_retail_average_c TEXT, nada_retail_clean_c TEXT, nada_retail_rough_c TEXT,
	nada_retail_xtraclean_c TEXT, nada_whole_average_c TEXT, nada_whole_clean_c TEXT, nada_whole_rough_c TEXT,
	nada_whole_xtraclean_c TEXT, payoff_c TEXT, trim_c TEXT, vehiclecondition_c TEXT, vin_c TEXT, year_c TEXT,
	contact_id_c TEXT, opportunity_id_c TEXT, inv_inventory_id_c TEXT, stock_number_c TEXT, value_c TEXT,
	images_c TEXT, SyncOnSave TEXT
);

CREATE TABLE meetings (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, location TEXT, duration_hours TEXT, duration_minutes TEXT,
	date_start TEXT, date_end TEXT, parent_type TEXT, status TEXT, parent_id TEXT, reminder_time TEXT,
	outlook_id TEXT, contact_name TEXT, contact_id_c TEXT, contact_related_to_c TEXT, appointment_type_c TEXT,
	SyncOnSave TEXT
);

CREATE TABLE calls (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, duration_hours TEXT, duration_minutes TEXT, date_start TEXT,
	date_end TEXT, parent_type TEXT, status TEXT, direction TEXT, parent_id TEXT, reminder_time TEXT,
	outlook_id TEXT, contact_name TEXT, purchase_date TEXT, process_wf_c TEXT, contact_id_c TEXT, email_c TEXT,
	account_manager_c TEXT, recording_url_c TEXT, call_tracking_id_c TEXT, first_name TEXT, last_name TEXT,
	phone_mobile TEXT, phone_home TEXT, phone_work TEXT, SyncOnSave TEXT
);

CREATE TABLE tasks (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, status TEXT, date_due_flag TEXT, date_due TEXT,
	date_start_flag TEXT, date_start TEXT, parent_type TEXT, parent_id TEXT, contact_id TEXT, contact_name TEXT,
	priority TEXT, txt_contact_name_c TEXT, SyncOnSave TEXT
);

CREATE TABLE cases (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, case_number TEXT, type TEXT, status TEXT, priority TEXT,
	resolution TEXT, work_log TEXT, account_name TEXT, account_id TEXT, q8_c TEXT, q6_c TEXT, q7_c TEXT, q5_c TEXT,
	q2_c TEXT, q3_c TEXT, q4_c TEXT, q1_c TEXT, a2_c TEXT, a3_c TEXT, a4_c TEXT, a8_c TEXT, a6_c TEXT, a7_c TEXT,
	a5_c TEXT, a1_c TEXT, rono_c TEXT, serv_services_id_c TEXT, opportunity_id_c TEXT, opportunity_c TEXT,
	contactname_c TEXT, contact_id1_c TEXT, contact_id2_c TEXT, contact_id_c TEXT, ca4_c TEXT, ca5_c TEXT,
	ca1_c TEXT, ca3_c TEXT, ca2_c TEXT, workphone_c TEXT, mileage_c TEXT, mobilephone_c TEXT, homephone_c TEXT,
	vehicledescription_c TEXT, vin_c TEXT, eventdate_c TEXT, emailaddress_c TEXT, outcome_c TEXT, outcomeid_c TEXT,
	q12_c TEXT, q13_c TEXT, q9_c TEXT, q11_c TEXT, q14_c TEXT, q10_c TEXT, q15_c TEXT, a15_c TEXT, a12_c TEXT,
	a13_c TEXT, a9_c TEXT, a11_c TEXT, a14_c TEXT, a10_c TEXT, SyncOnSave TEXT
);

CREATE TABLE notes (
	id TEXT PRIMARY KEY, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, created_by TEXT, name TEXT,
	filename TEXT, file_mime_type TEXT, parent_type TEXT, parent_id TEXT, contact_id TEXT, portal_flag TEXT,
	embed_flag TEXT, description TEXT, deleted TEXT, txt_contact_name_c TEXT, action_c TEXT, SyncOnSave TEXT
);

CREATE TABLE inv_inventory (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	modified_by_name TEXT, created_by TEXT, created_by_name TEXT, description TEXT, deleted TEXT,
	assigned_user_id TEXT, assigned_user_name TEXT, stock_number_c TEXT, status_c TEXT, vehicle_type_c TEXT,
	vehicle_category_c TEXT, transmission_c TEXT, engine_displacement_c TEXT, engine_size_c TEXT, induction_c TEXT,
	drive_train_c TEXT, fuel_type_c TEXT, fuel_economy_city_c TEXT, fuel_economy_highway_c TEXT,
	fuel_economy_combined_c TEXT, doors_c TEXT, oem_model_code_c TEXT, generic_color_c TEXT, internet_price_c TEXT,
	comparison_price_c TEXT, certification_warrenty_c TEXT, warrenty_month_c TEXT, warranty_miles_c TEXT,
	certification_number_c TEXT, service_contract_c TEXT, in_service_date_c TEXT, certification_date_c TEXT,
	date_manufactured_c TEXT, date_removed_c TEXT, super_size_photo_c TEXT, addendum_details_c TEXT,
	department_comments_c TEXT, vehicle_comments_c TEXT, options_c TEXT, purchase_payment_c TEXT,
	purchase_down_payment_c TEXT, purchase_term_c TEXT, purchase_disclosure_c TEXT, purchase_rate_c TEXT,
	lease_payment_c TEXT, lease_down_payment_c TEXT, lease_term_c TEXT, lease_disclosure_c TEXT, lease_rate_c TEXT,
	reserved1_c TEXT, reserved2_c TEXT, reserved3_c TEXT, reserved4_c TEXT, reserved5_c TEXT, reserved6_c TEXT,
	sales_price_c TEXT, model_number_c TEXT, bodystyle_c TEXT, currency_id TEXT, dealer_id_c TEXT,
	exteriorcolor_c TEXT, interiorcolor_c TEXT, invoiceprice_c TEXT, make_c TEXT, miles_c TEXT, model_c TEXT,
	msrp_c TEXT, stocktype_c TEXT, trim_c TEXT, vin_c TEXT, year_c TEXT, image_c TEXT, age_c TEXT,
	pricinginternet_c TEXT, stockeddate_c TEXT, asking_price_c TEXT, current_cost_price_c TEXT,
	standard_features_c TEXT, mechanical_features_c TEXT, interior_features_c TEXT, safety_features_c TEXT,
	exterior_features_c TEXT, after_market_options_c TEXT, category_c TEXT, mpg_c TEXT, source_c TEXT,
	rolus_picture TEXT, SyncOnSave TEXT
);

CREATE TABLE call_tracking (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, created_by TEXT,
	description TEXT, deleted TEXT, assigned_user_id TEXT, call_id TEXT, call_source TEXT, call_type TEXT,
	event_name TEXT, event_timestamp TEXT, call_start TEXT, call_end TEXT, call_duration TEXT,
	conversation_start TEXT, conversation_end TEXT, conversation_duration TEXT, profile_link TEXT,
	termination_cause TEXT, in_lead_tracker_info TEXT, web_reference TEXT, service TEXT, follow_up_code TEXT,
	caller_id TEXT, caller_phone_type TEXT, caller_full_name TEXT, caller_first_name TEXT, caller_last_name TEXT,
	caller_address_city TEXT, caller_address_state TEXT, caller_address_postalcode TEXT,
	caller_address_country TEXT, caller_address TEXT, caller_email_address TEXT, caller_do_not_call TEXT,
	number_id TEXT, phone_number TEXT, number_label TEXT, destination_number TEXT, branding_name TEXT,
	user_defined TEXT, agent_code TEXT, agent_username TEXT, agent_first_name TEXT, agent_last_name TEXT,
	agent_department TEXT, agent_store TEXT, agent_email_address TEXT, agent_voice_notes_url TEXT, account_id TEXT,
	account_name TEXT, account_address_city TEXT, account_address_state TEXT, account_address_postalcode TEXT,
	account_address_country TEXT, account_address TEXT, account_partner_id TEXT, account_provider TEXT,
	account_email_address TEXT, store_id TEXT, store_name TEXT, store_address_city TEXT, store_address_state TEXT,
	store_address_postalcode TEXT, store_address_country TEXT, store_address TEXT, store_email_address TEXT,
	caller_middle_name TEXT, cell_number TEXT, caller_type TEXT, call_status TEXT, call_recording_url TEXT,
	call_tfn TEXT, call_redirect_number TEXT, opportunity_id_c TEXT, monitored TEXT, rating TEXT
);

CREATE TABLE campaigns (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, created_by TEXT,
	deleted TEXT, assigned_user_id TEXT, start_date TEXT, end_date TEXT, status TEXT, SyncOnSave TEXT
);

CREATE TABLE cfm_documentpacket (
	id TEXT PRIMARY KEY, name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT, created_by TEXT,
	description TEXT, deleted TEXT, assigned_user_id TEXT, SyncOnSave TEXT
);

CREATE TABLE cfm_forms (
	id TEXT PRIMARY KEY, document_name TEXT, date_entered TEXT, date_modified TEXT, modified_user_id TEXT,
	created_by TEXT, description TEXT, deleted TEXT, assigned_user_id TEXT, SyncOnSave TEXT
);

CREATE TABLE emailtemplates (
	id TEXT PRIMARY KEY, subject TEXT, name TEXT, body_html TEXT, stop_the_clock_c TEXT, autoresponder_c TEXT,
	template_type_c TEXT, SyncOnSave TEXT, deleted TEXT
);

CREATE TABLE users (
	id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, SyncOnSave TEXT, deleted TEXT
);

-- Opportunity links: lhs_id = opportunities.id, rhs_id = cfm_cobuyer.id / trd_tradeins.id.
CREATE TABLE opportunity_cobuyer (id TEXT PRIMARY KEY, lhs_id TEXT, rhs_id TEXT, date_modified TEXT, deleted TEXT);
CREATE TABLE opportunity_tradeins (id TEXT PRIMARY KEY, lhs_id TEXT, rhs_id TEXT, date_modified TEXT, deleted TEXT);
