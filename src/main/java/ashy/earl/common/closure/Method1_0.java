/*
 * Wraps a one-argument method that declares no checked exceptions. runByParam packs the argument
 * into a Params1, calls run, and recycles the holder.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method1_0<Target, Return, P1>
        extends Method<Target, Return, Params1<P1>, RuntimeException> {
    public Method1_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params1<P1> param);
    
    public Return runByParam(final Target target, final P1 p1) {
        final Params1<P1> param = Params1.obatin(p1);
        // The finally block recycles param even when run throws, so implementations should not
        // keep param after returning.
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
