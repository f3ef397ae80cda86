/*
 * Writes an IPv4 and an IPv6 address through one IpCache, reloads and rewrites them through a
 * second, and reads them through a third. All three are built on the same application, which
 * checks that the stored list neither grows nor loses entries.
 */
package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.conn.address.Address;
import app.conn.address.Ipv6Address;
import app.conn.address.PlainAddress;

/** Addresses kept in prefs survive a reload and the next save. */
@RunWith(RobolectricTestRunner.class)
public class IpAddressManagerTest {

    @Test
    public void reloadedAddressesAreSavedAgain() {
        // Both addresses use port 18081 and creation time 5, so they differ only in type and ip.
        List<Address> saved = Arrays.asList(new PlainAddress("127.0.0.1", 18081, 5L), new Ipv6Address("::1", 18081, 5L));
        new IpAddressManager.IpCache(RuntimeEnvironment.getApplication()).putIps("tcp", saved);

        // A new process reads them back and saves them again (as a time config with the same list).
        IpAddressManager.IpCache reloaded = new IpAddressManager.IpCache(RuntimeEnvironment.getApplication());
        reloaded.putIps("tcp", new ArrayList<>(reloaded.getIps("tcp")));

        List<Address> again = new IpAddressManager.IpCache(RuntimeEnvironment.getApplication()).getIps("tcp");
        assertEquals(2, again.size());
        // containsAll relies on the addresses' equals; the list is printed as the failure message.
        assertTrue(String.valueOf(again), again.containsAll(saved));
    }
}
