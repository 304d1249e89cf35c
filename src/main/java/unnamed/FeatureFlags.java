/*
 * Holds a single compile-time boolean switch, set to true.
 */
package unnamed;

public final class FeatureFlags {
	public static final boolean LOGGING_ENABLED = true;
}
