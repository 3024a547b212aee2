package ashy.earl.magicshell.module;

interface IPowerManagerModule {
    boolean reboot(boolean confirm, String reason, boolean wait);
    boolean shutdown(boolean confirm, boolean wait);
    boolean crash(String message);
    boolean shutdown2(boolean confirm, String reason, boolean wait);
}
