/*
 * Tests the listener-based discovery engine through a small subclass that exposes its protected
 * fire methods, and a recorder listener that logs each event as "+id" or "-id". Each test gets a
 * new engine that has already been initialized. The tests check four things: the engine's cache
 * keeps only unpaired servers and drops them on removal; getDiscovered hands out a copy; a
 * throwing listener does not block the ones after it; and registering or removing the same
 * listener twice is refused with IllegalArgumentException.
 */
package com.garletia.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.discovery.DiscoveryEngine.DiscoveryEvent;
import com.garletia.discovery.DiscoveryEngine.DiscoveryListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AbstractListenerBasedDiscoveryEngineTest {

    /**
     * Wraps a server identifier in a DiscoveryEvent and passes it to the inherited fire method, so
     * a test can drive the engine as a discovery source would.
     */
    private static class Engine extends AbstractListenerBasedDiscoveryEngine<ServerIdentifier> {
        Engine() {
            super("test");
        }

        void added(ServerIdentifier id) {
            fireServerAdded(new DiscoveryEvent<>(id));
        }

        void removed(ServerIdentifier id) {
            fireServerRemoved(new DiscoveryEvent<>(id));
        }
    }

    /**
     * Appends to seen in arrival order, so a test can check the whole event sequence with one list
     * comparison.
     */
    private static class Recorder implements DiscoveryListener<ServerIdentifier> {
        final List<String> seen = new ArrayList<>();

        public void serverAdded(DiscoveryEvent<ServerIdentifier> event) {
            seen.add("+" + event.getServerIdentifier().getId());
        }

        public void serverRemoved(DiscoveryEvent<ServerIdentifier> event) {
            seen.add("-" + event.getServerIdentifier().getId());
        }
    }

    private Engine engine;

    /**
     * Uses id for both leading fields; only the id and the paired flag vary between tests, and
     * every other field is fixed.
     */
    private static ServerIdentifier server(String id, boolean paired) {
        return new ServerIdentifier(id, id, "localhost", 7777, "3.2", "3.2", paired, null);
    }

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
        // A new, initialized engine for every test means no cached server or registered listener
        // carries over from an earlier test.
        engine.initialize();
    }

    @Test
    public void keepsUnpairedServersUntilTheyGoAway() {
        ServerIdentifier a = server("a", false);
        engine.added(a);
        // The paired server is fired as added too, yet the assertions below expect it to be absent
        // from the cache and the count to be 1.
        engine.added(server("paired", true));

        assertEquals(1, engine.getDiscovered().size());
        assertSame(a, engine.getDiscovered("a"));
        assertNull(engine.getDiscovered("paired"));

        engine.removed(a);
        assertTrue(engine.getDiscovered().isEmpty());
    }

    @Test
    public void getDiscoveredReturnsACopy() {
        engine.added(server("a", false));
        // Clearing the returned collection must leave the engine's cache alone, so the next call
        // still finds one entry.
        engine.getDiscovered().clear();
        assertEquals(1, engine.getDiscovered().size());

        engine.clearCache();
        assertTrue(engine.getDiscovered().isEmpty());
    }

    @Test
    public void aFailingListenerDoesNotStopTheOthers() {
        Recorder recorder = new Recorder();
        engine.addDiscoveryListener(new DiscoveryListener<ServerIdentifier>() {
            public void serverAdded(DiscoveryEvent<ServerIdentifier> event) {
                throw new IllegalStateException("boom");
            }

            public void serverRemoved(DiscoveryEvent<ServerIdentifier> event) {
                throw new IllegalStateException("boom");
            }
        });
        // The throwing listener is registered first, so the recorder sees events only if the
        // engine carries on after a listener throws.
        engine.addDiscoveryListener(recorder);

        engine.added(server("a", false));
        // This is a new identifier object with the same id, and the recorder logs "-a" from its id
        // alone.
        engine.removed(server("a", false));

        assertEquals(List.of("+a", "-a"), recorder.seen);
    }

    @Test
    public void aListenerIsRegisteredOnceAndRemovedOnce() {
        Recorder recorder = new Recorder();
        engine.addDiscoveryListener(recorder);
        try {
            // The second add of the same instance must throw, and fail runs only if it does not.
            engine.addDiscoveryListener(recorder);
            fail("registered twice");
        } catch (IllegalArgumentException expected) {
        }

        engine.removeDiscoveryListener(recorder);
        try {
            engine.removeDiscoveryListener(recorder);
            fail("removed twice");
        } catch (IllegalArgumentException expected) {
        }
        // The recorder gets nothing after removal, which shows the first remove took effect even
        // though the second one threw.
        engine.added(server("a", false));
        assertTrue(recorder.seen.isEmpty());
    }
}
