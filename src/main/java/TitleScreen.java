import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// title screen with the menu, help, high scores and name entry
public class TitleScreen extends MenuCanvas
{
    /**
     * Name entry field; its length and max size both come from the profile.
     */
    private TextField nameField;
	// high scores
	private HighScores scores;
	// should the whole screen be repainted?
	private boolean needsRepaint = true;
	// title image
	private Image titleImage;
	// form showing the help, about and high score texts
	private Form resultForm;
	private Form nameForm;
	private DeviceProfile layout;
	// score waiting for the player's name
	private int finalScore;

	private Scorable scoreSource;
	
	// the help text
	private String helpText;
	// the music is started on the first tick
	private boolean firstFrame = true;
	// true when the screen has been exited
	private boolean finished;
	// screen to return to from the result form
	private Displayable previousScreen;
	// 1 = new game, 2 = continue
	private int mode;
	// time elapsed since the last reset
	private int timer = 0;

	// set the help text
	public void setHelpText(String text)
	{
		helpText = text;
	}

	public void setScoreSource(Scorable score)
	{
	    scoreSource = score;
	}
	
	private void finishSelection()
	{
		finished = true;
		// Mode 1 asks GameMIDlet for a new game, any other mode for continuing.
		midlet.setNewGame(mode == 1);
		mode = 0;
	}
 
	public void clearTimer()
	{
		timer = 0;
	}

	// user has chosen a command
	public synchronized void commandAction(Command cmd, Displayable screen)
	{
		super.commandAction(cmd, screen);
		Display display;
		if (cmd == cmdExit)
		{
			midlet.requestQuit();
		} 
		else if (screen == resultForm && cmd == cmdBack)
		{
			display = Display.getDisplay(midlet);
			if (previousScreen == this)
			{
				timer = 0;
			}
			display.setCurrent(previousScreen);
			previousScreen = null;
			// Empties the shared form so the next help, about or score text is not appended to old
			// content.
			while (resultForm.size() > 0)
			{
				resultForm.delete(0);
			}
		} 
		else if (cmd == cmdStart)
		{
			mode = 1;
			finishSelection();
		} 
		else if (cmd == cmdContinue)
		{
			mode = 2;
			finishSelection();
		} 
		else if (cmd == cmdHelp)
		{
			resultForm.setTitle(midlet.getText(1));
			resultForm.append(helpText);
			display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(resultForm);
		} 
		else if (cmd == cmdScore)
		{
			showScores(Display.getDisplay(midlet).getCurrent());
		} 
		else if (cmd == cmdAbout)
		{
			resultForm.setTitle(midlet.getText(11));
			resultForm.append("Miki's World 1: The Lost Tiara v1.1.7\n" + "Copyright " + '2' + '0' + '0' + '2' + " Northbeam\n"
			    + "www.northbeam.example");
			display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(resultForm);
		} 
		else if (cmd == cmdSoundOn || cmd == cmdSoundOff)
		{
			// Toggles between 0 and 1 and stores the choice; both canvases swap the on/off command
			// in place.
			settings[1]++;
			settings[1] %= 2;
			saveSettings();
			((MenuCanvas) scoreSource).updateCommands();
			Sound.setEnabled(settings[1] == 1);
			updateCommands();
		} 
		else if (cmd == cmdVibrationOn || cmd == cmdVibrationOff)
		{
			settings[2]++;
			settings[2] %= 2;
			saveSettings();
			((MenuCanvas) scoreSource).updateCommands();
			Effects.setEnabled(settings[2] == 1);
			updateCommands();
		}
		else if ( cmd == cmdOk )
		{
		    if ( null != scores )
		    {
			// Score is stored even if saving fails, which the table then shows above it, with the
			// title as the back target.
			scores.add(0, nameField.getString(), finalScore);
			try
			{
			    scores.save();
			}
			catch ( Exception e )
			{
			    resultForm.append(e.toString() + "\n");
			}
		    }
		    showScores(this);
		}
	}

