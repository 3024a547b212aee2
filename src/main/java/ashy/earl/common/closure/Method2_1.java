/*
 * Wraps a two-argument method whose run may throw E1, which is also the base's error type.
 * runByParam builds the Params2.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method2_1<Target, Return, P1, P2, E1 extends Throwable>
        extends Method<Target, Return, Params2<P1, P2>, E1> {
    public Method2_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params2<P1, P2> param) throws E1;
    
    public Return runByParam(final Target target, final P1 p1, final P2 p2) throws E1 {
        final Params2<P1, P2> param = Params2.obatin(p1, p2);
        // param is recycled in finally on both return and E1, so run must not keep a reference to
        // it.
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
