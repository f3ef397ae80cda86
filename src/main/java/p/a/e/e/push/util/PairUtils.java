/*
 * Builds unmodifiable, insertion-ordered maps from Android Pair values and passes each key to
 * NullChecks.requireNonNull while allowing null values. A repeated key overwrites the earlier
 * value but keeps its first position.
 */
package p.a.e.e.push.util;

import android.util.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import p.a.d.a.suppliers.NullChecks;

public class PairUtils {

	@SafeVarargs
	public static <K, V> Map<K, V> mapOf(Pair<K, V>...pairs) {
		Map<K, V> map = new LinkedHashMap<>();
		for (Pair<K, V> pair : pairs) {
			K k = pair.first;
			NullChecks.requireNonNull(k);
			V v = pair.second;
			map.put(k, v);
		}
		return Collections.unmodifiableMap(map);
	}

	public static <K, V> Pair<K, V> pairOf(K key, V value) {
		NullChecks.requireNonNull(key);
		return Pair.create(key, value);
	}

}
