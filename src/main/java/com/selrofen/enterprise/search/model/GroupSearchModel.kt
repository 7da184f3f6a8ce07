package com.selrofen.enterprise.search.model

/**
 * Header of one group of search results (conversations, messages, files ...). [groupSize] is the full
 * number of results in the group, of which only the first few are listed until the group is expanded.
 */
class GroupSearchModel(val groupName: String, var isExpanded: Boolean, var groupSize: Int)
