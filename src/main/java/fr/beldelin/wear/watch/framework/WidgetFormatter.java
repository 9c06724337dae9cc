package fr.beldelin.wear.watch.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats the values of a widget's data with the pattern given for its type, "%s" where none is.
 */
public class WidgetFormatter {
    private static final String DEFAULT_PATTERN = "%s";
    private final Map<Integer, String> mPatterns = new HashMap<>();

    public void addFormatter(int type, String pattern) {
        mPatterns.put(type, pattern);
    }

    public String format(int type, Object... values) {
        String pattern = mPatterns.get(type);
        return String.format(pattern == null ? DEFAULT_PATTERN : pattern, values);
    }
}
