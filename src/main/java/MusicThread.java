/*
 * Plays the current music track on a background thread: it stops any sound, builds a MIDI player
 * from the track's bytes, realizes, prefetches and starts it, and records the start time in
 * GameCanvas. Each player step has its own empty catch, so a failing step is skipped and the later
 * ones still run.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;

final class MusicThread extends Thread {
  public final void run() {
    GameCanvas.stopSound();
    // Track 1 loops three times; track 0 and every other track play once.
    int loopCount = 1;

    if (GameCanvas.getMusicTrack() == 0) {
      loopCount = 1;
    } else if (GameCanvas.getMusicTrack() == 1) {
      loopCount = 3;
    }

    try {
      // Track data comes from the music tracks indexed by track number and is played as MIDI.
      InputStream sequence = new ByteArrayInputStream(
          GameCanvas.getMusicTracks()[GameCanvas.getMusicTrack()]);
      GameCanvas.setMusicPlayer(Manager.createPlayer(sequence, "audio/midi"));
      sequence.close();
    } catch (Exception exception) {
    }

    try {
      GameCanvas.getMusicPlayer().realize();
    } catch (Exception exception) {
    }

    try {
      GameCanvas.getMusicPlayer().prefetch();
    } catch (Exception exception) {
    }

    try {
      GameCanvas.getMusicPlayer().setLoopCount(loopCount);
    } catch (Exception exception) {
    }

    GameCanvas.setMusicStartTime(System.currentTimeMillis());

    try {
      GameCanvas.getMusicPlayer().start();
    } catch (Exception exception) {
    }
  }
}
