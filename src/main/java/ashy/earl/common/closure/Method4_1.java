/*
 * Wraps a four-argument method whose run may throw E1, which is also the base's error type.
 * Arguments reach run inside a Params4.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method4_1<Target, Return, P1, P2, P3, P4, E1 extends Throwable>
extends Method<Target, Return, Params4<P1, P2, P3, P4>, E1> {
    public Method4_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params4<P1, P2, P3, P4> param)
            throws E1;
    public Return runByParam(final Target target, final P1 p1, final P2 p2, final P3 p3,
            final P4 p4) throws E1 {
        // param is recycled in finally on both return and E1, so run must not hold on to it after
        // returning.
        final Params4<P1, P2, P3, P4> param = Params4.obatin(p1, p2, p3, p4);
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
