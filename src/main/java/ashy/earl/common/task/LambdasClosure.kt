/*
 * Adapts a lambda to Closure; call returns its value, run discards it.
 */
package ashy.earl.common.task

class LambdasClosure<R>(private val lambdas: () -> R) : Closure<R>() {
    override fun call(): R = this.lambdas.invoke()

    override fun run() {
        this.lambdas.invoke()
    }

}
