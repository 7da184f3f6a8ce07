// Stand-in for Anko (org.jetbrains.anko, not served by any registry): the clipboard service
// called as a function, `context.getClipboardManager()`. It lives in its own file because the
// `clipboardManager` property in Services.kt compiles to the same JVM signature.
package org.jetbrains.anko

import android.content.ClipboardManager
import android.content.Context

fun Context.getClipboardManager(): ClipboardManager =
    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
