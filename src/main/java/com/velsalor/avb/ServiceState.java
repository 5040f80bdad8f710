package com.velsalor.avb;

/**
 * Marks a service whose state a bound client may keep.
 */
public interface ServiceState
{
}
