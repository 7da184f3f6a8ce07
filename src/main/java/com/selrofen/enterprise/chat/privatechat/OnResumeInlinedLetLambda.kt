/*
 * Ignores its status list, calls refreshFromDB on the presenter's convoUser if it is set, then
 * hands that user to the view.
 */
package com.selrofen.enterprise.chat.privatechat

import com.selrofen.status.UserStatus

private class OnResumeInlinedLetLambda(private val presenter : PrivateChatInfoPresenter) : (List<UserStatus>) -> Unit {
    override fun invoke(statuses: List<UserStatus>) {
        presenter.convoUser?.refreshFromDB()
        presenter.view.refreshUserInfo(presenter.convoUser)
    }
}
