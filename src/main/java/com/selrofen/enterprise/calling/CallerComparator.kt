package com.selrofen.enterprise.calling

/**
 * The order of the callers on the call screen: the local user first, then the others by name
 * (ignoring case), then by user ID so that the order is stable between updates.
 */
class CallerComparator : Comparator<Caller> {
    override fun compare(first: Caller, second: Caller): Int {
        if (first.user.isSelf != second.user.isSelf) {
            return if (first.user.isSelf) -1 else 1
        }
        val byName = first.primaryName.compareTo(second.primaryName, ignoreCase = true)
        if (byName != 0) {
            return byName
        }
        return first.userID.compareTo(second.userID)
    }
}
