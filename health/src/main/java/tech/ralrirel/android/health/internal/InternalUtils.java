/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package tech.ralrirel.android.health.internal;

public final class InternalUtils {
}
