/*
 * Converts one model type to and from a JSONObject, and creates typed arrays for
 * ParserUtil.parseArray.
 */
package ashy.earl.common.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface JsonParser<T> {
    @Nullable
    T onParse(@NonNull JSONObject root);

    @Nullable
    JSONObject toJson(@NonNull T model);

    T[] newArray(int size);
}
