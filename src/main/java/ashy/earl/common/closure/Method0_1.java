/*
 * Wraps a no-argument method whose run may throw E1, which the base also takes as its error type.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method0_1<Target, Return, E1 extends Throwable>
        extends Method<Target, Return, Params0, E1> {
    public Method0_1(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params0 param) throws E1;
    /**
     * Params is null here, so run must ignore param.
     */
    public Return runByParam(final Target target) throws E1 {
        return run(target, null);
    }
}
