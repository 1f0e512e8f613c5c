/*
 * Wraps a single MIDP media Player that plays a resource as MIDI when type is 0 and as WAV for any
 * other type. play releases the previous player before creating, realizing and prefetching a new
 * one, so start only has an effect after a successful play. rewind stops and resets only a player
 * in the STARTED state, while release frees the player entirely. Media and IO errors are
 * swallowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public Player player;
    /**
     * Makes start set endless looping at most once for each loaded player; play resets it to true.
     */
    public boolean loopPending;

    public SoundPlayer() {
        loopPending = true;
    }

    public final void play(String path, int type) {
        try 
        {
            release();
            InputStream is = this.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(is,  type==0 ? "audio/midi" : "audio/x-wav");
            player.realize();
            player.prefetch();
            loopPending = true;
        } catch (MediaException mediaException) {
        } catch (IOException ioException) {
        }

    }

    public final void start(boolean loop) {
        if (player == null) {
            return;
        }
        
        try {
            if (loop && loopPending) {
                // A loop count of -1 makes the Player repeat indefinitely.
                player.setLoopCount(-1);
                loopPending = false;
            }
            player.start();
        } catch(MediaException mediaException)
        {}
    }

    public final void rewind()
    {
        if (player != null)
        if (player.getState() == Player.STARTED)
        try 
        {
        	player.stop();
        	player.setMediaTime(0L);
        } catch(MediaException mediaException) {}
    }

    public final void release() 
    {
        if (player == null) {
            return;
        }
        
        try
        {
            player.stop();
            player.setMediaTime(0L);
            player.deallocate();
            player.close();
            // The reference is cleared only if every step above succeeds; a MediaException leaves
            // the old player in place.
            player = null;
        } 
        catch (MediaException mediaException) {
        }

    }
}
