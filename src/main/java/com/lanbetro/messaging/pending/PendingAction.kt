/*
 * Represents an action on a message that is still pending, as a type plus a target ID, so it can
 * be passed in an Android Parcel. It is written as the enum's name followed by the target ID.
 */
package com.lanbetro.messaging.pending

import android.os.Parcel
import android.os.Parcelable

class PendingAction(val type: ActionType = ActionType.UNKNOWN, val targetId: String = "") : Parcelable {

    enum class ActionType { UNKNOWN, ADD_REACTION, REMOVE_REACTION, ATTEMPTED_UPLOAD }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(targetId)
    }

    companion object CREATOR : Parcelable.Creator<PendingAction> {
        override fun createFromParcel(parcel: Parcel): PendingAction {
            // Reads the two strings in the same order writeToParcel writes them. valueOf throws
            // IllegalArgumentException for a name that is not an ActionType.
            return PendingAction(ActionType.valueOf(parcel.readString()!!), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<PendingAction?> {
            return arrayOfNulls(size)
        }
    }
}
