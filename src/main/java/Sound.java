/*
 * Plays the title MIDI tune through one shared Player that init creates and realizes. play rewinds
 * and starts it only while sound is enabled, stop halts it, and turning sound off stops it at
 * once. If init fails, player stays null and every later call does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The title tune, /title.mid, through javax.microedition.media. Where the phone cannot play it
 * (no audio line, no MIDI support) every call does nothing.
 */
public class Sound
{
    private static Player player;
    private static boolean enabled = true;

    public static void init(MIDlet midlet)
    {
        try
        {
            InputStream stream = midlet.getClass().getResourceAsStream("/title.mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
        }
        catch (Throwable t)
        {
            // A null player is the mark that play and stop check before touching it.
            player = null;
        }
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stop();
        }
    }

    public static void play()
    {
        if (enabled && null != player)
        {
            try
            {
                // Rewinding first makes each play start the tune from its beginning.
                player.setMediaTime(0);
                player.start();
            }
            catch (Throwable t)
            {
            }
        }
    }

    public static void stop()
    {
        if (null != player)
        {
            try
            {
                player.stop();
            }
            catch (Throwable t)
            {
            }
        }
    }
}
