/*
 * Passes only messages whose sender is the self user and that carry no screenshot metadata. A
 * message from any other sender fails whatever its metadata.
 */
package com.selrofen.enterprise.search

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.selrofen.enterprise.util.hasScreenshotMeta

import io.reactivex.rxjava3.functions.Predicate

internal object ConsolidatedSearchPresenterGetRecentFileResults2Predicate1 : Predicate<SelrofenMessageInterface> {
    override fun test(wmi: SelrofenMessageInterface): Boolean {
        return wmi.sender.isSelf && !wmi.hasScreenshotMeta
    }
}
