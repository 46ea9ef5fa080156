#!/usr/bin/env python3
"""Stand-in for the dealership's CRM server, for the tests and the start command.

It answers the SOAP 1.1 operations the app's SOAPClient sends over stubs/ksoap2 at any path ending
in /soap.php, serves placeholder inventory pictures under .../pictures/<name>.png and answers the
White Pages lookup .../whitepages/index.php?home_phone= from its directory table. It takes customer
photos at .../custom/modules/Contacts/images/iphone_utility.php and serves the files it makes (merged
e-mail pages, form PDFs, those photos, the offline database and sync-file zips) from DIR/site under
the site root. The app's JVM reaches it as its HTTP proxy (http.proxyHost/Port), so request targets
may be absolute URLs as well as plain paths; an https:// target comes as a CONNECT tunnel (https.proxyHost/
Port), answered over TLS with a certificate for crm-host.example and its subdomains that openssl makes at
start in DIR/tls.crt (the tests trust it). Its records live in DIR/crm.db, built on first start
from the app's own schema (src/main/sql/schema.sql) and the seed stubs/crm_seed.sql. Python 3
standard library, and openssl for the certificate.

    python3 stubs/crm_server.py --port N --data DIR      (prints "listening on N" once ready)
"""
import argparse
import io
import json
import os
import re
import sqlite3
import ssl
import struct
import subprocess
import threading
import time
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.etree import ElementTree as ET
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
SCHEMA = os.path.join(HERE, '..', 'src', 'main', 'sql', 'schema.sql')
SEED = os.path.join(HERE, 'crm_seed.sql')
ENV = 'http://schemas.xmlsoap.org/soap/envelope/'
XSI_NIL = '{http://www.w3.org/2001/XMLSchema-instance}nil'
LOCAL_ONLY = ('SyncOnSave',)  # the device's own sync flag: the CRM server has no such field
NO_ERROR = {'number': '0', 'name': 'No Error', 'description': 'No Error'}

db = None                     # one connection, used under lock
lock = threading.Lock()
sessions = {}                 # session id -> user id
tls = None                    # the TLS context CONNECT tunnels are answered with


class Fault(Exception):
	pass


# ---- store -------------------------------------------------------------------------------------

def concat(*args):
	# MySQL's CONCAT, but a NULL part counts as '' so a missing last name still matches a search.
	return ''.join('' if a is None else str(a) for a in args)


def open_store(data_dir):
	os.makedirs(data_dir, exist_ok=True)
	path = os.path.join(data_dir, 'crm.db')
	fresh = not os.path.exists(path)
	con = sqlite3.connect(path, check_same_thread=False)
	con.create_function('CONCAT', -1, concat)
	if fresh:
		with open(SCHEMA) as f:
			con.executescript(f.read())
		with open(SEED) as f:
			con.executescript(f.read())
	return con


def gmt_now():
	return time.strftime('%Y-%m-%d %H:%M:%S', time.gmtime())


def flag(v):
	return str(v).strip().lower() in ('1', 'true')


def num(v, default):
	try:
		return int(v)
	except (TypeError, ValueError):
		return default


def table_of(module):
	table = (module or '').lower()
	cols = [r[1] for r in db.execute('PRAGMA table_info("%s")' % table.replace('"', ''))]
	if not cols:
		raise Fault('Module Does Not Exist')
	return table, cols


def to_sqlite(sql):
	"""The MySQL-flavoured where/order text the app sends, made fit for SQLite."""
	if not sql:
		return ''
	sql = re.sub(r'\b(\w+)_cstm\.', r'\1.', sql)
	sql = re.sub(r'date_sub\(\s*current_date\(\)\s*,\s*interval\s+(\d+)\s+(\w+)\s*\)', r"date('now','-\1 \2')", sql, flags=re.I)
	sql = re.sub(r'\bcurrent_date\(\)', "date('now')", sql, flags=re.I)
	return re.sub(r'\bnow\(\)', "datetime('now')", sql, flags=re.I)


def where_of(table, query, deleted):
	parts = ['(%s)' % to_sqlite(query)] if (query or '').strip() else []
	if not flag(deleted):
		parts.append("%s.deleted='0'" % table)
	return ' AND '.join(parts) or '1=1'


