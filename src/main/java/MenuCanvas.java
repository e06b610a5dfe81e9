/*
 * Runs a full-screen game canvas with a timed tick loop, plus a menu whose commands are shown in a
 * separate list screen. initMenu loads the saved sound and vibration settings and builds the
 * shared commands. start or resume arms the clock. Each run call measures the elapsed time,
 * smooths it, hands it to the onFrame hook and then repaints. Three key codes open the menu
 * instead of reaching the key hooks, and choosing an entry forwards its command to the listener
 * given to setCommandListener.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;
    /**
     * Ring of running sums: every slot receives each capped frame delta. The slot at frameIndex
     * was zeroed five updates earlier, so when it is read it holds the sum of the last five
     * deltas.
     */
    private int[] frameTimes = new int[5];
    private int averageFrameMs = 20;
    private int frameIndex;
    /**
     * Serves both as the seed for the averages and as the sleep per run call, in milliseconds.
     */
    private int frameStep = 20;
    /**
     * Longest frame delta that is counted; a longer gap, such as a stall, adds only this much.
     */
    private int maxFrameDelta = 500;
    /**
     * Game time in milliseconds: the sum of capped deltas since the last start.
     */
    private int elapsedTime;
    static Command cmdStart;
    static Command cmdContinue;
    static Command cmdHelp;
    static Command cmdAbout;
    static Command cmdExit;
    static Command cmdBack;
    static Command cmdSoundOn;
    static Command cmdSoundOff;
    static Command cmdVibrationOn;
    static Command cmdVibrationOff;
    static Command cmdScore;
    static Command cmdOk;
    /**
     * Saved settings; index 1 drives sound and index 2 vibration, where 1 means on.
     */
    static byte[] settings = new byte[]{1, 1, 1};
    /**
     * Setting values for which the toggle commands now held were chosen; updateCommands compares
     * them with settings to decide whether to swap a command.
     */
    byte lastSoundSetting;
    byte lastVibrationSetting;
    static boolean showContinueCommand = false;
    private List menuList;
    /**
     * Menu commands sorted by ascending priority. The list screen shows their labels in the same
     * order, so a list index is also an index into this vector.
     */
    private Vector commands;
    private Command cmdReturnToGame;
    private CommandListener commandListener;
    /**
     * Clock time of the previous tick. It is reset on start and resume, so time spent stopped or
     * paused is not counted as a frame.
     */
    private long lastTickTime;

    public void setMidlet(GameMIDlet m) {
        this.midlet = m;
    }

    public void initMenu(Object arg) throws Exception {
        // The last argument is the priority that orders the menu.
        this.cmdReturnToGame = new Command(this.midlet.getText(5), Command.BACK, 2);
        this.menuList = new List("Miki's World", List.IMPLICIT);
        this.menuList.addCommand(this.cmdReturnToGame);
        this.menuList.setCommandListener(this);
        this.commands = new Vector();
        // Shared commands and settings are set up only once for all canvases, while the return
        // command and menu list above are made on every call.
        if (MenuCanvas.cmdStart == null) {
            try {
                // The store is created if it is absent. An empty store gets the defaults as record
                // 1; otherwise record 1 replaces the settings array. On failure the error is
                // printed and the defaults are kept.
                RecordStore app = RecordStore.openRecordStore("AppData", true);
                if (app.getNumRecords() == 0) {
                    app.addRecord(settings, 0, settings.length);
                } else {
                    settings = app.getRecord(1);
                }
                app.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Effects.setEnabled((settings[2] == 1));
            this.lastVibrationSetting = settings[2];
            Sound.setEnabled((settings[1] == 1));
            this.lastSoundSetting = settings[1];
            MenuCanvas.cmdOk = new Command(this.midlet.getText(4), Command.OK, 1);
            MenuCanvas.cmdBack = new Command(this.midlet.getText(5), Command.BACK, 2);
            MenuCanvas.cmdStart = new Command(this.midlet.getText(10), Command.SCREEN, 2);
            MenuCanvas.cmdContinue = new Command(this.midlet.getText(0), Command.SCREEN, 1);
            MenuCanvas.cmdHelp = new Command(this.midlet.getText(1), Command.SCREEN, 3);
            MenuCanvas.cmdScore = new Command(this.midlet.getText(2), Command.SCREEN, 4);
            MenuCanvas.cmdSoundOn = new Command(this.midlet.getText(14) + this.midlet.getText(12), Command.SCREEN, 5);
            MenuCanvas.cmdSoundOff = new Command(this.midlet.getText(14) + this.midlet.getText(13), Command.SCREEN, 5);
            MenuCanvas.cmdVibrationOn = new Command(this.midlet.getText(15) + this.midlet.getText(12), Command.SCREEN, 6);
            MenuCanvas.cmdVibrationOff = new Command(this.midlet.getText(15) + this.midlet.getText(13), Command.SCREEN, 6);
            MenuCanvas.cmdAbout = new Command(this.midlet.getText(11), Command.SCREEN, 7);
            MenuCanvas.cmdExit = new Command(this.midlet.getText(3), Command.EXIT, 8);
        }
        // Continue is not added here; updateCommands adds it when showContinueCommand is set.
        this.addCommand(MenuCanvas.cmdStart);
        this.addCommand(MenuCanvas.cmdHelp);
        this.addCommand(MenuCanvas.cmdScore);
        // Only the toggle that matches the current setting is added, and the last-setting fields
        // record which one was chosen.
        if (settings[1] == 1) {
            this.addCommand(MenuCanvas.cmdSoundOn);
        } else {
            this.addCommand(MenuCanvas.cmdSoundOff);
        }
        this.lastSoundSetting = settings[1];
        if (settings[2] == 1) {
            this.addCommand(MenuCanvas.cmdVibrationOn);
        } else {
            this.addCommand(MenuCanvas.cmdVibrationOff);
        }
        this.lastVibrationSetting = settings[2];
        if (MenuCanvas.cmdAbout != null) {
            this.addCommand(MenuCanvas.cmdAbout);
        }
        this.addCommand(MenuCanvas.cmdExit);
    }

    public void paintGame(Graphics g) {
    }

    public void onKeyPressed(int keyCode, int gameAction) {
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    public void onKeyRepeated(int keyCode, int gameAction) {
    }

    /**
     * Syncs the menu commands first, then resets the timing so the first tick measures only the
     * time since this call.
     */
    public void start() {
        this.updateCommands();
        this.started = true;
        this.paused = false;
        this.resetFrameTimes();
        this.lastTickTime = System.currentTimeMillis();
    }

    private void resetFrameTimes() {
        this.elapsedTime = 0;
        this.frameIndex = 0;
        // Clears the sums of an earlier run, then adds frameStep to slot j once for each i >= j.
        // With frameStep 20, this gives [100, 80, 60, 40, 20].
        for (int i = 0; i < this.frameTimes.length; ++i) {
            this.frameTimes[i] = 0;
        }
        for (int i = this.frameTimes.length - 1; i >= 0; --i) {
            for (int arrayIndex = i; arrayIndex >= 0; --arrayIndex) {
                this.frameTimes[arrayIndex] += this.frameStep;
            }
        }
        this.averageFrameMs = this.frameStep;
    }

    /**
     * Adds the capped delta to every slot. It then reads the sum of the last five deltas from the
     * current slot, divides it by five, and zeroes that slot so it starts a new five-frame sum.
     * After a reset the slots are [100, 80, 60, 40, 20]. A delta of 30 makes them [130, 110, 90,
     * 70, 50]; the average becomes 130 / 5 = 26, slot 0 drops to 0, and the index moves to 1.
     */
    private void updateFrameTimes(int rawDeltaMs) {
        int deltaMs = rawDeltaMs;
        if (deltaMs > this.maxFrameDelta) {
            deltaMs = this.maxFrameDelta;
        }
        this.elapsedTime += deltaMs;
        for (int i = 0; i < this.frameTimes.length; ++i) {
            this.frameTimes[i] += deltaMs;
        }
        int oldAverage = this.frameTimes[this.frameIndex] / this.frameTimes.length;
        this.frameTimes[this.frameIndex] = 0;
        this.frameIndex = ++this.frameIndex % this.frameTimes.length;
        this.averageFrameMs = oldAverage;
    }

    /**
     * Only sets the flag: run skips ticks while it is set, and resume later resets the clock.
     */
    public void pause() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    public void resume() {
        if (this.paused) {
            this.paused = false;
            this.updateCommands();
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears both flags, so hideNotify and showNotify do nothing until start is called again.
     */
    public void stop() {
        this.started = false;
        this.paused = false;
    }

    /**
     * Called once at exit: stops the screen and drops its commands.
     */
    public void dispose() {
        this.stop();
        this.commands.removeAllElements();
    }

    public void onInit() {
    }

    /**
     * Overwrites record 1 of an existing store. The store is not created here, so this relies on
     * initMenu having created it; failures are only printed.
     */
    public void saveSettings() {
        try {
            RecordStore app = RecordStore.openRecordStore("AppData", false);
            app.setRecord(1, settings, 0, settings.length);
            app.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFrame(int frameTimeMs, int gameTimeMs) {
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isAutoRepaint() {
        return true;
    }

    /**
     * Until start is called, the screen is filled white and paintGame is not called.
     */
    public void paint(Graphics g) {
        if (this.started) {
            this.paintGame(g);
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * These three key codes open the menu on press and are held back from all three key hooks.
     * Every other key is passed on together with its game action.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
            this.showMenu();
        } else {
            this.onKeyPressed(keyCode, this.getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            this.onKeyReleased(keyCode, this.getGameAction(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            this.onKeyRepeated(keyCode, this.getGameAction(keyCode));
        }
    }

    /**
     * Pausing on hide and resuming on show keep game time from advancing while another screen is
     * current.
     */
    public void hideNotify() {
        if (this.started && !this.isPaused()) {
            this.pause();
        }
    }

    public void showNotify() {
        if (this.started && this.isPaused()) {
            this.resume();
        }
    }

    /**
     * One call does a single tick and then sleeps. onFrame receives the smoothed frame time and
     * the total game time. Painting happens only while this canvas is the current screen, so
     * nothing is repainted while the menu list is shown.
     */
    public void run() {
        try {
            if (!this.isPaused()) {
                long currentTimeMillis = System.currentTimeMillis();
                long deltaTime = currentTimeMillis - this.lastTickTime;
                this.updateFrameTimes((int) deltaTime);
                this.lastTickTime = currentTimeMillis;
                this.onFrame(this.averageFrameMs, this.elapsedTime);
                if (Display.getDisplay(this.midlet).getCurrent() == this) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            // The frame average is in whole milliseconds, so a loop faster than the clock would
            // round it to 0 and stop game time; each call lasts at least one frame step.
            Thread.sleep(this.frameStep);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A stored setting of 1 means the On command is held. When the setting changes, the command is
     * swapped in place for the Off one or back, keeping its position in both the vector and the
     * list.
     */
    void updateCommands() {
        if (this.lastSoundSetting != settings[1]) {
            if (this.lastSoundSetting == 1) {
                this.replaceCommand(MenuCanvas.cmdSoundOn, MenuCanvas.cmdSoundOff);
            } else {
                this.replaceCommand(MenuCanvas.cmdSoundOff, MenuCanvas.cmdSoundOn);
            }
            this.lastSoundSetting = settings[1];
        }
        if (this.lastVibrationSetting != settings[2]) {
            if (this.lastVibrationSetting == 1) {
                this.replaceCommand(MenuCanvas.cmdVibrationOn, MenuCanvas.cmdVibrationOff);
            } else {
                this.replaceCommand(MenuCanvas.cmdVibrationOff, MenuCanvas.cmdVibrationOn);
            }
            this.lastVibrationSetting = settings[2];
        }
        // Removing first keeps at most one Continue entry.
        this.removeCommand(MenuCanvas.cmdContinue);
        if (MenuCanvas.showContinueCommand) {
            this.addCommand(MenuCanvas.cmdContinue);
        }
    }

    public static void setShowContinue(boolean show) {
        MenuCanvas.showContinueCommand = show;
    }

    /**
     * Keeps the vector sorted by inserting before the first command of strictly higher priority,
     * so equal priorities keep their insertion order; duplicates are ignored. For example,
     * Continue with priority 1 goes before Start with priority 2, at index 0. Commands are kept
     * only in this vector and are not passed to the superclass.
     */
    public void addCommand(Command cmd) {
        if (!this.commands.contains(cmd)) {
            int insertIndex = -1;
            for (int i = 0; i < this.commands.size(); ++i) {
                if (((Command) this.commands.elementAt(i)).getPriority() > cmd.getPriority()) {
                    insertIndex = i;
                    break;
                }
            }
            if (insertIndex == -1) {
                this.commands.addElement(cmd);
            } else {
                this.commands.insertElementAt(cmd, insertIndex);
            }
        }
    }

    /**
     * Finds the old command by identity, and changes nothing if it is absent. The list row is
     * relabelled only when the list is filled, since the list then matches the vector index for
     * index.
     */
    public void replaceCommand(Command oldCmd, Command newCmd) {
        int replaceIndex = -1;
        for (int i = 0; i < this.commands.size(); ++i) {
            if (this.commands.elementAt(i) == oldCmd) {
                replaceIndex = i;
                break;
            }
        }
        if (replaceIndex != -1) {
            this.commands.setElementAt(newCmd, replaceIndex);
            if (this.menuList.size() > 0) {
                this.menuList.set(replaceIndex, newCmd.getLabel(), null);
            }
        }
    }

    public void removeCommand(Command cmd) {
        this.commands.removeElement(cmd);
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Rebuilds the list from the commands vector every time, so list indexes match vector indexes
     * as commandAction needs. If the list is already showing, nothing is rebuilt.
     */
    public void showMenu() {
        Display display = Display.getDisplay(this.midlet);
        if (display.getCurrent() == this.menuList) {
            return;
        }
        this.updateCommands();
        if (this.menuList.size() > 0) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        for (int i = 0; i < this.commands.size(); ++i) {
            this.menuList.append(((Command) this.commands.elementAt(i)).getLabel(), null);
        }
        display.setCurrent(this.menuList);
    }

    public void onGameResume() {
    }

    /**
     * A list selection is passed on as the command at the same index of the vector, with this
     * canvas as the source, and the list stays filled; setCommandListener must have been called
     * first. The return command runs onGameResume, shows the canvas again and empties the list.
     */
    public void commandAction(Command c, Displayable d) {
        if ((d == this.menuList && c == List.SELECT_COMMAND) || c == this.cmdReturnToGame) {
            if (c == this.cmdReturnToGame) {
                this.onGameResume();
                Display.getDisplay(this.midlet).setCurrent(this);
            } else {
                this.commandListener.commandAction((Command) this.commands.elementAt(this.menuList.getSelectedIndex()), this);
                return;
            }
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
    }
}
