/*
 * Binds location chat messages, drawing each one either as a linkified maps URL or as a fixed
 * embedded map with a single marker. A live-location banner appears for sent messages that carry a
 * nonzero share expiration. While sharing is still live, the banner shows when it ends; on the
 * current user's own messages it also gets a stop button, which calls the location manager and
 * shows a progress dialog while that runs. Partial-update payloads decide which parts get rebound.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.viewholder.LocationMessageViewHolder
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ProgressAware
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import me.saket.bettermovementmethod.BetterLinkMovementMethod

class LocationMessageAdapter(messageAdapter: MessageAdapter,
                             val context: Context,
                             private val containerLayout: Int = R.layout.layout_message_chat_bubble,
                             private val contentLayout: Int = R.layout.layout_message_content_location) :
    DelegateAdapter<LocationMessageViewHolder, LocationMessageModel>(messageAdapter) {

    private val movementMethod: BetterLinkMovementMethod = BetterLinkMovementMethod.newInstance()
    /**
     * Read lazily from preferences when the first view holder is created, so this adapter instance
     * keeps that first value.
     */
    private val renderStyle: MapRenderStyle by lazy {
        PreferenceUtil.getMapRenderStyle(context)
    }

    /**
     * Example: an expiry at 2:05 PM formats as "02:05PM" (the AM/PM marker depends on the default
     * locale).
     */
    private val dateFormat = SimpleDateFormat("hh:mma", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup): LocationMessageViewHolder {
        val holder = LocationMessageViewHolder(parent, containerLayout, contentLayout)

        holder.locationText.movementMethod = movementMethod
        // A MapView only draws once it has received onCreate and onResume; null means no saved
        // state is restored. This follows the preference, while binding follows each item's own
        // renderStyle.
        if(renderStyle == MapRenderStyle.MAPS) {
            holder.mapView.onCreate(null)
            holder.mapView.onResume()
        }

        return holder
    }
    /**
     * Each payload entry is cast to a List of MessagePartialUpdate values, and an empty payload
     * means a full bind. Example: a payload of [[READ_STATE]] refreshes the live-location banner
     * but does not redraw the map or link.
     */
    override fun onBindViewHolder(holder: LocationMessageViewHolder, item: LocationMessageModel, payload: List<Any>) {
        // Partial updates that touch none of the location-related fields need no rebind
        if(payload.isNotEmpty() &&
            payload.none {itUpdate -> (itUpdate as List<*>).any { it == MessagePartialUpdate.LOCATION || it == MessagePartialUpdate.EXPIRATION || it == MessagePartialUpdate.READ_STATE } }) {
            return
        }

        // The banner is only for messages that are SENT and whose expiration is present and
        // nonzero; every other case hides it.
        if (item.location.hasShareExpiration() && item.location.shareExpiration != 0L && item.sendState == SendState.SENT) {

            bindMessageLiveLocation(holder,item)
        } else {
            holder.liveLocationLayout.visibility = View.GONE
        }
        // The map or link is only redrawn on a full bind or when LOCATION changed, which keeps
        // EXPIRATION and READ_STATE updates from reloading the map.
        if(payload.isEmpty() ||
            payload.any { itUpdate -> (itUpdate as List<*>).any { it == MessagePartialUpdate.LOCATION } }) {

            when (item.renderStyle) {
                MapRenderStyle.LINKS -> {
                    bindMessageLocationLink(holder, item)
                }
                MapRenderStyle.MAPS ->
                    bindMessageLocationMap(holder, item)
            }
        }
    }

    private fun bindMessageLocationLink(holder: LocationMessageViewHolder, item: LocationMessageModel) {
        holder.linkContainer.visibility = View.VISIBLE
        holder.mapContainer.visibility = View.GONE

        // Latitude and longitude are passed as strings into the format arguments of the maps URL
        // resource.
        val mapLink = context.getString(
            R.string.google_maps_search_api,
            "${item.location.latitude}",
            "${item.location.longitude}"
        )
        holder.locationText.text = mapLink
        // Linkify turns the text into clickable spans, and the movement method set in
        // onCreateViewHolder handles the taps.
        Linkify.addLinks(holder.locationText, Linkify.WEB_URLS or Linkify.MAP_ADDRESSES)
    }

    private fun bindMessageLocationMap(holder: LocationMessageViewHolder, item: LocationMessageModel) {
        holder.linkContainer.visibility = View.GONE
        holder.mapContainer.visibility = View.VISIBLE

        // Holders are recycled, so clear() removes the marker left over from an earlier bind
        // before the new one is added. Zoom and scroll gestures are off, so the map stays centred
        // on the marker at zoom 17.
        holder.mapView.getMapAsync { googleMap: GoogleMap ->

            googleMap.clear()

            val uiSettings: UiSettings = googleMap.uiSettings
            uiSettings.isZoomGesturesEnabled = false
            uiSettings.isScrollGesturesEnabled = false
            val currentLocation = LatLng(item.location.latitude, item.location.longitude)
            googleMap.addMarker(MarkerOptions().position(currentLocation))
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    currentLocation,
                    17.0f
                )
            )
        }
    }
    private fun bindMessageLiveLocation(holder: LocationMessageViewHolder, item: LocationMessageModel) {
        holder.liveLocationLayout.visibility = View.VISIBLE

        // Both timestamps are in seconds, and a positive last-edit time wins over the send time.
        // Example: lastEditTimestamp 0 with timestamp 1700 formats 1700 seconds.
        val updateTimeStamp = if (item.lastEditTimestamp > 0) item.lastEditTimestamp else item.timestamp
        val lastEditTimestamp =
            SelrofenEnterpriseUtil.formatTimestamp(updateTimeStamp, TimeUnit.SECONDS,"h:mm:ss a")
        holder.lastEditText.text = context.getString(R.string.location_message_last_edited_at, lastEditTimestamp)

        // An expiration of -1, or one not later than the app clock's current time, falls to the
        // "last location sent" branch. Example: expiration 1000 with clock 900 counts as live.
        if (item.location.shareExpiration != -1L && App.appContext.appClock.currentTime < item.location.shareExpiration) {
            holder.liveLocationStopButton.visibility = View.VISIBLE
            val liveUntilDate =
                dateFormat.format(Date(TimeUnit.SECONDS.toMillis(item.location.shareExpiration)))
            holder.liveLocationText.text = context.getString(R.string.location_message_live_until, liveUntilDate)
            holder.liveLocationIcon.setImageResource(R.drawable.ic_live_location_sm)

            // Only the sender, matched by username hash against the active session, gets a working
            // stop button. With no active session the comparison is against null.
            if (item.senderIDHash == App.appContext.sessionManager.activeSession?.usernameHash) {
                holder.liveLocationStopButton.visibility = View.VISIBLE
                // The stop request runs on the io scheduler and its result is observed on the main
                // thread. The progress dialog opens on subscribe, and doOnEvent closes it on
                // either success or error.
                holder.liveLocationStopButton.setOnClickListener { _ ->
                    App.appContext.locationManager.stopLiveLocation(item.vGroupID, item.messageID, item.location)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            if (context is BaseActivity) {
                                (context as ProgressAware).showProgressDialog()
                            }
                        }
                        .doOnEvent { _ ->
                            if (context is BaseActivity) {
                                context.dismissProgressDialog()
                            }
                        }
                        .subscribe()
                }
            } else {
                holder.liveLocationStopButton.visibility = View.GONE
            }
        } else {
            // Sharing has ended or never had an expiry, so the banner swaps to the plain location
            // icon and hides the stop button.
            holder.liveLocationStopButton.visibility = View.GONE
            holder.liveLocationText.text = context.getString(R.string.location_message_last_location_sent)
            holder.liveLocationIcon.setImageResource(R.drawable.ic_location_sm)
        }
    }
}
