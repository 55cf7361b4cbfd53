/*
 * Shows an information page about contributions, and its button opens the terms page; Walkthrough
 * sends users here while TermsAccepted is still false.
 */
package org.ixnerio.pmpandroid.ui.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.ixnerio.pmpandroid.R;

// page to inform users about the contribution functionality
public class WalkthroughContribute extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_contribute);
        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);
    }


    public void onButtonClick(View v) {
        // This page is not finished, so Back from the terms page returns here.
        Intent intent = new Intent(this, TermsAndConditionsPage.class);
        startActivity(intent);
    }

}
