/*
 * Wraps a four-argument method with two exception types. The base is typed with Throwable, while
 * run narrows the declared throws to E1 and E2.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method4_2<Target, Return, P1, P2, P3, P4, E1 extends Throwable,
        E2 extends Throwable>
extends Method<Target, Return, Params4<P1, P2, P3, P4>, Throwable> {
    public Method4_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params4<P1, P2, P3, P4> param)
            throws E1, E2;
    public Return runByParam(final Target target, final P1 p1, final P2 p2, final P3 p3,
            final P4 p4) throws E1, E2 {
        // p1 to p4 go into a Params4 that the finally block recycles, whether run returns or
        // throws E1 or E2.
        final Params4<P1, P2, P3, P4> param = Params4.obatin(p1, p2, p3, p4);
        try {
            return run(target, param);
        } finally {
            param.recycle();
        }
    }
}
