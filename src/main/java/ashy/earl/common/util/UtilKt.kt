/*
 * Private helper that copies an array without elements equal to one value.
 */
@file:JvmName("UtilKt")

package ashy.earl.common.util

private inline fun <reified T> Array<T>.delete(t: T): Array<T> {
    return this.filter { it != t }.toTypedArray()
}
