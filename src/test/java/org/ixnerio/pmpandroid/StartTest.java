/*
 * Launches the app through AppRunner.launch on a fresh Robolectric install and checks that it
 * lands on the Walkthrough, showing page 1 of 4 in its page_number view.
 */
package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.ixnerio.pmpandroid.ui.walkthrough.Walkthrough;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallLandsOnTheWalkthrough() {
		Activity screen = AppRunner.launch();

		assertTrue(screen instanceof Walkthrough);
		assertEquals("Page 1 of 4", ((TextView) screen.findViewById(R.id.page_number)).getText().toString());
	}
}