PERSON = "trim(coalesce(r.first_name,'')||' '||coalesce(r.last_name,''))"
RELATE = {  # relate name: (id columns tried in order, related table, value taken from its row r)
	'assigned_user_name': (('assigned_user_id',), 'users', PERSON),
	'created_by_name': (('created_by',), 'users', PERSON),
	'modified_by_name': (('modified_user_id',), 'users', PERSON),
	'contact_name': (('contact_id', 'contact_id_c'), 'contacts', PERSON),
	'contactname_c': (('contact_id4_c', 'contact_id_c'), 'contacts', PERSON),
	'campaign_name': (('campaign_id',), 'campaigns', 'r.name'),
	'opportunity_c': (('opportunity_id_c',), 'opportunities', 'r.name'),
	'stock_number_c': (('inv_inventory_id_c',), 'inv_inventory', 'r.stock_number_c'),
}


def column_expr(table, cols, name):
	"""SQL giving field name of a table row: its column, or for a relate name the related row's
	value (the stored column when there is no related row). None when the table has neither."""
	links, rel, expr = RELATE.get(name, ((), None, None))
	link = next((l for l in links if l in cols), None)
	if link:
		sub = "(SELECT nullif(%s,'') FROM %s r WHERE r.id = %s.%s)" % (expr, rel, table, link)
		return 'coalesce(%s, %s.%s)' % (sub, table, name) if name in cols else sub
	return '%s.%s' % (table, name) if name in cols else None


def fetch(module, fields, where, params=(), order='', offset=0, limit=-1):
	table, cols = table_of(module)
	names = [n for n in (fields or cols) if n not in LOCAL_ONLY]
	exprs = [(n, e) for n, e in ((n, column_expr(table, cols, n)) for n in names) if e]
	sql = 'SELECT %s.id%s FROM %s WHERE %s' % (table, ''.join(', ' + e for _, e in exprs), table, where)
	if (order or '').strip():
		sql += ' ORDER BY ' + to_sqlite(order)
	elif 'date_modified' in cols:
		sql += ' ORDER BY %s.date_modified DESC' % table  # newest first when the app gives no order, as offline
	sql += ' LIMIT %d OFFSET %d' % (limit, max(offset, 0))
	return [{'id': row[0], 'module_name': module,
		'name_value_list': [{'name': n, 'value': v} for (n, _), v in zip(exprs, row[1:])]}
		for row in db.execute(sql, params)]


def save(module, name_value_list):
	"""Create or update one record; returns its id, or "-1" for an unknown id without new_with_id."""
	table, cols = table_of(module)
	given = {i.get('name'): i.get('value') for i in name_value_list or []}
	new_with_id = flag(given.get('new_with_id'))
	vals = {k: v for k, v in given.items() if k in cols and k not in LOCAL_ONLY and k != 'id'}
	rid = given.get('id') or ''
	if 'date_modified' in cols:
		vals['date_modified'] = gmt_now()
	if rid and db.execute('SELECT 1 FROM %s WHERE id=?' % table, (rid,)).fetchone():
		if vals:
			db.execute('UPDATE %s SET %s WHERE id=?' % (table, ', '.join(k + '=?' for k in vals)), list(vals.values()) + [rid])
		return rid
	if rid and not new_with_id:
		return '-1'
	vals['id'] = rid or str(uuid.uuid4())
	if 'date_entered' in cols:
		vals['date_entered'] = gmt_now()
	if not vals.get('deleted'):
		vals['deleted'] = '0'
	db.execute('INSERT INTO %s (%s) VALUES (%s)' % (table, ', '.join(vals), ', '.join('?' * len(vals))), list(vals.values()))
	return vals['id']


# ---- SOAP operations (user id first for those that take a session) ------------------------------

def login(user_auth=None, application_name=None):
	user_auth = user_auth or {}
	row = db.execute("SELECT id FROM users WHERE user_name=? AND password=? AND deleted='0'",
		(user_auth.get('user_name'), user_auth.get('password'))).fetchone()
	if not row:
		return {'id': '-1', 'error': {'number': '10', 'name': 'Invalid Login',
			'description': 'Login attempt failed please check the username and password'}}
	sid = uuid.uuid4().hex
	sessions[sid] = row[0]
	return {'id': sid, 'error': NO_ERROR}


