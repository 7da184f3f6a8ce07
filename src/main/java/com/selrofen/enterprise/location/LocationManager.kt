package com.selrofen.enterprise.location

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.selrofen.proto.MessageProto
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

/**
 * Source of device location and live-location sharing. LocationFragment reads only location and
 * monitorLocation. It handles the LocationUpdate, LocationToggled and LocationPermissionNeeded
 * events.
 */
interface LocationManager {

    // ------------------------------------------------------------------------
    // One-time Location Updates
    // ------------------------------------------------------------------------

    /**
     * Returns the user's current location as a [LocationEvent].
     */
    val location: Single<LocationEvent>
    /**
     * Returns the live location message in the given vGroup, if it exists
     */
    fun getLiveLocationMessage(vGroupID: String, inProgressOnly: Boolean): Maybe<SelrofenMessageInterface>


    // ------------------------------------------------------------------------
    // Live Location Updates
    // ------------------------------------------------------------------------

    /**
     * Monitors the user's location and emits [LocationEvent] objects.
     *
     * The delivered [LocationEvent] objects may contain either successful
     * data events or error events as they occur. The caller should examine the data
     * object to determine which type of event occurred.
     */
    fun monitorLocation(): Flowable<LocationEvent>

    /**
     * Initiates a live location update. Returns a boolean indicating success (true) or failure (false).
     */
    fun startLiveLocation(vGroupID: String, selectedExpiration: Long): Single<Boolean>

    /**
     * Stops a live location update ahead of its scheduled expiration
     */
    fun stopLiveLocation(vGroupID: String,
                         messageID: String? = null,
                         existingLocation: MessageProto.MessageBody.Location? = null): Completable

    /**
     * Emits the active live location messages
     */
    val activeLiveLocationMessages: Flowable<SelrofenMessageInterface>

    /**
     * Given a vGroupID, returns a Single<Boolean> indicating if a live location update is present
     * in that vGroup at the time of subscription
     */
    fun isLiveLocationActive(vGroupID: String): Single<Boolean>


    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    /**
     * Returns true if the user has granted
     * location permissions to the application
     */
    val isPermissionEnabled: Boolean

    /**
     * No result is returned. These have no observable completion.
     */
    fun startLiveLocationUpdates()
    fun stopLiveLocationUpdates()
}
