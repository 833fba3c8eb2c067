/*
 * Converts the host's context and JSON payloads into the Activity and input types that the health
 * module's exposed methods use.
 */
@file:JvmName("HealthModuleKt")

package tech.ralrirel.android.health

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain cast, so a Context that is not an Activity throws ClassCastException.
 */
internal fun Context.toActivityNotNull(): Activity = this as Activity

internal fun JSONObject.toHealthPermissionInput(): HealthPermissionInput =
    HealthPermissionInput(
        read = if (has("read")) getJSONArray("read").toStringList() else emptyList(),
    )

private fun JSONArray.toStringList(): List<String> =
    List(length()) { index -> getString(index) }

internal fun JSONArray.toCharacteristicNameList(): List<HealthCharacteristicName> =
    List(length()) { index -> HealthCharacteristicName.fromString(getString(index)) }
