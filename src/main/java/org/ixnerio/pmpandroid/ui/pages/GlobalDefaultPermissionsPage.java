package org.ixnerio.pmpandroid.ui.pages;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.adapters.DefaultPermissionsGroupsListAdapter;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;

/**
 * This class defines the activity to adjust the Group Defaults.
 * Here the PMP user can set the Group Defaults for the device.
 * When the user presses the back button the Group Defaults are saved.
 *
 */
public class GlobalDefaultPermissionsPage extends AppCompatActivity {

    /**
     * Adapter that displays the groups and provides the functionality to set the Group Defaults.
     */
    private DefaultPermissionsGroupsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_default_permissions_page);
        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the mAdapter displaying the groups with the Group Defaults
        ListView mGroupsList = (ListView) findViewById(R.id.groups_list);
        // The groups appear in the order given by opGroupsDefaultOrder.
        List<Integer> groupsToDisplayInOrder = Arrays.asList(OpGroupsUtil.opGroupsDefaultOrder);
        // The adapter starts from the Group Defaults saved in the file and collects the user's
        // edits in its map.
        mAdapter = new DefaultPermissionsGroupsListAdapter(this, R.layout.listentry_group_defaults,
                groupsToDisplayInOrder, OpGroupsUtil.getGroupDefaultsFromFile(this));
        mGroupsList.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // update the Group Defaults and go back up to the parent activity.
                OpGroupsUtil.storeAndSendGroupDefaults(this, mAdapter.getHashMap());
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The function saves any changes to the Group Default Settings when the
     * user presses the back button.
     */
    @Override
    public void onBackPressed() {
        // update the Group Defaults before going back.
        OpGroupsUtil.storeAndSendGroupDefaults(this, mAdapter.getHashMap());
        // The defaults are stored before super.onBackPressed, which finishes the activity.
        super.onBackPressed();
    }
}
