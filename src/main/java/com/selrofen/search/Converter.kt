package com.selrofen.search

/**
 * Turns one item (e.g. a search result) into another type (e.g. a user).
 */
interface Converter<F, T> {
    fun convert(from: F): T
}
