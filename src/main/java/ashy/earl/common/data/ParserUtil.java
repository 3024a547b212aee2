/*
 * Null-tolerant converters between org.json trees and lists, arrays and maps of models, using a
 * JsonParser for each element in both directions. Every method returns null for a null input. On
 * the serializing side, elements for which the parser returns null are dropped. When parsing
 * models, entries that are not JSON objects (or arrays, for parseMapList) are dropped. List and
 * array parsing also drop null parser results, while parseMap keeps them. The string and long
 * helpers need no parser.
 */
package ashy.earl.common.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单判空解析和反向序列化
 */
public class ParserUtil {

    /**
     * 解析单个对象
     */
    @Nullable
    public static <T> T parseObject(@Nullable JSONObject json, @NonNull JsonParser<T> parser) {
        if (json == null) {
            return null;
        }

        // The result can be null both for missing JSON and for a parser that rejects the object,
        // and callers cannot tell these cases apart.
        return parser.onParse(json);
    }

    /**
     * 序列化单个对象
     */
    @Nullable
    public static <T> JSONObject toJson(@Nullable T model, @NonNull JsonParser<T> parser) {
        if (null == model) {
            return null;
        }

        return parser.toJson(model);
    }

    /**
     * 解析可能为空的列表
     * 过度检查单个元素，防止出现为空的对象
     */
    @Nullable
    public static <T> ArrayList<T> parseList(@Nullable JSONArray json, @NonNull JsonParser<T> parser) {
        if (null == json) {
            return null;
        }

        int size = json.length();
        // Capacity is the source length, but entries that are not JSON objects (numbers, strings,
        // JSON null) are dropped, as are objects the parser turns into null. For example, [{...},
        // 5, {...}] with a parser that accepts both objects yields a list of size 2.
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject object = json.optJSONObject(i);
            if (null == object) {
                continue;
            }

            T item = parseObject(object, parser);
            if (item != null) {
                list.add(item);
            }
        }

