package ashy.earl.magicshell.module;

import android.content.res.Configuration;
import android.os.Bundle;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IProcessObserver;

interface IActivityManagerModule {
    boolean forceStopPackageAsUser(String packageName, int userId);
    /** The task list is under "running-task-list". */
    Bundle getRunningTasks(int maxNum);
    boolean registerProcessObserver(IProcessObserver observer);
    boolean registerProcessObserver2(IProcessObserver observer, int flags);
    boolean unregisterProcessObserver(IProcessObserver observer);
    boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId);
    Configuration getConfiguration();
    boolean updateConfiguration(in Configuration values);
    boolean updatePersistentConfiguration(in Configuration values);
}
