-- Seed records of the CRM server stand-in (stubs/crm_server.py), run once on a fresh store after
-- src/main/sql/schema.sql. Dates are GMT 'yyyy-MM-dd HH:mm:ss'; datetime('now') keeps the My Day
-- records on the day the store is built. The server-only tables and columns come first.

-- Login data and teams: plain passwords; getTeamInfo returns the other users of the caller's team.
ALTER TABLE users ADD COLUMN user_name TEXT;
ALTER TABLE users ADD COLUMN password TEXT;
ALTER TABLE users ADD COLUMN team TEXT;
-- ACL levels that differ from the defaults (access 89; view, list, edit, delete 90).
CREATE TABLE acl_roles (user_id TEXT, module TEXT, action TEXT, aclaccess TEXT);
-- DST rules per time zone, numbered as java.util.SimpleTimeZone takes them (month 0-11, day-of-week
-- in month, Calendar weekday 1=Sunday), start times in seconds, offset in minutes.
CREATE TABLE dst_settings (name TEXT, dstOffset TEXT, dstMonth TEXT, dstStartday TEXT, dstWeekday TEXT,
	dstStartTimeSec TEXT, stdMonth TEXT, stdStartday TEXT, stdWeekday TEXT, stdStartTimeSec TEXT);
-- White Pages listings, looked up by phone number.
CREATE TABLE directory (phone TEXT, firstname TEXT, lastname TEXT, fullstreet TEXT, city TEXT, state TEXT, zip TEXT);

INSERT INTO users (id, first_name, last_name, deleted, user_name, password, team) VALUES
	('1', 'Admin', 'User', '0', 'admin', 'admin', 'sales'),
	('seed-user-sam', 'Sam', 'Seller', '0', 'sam', 'sam123', 'sales');

INSERT INTO acl_roles VALUES ('seed-user-sam', 'Opportunities', 'list', '75');

INSERT INTO dst_settings VALUES
	('America/New_York', '60', '2', '2', '1', '7200', '10', '1', '1', '7200'),
	('America/Chicago', '60', '2', '2', '1', '7200', '10', '1', '1', '7200'),
	('America/Denver', '60', '2', '2', '1', '7200', '10', '1', '1', '7200'),
	('America/Los_Angeles', '60', '2', '2', '1', '7200', '10', '1', '1', '7200');

INSERT INTO directory VALUES
	('5553217788', 'Linda', 'Parker', '12 Elm Street', 'Springfield', 'IL', '62701'),
	('5554440011', 'Tom', 'Baker', '400 Lake Road', 'Chicago', 'IL', '60601');

INSERT INTO contacts (id, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	salutation, first_name, last_name, primary_address_street, primary_address_city, primary_address_state,
	primary_address_postalcode, primary_address_country, phone_home, phone_work, phone_mobile, email1) VALUES
	('seed-contact-john', '2024-01-10 15:00:00', '2024-01-10 15:00:00', '1', '1', '0', '1', 'Mr.', 'John', 'Smith',
		'1 Main Street', 'Springfield', 'IL', '62701', 'USA', '5551234567', '5551112222', '5557654321', 'john.smith@example.com'),
	('seed-contact-mary', '2024-01-11 16:00:00', '2024-01-11 16:00:00', '1', '1', '0', '1', 'Ms.', 'Mary', 'Jones',
		'22 Oak Avenue', 'Springfield', 'IL', '62702', 'USA', '5552223333', '', '5559876543', 'mary.jones@example.com'),
	('seed-contact-peter', '2024-01-12 17:00:00', '2024-01-12 17:00:00', '1', '1', '0', 'seed-user-sam', 'Mr.', 'Peter', 'Brown',
		'9 Pine Road', 'Decatur', 'IL', '62521', 'USA', '5553334444', '', '', 'peter.brown@example.com'),
	-- phones as the app's phone fields format them, so the wizard's phone search finds her
	('seed-contact-susan', '2024-01-13 18:00:00', '2024-01-13 18:00:00', '1', '1', '0', '1', 'Ms.', 'Susan', 'Clark',
		'5 Birch Lane', 'Peoria', 'IL', '61602', 'USA', '(555) 765-4400', '', '(555) 765-4401', 'susan.clark@example.com');

