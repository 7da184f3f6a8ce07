/*
 * Returns an action that closes every open drawer of the given layout.
 */
package com.selrofen.enterprise.dashboard

import androidx.drawerlayout.widget.DrawerLayout

fun ShowConversationDrawerCloser(layout: DrawerLayout): () -> Unit = { layout.closeDrawers() }
