package com.selrofen.enterprise.chat

/**
 * A tap on one of the configured quick responses.
 */
interface QuickResponsesClickListener {
    fun onQuickResponseClicked(quickResponse: QuickResponsesModel)
}
