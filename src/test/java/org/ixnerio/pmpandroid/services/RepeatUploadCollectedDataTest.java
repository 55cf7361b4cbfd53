package org.ixnerio.pmpandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.ixnerio.backend.BackendStandInRule;
import org.ixnerio.backend.HTTPOperations;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.SelectionHistory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload alarm's service posts the collected data, which the backend then holds: with the
 * selection history and system info when the user contributes, without them otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatUploadCollectedDataTest {

    @Rule
    public BackendStandInRule backend = new BackendStandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final String installID = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        Util.writeObject(app, "installID.txt", installID);
        ArrayList<SelectionHistory> history = new ArrayList<>();
        history.add(new SelectionHistory("com.example.weather", "Weather", "1.0", "com.flurry",
                "READ_CONTACTS", "Deny", 1, null));
        SelectionHistory.updateSelectionHistory(app, history);
        // every user who gets past the terms has accepted them, contributing or not
        SharedPrefUtil.setBool(app, "TermsAccepted", true);
    }

    @Test
    public void contributingUploadCarriesTheSelectionHistory() throws Exception {
        SharedPrefUtil.setBool(app, "ContributeSwitch", true);

        JsonNode held = upload();

        JsonNode history = held.get("selectionHistory");
        assertEquals(1, history.size());
        assertEquals("com.flurry", history.get(0).get("libraryName").asText());
        assertEquals("Deny", history.get(0).get("mode").asText());
        assertTrue(held.get("systemInfo").isObject());
        // Once the backend has it, the device's history starts again.
        BackendStandInRule.await(() -> ((List<?>) Util.readObject(app, "SelectionHistory.txt")).isEmpty());
    }

    @Test
    public void notContributingUploadLeavesOutHistoryAndSystemInfo() throws Exception {
        SharedPrefUtil.setBool(app, "ContributeSwitch", false);

        JsonNode held = upload();

        assertTrue(held.get("selectionHistory").isNull());
        assertTrue(held.get("systemInfo").isNull());
    }

    @Test
    public void overlappingPostsEachReachTheBackendWithTheirOwnData() throws Exception {
        // a scheduled contributing post while a not-contributing one runs
        HTTPOperations.decisionsPost(app);
        HTTPOperations.decisionsPostNotContribute(app);

        File dir = BackendStandInRule.WORK.resolve("uploads").resolve(installID).toFile();
        BackendStandInRule.await(() -> dir.list() != null && dir.list().length == 2);
        int withHistory = 0;
        for (JsonNode held : BackendStandInRule.awaitUploads(installID)) {
            withHistory += held.get("selectionHistory").isNull() ? 0 : 1;
        }
        assertEquals(1, withHistory);
    }

    /**
     * Runs the service as its alarm does; returns the upload the backend holds for this install.
     * It answers a new install 201, on which the app re-reads the minimum version.
     */
    private JsonNode upload() throws Exception {
        RepeatUploadCollectedData service = Robolectric.buildService(RepeatUploadCollectedData.class).create().get();
        service.onHandleIntent(new Intent(app, RepeatUploadCollectedData.class));

        JsonNode[] held = BackendStandInRule.awaitUploads(installID);
        BackendStandInRule.await(() -> new File(app.getFilesDir(), "minVersion.txt").exists());
        assertEquals(1, held.length);
        assertEquals(installID, held[0].get("installID").asText());
        return held[0];
    }
}
