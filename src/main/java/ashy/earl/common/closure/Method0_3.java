/*
 * Wraps a no-argument method with three exception types. The base uses Throwable, and run narrows
 * the declared throws to E1, E2 and E3.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method0_3<Target, Return, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Method<Target, Return, Params0, Throwable> {
    public Method0_3(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params0 param) throws E1, E2, E3;
    
    /**
     * Calls run with null params, so implementations must not read param.
     */
    public Return runByParam(final Target target) throws E1, E2, E3 {
        return run(target, null);
    }
}
