/*
 * Works like the two-exception variant but declares three exception types. Subclasses implement
 * run over a Params5 bundle, and runByParam packs five loose arguments into one bundle from
 * Params5.obatin, calls run, then recycles the bundle.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;

/**
 * 五个参数、可声明三个异常的方法
 * <p/>
 * Target为目标对象类型，也就是方法的挂靠类型
 * Return表示方法的返回值
 * P1到P5表明参数类型，E1到E3声明此方法可能出现的异常，异常也是类型参数
 */
public abstract class Method5_3<Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Method<Target, Return, Params5<P1, P2, P3, P4, P5>, Throwable> {

    public Method5_3(Class<Target> targetCls, String name) {
        super(targetCls, name);
    }

    @Override
    public abstract Return run(Target target, @NonNull Params5<P1, P2, P3, P4, P5> param) throws E1, E2, E3;

    /**
     * 传入参数执行方法，执行后回收参数
     * @param param1
     *         参数1
     * @return 返回值
     */
    public Return runByParam(Target target, P1 param1, P2 param2, P3 param3, P4 param4, P5 param5)
            throws E1, E2, E3 {
        Params5<P1, P2, P3, P4, P5> p = Params5.obatin(param1, param2, param3, param4, param5);
        try {
            return run(target, p);
        } finally {
            // Runs in finally, so recycling also happens when run throws E1, E2 or E3.
            p.recycle();
        }
    }

}
