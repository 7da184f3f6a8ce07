package com.lanbetro;

import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.session.Session;

/**
 * The core's entry point for the app's screens: what belongs to the logged-in account.
 */
public class SelrofenSDK {

    private static final SelrofenSDK INSTANCE = new SelrofenSDK();

    public static SelrofenSDK getInstance() {
        return INSTANCE;
    }

    /**
     * The account's own user: the active session's, or the one stored in the database.
     */
    public SelrofenUserInterface getSelfUser() {
        Session session = SelrofenCore.coreContext.getSessionManager().getActiveSession();
        return session != null ? session.getUser() : SelrofenUser.getSelfUser();
    }
}
