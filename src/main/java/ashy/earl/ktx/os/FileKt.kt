/*
 * Builds a file-scheme Uri from a File using Uri.fromFile.
 */
package ashy.earl.ktx.os

import android.net.Uri
import java.io.File

fun File.toUri(): Uri = Uri.fromFile(this)
