/*
 * Combines an app context and an add-members module into one AddRoomMembersContext by Kotlin
 * interface delegation, so callers reach both through a single object.
 */
package com.selrofen.enterprise.di

interface AddRoomMembersContext : SelrofenAppContext, AddRoomMembersModule {

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, addRoomMembersModule: AddRoomMembersModule): AddRoomMembersContext {
            return object : AddRoomMembersContext,
                SelrofenAppContext by selrofenAppContext,
                AddRoomMembersModule by addRoomMembersModule {}
        }
    }
}