def get_user_id(session=None):
	return sessions.get(session, '-1')


def get_entry_list(uid, module_name, query=None, order_by=None, offset=0, select_fields=None, max_results=-1, deleted=0):
	offset = max(num(offset, 0), 0)
	table = table_of(module_name)[0]
	entries = fetch(module_name, select_fields, where_of(table, query, deleted), (), order_by, offset, num(max_results, -1))
	return {'result_count': len(entries), 'next_offset': offset + len(entries), 'entry_list': entries}


def get_entry(uid, module_name, id=None, select_fields=None):
	table = table_of(module_name)[0]
	return {'entry_list': fetch(module_name, select_fields, '%s.id=?' % table, (id,))}


def get_entries_count(uid, module_name, query=None, deleted=0):
	table = table_of(module_name)[0]
	return {'result_count': db.execute('SELECT count(*) FROM %s WHERE %s' % (table, where_of(table, query, deleted))).fetchone()[0]}


def set_entry(uid, module_name, name_value_list=None):
	rid = save(module_name, name_value_list)
	if rid == '-1':
		return {'id': rid, 'error': {'number': '20', 'name': 'Record Not Found', 'description': 'No record with this id'}}
	return {'id': rid, 'error': NO_ERROR}


def set_entries(uid, module_name, name_value_lists=None):
	table_of(module_name)
	ids = []
	for nvl in name_value_lists or []:
		try:
			ids.append(save(module_name, nvl))
		except sqlite3.Error:
			ids.append('-1')
	return {'ids': ids}


LINKS = {('opportunities', 'cfm_cobuyer'): 'opportunity_cobuyer', ('opportunities', 'trd_tradeins'): 'opportunity_tradeins'}


def set_relationship(uid, set_relationship_value=None):
	v = set_relationship_value or {}
	one, two = (v.get('module1') or '').lower(), (v.get('module2') or '').lower()
	id1, id2 = v.get('module1_id'), v.get('module2_id')
	if (two, one) in LINKS or (two, one) == ('contacts', 'cfm_cobuyer'):
		one, two, id1, id2 = two, one, id2, id1
	if (one, two) in LINKS:
		link = LINKS[(one, two)]
		if not db.execute("SELECT 1 FROM %s WHERE lhs_id=? AND rhs_id=? AND deleted='0'" % link, (id1, id2)).fetchone():
			db.execute("INSERT INTO %s VALUES (?, ?, ?, ?, '0')" % link, (str(uuid.uuid4()), id1, id2, gmt_now()))
	elif (one, two) == ('contacts', 'cfm_cobuyer'):
		db.execute('UPDATE cfm_cobuyer SET contact_id_c=?, date_modified=? WHERE id=?', (id1, gmt_now(), id2))
	else:
		return {'number': '11', 'name': 'Relationship Not Supported', 'description': 'No link between these modules'}
	return NO_ERROR


def get_relationships(uid, module_name, module_id=None, related_module=None, related_module_query=None, deleted=0):
	one, two = (module_name or '').lower(), (related_module or '').lower()
	if (one, two) in LINKS:
		sql, idcol = 'SELECT rhs_id, date_modified, deleted FROM %s WHERE lhs_id=?' % LINKS[(one, two)], 'rhs_id'
	elif (one, two) == ('contacts', 'cfm_cobuyer'):
		sql, idcol = 'SELECT id, date_modified, deleted FROM cfm_cobuyer WHERE contact_id_c=?', 'id'
	else:
		return {'ids': []}
	if not flag(deleted):
		sql += " AND deleted='0'"
	if (related_module_query or '').strip():
		sql += ' AND %s IN (SELECT id FROM %s WHERE %s)' % (idcol, two, to_sqlite(related_module_query))
	rows = db.execute(sql, (module_id,)).fetchall()
	return {'ids': [{'id': r[0], 'date_modified': r[1], 'deleted': r[2]} for r in rows]}


def getTeamInfo(uid):
	return [r[0] for r in db.execute("SELECT id FROM users WHERE team=(SELECT team FROM users WHERE id=?) AND team!='' "
		"AND id!=? AND deleted='0'", (uid, uid))]


