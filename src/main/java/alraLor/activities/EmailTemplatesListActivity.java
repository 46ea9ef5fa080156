/*
 * Lists email templates under a leading "No Templates" entry and starts an email to the current
 * opportunity's contact from the chosen one. loadData reads the templates on a background thread
 * and builds the list on the UI thread through handler. Tapping a row while online either sends a
 * plain email or asks the server through SOAPClient to fill the template for the opportunity, then
 * downloads the filled body and sends it as HTML. Recipient, subject and template parameters come
 * from the static OppDetailView.opp, which must be set before this screen opens.
 */
package alraLor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alraLor.bean.EmailTemplates;
import alraLor.bean.SugarBean;
import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;
import alraLor.helper.ConnectionHelper;
import alraLor.helper.FormHelper;
import alraLor.helper.MemoryHelper;
import alraLor.soap.SOAPClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class EmailTemplatesListActivity extends Activity {
    /**
     * Rows shown in the list; index 0 is always the No Templates entry built in loadData.
     */
    private SugarBean[] records;
    /**
     * Dialog shown for a row tap; loadData uses its own dialog instead.
     */
    private ProgressDialog dialog;
    private Handler handler = new Handler();

    private String where = null;
    /**
     * Read only by onActivityResult, which opens nothing while it is null.
     */
    private String fileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_list_view);
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryHelper.cleanMemory(findViewById(R.id.rootView));
    }

    /**
     * The dialog is a field of the Runnable, so it is shown on the calling UI thread before the
     * worker starts. The worker counts the matching records and then fetches exactly that many
     * from offset 0. Any failure is logged and leaves an empty result, so the list still shows the
     * No Templates row.
     */
    public void loadData() {
        where = "deleted='0'";
        new Thread(new Runnable() {
            SugarBean[] fetched;
            ProgressDialog dialog = ProgressDialog.show(
                    EmailTemplatesListActivity.this, null, "Loading...");

            public void run() {
                EmailTemplates templateBean;
                try {
                    templateBean = new EmailTemplates(EmailTemplatesListActivity.this);
                    long total = templateBean.getRecordsCount(where, false);
                    fetched = templateBean.retrieveAll(where, null, 0, (int) total);
                } catch (Exception e) {
                    fetched = new SugarBean[0];
                    AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
                }
                // The results are shifted by one to make room for the built-in entry. For example,
                // 3 fetched templates give 4 rows, with fetched[0] at records[1].
                records = new SugarBean[fetched.length + 1];
                EmailTemplates noTemplate = new EmailTemplates(
                        getApplicationContext());
                // NO_TEMPLATE_ID is the value a row click tests to send a plain email instead of a
                // filled template.
                noTemplate.setFieldValue("id", EmailTemplates.NO_TEMPLATE_ID);
                noTemplate.setFieldValue("name", "No Templates");
                records[0] = noTemplate;
                for (int i = 0; i < fetched.length; i++) {
                    records[i + 1] = fetched[i];
                }
                // Views may only be touched on the UI thread, so the adapter is set there and the
                // dialog is dismissed afterwards.
                handler.post(new Runnable() {

                    public void run() {
                        ListView emailList = (ListView) findViewById(R.id.email_list);
                        EmailListAdapter adapter = new EmailListAdapter(
                                EmailTemplatesListActivity.this,
                                R.layout.email_list_cell, records);
                        emailList.setAdapter(adapter);
                        dialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the server to fill the template for the current opportunity. The name and value arrays
     * are parallel, so their positions must match. The returned path replaces "/soap.php" in the
     * stored service URL, so the filled page comes from the same base address.
     */
    private String getUrl(SugarBean beanObject) {
        SOAPClient soap = new SOAPClient();
        String[] nameList = new String[2];
        String[] valueList = new String[2];
        nameList[0] = "template_id";
        valueList[0] = beanObject.getFieldValue("id");
        nameList[1] = "id";
        valueList[1] = OppDetailView.opp.getFieldValue("id");
        String path = soap.parseTemplate(nameList, valueList);
        String url = UserPreferences.url.replace("/soap.php", path);
        System.out.print("url");
        return url;

    }

    /**
     * Downloads the page at urlTxt and returns its lines joined without separators.
     */
    private String readUrl(String urlTxt) {

        URL url;
        String line = "";
        BufferedReader in;
        StringBuilder builder = null;

        try {
            url = new URL(urlTxt);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            builder = new StringBuilder();

            while ((line = in.readLine()) != null) {
                builder.append(line);
            }

            line = builder.toString();
            in.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return line;
    }

    /**
     * Used for the No Templates row. It sends a plain-text email to the opportunity's email_c,
     * with the opportunity name as subject, a fixed BCC and a short signature.
     */
    private void sendEmail() {
        String[] recipients = new String[] { OppDetailView.opp.fields
                .get("email_c").value };
        String[] recipientsBcc = new String[] { "bcc@mailer.example" };
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                OppDetailView.opp.fields.get("name").value);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\nSent from my Android");
        intent.putExtra(Intent.EXTRA_BCC, recipientsBcc);
        try {
            // The chooser lets the user pick a mail app; if it fails to start, the alert reports
            // that no email client was found.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (Exception e) {
            AlertHelper.showAlert(EmailTemplatesListActivity.this, "Error!",
                    "No Email Client Found!", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 with a file name set opens that PDF form. Its address is the service URL with
        // "/soap.php" removed, followed by "/" and the file name.
        if (requestCode == 2 && fileName != null) {
            FormHelper.openPdfForm(this,
                    fileName,
                    UserPreferences.url.replaceAll("/soap.php", "") + "/"
                            + fileName, handler);
        }
    }

    /**
     * Shows each template's name and starts the email flow when its row is tapped.
     */
    private class EmailListAdapter extends ArrayAdapter<SugarBean> {
        private SugarBean[] items;
        private int textViewResourceId;

        public EmailListAdapter(Context context, int textViewResourceId,
                SugarBean[] items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final SugarBean beanObject = this.items[position];
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.textViewResourceId, null);
            }
            RelativeLayout row = (RelativeLayout) v.findViewById(R.id.tableRow);

            if (beanObject != null) {
                TextView name = (TextView) v.findViewById(R.id.name);

                if (name != null) {
                    String templateName = beanObject.getFieldValue("name");
                    // An empty name leaves the text view as it is.
                    if (!templateName.equalsIgnoreCase("")) {
                        name.setText(templateName);
                    }
                }
                // Tags the cell with its position as a string.
                v.setTag("" + position);
                row.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                         // Without a network both paths are refused with an alert, including the
                         // plain email that needs no download.
                         if(ConnectionHelper.isOnline(EmailTemplatesListActivity.this)){   
                        dialog = ProgressDialog.show(
                                EmailTemplatesListActivity.this, null,
                                "Loading...");
                        new Thread(new Runnable() {

                                public void run() {
                                    // The No Templates row skips the server. Any other row
                                    // downloads its filled body, appends the opportunity's email
                                    // footer and stores the result in the bean's body_html before
                                    // the message is built.
                                    if (beanObject.getFieldValue("id").equals(
                                            EmailTemplates.NO_TEMPLATE_ID)) {
                                        sendEmail();
                                    } else {
                                        String url = getUrl(beanObject);
                                        String body = readUrl(url);
                                        beanObject
                                                .setFieldValue(
                                                        "body_html",
                                                        body
                                                                + OppDetailView.opp
                                                                        .getEmailFooter());

                                        String[] recipients = new String[] { OppDetailView.opp.fields
                                                .get("email_c").value };
                                        String[] recipientsBcc = new String[] { "bcc@mailer.example" };
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // text/html together with Html.fromHtml turns the
                                        // downloaded markup into styled text for the mail app.
                                        intent.setType("text/html");
                                        intent.putExtra(
                                                android.content.Intent.EXTRA_EMAIL,
                                                recipients);
                                        intent.putExtra(
                                                Intent.EXTRA_SUBJECT,
                                                OppDetailView.opp.fields
                                                        .get("name").value);
                                        intent.putExtra(
                                                Intent.EXTRA_TEXT,
                                                Html.fromHtml(beanObject
                                                        .getFieldValue("body_html")));
                                        intent.putExtra(Intent.EXTRA_BCC,
                                                recipientsBcc);
                                        try {
                                            startActivity(Intent.createChooser(
                                                    intent, "Send mail..."));
                                        } catch (Exception e) {
                                            AlertHelper
                                                    .showAlert(
                                                            EmailTemplatesListActivity.this,
                                                            "Error!",
                                                            "No Email Client Found!",
                                                            false);
                                        }

                                    }
                                    // Once the chooser has been started or the error alert shown,
                                    // the dialog is dismissed on the UI thread.
                                    handler.post(new Runnable() {

                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }).start();
                         } else {
                             AlertHelper
                             .showAlert(
                                     EmailTemplatesListActivity.this,
                                     "Network Problem",
                                     "No internet connection found.",
                                     false);
                         }
                    }
                });
            }
            return v;
        }
    }

}
