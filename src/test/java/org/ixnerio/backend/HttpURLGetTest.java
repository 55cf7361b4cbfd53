package org.ixnerio.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A fetch's built-in account answers its own host only; other hosts the process reaches get none.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpURLGetTest {

    @Rule
    public BackendStandInRule backend = new BackendStandInRule();

    @Test
    public void credentialsGoOnlyToTheFetchedHost() throws Exception {
        new HttpURLGet().doInBackground("https://api.backend.example/get_min_version/");

        assertEquals("user1", ask("api.backend.example").getUserName());
        // Checks that a host the fetch never reached gets null.
        assertNull(ask("maps.example.org"));
    }

    private static PasswordAuthentication ask(String host) throws Exception {
        // Asks the default Authenticator as the JVM would for an HTTPS server on port 443. The
        // result is null when no default is set or when it declines.
        return Authenticator.requestPasswordAuthentication(host, null, 443, "https", "realm", "basic",
                new URL("https://" + host + "/"), Authenticator.RequestorType.SERVER);
    }
}