def getUserRoles(uid, modules=None):
	out = ''
	for m in modules or []:
		acl = {'access': 89, 'view': 90, 'list': 90, 'edit': 90, 'delete': 90}
		acl.update(db.execute('SELECT action, aclaccess FROM acl_roles WHERE user_id=? AND module=?', (uid, m)).fetchall())
		out += '<%s>%s</%s>' % (m, ''.join('<%s><aclaccess>%s</aclaccess></%s>' % (a, v, a) for a, v in acl.items()), m)
	return '<roles>%s</roles>' % out


def getDstSettings(uid):
	cur = db.execute('SELECT * FROM dst_settings')
	names = [d[0] for d in cur.description]
	return '<dst>%s</dst>' % ''.join('<timezone>%s</timezone>' % ''.join('<%s>%s</%s>' % (n, escape(str(v)), n)
		for n, v in zip(names, row)) for row in cur)


# My Day counters as the older My Day screens (MyDay*.java) define them; {b0}/{b1} = today's bounds.
def today(col):
	return " AND %s >= '{b0}' AND %s <= '{b1}'" % (col, col)


MYDAY = (
	('Opportunities', 'no_response', "opportunities_cstm.contacttype_c = 'Internet' AND opportunities_cstm.response_status_c = "
		"'No Response' AND opportunities.sales_stage in ('Prospecting','Appointment Set','MeetAndGreet','Qualification',"
		"'Needs Analysis','Locating Vehicle','Demo','Trade Evaluation','Negotiation','Manager T/O','Write Up',"
		"'Credit App Submitted','Pending Finance','Loan Approval','Deposit','Delayed Decision','Sold-Vehicle Ordered',"
		"'Sold-Pending Finance','Sold/Pending Delivery')"),
	('Opportunities', 'total', "opportunities.date_entered >= '{b0}' AND opportunities.date_entered <= '{b1}'"),
	('Opportunities', 'delivered', "(opportunities.sales_stage ='Sold-Delivered' OR opportunities.sales_stage ='Closed Won')"
		+ today('opportunities_cstm.purchase_date_c')),
	('Opportunities', 'new_leads', "opportunities_cstm.contacttype_c = 'Internet' AND opportunities_cstm.internet_lead_viewed_c = "
		"'false' AND opportunities.sales_stage = 'Prospecting'"),
	('Opportunities', 'internet_leads', "opportunities_cstm.contacttype_c = 'Internet'" + today('opportunities.date_entered')),
	('Opportunities', 'walk_ins', "opportunities_cstm.contacttype_c = 'Walk-In'" + today('opportunities.date_entered')),
	('Opportunities', 'phone_up', "opportunities_cstm.contacttype_c = 'Phone Up'" + today('opportunities.date_entered')),
	('Calls', 'due_today', "(calls.status = 'Planned' OR calls.status = 'Scheduled')" + today('calls.date_start')),
	('Calls', 'past_due', "(calls.status = 'Planned' OR calls.status = 'Scheduled') AND calls.date_start <= '{b0}'"),
	# No screen defines the Tasks pair: the Calls definitions, on a task's due date. No code defines completed or the
	# equity alerts, so the document leaves them out.
	('Tasks', 'due_today', "(tasks.status = 'Planned' OR tasks.status = 'Scheduled')" + today('tasks.date_due')),
	('Tasks', 'past_due', "(tasks.status = 'Planned' OR tasks.status = 'Scheduled') AND tasks.date_due <= '{b0}'"),
	('Call_Tracking', 'inbound_calls', "call_tracking.call_type = 'Inbound'" + today('call_tracking.call_start')),
	('Call_Tracking', 'outbound_calls', "call_tracking.call_type = 'Outbound'" + today('call_tracking.call_start')),
	('Meetings', 'scheduled', "(meetings.status = 'Scheduled' OR meetings.status = 'Planned')" + today('meetings.date_start')),
	('Meetings', 'confirmed', "meetings.status = 'Confirmed'" + today('meetings.date_start')),
	('Meetings', 'shown', "(meetings.status = 'Completed' OR meetings.status = 'Held')" + today('meetings.date_start')),
	('Meetings', 'no_show', "meetings.status like 'No%Show%'" + today('meetings.date_start')),
	('Meetings', 'be_backs', "meetings_cstm.appointment_type_c = 'Be-Back'" + today('meetings.date_start')),
	('Meetings', 'cancelled', "(meetings.status = 'Cancelled' OR meetings.status = 'No-Show-Cancelled')"
		+ today('meetings.date_start')),
	('Cases', 'new_cases', "cases.status = 'New'"),
	('Cases', 'closed_cases', "cases.status != 'New' AND cases.status != 'In Progress' AND cases.status != 'Pending Input' "
		"AND DATE(cases.date_entered) >= date_sub(current_date(), interval 30 day)"),
)


