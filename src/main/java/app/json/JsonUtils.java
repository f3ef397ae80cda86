/*
 * Holds one shared Gson, built from createGsonBuilder with the lenient Boolean adapter, and wraps
 * parsing and serialization so that blank input and parse failures come back as null instead of
 * exceptions. ListParameterizedType lets fromJsonList ask Gson for an ArrayList of a class known
 * only at runtime.
 */
package app.json;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    private static Gson gson = createGsonBuilder().create();

    /**
     * The same adapter instance is registered for both Boolean and boolean so primitive fields are
     * lenient too. Numbers read into Object or Number become Long when integral and Double
     * otherwise, e.g. 3 gives 3L and 3.5 gives 3.5. Characters such as < are written unescaped.
     * The builder is returned so callers can add settings before create.
     */
    public static GsonBuilder createGsonBuilder() {
        BooleanDeserializer deserializer = new BooleanDeserializer();
        return new GsonBuilder()
                .registerTypeAdapter(Boolean.class, deserializer)
                .registerTypeAdapter(boolean.class, deserializer)
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .disableHtmlEscaping();
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * 解析一组data数据
     * @param data 需要解析的数据
     * @param cls 需要解析的泛型实例
     * @return List<E> 泛型类的集合
     */
    public static <E> List<E> fromJsonList(String data, Class<E> cls) {
        if (TextUtils.isEmpty(data) || gson == null) {
            return null;
        }

        List<E> jsonList  =null;
        try {
            // Gson sees ArrayList<cls> through the type below, so each element binds to cls; a
            // JSON array of two objects gives a two-element ArrayList.
            jsonList =gson.fromJson(data, new ListParameterizedType(cls));
        } catch (Exception e) {
            // Unlike the fromJson overloads, this path returns null without logging.
            return null;
        }
        return jsonList;
    }

    public static String toJson(Object obj) {
        if (gson == null) {
            return null;
        }

        return gson.toJson(obj);
    }

    public static <E> E fromJson(String data, Class<E> cls) {
        if (TextUtils.isEmpty(data) || gson == null) {
            return null;
        }

        try {
            return gson.fromJson(data, cls);
        } catch (Exception e) {
            Log.e("Jsons", "解析json过程中发生异常: json: + " + data + " class: " + cls.getName(), e);
            return null;
        }
    }

    public static <E> E fromJson(String data, Type type) {
        if (TextUtils.isEmpty(data) || gson == null) {
            return null;
        }

        try {
            return gson.fromJson(data, type);
        } catch (Exception e) {
            Log.e("Jsons", "解析json过程中发生异常: json: + " + data + " class: " + type.toString(), e);
            return null;
        }
    }

    /**
     * Describes ArrayList<elementType> with no owner type; the constructor is private, so only
     * JsonUtils creates these.
     */
    public static final class ListParameterizedType implements ParameterizedType {
        private final Type elementType;

        private ListParameterizedType(Type elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementType};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }
    }
}
