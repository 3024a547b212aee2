/*
 * Wraps the address in a LinkAddress with prefix length zero and returns the scope that object
 * reports.
 */
package android.net;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.net.InetAddress;

public class LinkAddressInner {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static int scopeForUnicastAddress(InetAddress address) {
        return new LinkAddress(address, 0).getScope();
    }
}