def today_bounds():
	# Today 00:00:00 to 23:59:59 on this machine's clock, in GMT as the app's DateHelper.toDB gives it.
	t = time.localtime()
	start = time.mktime((t.tm_year, t.tm_mon, t.tm_mday, 0, 0, 0, 0, 0, -1))
	return [time.strftime('%Y-%m-%d %H:%M:%S', time.gmtime(s)) for s in (start, start + 86399)]


def getMydayCounts(uid):
	b0, b1 = today_bounds()
	groups = {}
	for module, key, where in MYDAY:
		table = module.lower()
		sql = "SELECT id FROM %s WHERE (%s) AND %s.assigned_user_id=? AND %s.deleted='0'" % (
			table, to_sqlite(where.format(b0=b0, b1=b1)), table, table)
		ids = [r[0] for r in db.execute(sql, (uid,))]
		groups[module] = groups.get(module, '') + '<%s><count>%d</count><ids>%s</ids></%s>' % (
			key, len(ids), ''.join('<id>%s</id>' % escape(i) for i in ids), key)
	return '<myday>%s</myday>' % ''.join('<%s>%s</%s>' % (m, x, m) for m, x in groups.items())


# Files the server makes and serves under the site root (merged e-mail pages, form PDFs, customer
# photos), kept in DIR/site by their path relative to that root.
site_dir = None
SITE_FILE = re.compile(r'/((?:tmp|cache/emails|cache/sync|custom/modules/Contacts/images/custphoto)/[\w.-]+)$')
FILE_TYPES = {'.pdf': 'application/pdf', '.html': 'text/html; charset=utf-8', '.jpg': 'image/jpeg', '.zip': 'application/zip'}


def write_site_file(rel, data):
	path = os.path.join(site_dir, *rel.split('/'))
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, 'wb') as f:
		f.write(data)
	return rel


def row_of(table, rid):
	"""One live record as a dict of its columns, or None."""
	cur = db.execute("SELECT * FROM %s WHERE id=? AND deleted='0'" % table, (rid,))
	row = cur.fetchone()
	return row and {d[0]: '' if v is None else str(v) for d, v in zip(cur.description, row)}


def parseTemplate(uid, name_value_list=None):
	"""Merges an e-mail template with an opportunity ($opportunity_<field>, $contact_<field> of its
	contact) into a page under cache/emails; returns that page's path from the site root, "" when
	the template or the opportunity is unknown."""
	given = {i.get('name'): i.get('value') for i in name_value_list or []}
	template, opp = row_of('emailtemplates', given.get('template_id')), row_of('opportunities', given.get('id'))
	if not template or not opp:
		return ''
	records = {'opportunity': opp, 'contact': row_of('contacts', opp['contact_id4_c']) or {}}
	body = re.sub(r'\$(opportunity|contact)_(\w+)', lambda m: escape(records[m.group(1)].get(m.group(2), '')),
		template['body_html'])
	page = '<html><body>%s</body></html>' % body
	return '/' + write_site_file('cache/emails/%s.html' % uuid.uuid4().hex, page.encode('utf-8'))


def small_pdf(lines):
	"""A one-page PDF showing the lines in Helvetica, with a correct cross-reference table."""
	text = ' '.join('(%s) Tj T*' % re.sub(r'([\\()])', r'\\\1', l) for l in lines)
	stream = ('BT /F1 12 Tf 72 720 Td 16 TL %s ET' % text).encode('latin-1', 'replace')
	objs = [b'<< /Type /Catalog /Pages 2 0 R >>', b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
		b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
		b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>',
		b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream']
	out, offsets = b'%PDF-1.4\n', []
	for n, obj in enumerate(objs, 1):
		offsets.append(len(out))
		out += b'%d 0 obj\n' % n + obj + b'\nendobj\n'
	xref = b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % o for o in offsets)
	return out + xref + b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, len(out))


