/*
 * Factory functions pair a function with zero to five arguments and pick the Closure subclass that
 * matches the arity, so callers write bind(f, a, b) instead of naming Closure2. The arguments are
 * captured at bind time, and the function itself runs only later, on run or call.
 */
package ashy.earl.common.task

/**
 * Binds a function and its arguments together into a [Closure] that can be
 * posted to a [MessageLoop].
 */
fun <R> bind(f: () -> R): Closure0<R> {
    return Closure0(f)
}

fun <P1, R> bind(f: (P1) -> R, p1: P1): Closure1<P1, R> {
    return Closure1(f, p1)
}

/**
 * Example: bind({ a: Int, b: Int -> a + b }, 3, 4) gives a Closure2 whose call returns 7, computed
 * when call runs rather than when bind returns.
 */
fun <P1, P2, R> bind(f: (P1, P2) -> R,
                     p1: P1,
                     p2: P2): Closure2<P1, P2, R> {
    return Closure2(f, p1, p2)
}

fun <P1, P2, P3, R> bind(f: (P1, P2, P3) -> R,
                         p1: P1,
                         p2: P2,
                         p3: P3): Closure3<P1, P2, P3, R> {
    return Closure3(f, p1, p2, p3)
}

fun <P1, P2, P3, P4, R> bind(f: (P1, P2, P3, P4) -> R,
                             p1: P1,
                             p2: P2,
                             p3: P3,
                             p4: P4): Closure4<P1, P2, P3, P4, R> {
    return Closure4(f, p1, p2, p3, p4)
}

fun <P1, P2, P3, P4, P5, R> bind(f: (P1, P2, P3, P4, P5) -> R,
                                 p1: P1,
                                 p2: P2,
                                 p3: P3,
                                 p4: P4,
                                 p5: P5)
    : Closure5<P1, P2, P3, P4, P5, R> {
    return Closure5(f, p1, p2, p3, p4, p5)
}

fun <R> bindL(lambdas: () -> R): LambdasClosure<R> {
    return LambdasClosure(lambdas)
}
