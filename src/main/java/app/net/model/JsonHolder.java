/*
 * Pairs a target class with the value last parsed into it. Each parse call overwrites the value,
 * with null on failure, and returns whether a non-null value resulted.
 */
package app.net.model;

import app.json.JsonUtils;

/**
 * 功能：JSON 解析结果的封装
 */
public class JsonHolder<E> {
    private Class<E> type;
    protected E value;

    public JsonHolder(Class<E> type) {
        this.type = type;
    }

    public boolean parse(String content) {
        value = JsonUtils.fromJson(content, type);
        return value != null;
    }

    public Class<E> getType() {
        return type;
    }

    public E getValue() {
        return value;
    }

}
