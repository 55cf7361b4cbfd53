/*
 * Lets the user turn anonymous contribution on or off with a switch whose state is kept in shared
 * preferences under "ContributeSwitch". onCreate restores the saved state with the listener
 * detached and only then attaches checkedListener. Turning the switch on saves true at once.
 * Turning it off opens warningDialog, and the answer either saves false or flips the switch back
 * on without re-entering the listener. The preference therefore only becomes false after the user
 * confirms in the dialog.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.elements.AlertDialogBox;
import org.ixnerio.pmpandroid.ui.elements.AlertMagnatic;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class ContributePage extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(ContributePage.class);

    /**
     * Kept so the anonymous listener classes can pass the activity to the preference writes.
     */
    private Context context;
    private Switch contribute_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute_page);

        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        contribute_switch = (Switch) findViewById(R.id.switch_contribute);
        // Detached first so that restoring the saved state below is not treated as a user change,
        // which would show a toast or open the dialog.
        contribute_switch.setOnCheckedChangeListener(null);

        // Defaults to false when nothing has been saved yet, so a first visit shows the switch
        // off.
        boolean previousState = SharedPrefUtil.getBool(this, "ContributeSwitch", false);
        contribute_switch.setChecked(previousState);
        contribute_switch.setOnCheckedChangeListener(checkedListener);
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            logger.debug("State changed .. new state is {}", isChecked);

            boolean state;
            // Unchecking is not saved here; the switch stays off on screen while the dialog waits
            // for an answer.
            if (!isChecked) {
                // Saved by the dialog once the user answers.
                warningDialog();
                return;
            } else {
                state = true;
                Toast.makeText(getApplicationContext(), "Thank you for supporting us  \uD83D\uDE4C", Toast.LENGTH_LONG).show();
            }
            SharedPrefUtil.setBool(context, "ContributeSwitch", state);
        }
    };

    /**
     * Shows a confirm dialog; the callback treats value true as confirming the stop and false as
     * keeping contribution on.
     */
    public boolean warningDialog() {
        final boolean[] toReturn = {false};
        AlertDialogBox.getConfirmDialog(this,
                "Stop Contributing?",
                "If you do not contribute anonymously to the community, " +
                        "you won't be able to enjoy the full benefits of PMP like the " +
                        "crowd source recommendation engine.",
                "Do not contribute", "Contribute", false,
                new AlertMagnatic() {
                    @Override
                    public void onButtonClicked(boolean value) {
                        if (value) {
                            // The switch is already off from the user's tap, so this keeps it off;
                            // the preference write is the step that makes the choice last.
                            contribute_switch.setChecked(false);
                            SharedPrefUtil.setBool(context, "ContributeSwitch", false);
                            Toast.makeText(getApplicationContext(), "We are sad to see you go  \uD83D\uDE22", Toast.LENGTH_LONG).show();
                        } else {
                            // The listener is detached so re-checking the switch shows no second
                            // toast; the saved true was never changed.
                            contribute_switch.setOnCheckedChangeListener(null);
                            contribute_switch.setChecked(true);
                            contribute_switch.setOnCheckedChangeListener(checkedListener);
                            Toast.makeText(getApplicationContext(), "Thank you for supporting us  \uD83D\uDE4C", Toast.LENGTH_LONG).show();
                        }
                        toReturn[0] = !value;
                    }
                }
        );
        return toReturn[0];
    }
}
