/*
 * Callback a show-case sequence uses to report its dismissal.
 */
package com.selrofen.enterprise.coachmarks

interface SequenceShowCaseListener {
    fun onDismiss()
}
