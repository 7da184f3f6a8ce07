package com.selrofen.enterprise.adapters

import android.content.Context

/**
 * A row of the blocked users list. Tapping the avatar opens no profile: a blocked user is
 * unblocked by tapping the row.
 */
class BlockedUsersDelegateAdapter(
    context: Context,
    adapter: DelegateRecyclerAdapter,
    clickListener: SelrofenUserInterfaceClickListener
) : SelrofenUserInterfaceDelegateAdapter(context, adapter, clickListener, null)
