/*
 * Pooled holder of four call arguments, reused through POOL instead of allocated per call. Both
 * obatin forms end in the four-argument one, which sets every field; recycle clears them and
 * returns the object to POOL, after which the caller must not keep it, since a later obatin may
 * hand it to someone else.
 */
package ashy.earl.common.closure;

/**
 * Pooled parameter object of a call with 4 arguments.
 */
public class Params4<P1, P2, P3, P4> extends Param {
    /**
     * create gives POOL new instances; one raw-typed pool serves all argument types.
     */
    private static final ParamPool<Params4> POOL = new ParamPool<Params4>() {
        @Override
        Params4 create() {
            return new Params4();
        }
    };

    public P1 p1;
    public P2 p2;
    public P3 p3;
    public P4 p4;

    /**
     * All arguments left null, to be set later.
     */
    public static <P1, P2, P3, P4> Params4<P1, P2, P3, P4> obatin() {
        return obatin(null, null, null, null);
    }

    public static <P1, P2, P3, P4> Params4<P1, P2, P3, P4> obatin(P1 p1, P2 p2, P3 p3, P4 p4) {
        Params4<P1, P2, P3, P4> params = POOL.obtain();
        params.p1 = p1;
        params.p2 = p2;
        params.p3 = p3;
        params.p4 = p4;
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
        p4 = null;
        POOL.recycle(this);
    }
}
