package fr.beldelin.wear.watch.rapier;

/**
 * Build configuration constants of the app.
 */
public final class BuildConfig {
  /** The version name */
  public static final String VERSION_NAME = "1.23.10.1616";
  /** The version code */
  public static final int VERSION_CODE = 123101616;
  /** The package name used as application identifier */
  public static final String APPLICATION_ID = "fr.beldelin.wear.watch.rapier";
  /** Whether this is a debug build */
  public static final boolean DEBUG = false;
  /** The build type */
  public static final String BUILD_TYPE = "release";
  /** The name of the flavor */
  public static final String FLAVOR = "wear1";
}
