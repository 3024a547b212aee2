/*
 * Checks that scopeForUnicastAddress returns the routing scope matching each kind of address: the
 * unspecified IPv4 address, link-local and site-local IPv6, and an ordinary IPv4 address. The two
 * arrays are paired by index.
 */
package ashy.earl;

import static org.junit.Assert.assertEquals;

import android.net.LinkAddressInner;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class LinkAddressInnerTest {
    @Test
    public void scopeFollowsTheAddressKind() throws Exception {
        // Sample addresses of each kind; 192.0.2.0/24 is the documentation range.
        String[] addresses = {"0.0.0.0", "fe80::1", "fec0::1", "192.0.2.1"};
        // Must stay in the same order and length as addresses, since the loop pairs them by index.
        int[] scopes = {OsConstants.RT_SCOPE_HOST, OsConstants.RT_SCOPE_LINK,
                OsConstants.RT_SCOPE_SITE, OsConstants.RT_SCOPE_UNIVERSE};
        for (int i = 0; i < addresses.length; i++) {
            // The address is the failure message, so a failing case names itself.
            assertEquals(addresses[i], scopes[i],
                    LinkAddressInner.scopeForUnicastAddress(InetAddress.getByName(addresses[i])));
        }
    }
}
