package org.ixnerio.pmpandroid.ui.pages;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.DeviceUtil;
import org.ixnerio.pmpandroid.util.PMPUtil;

public class VersionInfoPage extends AppCompatActivity {

    // onCreate is called when the activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call to the super implementation of this method
        super.onCreate(savedInstanceState);

        // set the content view
        setContentView(R.layout.activity_version_info_page);

        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must run after setContentView, because it looks up R.id.version_info in the inflated
        // layout.
        setVersionDetails();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to action bar, if present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the R.menu.main items show in the action bar.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks. The action bar will automatically handle clicks
        // on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // go back
            case android.R.id.home: {
                // Up closes this page and returns to whichever activity started it, instead of
                // navigating to a declared parent.
                finish();   // close this activity
                return true;
            }
            // unrecognized item
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    /**
     * Renders three lines, each with a bold label followed by its value and ended by a line break,
     * for example "PMP Version: value".
     */
    private void setVersionDetails() {
        TextView tv = (TextView) findViewById(R.id.version_info);
        tv.setText(Html.fromHtml("<b>PMP Version</b>: " + PMPUtil.getPMPVersion() +
                "<br><b>PMP Bundle ID</b>: " + PMPUtil.getPMPBundleID() +
                "<br><b>OS Version</b>: " + DeviceUtil.getOSVersion() +
                "<br>"));
    }
}
