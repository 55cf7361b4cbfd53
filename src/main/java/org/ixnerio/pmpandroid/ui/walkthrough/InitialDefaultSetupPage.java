/*
 * Lets a new user choose a default permission setting per group before reaching the main screen.
 * It reuses the global defaults page as its parent but has its own layout and a continue button.
 * The list adapter is seeded with the groups in OpGroupsUtil's default order and with defaults
 * read from file, and it holds the user's edits as a map. onButtonClick checks that map and then
 * does one of two things: it shows a prompt dialog, or it stores the defaults, records the
 * DefaultsSet flag and starts a fresh main task.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.adapters.DefaultPermissionsGroupsListAdapter;
import org.ixnerio.pmpandroid.ui.pages.GlobalDefaultPermissionsPage;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

public class InitialDefaultSetupPage extends GlobalDefaultPermissionsPage {

    /**
     * Holds the on-screen choices; onButtonClick reads its map, so it is only usable after
     * onCreate has run.
     */
    private DefaultPermissionsGroupsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the layout after the parent's onCreate means this layout replaces any the parent
        // installed, and the views looked up below come from it.
        setContentView(R.layout.activity_initial_default_setup_page);
        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);

        // initialize groups listview
        ListView mGroupsList = (ListView) findViewById(R.id.groups_list);
        // Groups appear in the fixed order of opGroupsDefaultOrder, not in the order of the stored
        // defaults map.
        List<Integer> groupsToDisplayInOrder = Arrays.asList(OpGroupsUtil.opGroupsDefaultOrder);
        mAdapter = new DefaultPermissionsGroupsListAdapter(this, R.layout.listentry_group_defaults,
                groupsToDisplayInOrder,
                OpGroupsUtil.getGroupDefaultsFromFile(this));
        mGroupsList.setAdapter(mAdapter);
    }


    public void onButtonClick(View v) {
        // check if user has made any changes
        if (OpGroupsUtil.isDefaultsSet(this, mAdapter.getHashMap())) {
            // When isDefaultsSet reports true for the current map, the user stays on this page and
            // nothing is stored.
            showDialog();
        } else {
            // store defaults and continue
            OpGroupsUtil.storeAndSendGroupDefaults(this, mAdapter.getHashMap());
            // TermsAndConditionsPage and Walkthrough read this flag to skip this page later, so it
            // is set only after the defaults have been stored.
            SharedPrefUtil.setBool(this, "DefaultsSet", true);
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity of the setup flow from the back stack,
            // so Back on the main screen cannot return to the walkthrough or terms pages.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


    // method to display alert
    public void showDialog() {
        // store caption to be displayed
        String positiveBtnCaption = getString(R.string.ok);

        // create self variable for internal usage
        final InitialDefaultSetupPage page = this;

        // method to create and fill the alert according to the details
        page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(page);

                // build the title and body for the dialog
                int imageResource = R.drawable.ic_alert_white_24dp;
                Drawable image = page.getResources().getDrawable(imageResource);

                // set "fake" color filter on icon to match theme
                int tintColor = ContextCompat.getColor(page, R.color.fake_color);
                // MULTIPLY combines the icon's pixels with the theme colour, tinting the white
                // icon.
                image.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

                builder.setTitle("Set default permissions")
                        .setMessage("Please set some default permissions to continue. This would reduce the number of notifications you receive.")
                        .setIcon(image)
                        .setCancelable(true)
                        .setPositiveButton(positiveBtnCaption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The button only has to close the dialog, which AlertDialog does
                                // itself after this listener returns, leaving the user on the
                                // setup list.
                                return;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCancelable(true);
                alert.show();
            }

        });
    }
}
