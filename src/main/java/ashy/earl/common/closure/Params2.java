/*
 * Pooled holder of two call arguments, shared through one static POOL whose create makes fresh
 * instances. obatin fills p1 and p2 on the pooled instance, and recycle returns it; holding it
 * after recycle risks seeing another caller's arguments.
 */
package ashy.earl.common.closure;

/**
 * Pooled parameter object of a call with 2 arguments.
 */
public class Params2<P1, P2> extends Param {
    private static final ParamPool<Params2> POOL = new ParamPool<Params2>() {
        @Override
        Params2 create() {
            return new Params2();
        }
    };

    public P1 p1;
    public P2 p2;

    /**
     * All arguments left null, to be set later.
     */
    public static <P1, P2> Params2<P1, P2> obatin() {
        return obatin(null, null);
    }

    /**
     * The no-argument obatin comes here with two nulls, so both paths go through the same pool.
     */
    public static <P1, P2> Params2<P1, P2> obatin(P1 p1, P2 p2) {
        Params2<P1, P2> params = POOL.obtain();
        params.p1 = p1;
        params.p2 = p2;
        return params;
    }

    /**
     * Clears the arguments so the pool holds no references to them.
     */
    @Override
    public void recycle() {
        p1 = null;
        p2 = null;
        POOL.recycle(this);
    }
}
