package ashy.earl.magicshell;

/** The privileged MagicShell service: one binder per module, looked up by name. */
interface IMagicShellService {
    IBinder getModule(String name);
    int getVersion();
}
