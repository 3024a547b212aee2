/*
 * Pooled holder of three call arguments. obatin takes an instance from POOL and overwrites all
 * three fields, so leftovers from an earlier user never leak through; recycle nulls them and
 * returns the instance, which must not be touched afterwards.
 */
package ashy.earl.common.closure;

/**
 * Pooled parameter object of a call with 3 arguments.
 */
public class Params3<P1, P2, P3> extends Param {
    /**
     * Raw type because a static field cannot use P1 to P3; obatin's assignment narrows it back.
     */
    private static final ParamPool<Params3> POOL = new ParamPool<Params3>() {
        @Override
        Params3 create() {
            return new Params3();
        }
    };

    public P1 p1;
    public P2 p2;
    public P3 p3;

    /**
     * All arguments left null, to be set later.
     */
    public static <P1, P2, P3> Params3<P1, P2, P3> obatin() {
        return obatin(null, null, null);
    }

    public static <P1, P2, P3> Params3<P1, P2, P3> obatin(P1 p1, P2 p2, P3 p3) {
        Params3<P1, P2, P3> params = POOL.obtain();
        params.p1 = p1;
        params.p2 = p2;
        params.p3 = p3;
        return params;
    }

    /**
     * Clears the arguments so the pool holds no references to them.
     */
    @Override
    public void recycle() {
        p1 = null;
        p2 = null;
        p3 = null;
        POOL.recycle(this);
    }
}
