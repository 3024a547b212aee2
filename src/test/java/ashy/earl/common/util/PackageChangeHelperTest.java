/*
 * Tests that PackageChangeHelper passes package broadcasts only to listeners whose reason mask
 * includes the broadcast's reason, and that a removed listener gets nothing more. Broadcasts are
 * sent through the application and delivered when the main looper idles. Each listener records its
 * name, the reason, the package and the replacing flag in mEvents.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeHelperTest {
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Builds a listener for the given reasons that records "name:reason:package:replacing".
     */
    private PackageChangeHelper.PackageListener listener(String name, int reasons) {
        return new PackageChangeHelper.PackageListener(reasons) {
            @Override
            protected void onPackageChagned(@NonNull PackageChangeHelper.ExtraInfo info) {
                mEvents.add(name + ":" + info.reason + ":" + info.pkgName + ":" + info.isReplacing());
            }
        };
    }

    @Test
    public void listenersGetOnlyTheReasonsTheyAskedFor() {
        Application app = RuntimeEnvironment.getApplication();
        PackageChangeHelper helper = PackageChangeHelper.get(app);
        PackageChangeHelper.PackageListener added = listener("added", PackageChangeHelper.REASON_ADDED);
        helper.addListener(added);
        helper.addListener(listener("removed", PackageChangeHelper.REASON_REMOVED));

        // The package name comes from the "package:" data URI; EXTRA_REPLACING true should surface
        // as isReplacing true.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.demo"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Removed only after the first idle, so it has already received the first broadcast.
        helper.removeListener(added);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.demo")));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first ADDED reaches "added" (reason 1); the second ADDED has no listener left;
        // REMOVED reaches "removed" with reason 8 and false because it has no EXTRA_REPLACING.
        assertEquals(List.of("added:1:org.demo:true", "removed:8:org.demo:false"), mEvents);
    }
}
