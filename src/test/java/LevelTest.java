/*
 * Plays the shipped level by calling onFrame and the key handlers directly, so time advances only
 * when a test steps frames. newGame seeds the screen's random source before startGame to keep runs
 * repeatable, and tests read and write private fields through Phone to check positions, states and
 * tiles. One test instead drives the MIDlet's own game screen in real time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped level played with the phone's keys, one 20 ms frame at a time, on a game screen of
 * its own beside the MIDlet's.
 */
public class LevelTest
{
    static GameMIDlet midlet;

    @BeforeClass
    public static void startPhone()
    {
        midlet = Phone.start();
    }

    static LevelScreen newGame() throws Exception
    {
        LevelScreen level = new LevelScreen();
        level.setMidlet(midlet);
        level.init(new GameImages());
        // The random field is swapped for Random(7) before startGame, so everything drawn from it
        // repeats across runs.
        java.lang.reflect.Field random = LevelScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(level, new Random(7));
        level.startGame();
        return level;
    }

    static void frames(LevelScreen level, int count)
    {
        for (int i = 0; i < count; ++i)
        {
            level.onFrame(20, 0);
        }
    }

    /** Holds a key for some frames, then lets the level run on for more. */
    static void key(LevelScreen level, int key, int held, int after)
    {
        level.onKeyPressed(key, 0);
        frames(level, held);
        level.onKeyReleased(key, 0);
        frames(level, after);
    }

    static int get(LevelScreen level, String name) throws Exception
    {
        return Phone.number(level, name);
    }

    /**
     * Drops playerX's low four bits: a playerX of 400 reads as 25, the units every position check
     * here uses.
     */
    static int x(LevelScreen level) throws Exception
    {
        return get(level, "playerX") >> 4;
    }

    @Test
    public void newGameShowsTheLevelAndTheKeysWalk() throws Exception
    {
        TitleScreen title = (TitleScreen) Phone.field(midlet, "titleScreen");
        LevelScreen game = (LevelScreen) Phone.field(midlet, "gameCanvas");
        Phone.choose(title, Phone.menu(midlet, title), "New game");
        Phone.await(midlet, game);
        assertTrue(game.isGameActive());
        assertEquals(18, get(game, "totalItems"));
        int start = x(game);
        // 54 is the Canvas code for the 6 key; held a real second with the MIDlet's own loop
        // running, it must carry the player over 20 units and gather items on the way.
        game.keyPressed(54);
        Thread.sleep(1000);
        game.keyReleased(54);
        assertTrue(x(game) > start + 20);
        assertTrue(game.getScore() > 0);
    }

    /** Walks with 4 or 6 until the player passes x. */
    static void walk(LevelScreen level, int key, int to) throws Exception
    {
        level.onKeyPressed(key, 0);
        // The 300-frame cap ends a walk whose target is never reached; key 54 walks right until x
        // reaches to, any other key walks left until x falls to it.
        for (int i = 0; i < 300 && (key == 54 ? x(level) < to : x(level) > to); ++i)
        {
            frames(level, 1);
        }
        level.onKeyReleased(key, 0);
        frames(level, 5);
    }