INSERT INTO inv_inventory (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	stock_number_c, status_c, vin_c, make_c, model_c, year_c, trim_c, stocktype_c, exteriorcolor_c, interiorcolor_c,
	miles_c, msrp_c, internet_price_c, bodystyle_c, transmission_c, vehicle_comments_c, rolus_picture) VALUES
	('seed-inv-1001', '2012 Honda Accord EX', '2024-01-05 10:00:00', '2024-01-05 10:00:00', '1', '1', '0', '1',
		'STK1001', 'Available', '1HGCP2F83CA000001', 'Honda', 'Accord', '2012', 'EX', 'New', 'Silver', 'Black',
		'12', '26500', '25900', 'Sedan', 'Automatic', 'One owner, full service history.',
		'http://crm.example.com/site/pictures/stk1001-1.png,http://crm.example.com/site/pictures/stk1001-1c.png,http://crm.example.com/site/pictures/stk1001-2.png'),
	('seed-inv-1002', '2010 Ford F-150 XLT', '2024-01-06 10:00:00', '2024-01-06 10:00:00', '1', '1', '0', '1',
		'STK1002', 'Available', '1FTFW1EV0AFA00002', 'Ford', 'F-150', '2010', 'XLT', 'Used', 'Blue', 'Gray',
		'54000', '31000', '19995', 'Truck', 'Automatic', 'Tow package.',
		'http://crm.example.com/site/pictures/stk1002-1.png,http://crm.example.com/site/pictures/stk1002-2.png'),
	('seed-inv-1003', '2011 Toyota Camry LE', '2024-01-07 10:00:00', '2024-01-07 10:00:00', '1', '1', '0', '1',
		'STK1003', 'Available', '4T1BF3EK5BU000003', 'Toyota', 'Camry', '2011', 'LE', 'Used', 'White', 'Beige',
		'38000', '24000', '15495', 'Sedan', 'Automatic', '',
		'http://crm.example.com/site/pictures/stk1003-1c.png'),
	('seed-inv-1004', '2009 Chevrolet Malibu LS', '2024-01-04 10:00:00', '2024-01-04 10:00:00', '1', '1', '0', '1',
		'STK1004', 'Available', '1G1ZG57B09F000004', 'Chevrolet', 'Malibu', '2009', 'LS', 'Used', 'Red', 'Gray',
		'88000', '21000', '8995', 'Sedan', 'Automatic', 'No pictures yet.', '');

INSERT INTO campaigns (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	start_date, end_date, status) VALUES
	('seed-campaign-spring', 'Spring Sales Event', '2024-01-01 09:00:00', '2024-01-01 09:00:00', '1', '1', '0', '1',
		'2024-03-01 00:00:00', '2030-05-31', 'Active'),
	('seed-campaign-web', 'Website Leads', '2024-01-01 09:00:00', '2024-01-01 09:00:00', '1', '1', '0', '1',
		'2024-01-01 00:00:00', '2030-12-31', 'Active'),
	('seed-campaign-old', 'Winter Clearance', '2023-01-01 09:00:00', '2023-01-01 09:00:00', '1', '1', '0', '1',
		'2023-01-01 00:00:00', '2023-02-28', 'Inactive');