def getPdfPath(uid, opp_id=None, form_id=None, packet=None):
	"""Fills a form (or a document packet) for an opportunity into a PDF under tmp/; returns its path
	from the site root, "" when the form or the opportunity is unknown."""
	table, title = ('cfm_documentpacket', 'name') if flag(packet) else ('cfm_forms', 'document_name')
	form, opp = row_of(table, form_id), row_of('opportunities', opp_id)
	if not form or not opp:
		return ''
	lines = [re.sub(r'<[^>]*>', '', form[title]), 'Opportunity: ' + opp['name'],
		'Customer: %s %s' % (opp['firstname_c'], opp['lastname_c']), 'VIN: ' + opp['vin_c'],
		'Stock: ' + opp['stock_c'], 'Date: ' + gmt_now()]
	return write_site_file('tmp/%s.pdf' % re.sub(r'[^\w.-]', '_', '%s-%s' % (form_id, opp_id)), small_pdf(lines))


# ---- offline database and sync files (getDbFile, getSyncFilePath, no session) --------------------

request = threading.local()  # .base: URL of the site the SOAP request came to (its URL less /soap.php)
SYNC_SEPARATOR = '\n---IPHONE SYNC---\n'
SYNC_FILE_NAMES = {'emailtemplates': 'email_templates'}  # app tables whose sync files carry another name


def device_user(user_name, password):
	return db.execute("SELECT 1 FROM users WHERE user_name=? AND password=? AND deleted='0'", (user_name, password)).fetchone()


def app_schema():
	"""A fresh database in the app's schema (its local tables, no server-only tables or columns)."""
	con = sqlite3.connect(':memory:')
	with open(SCHEMA) as f:
		con.executescript(f.read())
	return con, {t: [r[1] for r in con.execute('PRAGMA table_info("%s")' % t)]
		for (t,) in con.execute("SELECT name FROM sqlite_master WHERE type='table'")}


def device_rows(table, cols, where):
	"""The store's rows of a table as the device keeps them: its columns (relate names filled in), SyncOnSave 0."""
	store_cols = [r[1] for r in db.execute('PRAGMA table_info("%s")' % table)]
	exprs = ["'0'" if c == 'SyncOnSave' else (column_expr(table, store_cols, c) or 'NULL') for c in cols]
	return db.execute('SELECT %s FROM %s WHERE %s' % (', '.join(exprs), table, where)).fetchall()


def site_zip(entries):
	"""Writes a zip of (name, bytes) entries under cache/sync and returns its URL."""
	data = io.BytesIO()
	with zipfile.ZipFile(data, 'w', zipfile.ZIP_DEFLATED) as z:
		for name, content in entries:
			z.writestr(name, content)
	return request.base + '/' + write_site_file('cache/sync/%s.zip' % uuid.uuid4().hex, data.getvalue())


def getDbFile(user_name=None, password=None):
	"""[URL of a zip whose entry is the user's offline database, server time as the new sync mark]; the
	database holds the store's live records in the app's schema with SyncOnSave 0. ["-1", ""] for a bad login."""
	if not device_user(user_name, password):
		return ['-1', '']
	mark = gmt_now()
	snap, tables = app_schema()
	for table, cols in tables.items():
		snap.executemany('INSERT INTO %s (%s) VALUES (%s)' % (table, ', '.join(cols), ', '.join('?' * len(cols))),
			device_rows(table, cols, "deleted='0'"))
	snap.commit()
	return [site_zip([('auto_accelerator.db', snap.serialize())]), mark]


def sql_text(v):
	return 'NULL' if v is None else "'%s'" % str(v).replace("'", "''")


