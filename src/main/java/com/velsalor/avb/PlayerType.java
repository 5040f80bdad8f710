/*
 * Chooses between streaming remote tracks and playing them from the download cache.
 */
package com.velsalor.avb;

/**
 * How remote tracks are played: streamed as they arrive, or from the cache once downloaded.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
