/*
 * Pairs a link and its index with two bitmaps, either possibly null.
 */
package com.selrofen.enterprise.chat.rooms

import android.graphics.Bitmap

import com.selrofen.proto.LinkProto.Link

internal data class SavedLinkLoadedData(val linkIndex: Int, val link: Link, val favIcon: Bitmap?, val ogImage: Bitmap?)
