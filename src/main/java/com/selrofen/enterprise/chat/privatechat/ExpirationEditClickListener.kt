/*
 * Any click opens the expiration options through the fragment of its RefreshTtlInfoRunnable owner.
 */
package com.selrofen.enterprise.chat.privatechat

import android.view.View

internal class ExpirationEditClickListener(private val owner: RefreshTtlInfoRunnable) : View.OnClickListener {

    override fun onClick(v : View) {
        owner.fragment.showExpirationOptions()
    }
}
