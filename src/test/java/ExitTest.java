/*
 * Checks that choosing Exit from the title menu ends the game loop thread, marks the MIDlet
 * destroyed and clears the title screen's commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() throws Exception
    {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.field(midlet, "titleScreen");
        Thread loop = (Thread) Phone.field(midlet, "thread");
        Phone.choose(title, Phone.menu(midlet, title), "Exit");
        // The five-second bound lets a loop that never ends fail the next assertion instead of
        // hanging the run.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(((Boolean) Phone.field(midlet, "destroyed")).booleanValue());
        assertEquals(0, ((java.util.Vector) Phone.field(title, "commands")).size());
    }
}