INSERT INTO opportunities (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	sales_stage, salesstage_c, lead_source, amount, contacttype_c, firstname_c, lastname_c, contact_id4_c, contactname_c,
	phonehome_c, phonemobile_c, phonework_c, email_c, contact_address_c, contact_address_city_c, contact_address_state_c,
	contact_address_postalcode_c, inv_inventory_id_c, stock_c, make_c, model_c, yearmanufactured_c, vin_c, campaign_id,
	internet_lead_viewed_c, response_status_c, purchase_date_c, description) VALUES
	('seed-opp-john', 'John Smith - 2012 Honda Accord', datetime('now'), datetime('now'), '1', '1', '0', '1',
		'Prospecting', 'Prospecting', 'Web Site', '25900', 'Internet', 'John', 'Smith', 'seed-contact-john', 'John Smith',
		'5551234567', '5557654321', '5551112222', 'john.smith@example.com', '1 Main Street', 'Springfield', 'IL', '62701',
		'seed-inv-1001', 'STK1001', 'Honda', 'Accord', '2012', '1HGCP2F83CA000001', 'seed-campaign-web',
		'false', 'No Response', '', 'Asked for a test drive.'),
	('seed-opp-mary', 'Mary Jones - 2010 Ford F-150', datetime('now', '-10 days'), datetime('now'), '1', '1', '0', '1',
		'Closed Won', 'Closed Won', 'Walk In', '19995', 'Walk-In', 'Mary', 'Jones', 'seed-contact-mary', 'Mary Jones',
		'5552223333', '5559876543', '', 'mary.jones@example.com', '22 Oak Avenue', 'Springfield', 'IL', '62702',
		'seed-inv-1002', 'STK1002', 'Ford', 'F-150', '2010', '1FTFW1EV0AFA00002', 'seed-campaign-spring',
		'true', 'Responded', datetime('now'), ''),
	('seed-opp-peter', 'Peter Brown - 2011 Toyota Camry', datetime('now', '-5 days'), datetime('now', '-5 days'), '1', '1', '0', '1',
		'Negotiation', 'Negotiation', 'Cold Call', '15495', 'Phone Up', 'Peter', 'Brown', 'seed-contact-peter', 'Peter Brown',
		'5553334444', '', '', 'peter.brown@example.com', '9 Pine Road', 'Decatur', 'IL', '62521',
		'seed-inv-1003', 'STK1003', 'Toyota', 'Camry', '2011', '4T1BF3EK5BU000003', '',
		'true', '', '', ''),
	('seed-opp-sam', 'Walk-in - Toyota Camry', datetime('now'), datetime('now'), 'seed-user-sam', 'seed-user-sam', '0', 'seed-user-sam',
		'Prospecting', 'Prospecting', 'Walk In', '15495', 'Walk-In', 'Peter', 'Brown', 'seed-contact-peter', 'Peter Brown',
		'5553334444', '', '', 'peter.brown@example.com', '9 Pine Road', 'Decatur', 'IL', '62521',
		'seed-inv-1003', 'STK1003', 'Toyota', 'Camry', '2011', '4T1BF3EK5BU000003', '',
		'true', '', '', '');

INSERT INTO cfm_cobuyer (id, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	salutation, first_name, last_name, phone_home, phone_mobile, email1, primary_address_street, primary_address_city,
	primary_address_state, primary_address_postalcode, contact_id_c, contact_name, contacttype_c, birthdate_c) VALUES
	('seed-cobuyer-jane', '2024-01-10 15:10:00', '2024-01-10 15:10:00', '1', '1', '0', '1', 'Mrs.', 'Jane', 'Smith',
		'5551234567', '5557650000', 'jane.smith@example.com', '1 Main Street', 'Springfield', 'IL', '62701',
		'seed-contact-john', 'John Smith', 'Co-Buyer', '1980-04-02');
INSERT INTO opportunity_cobuyer VALUES ('seed-link-cobuyer', 'seed-opp-john', 'seed-cobuyer-jane', '2024-01-10 15:10:00', '0');

INSERT INTO trd_tradeins (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	year_c, make_c, model_c, trim_c, vin_c, mileage_c, exteriorcolor_c, interiorcolor_c, bodystyle_c, vehiclecondition_c,
	acv_c, payoff_c, value_c, contact_id_c, opportunity_id_c) VALUES
	('seed-tradein-civic', '2005 Honda Civic', '2024-01-10 15:20:00', '2024-01-10 15:20:00', '1', '1', '0', '1',
		'2005', 'Honda', 'Civic', 'LX', '2HGES16575H000004', '120000', 'Red', 'Gray', 'Sedan', 'Good',
		'3500', '0', '3500', 'seed-contact-john', 'seed-opp-john');
