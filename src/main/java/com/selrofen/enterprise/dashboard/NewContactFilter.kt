/*
 * Predicate keeping users flagged new whose timeSeen is exactly 0L.
 */
package com.selrofen.enterprise.dashboard

import com.lanbetro.selrofen.SelrofenUser

import io.reactivex.rxjava3.functions.Predicate

object NewContactFilter:Predicate<SelrofenUser>{

    override fun test(t: SelrofenUser) = t.isNew && t.timeSeen==0L
}
