package com.selrofen.imagecaching

/**
 * Told when an image request has put its image into the view, or could not.
 */
interface Callback {
    fun onSuccess()
    fun onError()
}
