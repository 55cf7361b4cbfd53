/*
 * Collects the user's consent on first run through three checkboxes and then routes onward.
 * onTermsAccepted requires the age and terms boxes and stores the contribution choice and the
 * TermsAccepted flag in shared preferences. It then opens either the default-permissions setup or
 * the main screen, depending on the DefaultsSet flag. The Toast fields persist between clicks so
 * that repeated taps do not queue duplicate messages.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

// page to implement and automatically direct the
// user according to their choices
public class TermsAndConditionsPage extends AppCompatActivity {

    // logger
    private static final Logger logger = LoggerFactory.getLogger(TermsAndConditionsPage.class);

    /**
     * Each field keeps the last toast of its kind. A new one is made and shown only when there is
     * none yet or the previous one is no longer visible, so five quick taps show the message once.
     */
    private Toast toastAge = null;
    private Toast toastCond = null;
    private Toast toastContribute = null;
    private Toast toastBack = null;

    // checkbox references
    private CheckBox checkboxAge;
    private CheckBox checkboxTerms;
    private CheckBox checkboxContribute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions_page);

        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);

        checkboxAge = (CheckBox) findViewById(R.id.checkbox_age);
        checkboxTerms = (CheckBox) findViewById(R.id.checkbox_terms);
        checkboxContribute = (CheckBox) findViewById(R.id.checkbox_contribute);

        // All three boxes start checked, so a user who taps accept without changing anything
        // agrees to contributions.
        checkboxAge.setChecked(true);
        checkboxTerms.setChecked(true);
        checkboxContribute.setChecked(true);
    }


    public void onTermsAccepted(View view) {
        // the age and terms checkboxes are mandatory
        if (!checkboxAge.isChecked()) {
            if(toastAge == null || toastAge.getView().getWindowVisibility() != View.VISIBLE) {
                toastAge = Toast.makeText(getApplicationContext(),
                        "You must be 18+ to use this app", Toast.LENGTH_LONG);
                toastAge.show();
            }
            // Returning here stores nothing, so TermsAccepted stays false and the user remains on
            // this page.
            return;
        } else if (!checkboxTerms.isChecked()) {
            if(toastCond == null || toastCond.getView().getWindowVisibility() != View.VISIBLE) {
                toastCond = Toast.makeText(getApplicationContext(),
                        "You must accept the terms and conditions to use this app", Toast.LENGTH_LONG);
                toastCond.show();
            }
            return;
        }

        // check if we have to display the "What is contribution" message
        else if (!checkboxContribute.isChecked()) {
            if(toastContribute == null ||
                    toastContribute.getView().getWindowVisibility() != View.VISIBLE) {
                toastContribute = Toast.makeText(getApplicationContext(),
                        "You can enable anonymous contributions at any time in the " +
                                "PMP settings if you change your mind.", Toast.LENGTH_LONG);
                toastContribute.show();
                // TODO: figure out a durable multi time toast
                toastContribute.show();
            }
            // The contribution choice is stored on every accepted click, true or false, so a later
            // visit overwrites the earlier value.
            SharedPrefUtil.setBool(this, "ContributeSwitch", false);
        } else {
            SharedPrefUtil.setBool(this, "ContributeSwitch", true);
        }

        // all done; switch to home activity
        SharedPrefUtil.setBool(this, "TermsAccepted", true);

        logger.info("The terms and conditions have been accepted.");

        // check if defaults are already set
        boolean defaultsSet = SharedPrefUtil.getBool(this, "DefaultsSet", false);

        // This page is not finished when moving to the setup page, so Back from there returns
        // here; the setup page clears the whole task when it opens the main screen.
        if (!defaultsSet) {
            Intent intent = new Intent(this, InitialDefaultSetupPage.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task removes the walkthrough and terms pages from the back stack before
            // the main screen opens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

}
