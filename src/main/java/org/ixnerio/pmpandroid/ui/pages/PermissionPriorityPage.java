/*
 * Screen where the user reorders permission groups by dragging. It loads the saved order from
 * OpGroupsUtil and shows it through PermissionPriorityAdapter in a vertical list. When the user
 * leaves by the up button or back, it writes the adapter's current order back. A menu item
 * restores the default order in place without saving it.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.adapters.PermissionPriorityAdapter;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;

public class PermissionPriorityPage extends AppCompatActivity {

    private Logger logger = LoggerFactory.getLogger(PermissionPriorityPage.class);
    private DragListView mDragListView;
    private PermissionPriorityAdapter permissionListAdapter;
    private SharedPreferences mPrefs;
    private ArrayList<Integer> groupsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_priority_page);

        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.showOverflowMenu();

        // groupsList is the list handed to the adapter below, and the restore action refills it.
        groupsList = OpGroupsUtil.loadGroupsOrder(this);


        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.setLayoutManager(new LinearLayoutManager(this));

        // Passing false turns off drag on long press, so rows are moved by their R.id.handle view.
        permissionListAdapter = new PermissionPriorityAdapter(this, groupsList,
                R.layout.listentry_permission_priority_group, R.id.handle, false);

        mDragListView.setAdapter(permissionListAdapter, true);
        mDragListView.setCanDragHorizontally(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.permission_priority, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()){
            case android.R.id.home:
                // The adapter's list is copied before saving, and the save runs before navigating
                // up, so the order is stored as this activity leaves.
                OpGroupsUtil.setGroupsOrder(this, new ArrayList<>(permissionListAdapter.getItemList()));
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.restore_default_order:
                groupsList.clear();
                // The restored order is not persisted here; it is saved only when the user later
                // leaves through home or back.
                groupsList.addAll(Arrays.asList(OpGroupsUtil.opGroupsDefaultOrder));
                permissionListAdapter.notifyDataSetChanged();
                return true;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed(){
        // Back saves the same way as the up button, so either exit keeps the new order.
        OpGroupsUtil.setGroupsOrder(this, new ArrayList<>(permissionListAdapter.getItemList()));
        super.onBackPressed();
    }
}
