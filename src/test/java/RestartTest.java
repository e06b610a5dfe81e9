/*
 * Changes both settings and enters a score of 42 for Ann on the running MIDlet, then starts a
 * second GameMIDlet from FreshGame on a thread of its own and checks what it read back. Its
 * classes are not the test's, so its title screen's scores and settings are reached by reflection
 * alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings and scores outlive a restart: the second GameMIDlet comes from its own class loader, so
 * nothing static carries over, and finds only what the phone's record stores kept.
 */
public class RestartTest
{
    /** Loads the game's classes afresh, everything else from the phone. */
    static class FreshGame extends ClassLoader
    {
        /**
         * With no parent, this loader sees only what lies under target/classes and is used just to
         * locate class files.
         */
        private final URLClassLoader classes;

        FreshGame() throws Exception
        {
            super(RestartTest.class.getClassLoader());
            classes = new URLClassLoader(new URL[] {new File("target/classes/").toURI().toURL()}, null);
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            Class c = findLoadedClass(name);
            // A class file under target/classes marks a game class; its bytes are defined here, so
            // it gets fresh statics, while every other name, such as the emulator's, goes to the
            // parent.
            URL file = classes.findResource(name.replace('.', '/') + ".class");
            if (null == c && null != file)
            {
                try
                {
                    InputStream in = file.openStream();
                    byte[] bytes = new byte[in.available()];
                    new java.io.DataInputStream(in).readFully(bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                }
                catch (java.io.IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return null != c ? c : super.loadClass(name, resolve);
        }
    }

    @Test
    public void settingsAndScoresSurviveARestart() throws Exception
    {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.field(midlet, "titleScreen");
        Phone.choose(title, Phone.menu(midlet, title), "Sound: On");
        Phone.choose(title, Phone.menu(midlet, title), "Vibration: On");
        title.showNameEntry(0, 42);
        ((TextField) Phone.field(title, "nameField")).setString("Ann");
        // Ok on the name form stores the entry that the restarted game must find in the record
        // store.
        Phone.press(midlet, MenuCanvas.cmdOk);

        final MIDlet[] again = new MIDlet[1];
        final Class game = new FreshGame().loadClass("GameMIDlet");
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // The MIDlet is created and started on this thread, which is joined before its
                    // fields are read.
                    again[0] = (MIDlet) game.newInstance();
                    MIDletBridge.getMIDletAccess(again[0]).startApp();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        thread.join();
        Object scores = Phone.field(Phone.field(again[0], "titleScreen"), "scores");
        // A cast to HighScores would fail, that class being the test's own and not the fresh
        // loader's, so nameAt and scoreAt are called by reflection.
        assertEquals("Ann", scores.getClass().getMethod("nameAt", int.class, int.class).invoke(scores, 0, 0));
        assertEquals(42, scores.getClass().getMethod("scoreAt", int.class, int.class).invoke(scores, 0, 0));
        // The three settings bytes as the restarted title screen holds them after the two toggles.
        assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) Phone.field(Phone.field(again[0], "titleScreen"), "settings"));
    }
}
