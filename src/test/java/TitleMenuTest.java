/*
 * Drives the menus through the Phone helpers and checks the Help, About and High scores pages and
 * the Sound and Vibration toggles. One midlet is started for the whole class, and its title and
 * game screens are read from its fields. Each toggle starts at On, is switched off in the title
 * menu and back on in the game menu, so it ends where it began for the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest
{
    private static GameMIDlet midlet;
    private static TitleScreen title;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        midlet = Phone.start();
        title = (TitleScreen) Phone.field(midlet, "titleScreen");
    }

    /**
     * Opens a page from the title menu and reads its first item, then goes Back; it checks that
     * the same List returns and the page has been emptied, and returns "title: text".
     */
    private static String open(String entry) throws Exception
    {
        List list = Phone.menu(midlet, title);
        Phone.choose(title, list, entry);
        Form form = (Form) Phone.await(midlet, Form.class);
        String text = ((StringItem) form.get(0)).getText();
        Phone.press(midlet, MenuCanvas.cmdBack);
        assertSame(list, Phone.await(midlet, List.class));
        assertEquals(0, form.size());
        return form.getTitle() + ": " + text;
    }

    @Test
    public void helpShowsTheHelpTextAndBackReturns() throws Exception
    {
        assertTrue(open("Help").startsWith("Help: 4 and 6 walk"));
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception
    {
        String about = open("About");
        assertTrue(about.startsWith("About: "));
        assertTrue(about.contains("Copyright"));
    }

    @Test
    public void highScoresShowsTheNumberedTable() throws Exception
    {
        String table = open("High scores");
        // Rows are numbered 1 to 10, each ending in a newline.
        assertTrue(table.startsWith("High scores: 1. aaa - 0\n2. aaa - 0\n"));
        assertTrue(table.endsWith("10. aaa - 0\n"));
    }

    private static byte stored(int index) throws Exception
    {
        // false requires the store to exist already; record 1 is the first record ID, and index
        // picks the setting's byte.
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        byte value = store.getRecord(1)[index];
        store.closeRecordStore();
        return value;
    }

    private static void toggle(String from, String to, int index) throws Exception
    {
        LevelScreen game = (LevelScreen) Phone.field(midlet, "gameCanvas");
        List list = Phone.menu(midlet, title);
        // The label's position is found first, so the same place can be checked after its text
        // changes and in the game menu.
        int place = java.util.Arrays.asList(Phone.labels(list)).indexOf(from);
        Phone.choose(title, list, from);
        assertEquals(to, list.getString(place));
        // Off is held as 0 both in memory and in the stored record.
        assertEquals(0, MenuCanvas.settings[index]);
        assertEquals(0, stored(index));
        // The game menu must show the new label at the same place, and only once.
        List gameMenu = Phone.menu(midlet, game);
        assertEquals(to, gameMenu.getString(place));
        assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(Phone.labels(gameMenu)), to));
        Phone.choose(game, gameMenu, to);
        assertEquals(from, gameMenu.getString(place));
        // Choosing it there turns the setting back on and stores 1.
        assertEquals(1, MenuCanvas.settings[index]);
        assertEquals(1, stored(index));
    }

    @Test
    public void soundSwitchesOffAndOnInBothMenusAndIsStored() throws Exception
    {
        toggle("Sound: On", "Sound: Off", 1);
    }

    @Test
    public void vibrationSwitchesOffAndOnInBothMenusAndIsStored() throws Exception
    {
        toggle("Vibration: On", "Vibration: Off", 2);
    }
}
