/*
 * Gson helpers sharing one Gson instance: toJson serializes any object, and fromJson reads a JSON
 * array into a list of a single element class.
 */
package im.chat.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null, not an empty list, for null or empty text and for any parse error, whose stack
     * trace is printed.
     */
    public static<E> List<E> fromJson(String content, Class<E> itemClazz) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return gson.fromJson(content, new ParameterizedListType(itemClazz));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Describes ArrayList<E> at runtime, since a Class object cannot carry a generic argument;
     * Gson uses it to build each element as elementType.
     */
    private static final class ParameterizedListType implements ParameterizedType {
        private ParameterizedListType(Type elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{this.elementType};
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        private Type elementType;
    }
}
