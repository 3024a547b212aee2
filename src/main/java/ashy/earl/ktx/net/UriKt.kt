/*
 * Turns a string into a Uri by parsing it with Uri.parse.
 */
package ashy.earl.ktx.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