INSERT INTO opportunity_tradeins VALUES ('seed-link-tradein', 'seed-opp-john', 'seed-tradein-civic', '2024-01-10 15:20:00', '0');

INSERT INTO calls (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	duration_hours, duration_minutes, date_start, parent_type, parent_id, status, direction, contact_id_c, contact_name,
	first_name, last_name, phone_home, description) VALUES
	('seed-call-today', 'Follow up with John Smith', datetime('now', '-1 day'), datetime('now', '-1 day'), '1', '1', '0', '1',
		'0', '15', datetime('now'), 'Opportunities', 'seed-opp-john', 'Planned', 'Outbound', 'seed-contact-john', 'John Smith',
		'John', 'Smith', '5551234567', 'Confirm the test drive time.'),
	('seed-call-pastdue', 'Call Peter Brown about financing', datetime('now', '-4 days'), datetime('now', '-4 days'), '1', '1', '0', '1',
		'0', '15', datetime('now', '-2 days'), 'Opportunities', 'seed-opp-peter', 'Planned', 'Outbound', 'seed-contact-peter', 'Peter Brown',
		'Peter', 'Brown', '5553334444', ''),
	('seed-call-held', 'Thank-you call to Mary Jones', datetime('now', '-3 days'), datetime('now', '-1 day'), '1', '1', '0', '1',
		'0', '10', datetime('now', '-1 day'), 'Opportunities', 'seed-opp-mary', 'Held', 'Outbound', 'seed-contact-mary', 'Mary Jones',
		'Mary', 'Jones', '5552223333', '');

INSERT INTO meetings (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	location, duration_hours, duration_minutes, date_start, date_end, parent_type, parent_id, status, contact_id_c,
	contact_name, appointment_type_c, description) VALUES
	('seed-appt-testdrive', 'Test drive with John Smith', datetime('now', '-1 day'), datetime('now', '-1 day'), '1', '1', '0', '1',
		'Showroom', '1', '0', datetime('now'), date('now'), 'Opportunities', 'seed-opp-john', 'Planned', 'seed-contact-john',
		'John Smith', 'First Visit', ''),
	('seed-appt-beback', 'Peter Brown returns', datetime('now', '-2 days'), datetime('now', '-2 days'), '1', '1', '0', '1',
		'Showroom', '0', '30', datetime('now'), date('now'), 'Opportunities', 'seed-opp-peter', 'Confirmed', 'seed-contact-peter',
		'Peter Brown', 'Be-Back', ''),
	('seed-appt-delivery', 'Delivery for Mary Jones', datetime('now', '-6 days'), datetime('now', '-3 days'), '1', '1', '0', '1',
		'Delivery bay', '1', '0', datetime('now', '-3 days'), date('now', '-3 days'), 'Opportunities', 'seed-opp-mary', 'Held',
		'seed-contact-mary', 'Mary Jones', 'First Visit', '');

INSERT INTO tasks (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	status, date_due_flag, date_due, date_start_flag, date_start, parent_type, parent_id, contact_id, contact_name,
	priority, txt_contact_name_c, description) VALUES
	('seed-task-brochure', 'Send brochure to John Smith', datetime('now', '-1 day'), datetime('now', '-1 day'), '1', '1', '0', '1',
		'Not Started', '0', datetime('now'), '0', datetime('now', '-1 day'), 'Opportunities', 'seed-opp-john', 'seed-contact-john',
		'John Smith', 'High', 'John Smith', ''),
	('seed-task-paperwork', 'Prepare paperwork for Peter Brown', datetime('now', '-2 days'), datetime('now', '-2 days'), '1', '1', '0', '1',
		'Pending Input', '0', datetime('now', '+2 days'), '0', datetime('now', '-2 days'), 'Opportunities', 'seed-opp-peter',
		'seed-contact-peter', 'Peter Brown', 'Medium', 'Peter Brown', '');

