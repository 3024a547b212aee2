/*
 * Wraps a two-argument method with three exception types. The base uses Throwable, and run narrows
 * the declared throws to E1, E2 and E3.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method2_3<Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable,
        E3 extends Throwable>
        extends Method<Target, Return, Params2<P1, P2>, Throwable> {
    public Method2_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params2<P1, P2> param)
            throws E1, E2, E3;
    
    public Return runByParam(final Target target, final P1 p1, final P2 p2) throws E1, E2, E3 {
        // The Params2 exists only for this call. The finally block recycles it even when one of
        // the three exceptions escapes run.
        final Params2<P1, P2> param = Params2.obatin(p1, p2);
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