    @Test
    public void theKeysReachEveryPartOfTheLevel() throws Exception
    {
        LevelScreen level = newGame();
        // The array is kept and read again after later events, so the checks below see changes the
        // level makes to it.
        short[][] rows = (short[][]) Phone.field(level, "tileRows");
        walk(level, 52, 13);
        assertEquals("on the hint tile", 434, get(level, "pendingItem"));
        key(level, 50, 3, 25);
        assertEquals("the checkpoint cutscene", 4, get(level, "gameState"));
        // Before the cutscene the low bit of row 6, column 3 is set; 150 frames later it is clear
        // in rows 4 to 6.
        assertEquals(1, rows[6][3] & 1);
        frames(level, 150);
        assertEquals("hidden platforms revealed", 0, (rows[6][3] | rows[5][3] | rows[4][3]) & 1);
        // Each x is walked to and then the 3 key is pressed; after the fourth stop the exit
        // cutscene must be running.
        int[] steps = {22, 45, 68, 90};
        for (int i = 0; i < steps.length; ++i)
        {
            walk(level, 54, steps[i]);
            key(level, 51, 3, 30);
        }
        assertEquals("the exit cutscene", 5, get(level, "gameState"));
        walk(level, 54, 129);
        key(level, 51, 3, 30);
        assertTrue(((Boolean) Phone.field(level, "keyCollected")).booleanValue());
        // Index 17 * 24 + 21 is 429, row 17 and column 21 of the 24-wide map, which must then hold
        // tile 16.
        assertEquals("the door is open", 16, ((TileMap) Phone.field(level, "tileMap")).getTiles()[17 * 24 + 21]);
        frames(level, 80);
        assertEquals(0, (rows[2][3] | rows[1][3]) & 1);
        walk(level, 54, 179);
        frames(level, 60);
        key(level, 56, 3, 400);
        assertEquals("the timed area", 2, get(level, "levelMode"));
        assertEquals(6, get(level, "gameState"));
        walk(level, 54, 60);
        // spawnIndex moves to 1 once the player passes x 60, and to 2 after the 2 key is pressed
        // near x 100.
        assertEquals(1, get(level, "spawnIndex"));
        walk(level, 54, 100);
        key(level, 50, 3, 30);
        assertEquals(2, get(level, "spawnIndex"));
        walk(level, 54, 115);
        key(level, 51, 3, 40);
        walk(level, 54, 136);
        frames(level, 120);
        assertEquals("the ending", 7, get(level, "gameState"));
        assertTrue(get(level, "livesLeft") > 0);
        // The 5 key is pressed twice: the first press leaves the level running, the second
        // finishes it.
        key(level, 53, 1, 1);
        assertFalse(level.isFinished());
        key(level, 53, 1, 1);
        assertTrue(level.isFinished());
    }

    @Test
    public void anItemRightAfterAPlatformIsCounted() throws Exception
    {
        LevelScreen level = newGame();
        byte[] tiles = ((TileMap) Phone.field(level, "tileMap")).getTiles();
        // a platform to the end of row 2, then one at the start of row 3 with an item after it
        tiles[2 * 24 + 22] = tiles[2 * 24 + 23] = tiles[3 * 24] = tiles[3 * 24 + 1] = 13;
        // Tile 6 at index 74 is the added item, which lifts totalItems from the shipped 18 to 19.
        tiles[3 * 24 + 2] = 6;
        java.lang.reflect.Method build = LevelScreen.class.getDeclaredMethod("buildSprites", new Class[] {byte[].class});
        build.setAccessible(true);
        // buildSprites is private and takes a byte array; it is rerun so the edited tiles are
        // counted again.
        build.invoke(level, new Object[] {new byte[2]});
        assertEquals(19, get(level, "totalItems"));
        short[][] rows = (short[][]) Phone.field(level, "tileRows");
        assertEquals(2, rows[0][2]);
        assertEquals(2, rows[1][2]);
    }

    @Test
    public void aHintLeadsToItsDoorSectionAndBack() throws Exception
    {
        LevelScreen level = newGame();
        walk(level, 52, 13);
        int y = get(level, "playerY");
        key(level, 56, 3, 80);
        assertEquals(1, get(level, "levelMode"));
        // The section places the player at x 24; leaving it returns to x 13, the hint tile walked
        // to first, at the same playerY.
        assertEquals(24, x(level));
        walk(level, 54, 56);
        assertEquals("the section's items", 3, level.getScore());
        walk(level, 52, 24);
        key(level, 56, 3, 80);
        assertEquals(0, get(level, "levelMode"));
        assertEquals(13, x(level));
        assertEquals(y, get(level, "playerY"));
    }

    @Test
    public void livesComeWithEveryFifteenthItemAndGoOnEnemies() throws Exception
    {
        LevelScreen level = newGame();
        // With 14 items gathered, the next one is the fifteenth and must add a life, giving 4.
        Phone.set(level, "itemsGathered", 14);
        walk(level, 54, 50);
        assertEquals(4, get(level, "livesLeft"));
        short[] enemies = (short[]) Phone.field(level, "enemyPos");
        byte[] states = (byte[]) Phone.field(level, "enemyStates");
        for (int lives = 3; lives >= 0; --lives)
        {
            // Each pass puts enemy 0 five units right of the player on its row, active, and
            // expects one life gone two frames later.
            enemies[0] = (short) (x(level) + 5);
            enemies[1] = (short) (get(level, "playerY") >> 4);
            states[0] = 1;
            frames(level, 2);
            assertEquals(lives, get(level, "livesLeft"));
        }
        assertEquals("game over", 3, get(level, "gameState"));
        // The level must still be running 148 frames after the loop's last step and be finished 3
        // frames later.
        frames(level, 148);
        assertFalse(level.isFinished());
        frames(level, 3);
        assertTrue(level.isFinished());
    }

