/*
 * Exercises the in-game menu on one MIDlet shared by all tests, so each test inherits whatever
 * game state the previous one left. The before step brings back a game under way on the game
 * screen, starting or continuing one as needed. Game time is measured by sampling the screen's
 * private tick counter, and game endings are forced by writing private fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest
{
    /**
     * Unlike the title menu in StartTest, this list begins with Continue, since a game is active
     * when it opens.
     */
    private static final String[] MENU = {"Continue", "New game", "Help", "High scores", "Sound: On",
        "Vibration: On", "About", "Exit"};

    private static GameMIDlet midlet;
    private static TitleScreen title;
    private static LevelScreen game;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        midlet = Phone.start();
        title = (TitleScreen) Phone.field(midlet, "titleScreen");
        game = (LevelScreen) Phone.field(midlet, "gameCanvas");
    }

    /** Every test starts in a game under way, on the game screen. */
    @Before
    public void play() throws Exception
    {
        if (!game.isGameActive())
        {
            // No active game, as after a test that ended one: a fresh game is started from the
            // title menu.
            Phone.choose(title, Phone.menu(midlet, title), "New game");
        }
        else if (Phone.current(midlet) != game)
        {
            // A game is active but hidden behind a menu or form, so it is resumed.
            Phone.choose(game, Phone.menu(midlet, game), "Continue");
        }
        Phone.await(midlet, game);
    }

    private static int ticksIn(long ms) throws Exception
    {
        // Returns how far tick advanced over ms of real time; zero means game time is stopped.
        int tick = Phone.number(game, "tick");
        Thread.sleep(ms);
        return Phone.number(game, "tick") - tick;
    }

    @Test
    public void theSoftKeysOpenTheGameMenuAndBackReturnsToTheGame() throws Exception
    {
        List menu = Phone.menu(midlet, game);
        assertArrayEquals(MENU, Phone.labels(menu));
        assertTrue(game.isPaused());
        assertEquals("no game time passes", 0, ticksIn(300));
        // Back is delivered straight to the game as its return command, with the menu list as the
        // source.
        game.commandAction((javax.microedition.lcdui.Command) Phone.field(game, "cmdReturnToGame"), menu);
        Phone.await(midlet, game);
        assertTrue(ticksIn(300) > 0);
    }

    @Test
    public void continueResumesTheGameAndNewGameStartsItAgain() throws Exception
    {
        // Writing itemsGathered directly sets the score that getScore reports, 5 here.
        Phone.set(game, "itemsGathered", new Integer(5));
        Phone.choose(game, Phone.menu(midlet, game), "Continue");
        Phone.await(midlet, game);
        assertEquals(5, game.getScore());
        Phone.choose(game, Phone.menu(midlet, game), "New game");
        Phone.await(midlet, game);
        Thread.sleep(200);
        assertEquals(0, game.getScore());
        assertTrue(game.isGameActive());
    }

    @Test
    public void helpFromTheGameMenuReturnsToIt() throws Exception
    {
        List menu = Phone.menu(midlet, game);
        Phone.choose(game, menu, "Help");
        Form help = (Form) Phone.await(midlet, Form.class);
        assertEquals("Help", help.getTitle());
        // The title screen handles the form's Back, and from the game's help it leads back to the
        // game menu, not to the title.
        Phone.press(midlet, MenuCanvas.cmdBack);
        Phone.await(midlet, menu);
    }

    @Test
    public void hidingTheGameOrPausingTheMidletStopsGameTime() throws Exception
    {
        // Covering the game with any other screen makes it show its own menu list and pause.
        Display.getDisplay(midlet).setCurrent(new Form("another screen"));
        Phone.await(midlet, (List) Phone.field(game, "menuList"));
        assertTrue(game.isPaused());
        Phone.choose(game, Phone.menu(midlet, game), "Continue");
        Phone.await(midlet, game);
        midlet.pauseApp();
        assertEquals(0, ticksIn(300));
        midlet.startApp();
        assertTrue(ticksIn(300) > 0);
    }

    /** Ends the game as game over does, three seconds after the last life went. */
    private static void endGame(int score) throws Exception
    {
        Phone.set(game, "itemsGathered", new Integer(score));
        Phone.set(game, "timer", new Integer(3000));
        Phone.set(game, "gameState", new Integer(3));
    }

    @Test
    public void aGameEndingWithAGoodScoreAsksForTheNameAndShowsTheTable() throws Exception
    {
        endGame(7);
        Form entry = (Form) Phone.await(midlet, Form.class);
        assertEquals("New high score", entry.getTitle());
        TextField name = (TextField) entry.get(0);
        assertEquals("Name", name.getLabel());
        assertEquals(8, name.getMaxSize());
        name.setString("Zoe");
        Phone.press(midlet, MenuCanvas.cmdOk);
        Form table = (Form) Phone.field(title, "resultForm");
        Phone.await(midlet, table);
        // The table lists rank, name and score one per line; the new 7 goes above the default
        // entries of aaa with 0.
        assertTrue(((StringItem) table.get(0)).getText().startsWith("1. Zoe - 7\n2. aaa - 0\n"));
        Phone.press(midlet, MenuCanvas.cmdBack);
        assertSame(title, Phone.await(midlet, TitleScreen.class));
        // Once the game has ended, Continue leaves the title menu and New game comes first.
        assertEquals("Continue gone", "New game", Phone.labels(Phone.menu(midlet, title))[0]);
    }

    @Test
    public void aGameEndingWithAScoreTooLowGoesStraightToTheTitle() throws Exception
    {
        // also after the host paused and resumed the MIDlet
        midlet.pauseApp();
        midlet.startApp();
        // A score of 0 only ties the default entries and so skips the name entry form.
        endGame(0);
        assertSame(title, Phone.await(midlet, TitleScreen.class));
        assertFalse(game.isGameActive());
        // The menu opened from the game screen now also begins with New game, as no game is
        // active.
        assertEquals("New game", Phone.labels(Phone.menu(midlet, game))[0]);
    }
}
