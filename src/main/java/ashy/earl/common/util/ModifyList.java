package ashy.earl.common.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener list that may change while it is iterated: each iteration sees a snapshot.
 */
public class ModifyList<T> extends CopyOnWriteArrayList<T> {
}
