/*
 * Wraps a three-argument method that declares no checked exceptions. runByParam packs p1 to p3
 * into a Params3, calls run, and recycles the holder.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method3_0<Target, Return, P1, P2, P3>
        extends Method<Target, Return, Params3<P1, P2, P3>, RuntimeException> {
    public Method3_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params3<P1, P2, P3> param);
    
    public Return runByParam(final Target target, final P1 p1, final P2 p2, final P3 p3) {
        final Params3<P1, P2, P3> param = Params3.obatin(p1, p2, p3);
        // Recycling in finally happens even if run throws, so implementations must not keep param
        // once they return.
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
