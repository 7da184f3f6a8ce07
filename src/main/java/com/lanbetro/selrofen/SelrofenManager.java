package com.lanbetro.selrofen;

/**
 * Base of the contexts that run a multi-step operation and keep the status of the last step.
 */
public abstract class SelrofenManager
{
    private SelrofenStatus status = new SelrofenStatus(1);

    public SelrofenStatus getStatus()
    {
        return status;
    }

    /** A null status (e.g. from a failed call) counts as a generic error. */
    public void setStatus(SelrofenStatus status)
    {
        this.status = status != null ? status : new SelrofenStatus(-1);
    }

    public boolean isErrorState()
    {
        return status.isError();
    }
}
