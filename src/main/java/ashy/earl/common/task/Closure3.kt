/*
 * Holds a three-argument function and its three bound arguments, and applies them in order on each
 * run or call; only call returns the result.
 */
package ashy.earl.common.task

class Closure3<P1, P2, P3, R>(private val function: (P1, P2, P3) -> R,
                              private val p1: P1,
                              private val p2: P2,
                              private val p3: P3) : Closure<R>() {
    override fun run() {
        function(p1, p2, p3)
    }

    override fun call(): R {
        return function(p1, p2, p3)
    }

}
