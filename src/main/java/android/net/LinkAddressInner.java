package android.net;

import androidx.annotation.RequiresApi;

import java.net.InetAddress;

public class LinkAddressInner {
    @RequiresApi(api = 21)
    public static int scopeForUnicastAddress(InetAddress address) {
        return new LinkAddress(address, 0).getScope();
    }
}
