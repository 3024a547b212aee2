/*
 * Wraps a no-argument function; run discards its result, while call returns it.
 */
package ashy.earl.common.task

class Closure0<R>(private val function: () -> R) : Closure<R>() {
    override fun run() {
        function()
    }

    override fun call(): R {
        return function()
    }

}
