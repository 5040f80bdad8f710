package com.velsalor.avb;

/**
 * Whether the app may use the network, keep downloaded files in its cache and start downloads.
 * Everything is allowed until a switch is turned off.
 */
public final class NetworkSettings
{
    static volatile boolean networkAllowed = true;
    static volatile boolean cachingAllowed = true;

    private NetworkSettings()
    {
    }

    public static boolean isAllowed()
    {
        return networkAllowed;
    }

    public static boolean isCachingAllowed()
    {
        return cachingAllowed;
    }

    /**
     * A download needs the network and a cache to keep the file in.
     */
    public static boolean isDownloadAllowed()
    {
        return networkAllowed && cachingAllowed;
    }
}
