package com.lanbetro.selrofen;

/**
 * Base of the objects that mirror one database row. It keeps the row id (-1 until the first insert),
 * whether the object holds changes not yet written (needsSave) and whether it has been deleted.
 * Subclasses write and remove their own rows and call up here first: save() refuses a deleted
 * object, delete() marks the object deleted.
 */
public abstract class SelrofenDBObject
{
    /*
     * Public: Kotlin callers read these by name (Kotlin picks a Java field over its getter).
     */
    /** The row's _ID, or -1 while the object has never been inserted. */
    public int id = -1;
    /** Set by changeMade(), cleared by subclasses once their row is written. */
    public boolean needsSave = false;
    /** Set by delete(); a deleted object is never written back. */
    public boolean isDeleted = false;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public boolean needsSave()
    {
        return needsSave;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    /**
     * Records that a field changed. Subclasses override it to write the row at once or to refresh
     * caches, and call up here first.
     */
    public void changeMade()
    {
        needsSave = true;
    }

    /**
     * Records a change without any of the subclass's follow-up work (writes, cache updates). For
     * callers that save explicitly afterwards.
     */
    public final void changeMadeSafe()
    {
        needsSave = true;
    }

    /**
     * @return false when the object must not be written (it was deleted), true otherwise.
     */
    public boolean save()
    {
        return !isDeleted;
    }

    /**
     * Marks the object deleted; nothing is left to save.
     * @return true
     */
    public boolean delete()
    {
        isDeleted = true;
        needsSave = false;
        return true;
    }
}
