/*
 * Wraps a one-argument method whose run may throw E1. runByParam packs the argument into a Params1
 * before calling run.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method1_1<Target, Return, P1, E1 extends Throwable>
        extends Method<Target, Return, Params1<P1>, E1> {
    public Method1_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params1<P1> param) throws E1;
    
    public Return runByParam(final Target target, final P1 p1) throws E1 {
        final Params1<P1> param = Params1.obatin(p1);
        // param is recycled in finally whether run returns or throws E1, so it must not be kept
        // past the call.
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
