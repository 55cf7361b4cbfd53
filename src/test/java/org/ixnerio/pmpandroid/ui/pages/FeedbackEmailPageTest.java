package org.ixnerio.pmpandroid.ui.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.TestDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackEmailPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theEmailCarriesTheTypedFieldsAndWithLogsTheLogFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the log LoggerUtil keeps in the app's files
        Files.write(new File(app.getFilesDir(), "pmp_logs.txt").toPath(), "INFO started\n".getBytes("UTF-8"));
        FeedbackEmailPage page = Robolectric.setupActivity(FeedbackEmailPage.class);
        ((EditText) page.findViewById(R.id.editTextEmailTo)).setText("me@mail.example");
        ((EditText) page.findViewById(R.id.editTextEmailSubject)).setText("Crash");
        ((EditText) page.findViewById(R.id.editTextEmailContent)).setText("It stops.");

        Intent email = send(page, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new String[]{"me@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Crash", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It stops.", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("message/rfc822", email.getType());
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        email = send(page, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Crash", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File attached = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(attached.canRead());
        assertEquals("INFO started\n", new String(Files.readAllBytes(attached.toPath()), "UTF-8"));
    }

    private Intent send(FeedbackEmailPage page, int button) {
        TestDevice.click(page, page.getString(R.string.send));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }
}
