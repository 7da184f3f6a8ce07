package com.lanbetro.selrofen;

/**
 * Mutable result code handed into calls that report their outcome through it. Negative values are
 * errors (e.g. -1 generic failure); 0 and positive values are not.
 */
public class SelrofenStatus
{
    private int value;

    public SelrofenStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void updateValue(int value)
    {
        this.value = value;
    }

    public boolean isError()
    {
        return value < 0;
    }

    @Override
    public String toString()
    {
        return "SelrofenStatus(" + value + ")";
    }
}
