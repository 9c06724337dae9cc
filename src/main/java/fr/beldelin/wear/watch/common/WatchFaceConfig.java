/*
 * Holds shared string constants: names for the four shortcut slots, the three widget positions,
 * the background index and several colour settings, plus three public key parts. Only static
 * fields, with no behaviour.
 */
package fr.beldelin.wear.watch.common;

public class WatchFaceConfig {
    /**
     * Each key's value is its constant name without the KEY_ prefix, so two keys collide only if
     * their names do.
     */
    public static final String KEY_SHORTCUT_TRIGHT         = "SHORTCUT_TRIGHT";
    public static final String KEY_SHORTCUT_BRIGHT         = "SHORTCUT_BRIGHT";
    public static final String KEY_SHORTCUT_TLEFT          = "SHORTCUT_TLEFT";
    public static final String KEY_SHORTCUT_BLEFT          = "SHORTCUT_BLEFT";
    public static final String KEY_WIDGET_CENTER           = "WIDGET_CENTER";
    public static final String KEY_WIDGET_RIGHT            = "WIDGET_RIGHT";
    public static final String KEY_WIDGET_LEFT             = "WIDGET_LEFT";
    /**
     * Unlike the colour keys below, this one names an index.
     */
    public static final String KEY_BACKGROUND_IDX          = "BACKGROUND_IDX";
    public static final String KEY_BG_BLEND_COLOR          = "BG_BLEND_COLOR";
    public static final String KEY_HANDSH_COLOR            = "HANDSH_COLOR";
    public static final String KEY_HANDSS_COLOR            = "HANDSS_COLOR";
    public static final String KEY_BG_COLOR                = "BG_COLOR";
    public static final String KEY_DIGIT_TEXT_COLOR        = "DIGIT_TEXT_COLOR";

    // base64 public key, split into three parts
    public static String base64EncodedPublicKey1 = "YOUR_PUBLIC_KEY_PART_1";
    /**
     * These three are not final, so unlike the keys above they can be reassigned at runtime.
     */
    public static String base64EncodedPublicKey2 = "YOUR_PUBLIC_KEY_PART_2";
    public static String base64EncodedPublicKey3 = "YOUR_PUBLIC_KEY_PART_3";
}
