/*
 * Checks that the MIDlet opens on the title screen and that a key there shows the title menu,
 * without Continue since no game has started.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    private static final String[] MENU = {"New game", "Help", "High scores", "Sound: On", "Vibration: On",
        "About", "Exit"};

    private static GameMIDlet midlet;

    @BeforeClass
    public static void startPhone()
    {
        midlet = Phone.start();
    }

    @Test
    public void startsOnTheTitleAndAKeyShowsTheMenu() throws Exception
    {
        TitleScreen title = (TitleScreen) Phone.field(midlet, "titleScreen");
        Phone.await(midlet, title);
        // 53 is the Canvas code for the 5 key.
        title.keyPressed(53);
        assertArrayEquals(MENU, Phone.labels((List) Phone.await(midlet, List.class)));
    }
}
