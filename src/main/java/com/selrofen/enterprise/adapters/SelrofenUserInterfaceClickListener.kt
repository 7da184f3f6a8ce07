/*
 * Callback for taps and long taps on a user row, passing that user.
 */
package com.selrofen.enterprise.adapters

import com.lanbetro.interfaces.SelrofenUserInterface

interface SelrofenUserInterfaceClickListener {
    fun onSelrofenUserInterfaceClicked(user: SelrofenUserInterface)

    fun onSelrofenUserInterfaceLongClicked(user: SelrofenUserInterface)
}
