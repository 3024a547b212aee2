package ashy.earl.common.task

class Closure1<P1, R>(private val function: (P1) -> R,
                      private var p1: P1) : Closure<R>() {
    override fun run() {
        // A null argument reaches the function when P1 permits null.
        function(p1)
    }

    override fun call(): R {
        return function(p1)
    }

}
