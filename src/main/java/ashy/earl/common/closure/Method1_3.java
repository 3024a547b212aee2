/*
 * Wraps a one-argument method with three exception types. The base is typed with Throwable, and
 * run narrows the declared throws to E1, E2 and E3.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method1_3<Target, Return, P1, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Method<Target, Return, Params1<P1>, Throwable> {
    public Method1_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params1<P1> param) throws E1, E2, E3;
    
    public Return runByParam(final Target target, final P1 p1) throws E1, E2, E3 {
        // The holder lives only for this call. The finally block recycles it on both normal return
        // and any thrown exception.
        final Params1<P1> param = Params1.obatin(p1);
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
