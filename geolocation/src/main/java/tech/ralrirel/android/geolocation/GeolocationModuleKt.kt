@file:JvmName("GeolocationModuleKt")

package tech.ralrirel.android.geolocation

import android.app.Activity
import android.content.Context

/**
 * Converts the [Context] instance to an [Activity].
 * Throws an exception if the conversion is not possible.
 *
 * @throws NullPointerException if the context is null.
 * @throws ClassCastException if the context cannot be cast to an [Activity].
 */
internal fun Context?.toActivityNotNull(): Activity {
    // Contexts that are not an Activity, including wrappers around one, fail here rather than
    // being unwrapped.
    return this as Activity
}
