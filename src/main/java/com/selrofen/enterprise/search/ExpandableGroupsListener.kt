package com.selrofen.enterprise.search

import com.selrofen.enterprise.search.model.GroupSearchModel

/**
 * Told when the user taps "show all" / "show less" on a group header of the search results.
 */
interface ExpandableGroupsListener {
    fun expandGroup(groupItem: GroupSearchModel)
    fun collapseGroup(groupItem: GroupSearchModel)
}
