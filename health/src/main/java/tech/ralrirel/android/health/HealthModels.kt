/*
 * Holds the shared key used for exercise permission entries.
 */
package tech.ralrirel.android.health

internal const val EXERCISE_PERMISSION_KEY = "exercise"
