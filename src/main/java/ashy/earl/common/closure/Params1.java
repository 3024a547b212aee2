/*
 * Pooled holder of one call argument: obatin takes an instance from POOL and sets p1, and recycle
 * hands it back, after which the caller must drop it as the pool may reuse it.
 */
package ashy.earl.common.closure;

/**
 * Pooled parameter object of a call with 1 argument.
 */
public class Params1<P1> extends Param {
    /**
     * Raw type, because a static field cannot use P1; one pool serves every P1.
     */
    private static final ParamPool<Params1> POOL = new ParamPool<Params1>() {
        @Override
        Params1 create() {
            return new Params1();
        }
    };

    public P1 p1;

    /**
     * All arguments left null, to be set later.
     */
    public static <P1> Params1<P1> obatin() {
        return obatin(null);
    }

    public static <P1> Params1<P1> obatin(P1 p1) {
        Params1<P1> params = POOL.obtain();
        params.p1 = p1;
        return params;
    }

    /**
     * Clears the arguments so the pool holds no references to them.
     */
    @Override
    public void recycle() {
        p1 = null;
        POOL.recycle(this);
    }
}
