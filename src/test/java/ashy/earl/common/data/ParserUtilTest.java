/*
 * Round-trips lists and maps of "name=size" strings through JSON with a sample parser. The tests
 * also check that array or map entries that are not JSON objects are skipped when parsing. The
 * JSON is re-parsed from its text, so the serialized form is what gets compared.
 */
package ashy.earl.common.data;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import ashy.earl.ktx.org.json.JSONArrayKtKt;

@RunWith(RobolectricTestRunner.class)
public class ParserUtilTest {
    /** Parses {"name": ..., "size": ...} into "name=size"; an object without a name into null. */
    private static final JsonParser<String> ITEM = new JsonParser<String>() {
        @Override
        public String onParse(@NonNull JSONObject root) {
            // optInt gives 0 for a missing size, so {"name":"a"} parses to "a=0".
            return root.has("name") ? root.optString("name") + "=" + root.optInt("size") : null;
        }

        @Override
        public JSONObject toJson(@NonNull String model) {
            // "a=1" splits into "a" and "1"; the size must be an integer or parseInt throws.
            String[] parts = model.split("=");
            try {
                return new JSONObject().put("name", parts[0]).put("size", Integer.parseInt(parts[1]));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String[] newArray(int size) {
            return new String[size];
        }
    };

    @Test
    public void listAndMapRoundTrip() throws Exception {
        List<String> list = List.of("a=1", "b=2");
        // Going through toString and back tests the written text, not just the in-memory object.
        JSONArray array = new JSONArray(ParserUtil.toJson(list, ITEM).toString());
        assertEquals(list, ParserUtil.parseList(array, ITEM));
        // The Kotlin extension on JSONArray is called as a static method with the array first.
        assertEquals(list, JSONArrayKtKt.toList(array, json -> ITEM.onParse(json)));

        // Map equality ignores order, so the order of the written keys does not matter here.
        Map<String, String> map = Map.of("x", "c=3", "y", "d=4");
        JSONObject object = new JSONObject(ParserUtil.toJson(map, ITEM).toString());
        assertEquals(map, ParserUtil.parseMap(object, ITEM));
    }

    @Test
    public void entriesThatAreNotObjectsAreSkipped() throws Exception {
        JSONArray mixed = new JSONArray("[{\"name\":\"a\",\"size\":1}, 7, \"s\", null]");
        // Trace: only the first entry is an object; 7, "s" and null are dropped.
        assertEquals(List.of("a=1"), ParserUtil.parseList(mixed, ITEM));
        JSONObject map = new JSONObject("{\"k\":{\"name\":\"b\",\"size\":2}, \"n\":5}");
        // "n" holds a number, so only "k" survives.
        assertEquals(Map.of("k", "b=2"), ParserUtil.parseMap(map, ITEM));
        // an object parsed to null is kept in the map and left out when the map is written back
        Map<String, String> parsed = ParserUtil.parseMap(
                new JSONObject("{\"k\":{\"name\":\"b\",\"size\":2}, \"z\":{}}"), ITEM);
        // Compared as exact text, which works because only one key remains to write.
        assertEquals("{\"k\":{\"name\":\"b\",\"size\":2}}", ParserUtil.toJson(parsed, ITEM).toString());
    }
}
