package org.ixnerio.appops;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

/**
 * The app's side of the AppOps bridge when no bridge answers (no class here brings up the module):
 * a set or a get fails with an IOException, as its callers expect.
 */
public class AppopsManagerRemoteStubTest {

    @Test
    public void setAndGetFailWithIOExceptionWhenNoBridgeAnswers() {
        AppopsManagerRemoteStub stub = new AppopsManagerRemoteStub();
        assertThrows(IOException.class, () -> stub.setMode(6, 10123, "com.example.notes", 1));
        assertThrows(IOException.class, () -> stub.checkOp(6, 10123, "com.example.notes"));
    }
}
