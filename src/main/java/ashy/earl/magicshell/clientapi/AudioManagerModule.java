/*
 * Client-side proxy for the service's "audio" module. setMode forwards the mode with this app's
 * package name and returns false when the service is missing or the remote call fails.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.common.app.App;
import ashy.earl.magicshell.module.IAudioManagerModule;

public class AudioManagerModule extends ClientModule<IAudioManagerModule> {
    private static AudioManagerModule sSelf;

    AudioManagerModule() {
        super("audio");
    }

    @AnyThread
    public static AudioManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AudioManagerModule.class) {
            if (sSelf == null) {
                // Same lazy, double-checked lookup as the other modules, under the name "audio".
                sSelf = (AudioManagerModule) MagicShellClient.get().getModule("audio");
            }
        }
        return sSelf;
    }

    @Override
    protected IAudioManagerModule asInterfaceLocked(IBinder service) {
        return IAudioManagerModule.Stub.asInterface(service);
    }

    /**
     * @see android.media.AudioManager#setMode(int)
     */
    @AnyThread
    public boolean setMode(int mode) {
        IAudioManagerModule module = mModule;
        if (null == module) {
            logError("setMode", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // App.getPkg() sends the caller's package along with the mode; the mode is not
            // validated here.
            return module.setMode(mode, App.getPkg());
        } catch (RemoteException e) {
            logError("setMode", null, e);
            return false;
        }
    }
}
