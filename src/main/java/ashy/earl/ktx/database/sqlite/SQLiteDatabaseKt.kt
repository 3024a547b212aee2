/*
 * Runs body in a transaction that commits only when body returns without throwing; if it throws,
 * endTransaction in finally still runs and rolls back.
 */
package ashy.earl.ktx.database.sqlite

import android.database.sqlite.SQLiteDatabase

inline fun <T> SQLiteDatabase.transaction(
    exclusive: Boolean = true,
    body: SQLiteDatabase.() -> T
): T {
    if (exclusive) beginTransaction() else beginTransactionNonExclusive()
    return try {
        body(this).also {
            setTransactionSuccessful()
        }
    } finally {
        endTransaction()
    }
}
