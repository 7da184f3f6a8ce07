package com.selrofen.enterprise.util

/**
 * Both methods default to empty bodies, so implementers override only the ones they need.
 */
interface ProgressAware {
    /**
     * Show a progress dialog.
     * @param message The text message to display.
     */
    fun showProgressDialog(message: String? = null) {}

    /**
     * Dismisses the previously shown progress dialog.
     */
    fun dismissProgressDialog() {}
}
