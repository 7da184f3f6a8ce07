/*
 * Pairs each location render style with a label string resource and a stored integer, and maps a
 * stored integer back to a style.
 */
package com.selrofen.enterprise.settings

import com.selrofen.enterprise.R

enum class MapRenderStyle(val nameRes: Int, val value: Int) {
    LINKS(R.string.location_render_links, 0),
    MAPS(R.string.location_render_maps, 1);

    companion object {
        /**
         * Unmatched values, such as 5, fall back to LINKS instead of throwing.
         */
        fun fromValue(value: Int): MapRenderStyle {
            MapRenderStyle.values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            // default type.
            return LINKS
        }
    }
}
