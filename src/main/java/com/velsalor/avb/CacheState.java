package com.velsalor.avb;

/**
 * The state a client keeps of the cache service while it is bound.
 */
public interface CacheState extends ServiceState
{
}
