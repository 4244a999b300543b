/*
 * Chooses how an uncached episode reaches the player.
 */
package com.mivorio.dev739265.app951308;

/**
 * How an episode that is not cached is played: streamed, or downloaded first and then played.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
