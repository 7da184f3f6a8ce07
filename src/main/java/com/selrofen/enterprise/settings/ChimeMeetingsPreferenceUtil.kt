/*
 * Declares how to read and store whether the user accepted the launcher's first-time disclosure.
 */
package com.selrofen.enterprise.settings

interface ChimeMeetingsPreferenceUtil {
    fun hasUserAcceptedChimeLauncherFirstTimeDisclosure() : Boolean
    fun setUserAcceptedChimeLauncherFirstTimeDisclosure(accepted: Boolean)
}
