package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public Player playerAm;
    public boolean loopPending;

    public SoundPlayer() {
        loopPending = true;
    }

    public final void play(String string, int type) {
        try 
        {
            release();
            InputStream is = this.getClass().getResourceAsStream(string);
            playerAm = Manager.createPlayer(is,  type==0 ? "audio/midi" : "audio/x-wav");
            playerAm.realize();
            playerAm.prefetch();
            loopPending = true;
        } catch (MediaException mediaException) {
        } catch (IOException ioException) {
        }

    }

    public final void start(boolean flag) {
        if (playerAm == null) {
            return;
        }
        
        try {
            if (flag && loopPending) {
                playerAm.setLoopCount(-1);
                loopPending = false;
            }
            playerAm.start();
        } catch(MediaException mediaException)
        {}
    }

    public final void rewind()
    {
        if (playerAm != null)
        if (playerAm.getState() == 400)
        try 
        {
        	playerAm.stop();
        	playerAm.setMediaTime(0L);
        } catch(MediaException mediaException) {}
    }

    public final void release() 
    {
        if (playerAm == null) {
            return;
        }
        
        try
        {
            playerAm.stop();
            playerAm.setMediaTime(0L);
            playerAm.deallocate();
            playerAm.close();
            playerAm = null;
        } 
        catch (MediaException mediaException) {
        }

    }
}
