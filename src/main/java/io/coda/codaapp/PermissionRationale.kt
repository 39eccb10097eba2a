package io.coda.codaapp

/**
 * Pairs each permission rationale with its dialog and snackbar message string resources.
 */
enum class PermissionRationale(val messageId: Int, val snackbarMessageId: Int) {
    Storage(R.string.storage_rationale_message, R.string.storage_rationale_snackbar)
}
