/*
 * Detach-and-reattach contract, so one callback object is reused instead of replaced.
 */
package ashy.earl.magicshell.clientapi;

/**
 * A callback whose binder is handed to the service. destroy() detaches it, so later calls from the
 * service are dropped; setupAgain() attaches it again before reuse.
 */
public interface RemoteCallback {
    void destroy();

    void setupAgain();
}
