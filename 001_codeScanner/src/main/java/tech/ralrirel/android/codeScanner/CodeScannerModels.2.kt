package tech.ralrirel.android.codeScanner

/**
 * Input parsing and the button mapping below both read these model types.
 */
object CodeScannerModels {

    enum class CodeScannerCodeType(val value: String) {
        QR_CODE("QR_CODE")
    }

    enum class CodeScannerButton(val value: String) {
        TORCH("torch"),
        MANUAL_INPUT("manualInput")
    }

    data class CodeScannerI18n(val title: String, val description: String?, val torch: String?, val manualInput: String?)
    data class CodeScannerLayout(val versions: List<String>?, val i18n: CodeScannerI18n?, val buttons: List<CodeScannerButton>?)
    data class CodeScannerInput(
        val type: CodeScannerCodeType?,
        val layout: CodeScannerLayout?
    ){
        /**
         * Builds the input from an untyped map. An unknown "type" string throws from valueOf, and
         * a missing one gives null. A missing title becomes "". Non-string versions and unknown
         * button names are dropped.
         */
        constructor(data: Map<String, Any?>) : this(
            type = data["type"]?.toString()?.let { CodeScannerCodeType.valueOf(it) },
            layout = (data["layout"] as? Map<String, Any?>)?.let { layoutData ->
                CodeScannerLayout(
                    versions = (layoutData["versions"] as? List<*>)?.mapNotNull { it as? String },
                    i18n = (layoutData["i18n"] as? Map<String, Any?>)?.let { i18nData ->
                        CodeScannerI18n(
                            title = i18nData["title"]?.toString() ?: "",
                            description = i18nData["description"]?.toString(),
                            torch = i18nData["torch"]?.toString(),
                            manualInput = i18nData["manualInput"]?.toString()
                        )
                    },
                    buttons = (layoutData["buttons"] as? List<*>)?.mapNotNull { button ->
                        when (button) {
                            "torch" -> CodeScannerButton.TORCH
                            "manualInput" -> CodeScannerButton.MANUAL_INPUT
                            else -> null
                        }
                    }
                )
            }
        )
    }
    data class CodeScannerOutput(val content: String?, val type: String?)

    data class ScannerButton(val type: CodeScannerButton, val text: String)

}

/**
 * Pairs each requested button with its label. Buttons with a null or empty label are left out, and
 * a null button list gives an empty list.
 */
internal fun CodeScannerModels.CodeScannerLayout.mapButtons(): List<CodeScannerModels.ScannerButton> {
    return buttons?.mapNotNull { button ->
        val text = when (button) {
            CodeScannerModels.CodeScannerButton.TORCH -> i18n?.torch
            CodeScannerModels.CodeScannerButton.MANUAL_INPUT -> i18n?.manualInput
        }
        text?.takeIf { it.isNotEmpty() }?.let { CodeScannerModels.ScannerButton(button, it) }
    } ?: emptyList()
}
