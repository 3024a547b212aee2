/*
 * Wraps a no-argument method that declares no checked exceptions.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method0_0<Target, Return>
        extends Method<Target, Return, Params0, RuntimeException> {
    public Method0_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(Target target, @NonNull Params0 param);
    
    /**
     * Passes null params, so implementations must not read param.
     */
    public Return runByParam(Target target) {
        return run(target, null);
    }
}
