package com.lanbetro.selrofen;

/**
 * A member of a conversation as a backup lists it: the user's server ID hash and alias.
 */
public class SelrofenConvoMember
{
    private final String uid;
    private final String uname;

    public SelrofenConvoMember(String uid, String uname)
    {
        this.uid = uid;
        this.uname = uname;
    }

    /** The member's server ID hash. */
    public String getUid()
    {
        return uid;
    }

    /** The member's alias (user name); may be empty. */
    public String getUname()
    {
        return uname;
    }
}
