/*
 * Watches installed-package broadcasts for a set of listeners through one process-wide instance.
 * addListener and removeListener recompute the union of the listeners' reason masks and
 * re-register a single receiver on the application context with a matching filter, unregistering
 * it once no listener wants anything. Each broadcast becomes an ExtraInfo carrying one reason bit,
 * option flags, the bare package name, the uid and any changed components, and is delivered only
 * to listeners whose mask shares that bit.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 监控包变化
 */

public class PackageChangeHelper {
    private static final String TAG = "Package";
    private static PackageChangeHelper sSelf;

    private final Context mAppContext;
    /**
     * Tracks registration so the receiver is never unregistered unless it was registered.
     */
    private boolean mPackageBroadcastRegisted = false;

    private ModifyList<PackageListener> mListeners;
    /**
     * The union mask the current filter was built from; 0 means no receiver is registered.
     */
    private int mCurrentReason;

    private PackageChangeHelper(Context appContext) {
        mListeners = new ModifyList<>();
        mAppContext = appContext;
    }

    /**
     * Only the first caller's context is used; the application context is kept so the receiver is
     * not tied to an Activity.
     */
    public static PackageChangeHelper get(Context appContext) {
        if (sSelf != null) return sSelf;

        synchronized (PackageChangeHelper.class) {
            if (sSelf == null) {
                sSelf = new PackageChangeHelper(appContext.getApplicationContext());
            }
        }
        return sSelf;
    }

    /**
     * The constructor takes reason, uid, flag, package name and changed components in that order.
     */
    public static class ExtraInfo {
        public final int reason;
        public final int flag;
        public final String pkgName;
        public final String[] changeList;
        public final int uid;

        public ExtraInfo(int r, int u, int f, String p, String[] c) {
            reason = r;
            uid = u;
            flag = f;
            pkgName = p;
            changeList = c;
        }

        public boolean isReplacing() {
            return (flag & FLAG_REPLACING) != 0;
        }

        public boolean isDataRemoved() {
            return (flag & FLAG_DATA_REMOVED) != 0;
        }

        public boolean isDontKillApp() {
            return (flag & FLAG_DONT_KILL_APP) != 0;
        }
    }

    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (L.loggable(TAG, L.DEBUG)) {
                L.d(TAG, intent.getAction() + "");
            }

            String action = intent.getAction();

            int reason = 0;
            int flag = 0;
            String[] changedComponent = null;
            String pkgName = intent.getDataString();
            // Defaults to 0 when the broadcast carries no uid extra.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

            // The data string has the form "package:foo.bar"; dropping the 8-character prefix
            // leaves "foo.bar".
            if (pkgName != null && pkgName.startsWith("package:")) {
                pkgName = pkgName.substring(8);
            }

            // The one-pass loop lets each matched action break out after setting its bits; an
            // unmatched action leaves reason 0, which notifyPakageChanged then delivers to nobody.
            do {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    reason |= REASON_ADDED;
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        flag |= FLAG_REPLACING;
                    }

                    break;
                }
                if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    reason |= REASON_REPLACED;
                    break;
                }
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    reason |= REASON_REMOVED;

                    if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
                        flag |= FLAG_DATA_REMOVED;
                    }

                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        flag |= FLAG_REPLACING;
                    }
                    break;
                }
                if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    reason |= REASON_FULLY_REMOVED;
                    break;
                }
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    reason |= REASON_CHANGED;
                    changedComponent = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                    if (intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
                        flag |= FLAG_DONT_KILL_APP;
                    }
                    break;
                }
                if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                    reason |= REASON_DATA_CLEARED;
                    break;
                }
            } while (false);

            notifyPakageChanged(new ExtraInfo(reason, uid, flag, pkgName, changedComponent));
        }
    };

    private void notifyPakageChanged(@NonNull ExtraInfo info) {
        for (PackageListener l : mListeners) {
            // A listener with mask REASON_ADDED | REASON_REMOVED (9) gets a removal (9 & 8 = 8)
            // but not a change (9 & 32 = 0).
            if ((l.intoReason & info.reason) == 0) continue;
            l.onPackageChagned(info);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
    }

    public static final int REASON_ADDED = 1;
    /**
     * Each reason is a separate bit (2 is unused) so masks can be ORed; REASON_ALL works out to
     * 125.
     */
    public static final int REASON_REPLACED = 4;
    public static final int REASON_REMOVED = 8;
    public static final int REASON_FULLY_REMOVED = 16;
    public static final int REASON_CHANGED = 32;
    public static final int REASON_DATA_CLEARED = 64;

    public static final int REASON_ALL = REASON_ADDED | REASON_CHANGED
            | REASON_DATA_CLEARED | REASON_FULLY_REMOVED
            | REASON_REMOVED | REASON_REPLACED;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Flag {
    }

    /**
     * Separate bits that ExtraInfo tests individually; several may be set on one broadcast.
     */
    public static final int FLAG_REPLACING = 1;
    public static final int FLAG_DATA_REMOVED = 1 << 1;
    public static final int FLAG_DONT_KILL_APP = 1 << 2;


    /**
     * The mask is fixed at construction; changing what a listener hears means removing it and
     * adding a new one.
     */
    public abstract static class PackageListener {
        final public int intoReason;

        protected PackageListener(int r) {
            intoReason = r;
        }

        abstract protected void onPackageChagned(@NonNull ExtraInfo info);
    }

    public void addListener(PackageListener l) {
        mListeners.add(l);
        updateReceiver();
    }

    public void removeListener(PackageListener l) {
        mListeners.remove(l);
        updateReceiver();
    }

    /**
     * Returns early when the union is unchanged, so adding a second listener with an already
     * covered mask leaves registration alone.
     */
    private void updateReceiver() {
        int reason = 0;

        for (PackageListener l : mListeners) {
            reason |= l.intoReason;
        }

        if (mCurrentReason == reason) return;

        mCurrentReason = reason;
        if (mCurrentReason == 0) {
            if (!mPackageBroadcastRegisted) return;

            mPackageBroadcastRegisted = false;
            mAppContext.unregisterReceiver(mPackageReceiver);

        } else {
            // The old registration is dropped first so only the filter built from the new union
            // applies.
            if (mPackageBroadcastRegisted) {
                mAppContext.unregisterReceiver(mPackageReceiver);
            }

            mPackageBroadcastRegisted = true;
            IntentFilter f = new IntentFilter();
            if ((reason & REASON_ADDED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_ADDED);
            }
            if ((reason & REASON_REPLACED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_REPLACED);
            }
            if ((reason & REASON_REMOVED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_REMOVED);
            }
            if ((reason & REASON_FULLY_REMOVED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            }
            if ((reason & REASON_CHANGED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_CHANGED);
            }
            if ((reason & REASON_DATA_CLEARED) != 0) {
                f.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            }
            // These broadcasts carry a package: data URI, and Android matches an intent with data
            // only against filters that declare its scheme.
            f.addDataScheme("package");

            // Registered without a Handler, so onReceive and therefore every listener runs on the
            // main thread.
            mAppContext.registerReceiver(mPackageReceiver, f);
        }
    }

}
