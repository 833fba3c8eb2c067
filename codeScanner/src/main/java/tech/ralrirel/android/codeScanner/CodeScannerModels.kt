/*
 * Turns caller-supplied JSON into the settings for a code scanner, and holds the result it
 * returns. CodeScannerInput's JSON constructor builds the whole tree: the format list, then the
 * layout, which builds the skin config (with its laser animation), the i18n texts and the button
 * list. Each string-backed enum is matched by exact value through fromValue, and unknown strings
 * are dropped rather than causing a failure. mapButtons then pairs each configured button with its
 * label from i18n. The layout classes are Parcelable; the input, the output and the button pair
 * are not.
 */
package tech.ralrirel.android.codeScanner

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

// ───────────────────────────── Domain objects ─────────────────────────────
class CodeScannerModels {

    enum class CodeFormats(val value: String) {
        QR_CODE("qr_code"),
        AZTEC("aztec"),
        DATA_MATRIX("data_matrix"),
        PDF417("pdf417"),
        CODE_128("code_128"),
        EAN_13("ean_13");

        companion object {
            /**
             * Exact, case-sensitive match on value; an unknown string gives null, which the JSON
             * constructors use to skip entries.
             */
            fun fromValue(value: String): CodeFormats? =
                values().firstOrNull { it.value == value }
        }
    }

    enum class CodeScannerCodeType(val value: String) {
        QR_CODE("QR_CODE")
    }

    enum class CodeScannerButton(val value: String) {
        TORCH("torch"),
        MANUAL_INPUT("manualInput");

        companion object {
            fun fromValue(value: String): CodeScannerButton? =
                values().firstOrNull { it.value == value }
        }
    }

    enum class CodeScannerSkin(val value: String) {
        BARCODE_PORTRAIT("barcode_portrait"),
        BARCODE_LANDSCAPE("barcode_landscape"),
        QR_CODE("qr_code");

        companion object {
            fun fromValue(value: String): CodeScannerSkin? =
                values().firstOrNull { it.value == value }
        }
    }

    // ───────────────────────────── Data classes ─────────────────────────────

    @Parcelize
    data class LaserAnimation(
        val enabled: Boolean = false,
        val color: String = "#FF0000"
    ) : Parcelable {
        /**
         * Missing keys fall back to the same defaults as the primary constructor.
         */
        constructor(json: JSONObject) : this(
            enabled = json.optBoolean("enabled", false),
            color = json.optString("color", "#FF0000")
        )
    }

    @Parcelize
    data class CodeScannerSkinConfig(
        val code: CodeScannerSkin? = null,
        val laserAnimation: LaserAnimation? = null
    ) : Parcelable {
        /**
         * An absent or empty "code" gives null, and so does an unknown value, because fromValue
         * returns null.
         */
        constructor(json: JSONObject) : this(
            code = json.optString("code").takeIf { it.isNotEmpty() }?.let { CodeScannerSkin.fromValue(it) },
            laserAnimation = json.optJSONObject("laserAnimation")?.let { LaserAnimation(it) }
        )
    }

    @Parcelize
    data class CodeScannerI18n(
        val title: String? = null,
        val description: String? = null,
        val manualInput: String? = null,
        val torch: String? = null
    ) : Parcelable {
        /**
         * Each missing or empty string becomes null, so later code can treat both cases alike.
         */
        constructor(json: JSONObject) : this(
            title = json.optString("title").takeIf { it.isNotEmpty() },
            description = json.optString("description").takeIf { it.isNotEmpty() },
            manualInput = json.optString("manualInput").takeIf { it.isNotEmpty() },
            torch = json.optString("torch").takeIf { it.isNotEmpty() }
        )
    }

    @Parcelize
    data class CodeScannerLayout(
        val skin: CodeScannerSkinConfig? = null,
        val i18n: CodeScannerI18n? = null,
        val buttons: List<CodeScannerButton>? = null
    ) : Parcelable {
        /**
         * A missing "buttons" array leaves buttons null rather than empty; a missing "skin" or
         * "i18n" object leaves that field null.
         */
        constructor(json: JSONObject) : this(
            skin = json.optJSONObject("skin")?.let { CodeScannerSkinConfig(it) },
            i18n = json.optJSONObject("i18n")?.let { CodeScannerI18n(it) },
            buttons = json.optJSONArray("buttons")?.let { array ->
                mutableListOf<CodeScannerButton>().apply {
                    for (i in 0 until array.length()) {
                        // Unknown names are skipped, e.g. ["torch","flash","manualInput"] yields
                        // [TORCH, MANUAL_INPUT].
                        CodeScannerButton.fromValue(array.getString(i))?.let { add(it) }
                    }
                }
            }
        )
    }

    data class CodeScannerInput(
        val formats: List<CodeFormats>? = null,
        val layout: CodeScannerLayout? = null
    ) {
        constructor(json: JSONObject) : this(
            formats = json.optJSONArray("formats")?.let { array ->
                mutableListOf<CodeFormats>().apply {
                    for (i in 0 until array.length()) {
                        // Same filtering as the buttons, e.g. ["qr_code","upc"] yields [QR_CODE].
                        CodeFormats.fromValue(array.getString(i))?.let { add(it) }
                    }
                }
            },
            layout = json.optJSONObject("layout")?.let { CodeScannerLayout(it) }
        )
    }

    data class CodeScannerOutput(val content: String?, val type: String?)

    // Scanner button type paired with its label
    data class ScannerButton(
        val type: CodeScannerButton,
        val label: String
    ) {
        /**
         * The button's wire value, e.g. "torch" for TORCH.
         */
        val id: String get() = type.value
    }
}

/**
 * Keeps the configured order and drops each button without a label; a null button list gives an
 * empty list. Example: [TORCH, MANUAL_INPUT] with torch "Light" and no manualInput gives one
 * ScannerButton(TORCH, "Light").
 */
internal fun CodeScannerModels.CodeScannerLayout.mapButtons(): List<CodeScannerModels.ScannerButton> {
    return buttons?.mapNotNull { button ->
        val text = when (button) {
            CodeScannerModels.CodeScannerButton.TORCH -> i18n?.torch
            CodeScannerModels.CodeScannerButton.MANUAL_INPUT -> i18n?.manualInput
        }
        // The empty check still matters for layouts built through the primary constructor, which
        // does not turn empty strings into null.
        text?.takeIf { it.isNotEmpty() }?.let { CodeScannerModels.ScannerButton(button, it) }
    } ?: emptyList()
}
