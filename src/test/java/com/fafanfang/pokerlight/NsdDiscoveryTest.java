/*
 * Robolectric tests of the local-discovery search. setUp opens MainActivity, starts a search
 * through the channel and takes the discovery listener that the search registers. found and
 * resolved feed services to that listener and to the pending resolve listener, idling the main
 * looper after each. timeout advances the looper by the three-second search limit. The tests check
 * one-at-a-time resolving, which addresses the answer keeps, the limit on queued services, the
 * error answer on a failed start and the cancel on close.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

/** ShadowNsdManager plays the network: the test reports found and resolved services to the listeners. */
@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTest {
    /**
     * Has to match NsdDiscovery.SERVICE_TYPE, or getDiscoveryListeners finds nothing.
     */
    static final String TYPE = "_pokerlight._tcp";

    ActivityController<MainActivity> controller;
    ShadowNsdManager nsd;
    Dart.Reply reply;
    NsdManager.DiscoveryListener discovery;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        nsd = shadowOf(controller.get().getSystemService(NsdManager.class));
        reply = new Dart(controller.get()).call("pokerlight/local_discovery", "search", null);
        discovery = nsd.getDiscoveryListeners(TYPE).get(0);
    }

    static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    void found(String name) {
        discovery.onServiceFound(service(name));
        // Idling lets any work the listener posted run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<NsdManager.ResolveListener> resolving(String name) {
        return nsd.getResolveListeners(service(name));
    }

    void resolved(String name, byte lastByte, int port) throws Exception {
        NsdServiceInfo info = service(name);
        // The host is 127.0.0.lastByte, so answers read 127.0.0.N.
        info.setHost(InetAddress.getByAddress(new byte[]{127, 0, 0, lastByte}));
        info.setPort(port);
        resolving(name).get(0).onServiceResolved(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Treats both a null list and an empty list as nothing registered.
     */
    static boolean none(List<?> listeners) {
        return listeners == null || listeners.isEmpty();
    }

    void timeout() {
        // Three seconds reach the TIMEOUT_MS task that search posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void searchAnswersTheAddressesFoundBeforeTheTimeout() throws Exception {
        found("table-a");
        found("table-b");
        // table-b waits while table-a is still resolving.
        assertTrue(none(resolving("table-b")));
        resolved("table-a", (byte) 2, 14877);
        resolved("table-b", (byte) 3, 14877);
        // Even with every service resolved, nothing is answered before the timeout.
        assertFalse(reply.answered);
        timeout();
        assertEquals(List.of("127.0.0.2", "127.0.0.3"), reply.value());
        // After the timeout, discovery is stopped and its listener is gone.
        assertTrue(none(nsd.getDiscoveryListeners(TYPE)));
    }

    @Test
    public void searchRules() throws Exception {
        found("other-port");
        found("other-port");
        found("ipv6");
        for (int i = 0; i < 31; i++) found("table-" + i);
        // The duplicate name was queued only once.
        assertEquals(1, resolving("other-port").size());
        // Port 80 and the IPv6 host are left out of the answer; table-0's failure moves the queue
        // on to table-1.
        resolved("other-port", (byte) 2, 80);
        NsdServiceInfo ipv6 = service("ipv6");
        ipv6.setHost(InetAddress.getByName("::1"));
        ipv6.setPort(14877);
        resolving("ipv6").get(0).onServiceResolved(ipv6);
        shadowOf(Looper.getMainLooper()).idle();
        resolving("table-0").get(0).onResolveFailed(service("table-0"), NsdManager.FAILURE_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        resolved("table-1", (byte) 4, 14877);
        // At most 32 services are queued.
        for (int i = 2; i < 30; i++) resolved("table-" + i, (byte) 5, 80);
        // other-port, ipv6 and table-0 to table-29 make 32 names, so table-30, the 33rd, was never
        // queued.
        assertTrue(none(resolving("table-30")));
        timeout();
        assertEquals(List.of("127.0.0.4"), reply.value());
        // A resolve and a new find after the answer change nothing: still one reply and no new
        // resolve.
        resolving("table-29").get(0).onServiceResolved(service("table-29"));
        found("late");
        timeout();
        assertEquals(1, reply.replies);
        assertTrue(none(resolving("late")));
    }

    @Test
    public void aFailedStartAnswersTheError() throws Exception {
        found("table-a");
        resolved("table-a", (byte) 2, 14877);
        discovery.onStartDiscoveryFailed(TYPE, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("discovery_failed", reply.error());
        // The failure code goes into the message, and the details carry the addresses resolved so
        // far.
        assertEquals("Unable to search the local network (3)", reply.envelope.get(1));
        assertEquals(List.of("127.0.0.2"), reply.envelope.get(2));
    }

    @Test
    public void closingTheActivityCancelsTheSearch() {
        // onDestroy runs cancelHook, which answers the search and stops discovery.
        controller.pause().stop().destroy();
        assertEquals("discovery_failed", reply.error());
        assertEquals("Discovery cancelled", reply.envelope.get(1));
        assertTrue(none(nsd.getDiscoveryListeners(TYPE)));
        timeout();
        // The timeout task was removed, so nothing answers a second time.
        assertEquals(1, reply.replies);
    }
}