def getSyncFilePath(user_name=None, password=None, query=None):
	"""[URL of a zip of <table>_delete.txt / <table>_insert.txt]: the SQL that brings the device's tables to the
	store's records matching query (the device's "date_modified > 'T' OR date_entered > 'T'"), statements
	separated by ---IPHONE SYNC---; records deleted on the server go into the delete file. ["-1"] for a bad login."""
	if not device_user(user_name, password):
		return ['-1']
	files = []
	for table, cols in app_schema()[1].items():
		store_cols = [r[1] for r in db.execute('PRAGMA table_info("%s")' % table)]
		missing = ''.join(', NULL AS %s' % c for c in ('date_entered', 'date_modified') if c not in store_cols)
		rows = device_rows(table, cols, 'id IN (SELECT id FROM (SELECT *%s FROM %s) WHERE %s)' % (
			missing, table, to_sqlite(query) or '1=1'))
		gone = [r for r in rows if flag(r[cols.index('deleted')])]
		name = SYNC_FILE_NAMES.get(table, table)
		files.append((name + '_delete.txt', SYNC_SEPARATOR.join('DELETE FROM %s WHERE id=%s' % (table, sql_text(r[0]))
			for r in gone)))
		files.append((name + '_insert.txt', SYNC_SEPARATOR.join('INSERT OR REPLACE INTO %s (%s) VALUES (%s)' % (
			table, ', '.join(cols), ', '.join(map(sql_text, r))) for r in rows if r not in gone)))
	return [site_zip(files)]


OPS = {f.__name__: f for f in (login, get_user_id, get_entry_list, get_entry, get_entries_count, set_entry, set_entries,
	set_relationship, get_relationships, getTeamInfo, getUserRoles, getDstSettings, getMydayCounts, parseTemplate,
	getPdfPath, getDbFile, getSyncFilePath)}
NO_SESSION = ('login', 'get_user_id', 'getDbFile', 'getSyncFilePath')


# ---- SOAP encoding -----------------------------------------------------------------------------

def local(tag):
	return tag.rsplit('}', 1)[-1]


def from_xml(e):
	kids = list(e)
	if not kids:
		return None if e.get(XSI_NIL) in ('true', '1') else (e.text or '')
	if all(local(k.tag) == 'item' for k in kids):
		return [from_xml(k) for k in kids]
	return {local(k.tag): from_xml(k) for k in kids}


def to_xml(tag, v):
	if isinstance(v, dict):
		inner = ''.join(to_xml(k, x) for k, x in v.items())
	elif isinstance(v, (list, tuple)):
		inner = ''.join(to_xml('item', x) for x in v)
	else:
		inner = '' if v is None else escape(str(v))
	return '<%s>%s</%s>' % (tag, inner, tag)


def envelope(body):
	return ('<?xml version="1.0" encoding="UTF-8"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="%s"><SOAP-ENV:Body>%s'
		'</SOAP-ENV:Body></SOAP-ENV:Envelope>' % (ENV, body))


def soap(body):
	"""One SOAP request -> (HTTP status, response envelope)."""
	with lock:
		try:
			call = ET.fromstring(body).find('{%s}Body' % ENV)[0]
			op = local(call.tag)
			params = {local(c.tag): from_xml(c) for c in call}
			if op not in OPS:
				raise Fault('Unknown operation ' + op)
			if op in NO_SESSION:
				result = OPS[op](**params)
			else:
				uid = sessions.get(params.pop('session', None))
				if uid is None:
					raise Fault('Invalid Session ID')
				result = OPS[op](uid, **params)
			db.commit()
			return 200, envelope('<ns1:%sResponse xmlns:ns1="urn:crm">%s</ns1:%sResponse>' % (op, to_xml('return', result), op))
		except Exception as e:
			db.rollback()
			return 500, envelope('<SOAP-ENV:Fault><faultcode>SOAP-ENV:%s</faultcode><faultstring>%s</faultstring>'
				'</SOAP-ENV:Fault>' % ('Client' if isinstance(e, Fault) else 'Server', escape(str(e))))


# ---- HTTP --------------------------------------------------------------------------------------

def placeholder_png(name, w=160, h=120):
	"""A plain PNG in one colour picked from the name."""
	rgb = zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]
	raw = b''.join(b'\x00' + rgb * w for _ in range(h))

	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def whitepages(phone):
	"""The reverse phone lookup's answer: the directory's listings for these digits."""
	with lock:
		rows = db.execute('SELECT firstname, lastname, fullstreet, city, state, zip, phone FROM directory WHERE phone=?',
			(phone,)).fetchall()
	return {'listings': [{'people': [{'firstname': r[0], 'lastname': r[1]}],
		'address': {'fullstreet': r[2], 'city': r[3], 'state': r[4], 'zip': r[5]},
		'phonenumbers': [{'fullphone': r[6]}]} for r in rows]}


