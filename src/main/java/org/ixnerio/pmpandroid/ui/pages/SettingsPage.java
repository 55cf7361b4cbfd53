/*
 * Shows the settings screen as three lists, each filled from a string array resource, and opens a
 * different activity when a row is tapped. All three lists share this activity as their click
 * listener. onItemClick first tells the lists apart by the view id of the one that was tapped,
 * then hands the row position to that section's handler. Each handler maps positions to activity
 * classes with a switch, which ties its case numbers to the order of entries in the matching
 * array.
 */
package org.ixnerio.pmpandroid.ui.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.walkthrough.Walkthrough;

// settings menu activity
public class SettingsPage extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Logger logger = LoggerFactory.getLogger(SettingsPage.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super call
        super.onCreate(savedInstanceState);

        // content view and action bar
        setContentView(R.layout.activity_settings_page);
        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        // Installing the toolbar here is what lets getSupportActionBar return it on the next two
        // lines, where the home-as-up arrow is turned on.
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // settings section
        AdapterView settingsListView = (AdapterView) findViewById(R.id.pmp_settings_list);
        // createFromResource yields one row per string in the pmp_settings array, in array order,
        // so row 0 is the first string; onSettingsItemClick relies on exactly this order.
        settingsListView.setAdapter(ArrayAdapter.createFromResource(this, R.array.pmp_settings, R.layout.listentry_settings));
        settingsListView.setOnItemClickListener(this);

        // contribute section
        AdapterView contributeListView = (AdapterView) findViewById(R.id.contribute_section_list);
        contributeListView.setAdapter(ArrayAdapter.createFromResource(this, R.array.contribute_settings, R.layout.listentry_settings));
        contributeListView.setOnItemClickListener(this);

        // info section
        AdapterView infoListView = (AdapterView) findViewById(R.id.additional_info_list);
        infoListView.setAdapter(ArrayAdapter.createFromResource(this, R.array.info_settings, R.layout.listentry_settings));
        infoListView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the id of the list that raised the click, not the row view; a click from
        // any list without one of these three ids is ignored.
        switch (parent.getId()) {
            case R.id.pmp_settings_list: {
                onSettingsItemClick(position);
                break;
            }
            case R.id.contribute_section_list: {
                onContributeItemClick(position);
                break;
            }
            case R.id.additional_info_list: {
                onInfoItemClick(position);
                break;
            }
        }
    }


    // method for settings section click handling
    public void onSettingsItemClick(int position) {
        // Positions 0 to 3 open firewall settings, global reset, global default permissions and
        // maps in that order; a fifth entry added to the array would fall through and open nothing
        // until a case is added here.
        switch (position) {
            case 0: {
                Intent intent = new Intent(this, FirewallSettings.class);
                startActivity(intent);
                break;
            }
            case 1: {
                Intent intent = new Intent(this, GlobalResetPage.class);
                startActivity(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent(this, GlobalDefaultPermissionsPage.class);
                startActivity(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent(this, MapsPage.class);
                startActivity(intent);
                break;
            }
        }
    }


    // method for contribute section click handling
    public void onContributeItemClick(int position) {
        // Only the first contribute row is handled, and any later row does nothing.
        switch (position) {
            case 0: {
                Intent intent = new Intent(this, ContributePage.class);
                startActivity(intent);
                break;
            }
        }
    }


    // method for info section click handling
    public void onInfoItemClick(int position) {
        // Position 0 reruns the walkthrough from its first page and position 1 opens the version
        // details; each new activity is stacked on top of this one.
        switch (position) {
            case 0: {
                Intent intent = new Intent(this, Walkthrough.class);
                startActivity(intent);
                break;
            }
            case 1: {
                Intent intent = new Intent(this, VersionInfoPage.class);
                startActivity(intent);
                break;
            }
        }
    }

}
