/*
 * Loads the interface and level strings and a help text for the device language, builds the title
 * and level screens, and then runs one background thread that steps whichever screen is current.
 * When a screen reports it is finished, `dispatchState` switches from title to game or back.
 * `currentScreen` and the `quitting` flag are shared between the platform callbacks and that
 * thread. When the loop stops, it disposes both screens and ends the MIDlet. The strings must be
 * read before any call to `getText` or `getExtraText`.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    private Display display;
    private LevelScreen gameCanvas;
    private TitleScreen titleScreen;
    /**
     * Stays true until the first `startGame`, so `startApp` shows the title only once and
     * `startGame` does not stop a game canvas that never started.
     */
    private boolean firstRun = true;
    /**
     * -1 before `startApp`, 0 while the title is shown, 1 while a level runs.
     */
    private int currentScreen = -1;
    /**
     * Set by `destroyApp` or `requestQuit` and read only by the `run` loop, which stops the
     * current screen on its next pass.
     */
    private boolean quitting = false;
    private boolean stopped  = false;
    /**
     * Chosen on the title menu through `setNewGame`: true starts a fresh game, false continues the
     * current one.
     */
    private boolean newGame;
    private Thread thread;
    private HighScores highScores;

    /**
     * Filled once in the constructor; getText and getExtraText fail until the language file has
     * been read.
     */
    private static String[] strings;
    public String getText(int index)
    {
        return strings[index];
    }
    // level messages follow the first 18 interface strings
    public static String getExtraText(int level)
    {
        // For example, level 2 reads `strings[20]`.
        return strings[18 + level];
    }
    public static int getMessageCount()
    {
        // A language file with 25 strings gives 7 level messages.
        return strings.length - 18;
    }

    public GameMIDlet()
    {
        try
        {
            // load strings
            final Class clazz = getClass();
            String locale = null;
            try
            {
                // If the property is null, `length()` throws, the catch keeps `locale` null, and
                // English is used.
                locale = System.getProperty("microedition.locale");
                
                if (locale.length() > 2)
                {
                    // Keeps only the language part, so "en-US" becomes "en".
                    locale = locale.substring(0, 2);
                }
            } 
            catch (Exception e)
            {
                ;
            }
            String lang;

            if (null != locale)
                lang = "/" + locale.toLowerCase();
            else
                lang = "/en";
            InputStream stream = clazz.getResourceAsStream(lang);
            if (null == stream)
            {
                stream = clazz.getResourceAsStream("/en");
            }
            DataInputStream dataStream = new DataInputStream(stream);
            // The file holds one signed count byte followed by that many UTF strings.
            strings = new String[dataStream.readByte()];
            for (int i = 0; i < strings.length; ++ i)
            {
                strings[i] = dataStream.readUTF();
            }
            stream.close();
            dataStream = null;

            // load help
            stream = clazz.getResourceAsStream(lang + ".hlp");
            if (null == stream)
            {
                stream = clazz.getResourceAsStream("/en.hlp");
            }
            dataStream = new DataInputStream(stream);
            String helpText = dataStream.readUTF();
            stream.close();
            dataStream = null;

            // load high scores
            try
            {
                // If the table cannot be opened, `highScores` stays null, and every later use
                // checks for null.
                highScores = new HighScores("HallOfFame", "aaa", 0, 1, 10, true);
            } 
            catch (Throwable t)
            {
                highScores = null;
            }

            // get the capabilities and create the canvas
            display = Display.getDisplay(this);
            DeviceProfile capabilities = new DeviceProfile();
            titleScreen = new TitleScreen();
            titleScreen.setHelpText(helpText);
            titleScreen.setHighScores(highScores);
            titleScreen.setMidlet(this);
            titleScreen.setup(capabilities);
            titleScreen.setCommandListener(titleScreen);
            GameImages images = new GameImages();
            gameCanvas = new LevelScreen();
            gameCanvas.setMidlet(this);
            gameCanvas.init(images);
            // Commands from both screens go to the title screen's listener.
            gameCanvas.setCommandListener(titleScreen);
            Sound.init(this);
            titleScreen.setScoreSource(gameCanvas);
            MenuCanvas.setShowContinue(gameCanvas.isGameActive());
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while loading resources ends the application.
            notifyDestroyed();
        }
    }

    public void startApp()
    {
        try
        {
            // On the first start the title is shown; later resumes only resume the screen that was
            // current.
            if (firstRun)
            {
                titleScreen.start();
                Effects.init();
                display.setCurrent(titleScreen);
                currentScreen = 0;
            } 
            else if (currentScreen == 0)
            {
                titleScreen.resume();
            } 
            else
            {
                gameCanvas.resume();
            }
            // One stepping thread serves every resume: a second one would step the screens twice
            // and could start a game where the title is due.
            if (null == thread)
            {
                thread = new Thread(this);
                thread.start();
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
        if (currentScreen == 0)
        {
            titleScreen.pause();
        } 
        else
        {
            gameCanvas.pause();
        }
    }

    public void destroyApp(boolean uncond)
    {
        // `join` waits until `run` has stopped the screens and disposed them.
        quitting = true;
        try
        {
            if (null != thread)
                thread.join();
        } 
        catch (Exception e)
        {
            ;
        }
    }

    public void setNewGame(boolean mode)
    {
        newGame = mode;
        // Routes the next `dispatchState` to `startGame`, even if a level was marked current.
        currentScreen = 0;
    }

    /**
     * Called when the level screen reports it is finished.
     */
    private void returnToTitle()
    {
        if (currentScreen == 0)
        {
            return;
        }
        currentScreen = 0;
        boolean ask = false;
        // The game is over, so the canvas is stopped, Continue is hidden, and a name is requested
        // if the score qualifies for table 0.
        if (gameCanvas.isFinished() && !gameCanvas.isGameActive())
        {
            gameCanvas.stop();
            MenuCanvas.setShowContinue(false);
            if (null != highScores && highScores.qualifies(0, gameCanvas.getScore()))
                ask = true;
        } 

        else if (!gameCanvas.isPaused())
        {
            gameCanvas.pause();
            MenuCanvas.setShowContinue(gameCanvas.isGameActive());
        } 
        else
        {
            MenuCanvas.setShowContinue(gameCanvas.isGameActive());
        }

        titleScreen.start();
        display.setCurrent(titleScreen);
        // Restarts the title countdown after which `TitleScreen` opens the menu at 5000 ms.
        titleScreen.resetTimer();
    
        // Shown after the title becomes current, so the name form replaces it.
        if (ask)
            titleScreen.showNameEntry(0, gameCanvas.getScore());
    }

    /**
     * Maps the screen that just finished to the next one: title leads to game, and game leads back
     * to title.
     */
    private void dispatchState()
    {
        switch (currentScreen)
        {
        case 0 :
            startGame();
            break;
        case 1 :
            returnToTitle();
            break;
        }
    }

    public void requestQuit()
    {
        quitting = true;
    }

    /**
     * newGame false continues the paused game unless it has already finished.
     */
    private void startGame()
    {
        if (currentScreen == 1)
        {
            return;
        }
        MenuCanvas.setShowContinue(true);
        titleScreen.stop();
        currentScreen = 1;
        if (newGame)
        {
            if (!gameCanvas.isFinished() && !firstRun)
            {
                gameCanvas.stop();
            }
            gameCanvas.repaint();
            // The game starts with the score set to the top entry of table 0, or 0 when there is
            // no table.
            if (null != highScores)
                gameCanvas.setScore(highScores.scoreAt(0, 0));
            else
                gameCanvas.setScore(0);
            gameCanvas.startGame();
            display.setCurrent(gameCanvas);
        } 
        else
        {
            // Continuing a finished game restarts it; otherwise the paused game resumes.
            if (gameCanvas.isFinished())
            {
                gameCanvas.startGame();
            } 
            else
            {
                gameCanvas.resume();
            }
            display.setCurrent(gameCanvas);
        }
        firstRun = false;
    }

    public void run()
    {
        // Lets the loop notice when a game becomes active or ends without a screen finishing, and
        // update the Continue option to match.
        boolean wasActive = gameCanvas.isGameActive();
        while (!stopped)
        {
            boolean completed = false;
            // Each pass steps the current screen once; this loop itself never sleeps.
            if (currentScreen == 0)
            {
                titleScreen.run();
                completed = titleScreen.isFinished();
            } 
            else if (currentScreen == 1)
            {
                gameCanvas.run();
                completed = gameCanvas.isFinished();
            }
            if (completed)
            {
                dispatchState();
            } 
            else if (wasActive != gameCanvas.isGameActive())
            {
                wasActive = gameCanvas.isGameActive();
                MenuCanvas.setShowContinue(wasActive);
            }
            // Checked after stepping, so the screen that is current is the one stopped before the
            // loop ends.
            if (quitting)
            {
                if (currentScreen == 0)
                {
                    titleScreen.stop();
                } 
                else
                {
                    gameCanvas.stop();
                }
                stopped = true;
            }
        }
        gameCanvas.dispose();
        titleScreen.dispose();
        notifyDestroyed();
    }
}
