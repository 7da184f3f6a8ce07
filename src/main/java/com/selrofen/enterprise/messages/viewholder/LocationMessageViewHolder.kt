/*
 * Holds the views of a message that shows a location: a map, a text link, and a live-location
 * block with its stop button. The constructor inflates the content layout into the inherited
 * messageContent, and the views are bound by id on first use. Reply and reactions are allowed, but
 * pinning is not.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotterknife.bindView

class LocationMessageViewHolder(
    parent: ViewGroup,
    containerLayout: Int,
    contentLayout: Int
) : MessageViewHolder(parent, containerLayout) {
    override val supportsPin = false
    override val supportsReply = true
    override val supportsReactions = true

    /**
     * These bindView lookups are required, so every id must exist in the inflated layout or the
     * first access throws.
     */
    val linkContainer: ViewGroup by bindView(R.id.locationLinkContainer)
    val mapContainer: ViewGroup by bindView(R.id.locationMapContainer)
    val locationText: TextView by bindView(R.id.locationText)
    val mapView: MapView by bindView(R.id.mapView)
    val liveLocationLayout: ViewGroup by bindView(R.id.liveLocationLayout)
    val liveLocationIcon: ImageView by bindView(R.id.liveLocationIcon)
    val liveLocationText: TextView by bindView(R.id.liveLocationText)
    val lastEditText: TextView by bindView(R.id.lastEditTimestampText)
    val liveLocationStopButton: Button by bindView(R.id.liveLocationStopButton)

    init {
        messageContent.inflate(contentLayout, attachToRoot = true)
    }
}
