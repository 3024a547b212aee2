/*
 * Maps each element of a JSON array that is a JSON object through parser, skipping elements that
 * are not objects.
 */
package ashy.earl.ktx.org.json

import org.json.JSONArray
import org.json.JSONObject

inline fun <T> JSONArray.toList(parser: (JSONObject) -> T): List<T> {
    val list = ArrayList<T>(length())
    for (i in 0..length()) {
        optJSONObject(i)?.let { list.add(parser(it)) }
    }
    return list
}
