package com.lanbetro.selrofen;

/**
 * A piece of data attached to a message being composed, identified by a number within that message.
 */
public class SelrofenAttachment
{
    private final int id;
    private final byte[] data;

    public SelrofenAttachment(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    public int getID()
    {
        return id;
    }

    public byte[] getData()
    {
        return data;
    }
}
