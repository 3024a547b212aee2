/*
 * Pooled parameter holder for calls without arguments; recycle just returns it to POOL, as there
 * is nothing to clear.
 */
package ashy.earl.common.closure;

/**
 * Parameter object of a call with no arguments.
 */
public class Params0 extends Param {
    private static final ParamPool<Params0> POOL = new ParamPool<Params0>() {
        @Override
        Params0 create() {
            return new Params0();
        }
    };

    public static Params0 obtain() {
        return POOL.obtain();
    }

    @Override
    public void recycle() {
        POOL.recycle(this);
    }
}