        // An empty or fully filtered array gives an empty list, not null, unlike parseArray.
        return list;
    }

    /**
     * 支持{@link #parseList(JSONArray, JsonParser)}的反向序列化
     */
    @Nullable
    public static <T> JSONArray toJson(@Nullable List<T> list, @NonNull JsonParser<T> parser) {
        if (null == list) {
            return null;
        }

        JSONArray root = new JSONArray();
        for (T item : list) {
            JSONObject model = parser.toJson(item);
            // Items the parser cannot serialize are dropped, so positions in the result can shift
            // relative to the list.
            if (model == null) {
                continue;
            }
            root.put(model);
        }

        return root;
    }

    /**
     * 解析数组，没有有效元素时返回null
     */
    @Nullable
    public static <T> T[] parseArray(@Nullable JSONArray json, @NonNull JsonParser<T> parser) {
        if (null == json) {
            return null;
        }

        int size = json.length();
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject object = json.optJSONObject(i);
            if (null == object) {
                continue;
            }

            T item = parseObject(object, parser);
            if (item != null) {
                list.add(item);
            }
        }
        // Here an empty result becomes null, so both [] and an array with no usable object come
        // back as null.
        if (list.isEmpty()) {
            return null;
        }

        // Type erasure prevents creating a T[] here, so the parser supplies an array of exact size
        // that toArray fills in place.
        return list.toArray(parser.newArray(list.size()));
    }

    /**
     * 数组的反向序列化
     */
    @Nullable
    public static <T> JSONArray toJson(@Nullable T[] array, @NonNull JsonParser<T> parser) {
        if (null == array) {
            return null;
        }

        JSONArray json = new JSONArray();
        for (T item : array) {
            JSONObject obj = parser.toJson(item);
            // Same filtering as the list variant: null output from the parser omits that element.
            if (obj != null) {
                json.put(obj);
            }
        }

        return json;
    }

    /**
     * 解析字符串数组
     */
    @Nullable
    public static List<String> parseStringList(@Nullable JSONArray array) {
        if (null == array) {
            return null;
        }

        int size = array.length();
        ArrayList<String> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // optString falls back to a string instead of null for missing or non-string entries,
            // so non-string values are kept in text form rather than skipped.
            String s = array.optString(i);
            if (s != null) {
                list.add(s);
            }
        }

        return list;
    }

    /**
     * 字符串列表的反向序列化，过滤null
     */
    @Nullable
    public static JSONArray stringListToJson(@Nullable List<String> list) {
        if (null == list) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (String item : list) {
            if (null == item) {
                continue;
            }
            array.put(item);
        }

        return array;
    }

    /**
     * 解析字符串值的map
     */
    @Nullable
    public static HashMap<String, String> parseStringMap(@Nullable JSONObject json) {
        if (null == json) {
            return null;
        }

        Iterator<String> iterator = json.keys();
        HashMap<String, String> map = new HashMap<>(json.length());
        while (iterator.hasNext()) {
            String key = iterator.next();

            // Values also go through optString, so numbers, booleans and nested objects are stored
            // as their text.
            String value = json.optString(key);
            if (null == value) {
                continue;
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * 支持{@link #parseStringMap(JSONObject)}的反向序列化
     */
    @Nullable
    public static JSONObject stringMapToJson(@Nullable Map<String, String> map) {
        if (null == map) {
            return null;
        }

        JSONObject root = new JSONObject();
        try {
            Set<Map.Entry<String, String>> set = map.entrySet();
            for (Map.Entry<String, String> entry : set) {
                // The checked JSONException from put is rethrown unchecked below, so this method
                // declares no exception. A put with a null value leaves that key out.
                root.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return root;
    }

    public static JSONArray longArrayToJson(long[] arr) {
        // An empty array also yields null rather than [], matching parseLongArray, which turns []
        // back into null.
        if (arr == null || arr.length == 0) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (long a : arr) {
            array.put(a);
        }
        return array;
    }

    public static long[] parseLongArray(JSONArray json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        int size = json.length();
        long[] arr = new long[size];

        for (int i = 0; i < size; i++) {
            // optLong gives 0 for entries that are missing or cannot be converted to a number, so
            // ["x", 5] parses to {0, 5}.
            arr[i] = json.optLong(i);
        }

        return arr;
    }

    /**
     * 解析映射值关系，值必须为对象
     */
    @Nullable
    public static <T> Map<String, T> parseMap(@Nullable JSONObject json, @NonNull JsonParser<T> parser) {
        if (null == json) {
            return null;
        }

        Iterator<String> iterator = json.keys();
        // Unlike parseList, a null result from the parser is still stored under its key, so the
        // map can hold null values. Keys whose value is not an object are skipped.
        Map<String, T> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject object = json.optJSONObject(key);
            if (null == object) {
                continue;
            }

            T item = parseObject(object, parser);
            map.put(key, item);
        }

        return map;
    }

    /**
     * 支持{@link #parseMap(JSONObject, JsonParser)}的反向序列化
     * 过度判断map的值，去除无效map的值
     */
    @Nullable
    public static <T> JSONObject toJson(@Nullable Map<String, T> map, @NonNull JsonParser<T> parser) {
        if (null == map) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            Set<Map.Entry<String, T>> set = map.entrySet();
            for (Map.Entry<String, T> entry : set) {
                T value = entry.getValue();
                // A key whose object parsed to null is skipped, as a null model is.
                JSONObject model = toJson(value, parser);
                if (model == null) {
                    continue;
                }
                json.put(entry.getKey(), model);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    /**
     * 解析映射数组
     * 字符串->数组的映射，值不是数组的键将被跳过
     */
    @Nullable
    public static <T> Map<String, List<T>> parseMapList(@Nullable JSONObject json, @NonNull JsonParser<T> parser) {
        if (null == json) {
            return null;
        }

        Iterator<String> iterator = json.keys();
        Map<String, List<T>> mapList = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys whose value is not a JSON array are skipped. For the rest, parseList never
            // returns null, so each kept key maps to a list, possibly an empty one.
            JSONArray array = json.optJSONArray(key);
            if (null == array) {
                continue;
            }

            List<T> value = parseList(array, parser);
            mapList.put(key, value);
        }

        return mapList;
    }

    /**
     * 支持{@link #parseMapList(JSONObject, JsonParser)}的反向序列化
     * 去除无效的键值对
     */
    @Nullable
    public static <T> JSONObject toListJson(@Nullable Map<String, List<T>> map, @NonNull JsonParser<T> parser) {
        if (null == map) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            Set<Map.Entry<String, List<T>>> set = map.entrySet();
            for (Map.Entry<String, List<T>> entry : set) {
                List<T> list = entry.getValue();
                // Resolves to the List overload: a null list drops the key, while an empty list
                // still writes an empty array.
                JSONArray array = toJson(list, parser);
                if (array == null) {
                    continue;
                }
                json.put(entry.getKey(), array);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

}
