/*
 * Checks Playlist's navigation rules on a three-item list whose current index starts at -1.
 * advance and moveToPrevious return false instead of moving past an end unless repeat-all wraps.
 * Repeat-one replays only on COMPLETED, and shuffle mode walks shuffleOrder rather than the item
 * order. Track arrays of unequal length build an empty list.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The three items are one each of ASSET, REMOTE and LIVE, and the current index starts at -1.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        final Playlist playlist = new Playlist.PlaylistExpander("id", "Title").expand(
                new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"ASSET", "REMOTE", "LIVE"}).build();
        playlist.repeatMode = repeat;
        return playlist;
    }

    /**
     * With repeat off, the first advance goes from -1 to 0, completing the last item returns false
     * and leaves index 2, and previous from 0 returns false. With repeat-all, both ends wrap: 2 to
     * 0 and 0 to 2.
     */
    @Test
    public void advancingStopsAtTheEndUnlessRepeatingAll() {
        final Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals(-1, off.currentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.currentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.currentIndex());
        assertTrue(off.moveToPrevious());
        assertEquals(1, off.currentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());

        final Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.currentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.currentIndex());
    }

    /**
     * COMPLETED keeps index 1 for a replay, while MANUAL still moves on to 2.
     */
    @Test
    public void repeatingOneTrackReplaysItOnlyWhenItEnds() {
        final Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
    }

    /**
     * With order [2, 0, 1], advances visit 2 then 0 and previous returns to 2. Index 1 is last in
     * that order, so completing it with repeat off returns false. shuffle() must keep the same
     * three indices.
     */
    @Test
    public void shufflingFollowsTheShuffleOrder() {
        final Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        shuffled.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, shuffled.currentIndex());
        shuffled.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, shuffled.currentIndex());
        shuffled.moveToPrevious();
        assertEquals(2, shuffled.currentIndex());
        shuffled.setCurrentIndex(1);
        assertFalse(shuffled.advance(Playlist.AdvanceReason.COMPLETED));

        shuffled.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(shuffled.shuffleOrder));
    }

    /**
     * Titles has one entry against two in the other arrays, so no items are built, itemAt(0) gives
     * null and index 0 is not playable.
     */
    @Test
    public void aTrackListOfUnequalArraysGivesNoItems() {
        final Playlist playlist = new Playlist.PlaylistExpander("id", "Title").expand(
                new String[]{"a", "b"}, new String[]{"A"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
        assertEquals(0, playlist.size());
        assertNull(playlist.itemAt(0));
        assertFalse(playlist.isPlayable(0));
    }
}
