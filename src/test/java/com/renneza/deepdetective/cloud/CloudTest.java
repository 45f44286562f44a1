/*
 * Drives Cloud.loadEntries against a StubServer started by EngineTests and checks how signature
 * loads change the stored database version, the last-check time and the entries. Each test gets a
 * fresh engine and server from setUp and tearDown. The load helper blocks until the answer
 * callback reports, so assertions only run after the asynchronous load has finished. The single
 * test makes three loads in order: a manual load that brings in a new version, a repeat that finds
 * nothing new, and a manual load after the server is stopped.
 */
package com.renneza.deepdetective.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.EngineTests;
import com.renneza.deepdetective.database.Database;
import com.renneza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = EngineTests.startEngine(context);
    }

    @After
    public void tearDown() throws Exception {
        EngineTests.stopEngine(server);
    }

    /**
     * Passes manually straight through to Cloud.loadEntries; the returned Answer holds the
     * callback's flags, which are read only after EngineTests.await sees answered.
     */
    private EngineTests.Answer load(boolean manually) throws InterruptedException {
        EngineTests.Answer answer = new EngineTests.Answer();
        Cloud.loadEntries(context, manually, answer);
        EngineTests.await(answer::answered);
        return answer;
    }

    /** stubs/server/data/signatures.json serves version dd-live-1 with an entry for com.example.spycam. */
    @Test
    public void signatureUpdate() throws Exception {
        assertEquals("dd-live-0", Database.getVersion(context));
        // Taken before the load so getLastCheck can be shown to have been written during it.
        long before = System.currentTimeMillis();

        EngineTests.Answer first = load(true);
        assertTrue(first.success);
        assertEquals("dd-live-1", first.version);
        assertTrue(first.foundUpdates);
        assertEquals("dd-live-1", Database.getVersion(context));
        assertTrue(Database.getLastCheck(context) >= before);
        assertEquals("Sample.SpyCam.A", DeepDetective.getInstance().database().getEntries("com.example.spycam").get(0).getMalwareName());

        // The server still serves the same version, so the load succeeds without updates.
        EngineTests.Answer second = load(false);
        assertTrue(second.success);
        assertFalse(second.foundUpdates);

        // With the server stopped the load reports an error, and the version and the single entry
        // must stay as they were.
        server.stop();
        EngineTests.Answer down = load(true);
        assertTrue(down.error);
        assertEquals("dd-live-1", Database.getVersion(context));
        assertEquals(1, DeepDetective.getInstance().database().getEntries("com.example.spycam").size());
    }
}
