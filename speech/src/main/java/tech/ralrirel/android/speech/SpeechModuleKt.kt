/*
 * Casts a nullable Context to Activity, and the cast throws when it isn't one.
 */
@file:JvmName("SpeechModuleKt")

package tech.ralrirel.android.speech

import android.app.Activity
import android.content.Context

internal fun Context?.toActivityNotNull(): Activity {
    return this as Activity
}