	private void showScores(Displayable screen) 
	{
	    resultForm.setTitle(midlet.getText(2));
	    String s = "";
	    if (null != scores)
	    {
		for (int i = 0; i < scores.size(); ++i)
		{
		    s = s + "" + (i + 1) + ". " + scores.nameAt(0, i) + " - "
			    + scoreSource.format(scores.scoreAt(0, i)) + "\n";
		}
	    }
	    resultForm.append(s);
	    previousScreen = screen;
	    Display.getDisplay(midlet).setCurrent(resultForm);
	}
    
	public void setup(Object profile) throws Exception
	{
		super.initMenu(profile);
		// allocate the two different forms
		layout = (DeviceProfile) profile;
		resultForm = new Form("");
		resultForm.addCommand(cmdBack);
		resultForm.setCommandListener(this);
		
		nameField = new TextField(midlet.getText(8), "", layout.getNameLength(), TextField.ANY);
		nameField.setMaxSize(layout.getNameLength());
		nameForm = new Form(midlet.getText(7));
		nameForm.addCommand(cmdOk);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	// set the high score storage
	public void setHighScores(HighScores hs)
	{
		scores = hs;
	}

	public void start()
	{
		try
		{
			titleImage = Image.createImage("/title.png");
		} 
		catch (Exception ignore)
		{}
		mode = 0;
		finished = false;
		needsRepaint = true;
		super.start();
	}

	public void resetTimer()
	{
			timer = 0;
	}

	public void onFrame(int frameTimeMs, int gameTimeMs)
	{
		try
		{
			timer = timer + frameTimeMs;
			// Fires once as the timer passes 5000; stop and showNameEntry set it to 100000 to keep
			// it from firing.
			if ( timer >= 5000 && timer - frameTimeMs < 5000 )
			{
			    showMenu();
			}

			// start the music when ticking the first time
			if (firstFrame)
			{
				firstFrame = false;
				Sound.play();
			}

			// the menu leaves a bit of CPU time so that the phone
			// stays responsive
			switch (mode)
			{
			case 1 :
			case 2 :
				break;
			default:
				Thread.sleep(10);
				break;
			}
		} 
		catch (Exception ig)
		{}
	}
	
	public void paintGame(Graphics g)
	{
		// black background on colour displays, white otherwise
		if (needsRepaint)
		{
			if (Display.getDisplay(midlet).isColor())
			{
				g.setColor(0, 0, 0);
			} 
			else
			{
				g.setColor(255, 255, 255);
			}
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		// Image drawn only on full repaints, after the background fill.
		if (needsRepaint)
		{
			needsRepaint = false;
			drawTitleImage(g);
		}
	}

	private void drawTitleImage(Graphics g)
	{
		if (null == titleImage)
			return;

		// Centres the profile screen area on the canvas, then centres the image within that area.
		int ox = (getWidth() - layout.getScreenWidth()) / 2;
		int oy = (getHeight() - layout.getScreenHeight()) / 2;
		ox += (layout.getScreenWidth() - titleImage.getWidth()) / 2;
		oy += (layout.getScreenHeight() - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, ox, oy, Graphics.LEFT | Graphics.TOP);
	}
	
	public void onKeyPressed(int keyCode, int gameAction)
	{
		showMenu();
	}

	// called when showing the title image is resumed
	public void showNotify()
	{
		super.showNotify();
		needsRepaint = true;
	}

	public void stop()
	{
		super.stop();
		Sound.stop();
		// Pushed past 5000 so the auto menu does not appear while the title is inactive.
		timer = 100000;
		titleImage = null;
	}

	public void showNameEntry(int index, int score)
	{
	    finalScore = score;
	    nameField.setString("");
		Display.getDisplay(midlet).setCurrent(nameForm);
		timer = 100000;
	}
	
	// did the player quit the title screen, return true.
	public boolean isFinished()
	{
		return finished;
	}
}
