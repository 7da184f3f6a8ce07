/*
 * Supplies the cached user list as an RxJava function; the Boolean input is ignored.
 */
package com.selrofen.enterprise.dashboard

import com.lanbetro.selrofen.SelrofenUser

import io.reactivex.rxjava3.functions.Function

object CachedUsersSource:Function<Boolean,Iterable<SelrofenUser>>{

    override fun apply(t: Boolean): Iterable<SelrofenUser> = SelrofenUser.getUserCacheList()
}
