package tech.ralrirel.android.contracts

import android.content.Context

/**
 * Represents the application context in which a module operates within the Ralrirel Android SDK.
 *
 * @property version The version identifier of the application.
 * @property debugMode A flag indicating whether the application is running in debug mode.
 *                    Defaults to false for production environments.
 * @property packageName The package name identifier of the application.
 *                      Defaults to an empty string if not specified.
 * @property androidContext The Android Context associated with this application instance.
 */

data class AppContext(
    val version: String,
    val debugMode: Boolean = false,
    val packageName: String = "",
    val androidContext: Context
)
