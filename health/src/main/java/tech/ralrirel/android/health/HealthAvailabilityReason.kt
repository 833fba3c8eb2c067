/*
 * Lists why health data can be unavailable; each constant's name becomes the reason string.
 */
package tech.ralrirel.android.health

internal enum class HealthAvailabilityReason {
    unsupported,
    providerUpdateRequired,
}
