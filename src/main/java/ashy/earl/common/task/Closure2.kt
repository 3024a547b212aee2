/*
 * Captures a two-argument function with fixed arguments; run invokes it and ignores the result,
 * while call returns it.
 */
package ashy.earl.common.task

class Closure2<P1, P2, R>(private val function: (P1, P2) -> R,
                          private val p1: P1,
                          private val p2: P2) : Closure<R>() {
    override fun run() {
        function(p1, p2)
    }

    override fun call(): R {
        return function(p1, p2)
    }

}
