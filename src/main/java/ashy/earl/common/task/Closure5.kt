/*
 * Binds a five-argument function to values captured once; run calls it for side effects, and call
 * runs it again to return the result.
 */
package ashy.earl.common.task

class Closure5<P1, P2, P3, P4, P5, R>(
        private val function: (P1, P2, P3, P4, P5) -> R,
        private val p1: P1,
        private val p2: P2,
        private val p3: P3,
        private val p4: P4,
        private val p5: P5) : Closure<R>() {

    override fun run() {
        function(p1, p2, p3, p4, p5)
    }

    override fun call(): R {
        return function(p1, p2, p3, p4, p5)
    }

}
