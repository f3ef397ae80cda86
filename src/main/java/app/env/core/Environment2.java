/*
 * Fixed set of environments, each with the lower-case label that serves as the key in the config
 * store's maps, manifest keys and saved preferences.
 */
package app.env.core;

import java.util.HashSet;
import java.util.Set;

/**
 * 环境
 */
public enum Environment2 {
    Production("production"),
    QA("qa"),
    Beta("beta");
    private final String label;

    Environment2(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Linear search by label that throws Error for any unlisted label, null included, since
     * equals(null) is false.
     */
    public static Environment2 fromValue(String label) {
        for (Environment2 env : values()) {
            if (env.label.equals(label)) {
                return env;
            }
        }
        throw new Error("暂未支持该类型的环境: " + label);
    }

    /**
     * Throws RuntimeException if two constants share a label.
     */
    public static Set<String> getAllNames() {
        HashSet<String> names = new HashSet<>();
        for (Environment2 env : Environment2.values()) {
            String name = env.label;
            if (names.contains(name)) {
                throw new RuntimeException("发现重复的环境名称: " + name);
            }
            names.add(name);
        }
        return names;
    }
}
