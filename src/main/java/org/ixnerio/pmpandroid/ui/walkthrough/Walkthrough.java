package org.ixnerio.pmpandroid.ui.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;

// walkthrough activity
public class Walkthrough extends AppCompatActivity
        implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private WalkthroughPagerAdapter mPagerAdapter;
    private TextView mPageNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WalkthroughStarted is set on every creation, including when the walkthrough is reopened
        // from the settings page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        // set walkthrough as started
        SharedPrefUtil.setBool(getApplicationContext(), "WalkthroughStarted", true);

        // initialize the action bar
        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);

        mPageNumber = (TextView) findViewById(R.id.page_number);

        // initialize the walkthrough pager
        mPagerAdapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        // set the first page number
        String pageNumberText = String.format("Page 1 of %d", mPagerAdapter.getCount());
        // Set here because no page change event fires for the first page; with 4 pages the label
        // reads "Page 1 of 4".
        mPageNumber.setText(pageNumberText);
    }


    public void onSkipButton(View view) {
        Toast.makeText(this, "You can view the walkthrough at any time in the settings.",
                Toast.LENGTH_LONG).show();
        goToNextActivity();
    }


    // move onto the next page
    public void onNextButton(View view) {
        // decide whether to move within the walkthrough or move to main page
        int nextPosition = mViewPager.getCurrentItem() + 1;
        // On the last page, Next leaves the walkthrough the same way Skip does.
        if (nextPosition < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(nextPosition);
        } else {
            goToNextActivity();
        }
    }


    // method to go back one step in the walkthrough
    @Override
    public void onBackPressed() {
        int prevPosition = mViewPager.getCurrentItem() - 1;
        // Back steps to the previous page; only from the first page does it leave the activity.
        if (prevPosition >= 0) {
            mViewPager.setCurrentItem(prevPosition);
        } else {
            super.onBackPressed();
        }
    }


    // method to move on to the next activity
    private void goToNextActivity() {
        // Set before routing, so both Skip and finishing the last page count as completed.
        SharedPrefUtil.setBool(this, "WalkthroughCompleted", true);

        // check if defaults are already set
        boolean defaultsSet = SharedPrefUtil.getBool(this, "DefaultsSet", false);
        boolean termsAccepted = SharedPrefUtil.getBool(this,
                "TermsAccepted", false);

        // Terms come first, then default setup. Only when both are done does MainActivity start
        // and this activity finish.
        if (!termsAccepted) {
            Intent intent = new Intent(this, WalkthroughContribute.class);
            startActivity(intent);
        } else if (!defaultsSet) {
            Intent intent = new Intent(this, InitialDefaultSetupPage.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


    // methods for the view pager interface and event handling
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }


    // method to manage the change of pages
    @Override
    public void onPageSelected(int position) {
        // fragment number starts from zero, page from one
        int pageNumber = position + 1;
        // For example, position 2 with 4 pages shows "Page 3 of 4".
        int totalPages = mPagerAdapter.getCount();
        String pageNumberText = String.format("Page %d of %d", pageNumber, totalPages);
        mPageNumber.setText(pageNumberText);
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }
}
