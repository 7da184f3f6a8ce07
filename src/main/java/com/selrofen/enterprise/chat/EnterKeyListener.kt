/*
 * Turns a hardware Enter press into a tap on the send button.
 */
package com.selrofen.enterprise.chat

import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton

import com.selrofen.enterprise.R

// Enter sends the message unless it comes from the on-screen keyboard or Shift is held.
internal class EnterKeyListener(private val view: View) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        val device = event.device
        // Null devices count as soft input, as do virtual devices with the keyboard source bit, so
        // only physical keyboards trigger sending.
        val fromSoftKeyboard = device == null
                || (device.isVirtual && device.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD)
        // Only the key-down acts; the key-up is not consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && !event.isShiftPressed
                && !fromSoftKeyboard) {
            view.findViewById<ImageButton>(R.id.sendButton).callOnClick()
            // True marks the event as consumed.
            return true
        }
        return false
    }
}
