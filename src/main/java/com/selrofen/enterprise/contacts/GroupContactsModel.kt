/*
 * Mutable holder for a named, expandable group of search-result contacts.
 */
package com.selrofen.enterprise.contacts

import com.selrofen.search.SearchResult

class GroupContactsModel(var groupName: String, var isExpanded: Boolean, var contactList: List<SearchResult>)
