package com.tordenia.music.wahyudev;

/** How tracks are played: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
