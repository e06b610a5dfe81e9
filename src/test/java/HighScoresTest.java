/*
 * Checks HighScores ordering, qualification and persistence against the emulator's memory record
 * stores, each test under a store name of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest
{
    @BeforeClass
    public static void startPhone()
    {
        // the record stores are the phone's
        Phone.start();
    }

    private static String table(HighScores scores, int table)
    {
        String s = "";
        for (int i = 0; i < scores.size(); ++i)
        {
            // Joins name and score per entry, so a table reads like a30 b20 d20.
            s += scores.nameAt(table, i) + scores.scoreAt(table, i) + " ";
        }
        return s;
    }

    @Test
    public void keepsEachTableBestFirstAtItsSize() throws Exception
    {
        HighScores scores = new HighScores("Sorted", "-", 0, 2, 3, true);
        scores.add(1, "b", 20);
        scores.add(1, "a", 30);
        scores.add(1, "c", 10);
        // d20 ties b20 and so goes after it, pushing c10, the last of three, out of the table.
        scores.add(1, "d", 20);
        assertEquals("a30 b20 d20 ", table(scores, 1));
        // Table 0 never received a score and keeps the defaults.
        assertEquals("-0 -0 -0 ", table(scores, 0));
    }

    @Test
    public void aScoreThatDoesNotBeatTheLastChangesNothing() throws Exception
    {
        HighScores scores = new HighScores("Low", "-", 5, 1, 2, true);
        // A score equal to the last entry does not qualify; only a strictly better one, 6, does.
        assertFalse(scores.qualifies(0, 5));
        scores.add(0, "x", 5);
        assertEquals("-5 -5 ", table(scores, 0));
        assertTrue(scores.qualifies(0, 6));
    }

    @Test
    public void savedTablesAreReadBackAndRewritten() throws Exception
    {
        HighScores scores = new HighScores("Kept", "-", 0, 2, 2, true);
        scores.add(1, "a", 7);
        scores.save();
        scores.add(1, "b", 9);
        scores.save();
        // A new instance reads back the second save, which rewrote the records made by the first.
        assertEquals("b9 a7 ", table(new HighScores("Kept", "-", 0, 2, 2, true), 1));
    }
}