INSERT INTO cases (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	case_number, type, status, priority, opportunity_id_c, opportunity_c, contact_id_c, contactname_c, homephone_c,
	mobilephone_c, emailaddress_c, vin_c, vehicledescription_c, description) VALUES
	('seed-case-scratch', 'Scratch on the tailgate', datetime('now', '-1 day'), datetime('now', '-1 day'), '1', '1', '0', '1',
		'1', 'Service', 'New', 'P2', 'seed-opp-mary', 'Mary Jones - 2010 Ford F-150', 'seed-contact-mary', 'Mary Jones',
		'5552223333', '5559876543', 'mary.jones@example.com', '1FTFW1EV0AFA00002', '2010 Ford F-150 XLT', 'Found at delivery.'),
	('seed-case-warranty', 'Warranty question', datetime('now', '-5 days'), datetime('now', '-2 days'), '1', '1', '0', '1',
		'2', 'Sales', 'Resolved-Satisfied', 'P3', 'seed-opp-peter', 'Peter Brown - 2011 Toyota Camry', 'seed-contact-peter',
		'Peter Brown', '5553334444', '', 'peter.brown@example.com', '4T1BF3EK5BU000003', '2011 Toyota Camry LE', '');

INSERT INTO notes (id, date_entered, date_modified, created_by, modified_user_id, deleted, name, parent_type, parent_id,
	contact_id, txt_contact_name_c, action_c, description) VALUES
	('seed-note-john', datetime('now', '-1 day'), datetime('now', '-1 day'), '1', '1', '0', 'Prefers evening calls',
		'Opportunities', 'seed-opp-john', 'seed-contact-john', 'John Smith', 'Note', 'Call after 6 pm.');

INSERT INTO call_tracking (id, name, date_entered, date_modified, created_by, modified_user_id, deleted, assigned_user_id,
	call_type, call_start, call_end, call_duration, caller_full_name, caller_phone_type, phone_number, call_status,
	opportunity_id_c) VALUES
	('seed-track-in', 'Inbound call from John Smith', datetime('now'), datetime('now'), '1', '1', '0', '1',
		'Inbound', datetime('now'), datetime('now'), '120', 'John Smith', 'Home', '5551234567', 'Answered', 'seed-opp-john'),
	('seed-track-out', 'Outbound call to Peter Brown', datetime('now'), datetime('now'), '1', '1', '0', '1',
		'Outbound', datetime('now'), datetime('now'), '60', 'Peter Brown', 'Home', '5553334444', 'Answered', 'seed-opp-peter');

INSERT INTO emailtemplates (id, subject, name, body_html, stop_the_clock_c, autoresponder_c, template_type_c, deleted) VALUES
	('seed-template-thanks', 'Thank you for visiting', 'Thank you',
		'<p>Dear $contact_first_name,</p><p>Thank you for visiting our dealership today.</p>', '0', '0', 'email', '0'),
	('seed-template-followup', 'Your vehicle inquiry', 'Internet lead follow-up',
		'<p>Dear $contact_first_name,</p><p>Thank you for your interest in the $opportunity_name.</p>', '1', '0', 'email', '0');

INSERT INTO cfm_forms (id, document_name, date_entered, date_modified, created_by, modified_user_id, deleted,
	assigned_user_id, description) VALUES
	('seed-form-buyers-order', 'Buyer''s Order', '2024-01-01 09:00:00', '2024-01-01 09:00:00', '1', '1', '0', '1',
		'Purchase agreement for one vehicle.');

INSERT INTO cfm_documentpacket (id, name, date_entered, date_modified, created_by, modified_user_id, deleted,
	assigned_user_id, description) VALUES
	('seed-packet-delivery', 'Delivery Packet', '2024-01-01 09:00:00', '2024-01-01 09:00:00', '1', '1', '0', '1',
		'Every form needed at delivery.');
