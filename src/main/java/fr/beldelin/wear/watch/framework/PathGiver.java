package fr.beldelin.wear.watch.framework;

/**
 * Handed by a face to its interactive areas; the watch gives one where an area needs file paths,
 * the phone passes null.
 */
public interface PathGiver {
}
