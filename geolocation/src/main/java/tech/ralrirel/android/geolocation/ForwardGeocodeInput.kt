/*
 * Holds the inputs for a forward lookup: query text, result cap and locale.
 */
package tech.ralrirel.android.geolocation

import java.util.Locale

data class ForwardGeocodeInput(
    val query: String,
    val maxResults: Int,
    val locale: Locale,
)
