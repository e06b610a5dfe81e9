import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * High-score tables kept in a record store, record t+1 holding table t as size pairs of a
 * writeUTF name and an int score, best first. A store without records gives tables filled with
 * the default name and score.
 */
public class HighScores
{
    private String storeName;
    private boolean highestFirst;
    private String[][] names;
    private int[][] scores;

    /**
     * Throws when the record store cannot be opened or read.
     */
    public HighScores(String storeName, String defaultName, int defaultScore, int tables, int size,
        boolean highestFirst) throws Exception
    {
        this.storeName = storeName;
        this.highestFirst = highestFirst;
        names = new String[tables][size];
        scores = new int[tables][size];
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try
        {
            for (int t = 0; t < tables; ++t)
            {
                DataInputStream in = null;
                if (store.getNumRecords() > t)
                {
                    in = new DataInputStream(new ByteArrayInputStream(store.getRecord(t + 1)));
                }
                for (int i = 0; i < size; ++i)
                {
                    names[t][i] = null == in ? defaultName : in.readUTF();
                    scores[t][i] = null == in ? defaultScore : in.readInt();
                }
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    private boolean isBetter(int score, int than)
    {
        return highestFirst ? score > than : score < than;
    }

    /**
     * True when the score beats the last entry of the table.
     */
    public boolean qualifies(int table, int score)
    {
        return isBetter(score, scores[table][size() - 1]);
    }

    /**
     * Inserts the entry after those at least as good and drops the last one; a score that does
     * not qualify changes nothing.
     */
    public void add(int table, String name, int score)
    {
        if (!qualifies(table, score))
        {
            return;
        }
        int i = size() - 1;
        for (; i > 0 && isBetter(score, scores[table][i - 1]); --i)
        {
            names[table][i] = names[table][i - 1];
            scores[table][i] = scores[table][i - 1];
        }
        names[table][i] = name;
        scores[table][i] = score;
    }

    public void save() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try
        {
            for (int t = 0; t < names.length; ++t)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < size(); ++i)
                {
                    out.writeUTF(names[t][i]);
                    out.writeInt(scores[t][i]);
                }
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() > t)
                {
                    store.setRecord(t + 1, data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public String nameAt(int table, int index)
    {
        return names[table][index];
    }

    public int scoreAt(int table, int index)
    {
        return scores[table][index];
    }

    public int size()
    {
        return scores[0].length;
    }
}