def form_fields(ctype, body):
	"""The parts of a multipart/form-data body: field name -> bytes."""
	boundary = re.search(r'boundary="?([^";]+)"?', ctype or '')
	fields = {}
	for part in body.split(b'--' + boundary.group(1).encode())[1:-1] if boundary else []:
		head, _, data = part.partition(b'\r\n\r\n')
		name = re.search(rb'name="([^"]*)"', head)
		if name:
			fields[name.group(1).decode()] = data[:-2] if data.endswith(b'\r\n') else data
	return fields


def upload_photo(fields):
	"""iphone_utility.php task=uploadFile: keeps the file "userfile" as the contact's photo, served
	at custphoto/<contactId>_face.jpg. The reply is plain text, with "error" in it on failure."""
	contact = (fields.get('contactId') or b'').decode('utf-8', 'replace')
	if fields.get('task') != b'uploadFile' or not re.fullmatch(r'[\w.-]+', contact) or not fields.get('userfile'):
		return 'error: task uploadFile needs a contactId and a userfile'
	with lock:
		write_site_file('custom/modules/Contacts/images/custphoto/%s_face.jpg' % contact, fields['userfile'])
	return 'success'


class Handler(BaseHTTPRequestHandler):
	tunnel = False

	def do_CONNECT(self):
		# an https:// target through the proxy: the requests in the tunnel are read and answered over TLS
		self.send_response(200)
		self.end_headers()
		self.connection = tls.wrap_socket(self.connection, server_side=True)
		self.rfile, self.wfile, self.tunnel = self.connection.makefile('rb'), self.connection.makefile('wb'), True
		self.close_connection = False

	def do_POST(self):
		path = urlsplit(self.path).path  # absolute target (proxy request) or plain path
		body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
		if path.endswith('/soap.php'):
			u = urlsplit(self.path)
			request.base = '%s://%s%s' % (u.scheme or ('https' if self.tunnel else 'http'), u.netloc or self.headers.get('Host'), path[:-len('/soap.php')])
			status, xml = soap(body)
			self.reply(status, 'text/xml; charset=utf-8', xml.encode('utf-8'))
		elif path.endswith('/whitepages/index.php'):
			phone = parse_qs(urlsplit(self.path).query).get('home_phone', [''])[0]
			self.reply(200, 'application/json', json.dumps(whitepages(phone)).encode('utf-8'))
		elif path.endswith('/custom/modules/Contacts/images/iphone_utility.php'):
			reply = upload_photo(form_fields(self.headers.get('Content-Type'), body))
			self.reply(200, 'text/plain; charset=utf-8', reply.encode('utf-8'))
		else:
			self.send_error(404)

	def do_GET(self):
		m = re.search(r'/pictures/([\w.-]+)\.png$', urlsplit(self.path).path)
		f = SITE_FILE.search(urlsplit(self.path).path)
		path = f and os.path.join(site_dir, *f.group(1).split('/'))
		if m:
			self.reply(200, 'image/png', placeholder_png(m.group(1)))
		elif path and os.path.isfile(path):
			with open(path, 'rb') as data:
				self.reply(200, FILE_TYPES.get(os.path.splitext(path)[1], 'application/octet-stream'), data.read())
		else:
			self.send_error(404)

	def reply(self, status, ctype, data):
		self.send_response(status)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def log_message(self, *args):
		pass


def main():
	global db, site_dir, tls
	ap = argparse.ArgumentParser(description='CRM server stand-in')
	ap.add_argument('--port', type=int, required=True)
	ap.add_argument('--data', required=True, help='data folder (the store is built there on first start)')
	args = ap.parse_args()
	db = open_store(args.data)
	site_dir = os.path.join(args.data, 'site')
	cert, key = os.path.join(args.data, 'tls.crt'), os.path.join(args.data, 'tls.key')
	subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', key, '-out', cert,
		'-subj', '/CN=crm-host.example', '-addext', 'subjectAltName=DNS:crm-host.example,DNS:*.crm-host.example'],
		check=True, capture_output=True)
	tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	tls.load_cert_chain(cert, key)
	server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
	print('listening on %d' % server.server_address[1], flush=True)
	server.serve_forever()


if __name__ == '__main__':
	main()
