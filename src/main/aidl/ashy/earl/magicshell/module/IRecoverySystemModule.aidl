package ashy.earl.magicshell.module;

import ashy.earl.magicshell.module.IRecoverySystemProgressListener;

interface IRecoverySystemModule {
    void rebootWipeUserData(boolean shutdown, String reason);
    void installPackage(String path);
    void installPackage2(String path, in String[] flags);
    boolean processPackage(String path, IRecoverySystemProgressListener listener);
    boolean scheduleUpdateOnBoot(String path);
    boolean cancelScheduledUpdate();
}