    @Test
    public void theTimedAreaRunsOutAfterItsCountdown() throws Exception
    {
        LevelScreen level = newGame();
        level.enterState(1);
        // Entering state 1 loads a 67000 countdown; 340 frames, 6800 ms, pass without the tick
        // counter starting.
        assertEquals(67000, get(level, "timerValue"));
        frames(level, 340);
        assertEquals("still the intro", 0, get(level, "tick"));
        // With 30 left, two frames drain it: the state turns to 3 and the timer stops at 0 rather
        // than going negative.
        Phone.set(level, "timerValue", 30);
        frames(level, 2);
        assertEquals(3, get(level, "gameState"));
        assertEquals(0, get(level, "timerValue"));
    }

    @Test
    public void platformsSwingWithinTheirRangeOrWrapAndCarryThePlayer() throws Exception
    {
        LevelScreen level = newGame();
        short[] xs = (short[]) Phone.field(level, "tileXs");
        assertEquals("speed bits kept", 156, ((short[][]) Phone.field(level, "tileRows"))[8][3]);
        Phone.set(level, "visibleStart", 0);
        Phone.set(level, "visibleCount", 9);
        // Each row is a tick, then the x expected for platform 0, which wraps, and for platform 8,
        // which swings within its range.
        int[][] expected = {{0, 0, 112}, {32, 8, 88}, {40, 10, 94}, {800, -16, 88}};
        for (int i = 0; i < expected.length; ++i)
        {
            Phone.set(level, "tick", expected[i][0]);
            Phone.call(level, "updatePlatforms", new int[0]);
            assertEquals("wrapping", expected[i][1], xs[0]);
            assertEquals("left, 3 tiles, speed 3", expected[i][2], xs[8]);
        }
        level = newGame();
        xs = (short[]) Phone.field(level, "tileXs");
        walk(level, 54, 108);
        key(level, 50, 3, 20);
        assertEquals(8, get(level, "standingOn"));
        int moved = 0;
        for (int i = 0; i < 20; ++i)
        {
            int platform = xs[8];
            // Each frame the player's offset from the platform must stay the same, while moved
            // adds up how far the platform went.
            int offset = x(level) - platform;
            frames(level, 1);
            assertEquals("carried", offset, x(level) - xs[8]);
            moved += Math.abs(xs[8] - platform);
        }
        assertTrue(moved > 0);
    }

    @Test
    public void theCameraFollowsSnapsAndStopsAtTheMapEdges() throws Exception
    {
        LevelScreen level = newGame();
        int[][] cases = {
            // player x, camera x before, camera x after
            {68, 20, 20}, {40, 20, 19}, {90, 20, 21}, {25, 20, 10}, {5, 10, 0}, {190, 96, 96}};
        for (int i = 0; i < cases.length; ++i)
        {
            Phone.set(level, "followingX", Boolean.FALSE);
            Phone.set(level, "cameraX", cases[i][1]);
            // Only the player x and the camera before change between cases: 40 and 90 move the
            // camera one step, 25 snaps it to 10, 5 stops it at 0 and 190 holds it at 96.
            Phone.call(level, "updateCamera", new int[] {cases[i][0], 100, cases[i][1], 74, 96, 65});
            assertEquals("player at " + cases[i][0], cases[i][2], get(level, "cameraX"));
        }
    }

    @Test
    public void theViewAndTheDoorSlideAreCentred() throws Exception
    {
        LevelScreen level = newGame();
        frames(level, 10);
        Image screen = Image.createImage(128, 116);
        level.paintGame(screen.getGraphics());
        int[] pixel = new int[1];
        // The view's first pixel is at 16, 25 and shows the sky, while the one diagonally before
        // it is black; masking drops the alpha byte.
        screen.getRGB(pixel, 0, 1, 16, 25, 1, 1);
        assertEquals("the sky at the view's corner", 0x141e50, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 15, 24, 1, 1);
        assertEquals("black around the view", 0, pixel[0] & 0xffffff);
        walk(level, 52, 13);
        // Pressing 8 on the hint tile starts the door slide, whose frozen copy of the view must
        // begin at the view's corner.
        level.onKeyPressed(56, 0);
        frames(level, 1);
        Image slide = (Image) Phone.field(level, "frameImage");
        slide.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("the frozen view starts at its corner", 0x141e50, pixel[0] & 0xffffff);
    }
}
