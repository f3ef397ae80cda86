/*
 * Insertion-ordered map from each header name to its list of values.
 */
package app.upload.entity;

import java.util.LinkedHashMap;
import java.util.List;

public class HeaderMultiMap extends LinkedHashMap<String, List<String>> {
}
