package com.selrofen.enterprise.util

import kotlin.ranges.CharRange

/**
 * A list of character sets that could be spoofable.
 * Provide a RANGE of start and end integer values for each.
 * These are the min and max uni-code representations for the chars in each set.
 */
enum class SpoofableCharsets(val id: String, val range: CharRange) {

    /**
     * Ranges are inclusive at both ends.
     */
    CHARSET_RANGE_LATIN("latin", '\u0020'..'\u007F'),

    /**
     * Several constants share one id, so an id can map to more than one range.
     */
    CHARSET_RANGE_GREEK("greek", '\u0370'..'\u03FF'),
    CHARSET_RANGE_GREEK_EXTENDED("greek", '\u1F00'..'\u1FFF'),

    CHARSET_RANGE_CYRILLIC("cyrillic", '\u0400'..'\u04FF'),
    CHARSET_RANGE_CYRILLIC_SUPPLEMENTARY("cyrillic", '\u0500'..'\u052F'),

}
