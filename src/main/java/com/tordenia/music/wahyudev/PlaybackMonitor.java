package com.tordenia.music.wahyudev;

/** Watches playback for the screen; the screen only holds and drops one, so it has no members yet. */
final class PlaybackMonitor {
}
