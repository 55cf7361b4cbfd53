package org.ixnerio.backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.ixnerio.backend.standin.BackendStandIn;
import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in (stubs/backend) for a test, from its own data files or from a copy
 * with a changed value (in the build dir). Its keystore and uploads are beside the truststore the
 * test JVM trusts.
 */
public class BackendStandInRule extends ExternalResource {

    public static final Path DATA = Paths.get("stubs/backend/data");
    public static final Path WORK = Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent();
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void before() throws Throwable {
        BackendStandIn.start(DATA, WORK);
    }

    @Override
    protected void after() {
        BackendStandIn.stop();
    }

    /** Restarts the stand-in on a copy of its data in which min_version.json has field = value. */
    public void setMinVersion(String field, int value) throws Exception {
        File copy = WORK.resolve("data").toFile();
        copy.mkdirs();
        for (File f : DATA.toFile().listFiles()) {
            Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File minVersion = new File(copy, "min_version.json");
        mapper.writeValue(minVersion, ((ObjectNode) mapper.readTree(minVersion)).put(field, value));
        BackendStandIn.start(copy.toPath(), WORK);
    }

    /** One of the stand-in's own data files. */
    public static JsonNode data(String file) throws Exception {
        return mapper.readTree(DATA.resolve(file).toFile());
    }

    /** The uploads the stand-in holds for an install ID, once there is one. */
    public static JsonNode[] awaitUploads(String installID) throws Exception {
        File dir = WORK.resolve("uploads").resolve(installID).toFile();
        await(() -> dir.list() != null && dir.list().length > 0);
        File[] files = dir.listFiles();
        JsonNode[] uploads = new JsonNode[files.length];
        for (int i = 0; i < files.length; i++) {
            uploads[i] = mapper.readTree(files[i]);
        }
        return uploads;
    }

    /** Waits up to 20 s for the condition, running the main looper in between. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the backend exchange");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
