/*
 * Wraps a five-argument method that declares no checked exceptions. runByParam packs p1 to p5 into
 * a Params5, calls run, and recycles the holder.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

public abstract class Method5_0<Target, Return, P1, P2, P3, P4, P5>
extends Method<Target, Return, Params5<P1, P2, P3, P4, P5>, RuntimeException> {
    public Method5_0(Class<Target> clazz, String methodName) {
        super(clazz, methodName);
    }
    
    @Override
    public abstract Return run(final Target target, @NonNull final Params5<P1, P2, P3, P4, P5> param);
    
    public Return runByParam(final Target target, final P1 p1, final P2 p2, final P3 p3, 
            final P4 p4, final P5 p5) {
        // Recycling in finally runs even when run throws, so implementations must not keep param
        // after they return.
        final Params5<P1, P2, P3, P4, P5> param = Params5.obatin(p1, p2, p3, p4, p5);
        try {
            return run(target, param);
            
        } finally {
            param.recycle();
        }
    }
}
