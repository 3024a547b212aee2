/*
 * Wraps a no-argument method with two exception types. The base is typed with Throwable, while run
 * and runByParam narrow the declared throws to E1 and E2.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method0_2<Target, Return, E1 extends Throwable, E2 extends Throwable>
        extends Method<Target, Return, Params0, Throwable> {
    public Method0_2(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params0 param) throws E1, E2;
    
    /**
     * Calls run with null params, since there is nothing to pack.
     */
    public Return runByParam(final Target target) throws E1, E2 {
        return run(target, null);
    }
}
