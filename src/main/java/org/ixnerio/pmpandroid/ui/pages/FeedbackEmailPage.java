/*
 * Builds a feedback email from three editable fields and hands it to an email client the user
 * picks. onCreate asks for external storage permission if it is missing, since the log file is
 * written there. It then pre-fills the recipient, the subject and a body ending with the device
 * model, OS and app version. onButtonClickSend opens a dialog whose two buttons build the same
 * ACTION_SEND intent, and one of them also attaches a log file produced by LogFileUtil. The
 * toolbar's home button simply finishes the activity.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.AndroidPermissionsUtil;
import org.ixnerio.pmpandroid.util.DeviceUtil;
import org.ixnerio.pmpandroid.util.LogFileUtil;
import org.ixnerio.pmpandroid.util.PMPUtil;

public class FeedbackEmailPage extends AppCompatActivity {

    /**
     * Read when a dialog button is pressed, so any edits made after onCreate go into the email.
     */
    EditText editTextEmailTo, editTextEmailSubject, editTextEmailContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_email_page);
        // The page keeps loading whatever the answer is; without the grant, the attach-logs path
        // later shows a toast instead of attaching the file.
        if (!AndroidPermissionsUtil.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(getApplicationContext(), "Storage permission is needed to write to the log file.", Toast.LENGTH_LONG).show();

            }
            AndroidPermissionsUtil.verifyStoragePermissions(this);
        }
        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editTextEmailTo = (EditText) findViewById(R.id.editTextEmailTo);
        editTextEmailSubject = (EditText) findViewById(R.id.editTextEmailSubject);
        editTextEmailContent = (EditText) findViewById(R.id.editTextEmailContent);
        editTextEmailTo.setText("support@mail.example");
        editTextEmailSubject.setText("Feedback");
        // The two leading newlines leave room for the user's message above the device details.
        editTextEmailContent.setText("\n\n" +
                "Device/Model: " + DeviceUtil.getPhoneManufacturer() + " " + DeviceUtil.getPhoneModel() + "\n" +
                "OS: " + DeviceUtil.getOSVersion() + "\n" +
                "PMPVersion: " + PMPUtil.getPMPVersion() + "\n");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            // The toolbar up arrow ends this activity rather than navigating to a parent activity.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onButtonClickSend(View view) {
        final FeedbackEmailPage page = this;
        // Builds and shows the choice dialog on the UI thread; both buttons read the three fields
        // at click time.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(page);
                Drawable image = page.getResources().getDrawable(R.drawable.feedback);
                builder.setTitle("      Feedback")
                        .setMessage("Please type a short feedback message. Do you want to attach logs to help us debug any issue?")
                        .setIcon(image)
                        .setCancelable(true)
                        .setPositiveButton("Attach Logs", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String emailTo = editTextEmailTo.getText().toString();
                                String emailSubject = editTextEmailSubject.getText().toString();
                                String emailContent = editTextEmailContent.getText().toString();

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
                                File file = LogFileUtil.extractLogToFileAndWeb(page);
                                // Attaches the log only if LogFileUtil produced a readable file;
                                // otherwise the email still goes out without it, and the toast
                                // explains why.
                                if(file.exists() && file.canRead()){
                                    Uri uri = Uri.fromFile(file);
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                } else {
                                    Toast.makeText(page, "Please allow storage permission to write the log file.", Toast.LENGTH_LONG).show();
                                }

                                // The message/rfc822 MIME type narrows the chooser to apps that
                                // handle email.
                                emailIntent.setType("message/rfc822");

                                startActivity(Intent.createChooser(emailIntent,"Select an Email Client:"));

                            }
                        })
                        .setNegativeButton("Don't attach Logs", new DialogInterface.OnClickListener() {
                            // Builds the same intent as the attach branch, minus EXTRA_STREAM.
                            public void onClick(DialogInterface dialog,int id) {

                                String emailTo = editTextEmailTo.getText().toString();
                                String emailSubject = editTextEmailSubject.getText().toString();
                                String emailContent = editTextEmailContent.getText().toString();

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

                                emailIntent.setType("message/rfc822");

                                startActivity(Intent.createChooser(emailIntent,"Select an Email Client:"));
                            }
                        });
                AlertDialog alert = builder.create();
                // Tapping outside the dialog or pressing back dismisses it without sending
                // anything.
                alert.setCancelable(true);
                alert.show();
            }
        });

    }

}
