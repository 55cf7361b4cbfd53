package org.ixnerio.pmpandroid.hooks;

/**
 * Adds to HookInformationProvider a single accessor that returns the last result as an int.
 */
public interface IndirectHookSignaler extends HookInformationProvider{
    public int getLastResult();
}
