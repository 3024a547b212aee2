/*
 * Wraps a three-argument method whose run may throw E1, which is also the base's error type.
 * Arguments travel to run in a Params3.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method3_1<Target, Return, P1, P2, P3, E1 extends Throwable>
        extends Method<Target, Return, Params3<P1, P2, P3>, E1> {
    public Method3_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params3<P1, P2, P3> param) throws E1;
    
    public Return runByParam(final Target target, final P1 p1, final P2 p2, final P3 p3) throws E1 {
        final Params3<P1, P2, P3> param = Params3.obatin(p1, p2, p3);
        // param is recycled in finally on both return and E1, so run must not hold on to it.
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
