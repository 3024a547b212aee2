/*
 * Each bind overload matches a MethodN_0 type to the ClosureN_0 of the same arity and passes the
 * method, target and arguments to its obtain, giving a closure that runs later, for example
 * through ClosureTask.obatin. Here N counts the bound arguments, from zero to four.
 */
package ashy.earl.common.closure;

/**
 * Binds a method, its target and all its arguments into a pooled closure.
 */
public final class Earl {
    private Earl() {
    }

    public static <T, R> Closure0_0<T, R> bind(Method0_0<T, R> method, T target) {
        return Closure0_0.obtain(method, target);
    }

    public static <T, R, A> Closure1_0<T, R, A> bind(Method1_0<T, R, A> method, T target, A a) {
        return Closure1_0.obtain(method, target, a);
    }

    public static <T, R, A, B> Closure2_0<T, R, A, B> bind(Method2_0<T, R, A, B> method, T target,
            A a, B b) {
        return Closure2_0.obtain(method, target, a, b);
    }

    public static <T, R, A, B, C> Closure3_0<T, R, A, B, C> bind(Method3_0<T, R, A, B, C> method,
            T target, A a, B b, C c) {
        return Closure3_0.obtain(method, target, a, b, c);
    }

    public static <T, R, A, B, C, D> Closure4_0<T, R, A, B, C, D> bind(
            Method4_0<T, R, A, B, C, D> method, T target, A a, B b, C c, D d) {
        return Closure4_0.obtain(method, target, a, b, c, d);
    }
}
