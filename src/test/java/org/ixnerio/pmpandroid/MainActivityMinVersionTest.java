package org.ixnerio.pmpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import org.ixnerio.backend.BackendStandInRule;
import org.ixnerio.backend.standin.BackendStandIn;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.GetMinVersionResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen reads the minimum-version answer from the backend when none is cached, and
 * caches it in "minVersion.txt".
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMinVersionTest {

    @Rule
    public BackendStandInRule backend = new BackendStandInRule();

    @Test
    public void mainScreenCachesTheBackendsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(MainActivity.class).setup();
        AppRunner.settle();

        GetMinVersionResponse cached = (GetMinVersionResponse) Util.readObject(app, "minVersion.txt");
        JsonNode answer = BackendStandInRule.data("min_version.json");
        // Each JSON value is converted to the getter's type (asInt, asText, asLong), so a field
        // cached with a different value fails its own assertion.
        assertEquals(answer.get("minSdkVersion").asInt(), cached.getMinSdkVersion());
        assertEquals(answer.get("minBundleVersion").asInt(), cached.getMinBundleVersion());
        assertEquals(answer.get("currentBundleVersion").asInt(), cached.getCurrentBundleVersion());
        assertEquals(answer.get("features").asText(), cached.getFeatures());
        assertEquals(answer.get("downloadUrl").asText(), cached.getDownloadUrl());
        assertEquals(answer.get("postInterval").asLong(), cached.getPostInterval());
    }

    @Test
    public void nothingIsCachedWhileTheBackendIsDown() {
        BackendStandIn.stop();

        Robolectric.buildActivity(MainActivity.class).setup();
        AppRunner.settle();

        // Checked on disk rather than through Util.readObject, so the assertion does not depend on
        // how reading a missing file behaves.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "minVersion.txt").exists());
    }
}
