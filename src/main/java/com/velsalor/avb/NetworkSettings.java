/*
 * Fixed permission checks: every method returns true, and isDownloadAllowed combines the other
 * two, so changing either of them also changes whether downloads may start.
 */
package com.velsalor.avb;

/**
 * Whether the app may use the network, keep downloaded files in its cache and start downloads.
 * The app has no setting that limits any of them, so each is allowed.
 */
public final class NetworkSettings
{
    private NetworkSettings()
    {
    }

    public static boolean isAllowed()
    {
        return true;
    }

    public static boolean isCachingAllowed()
    {
        return true;
    }

    /**
     * A download needs the network and a cache to keep the file in.
     */
    public static boolean isDownloadAllowed()
    {
        return isAllowed() && isCachingAllowed();
    }
}
