// Stand-in for the Nokia UI API's Sound, which no registry serves: only the members GameEngine
// calls, playing MIDI data through MIDP's javax.microedition.media.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
    private Player player;

    // type is the caller's format code; this stand-in takes every track as MIDI
    public Sound(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        } catch (Exception e) {
            player = null;
        }
    }

    // loop 0 repeats for ever
    public void play(int loop) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
