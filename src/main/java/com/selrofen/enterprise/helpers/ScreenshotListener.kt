package com.selrofen.enterprise.helpers

/**
 * Receives the screenshots that the screenshot observer detects.
 */
interface ScreenshotListener {

    /**
     * The conversation a screenshot taken now would belong to, or "" when none is open.
     */
    fun getRegisteredVGroupID(): String

    fun onScreenshotTaken(screenshot: Screenshot)
}
