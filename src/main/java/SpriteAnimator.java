/*
 * Plays a level scripted in a binary resource. `loadScript` reads the sprite kinds and the first
 * event delay. Each `update` call advances time by one tick and runs every due command: create,
 * move or delete sprites, scroll, play a tune, or show and hide messages. Each command is followed
 * by the delay to the next one, and a negative delay ends the script. The draw methods render the
 * resulting state with images taken from the canvas, converting positions from sixteenths of a
 * cell into pixels minus the scroll offset. `loadScript` must run before `update` or any drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator
{
	private GameMIDlet midlet;
    
	// time elapsed since animation start
	private int elapsed;
	// time when the next event should activate
	private int nextEventTime;
	
	/**
	 * Parallel arrays indexed by the sprite id found in commands, sized by the sprite count in the
	 * script.
	 */
	boolean[] spriteActive;
	byte[] spriteKinds;
	byte[] spriteFrames;
	/**
	 * Positions are kept in sixteenths of a cell and converted to pixels only when drawn.
	 */
	short[] spriteX;
	short[] spriteY;
	
	
	// the script that runs the level
	private DataInputStream script;
	
	/**
	 * One flag per level message, set by command 6 and cleared by command 7.
	 */
	private boolean[] messageVisible;
	private Image symbolImage;
	private int symbolWidth;
	private int symbolHeight;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Already in pixels, because command 2 converts them.
	 */
	int scrollX;
	int scrollY;
	/**
	 * `drawMessage` centres its box on these values and clips to them; they stay 0 unless
	 * assigned.
	 */
	int screenWidth;
	int screenHeight;
	int cameraOffset;
	
	private GameCanvas canvas;

	public SpriteAnimator(GameMIDlet midlet, GameCanvas canvas)
	throws Exception
	{
		this.midlet = midlet;
		this.canvas = canvas;
		symbolImage = Image.createImage("/symbols.png");
		// `symbols.png` holds four equal-width frames side by side, used by sprite kinds 7 to 10.
		symbolWidth = symbolImage.getWidth() / 4;
		symbolHeight = symbolImage.getHeight();
	}
	
    // release the file in any case
	public void closeScript()
	{
	    try
	    {
		    if (null != script)
			    script.close();
	    } 
	    catch (Exception ig)
	    {
	    }
	    script = null;
	}

	// load the script from package
	public void loadScript(String levelname)
	{
	    // The first event delay read below counts from here.
	    resetTime();
	    try
	    {
		    messageVisible = new boolean[GameMIDlet.getMessageCount()];
		    script = new DataInputStream(getClass().getResourceAsStream("/" + levelname ));
		    
		    // The layout is a count byte, then one kind byte per sprite, then the delay before the
		    // first event.
		    byte spriteCount = script.readByte();
		    spriteActive = new boolean[spriteCount];
		    spriteKinds = new byte[spriteCount];
		    spriteFrames = new byte[spriteCount];
		    spriteX = new short[spriteCount];
		    spriteY = new short[spriteCount];
		    
		    for (int i = 0; i < spriteCount; ++i)
		    {
			    spriteKinds[i] = script.readByte();
		    }
		    
		    nextEventTime = script.readByte();
	    } 
	    catch (Exception e)
	    {
	    	try
		    {
			    if (null != script)
				    script.close();
		    } 
		    catch (Exception ig)
		    {
		    }
		    script = null;
		    e.printStackTrace();
	    } 
	}

	public void resetTime()
    {
        elapsed = 0;
        nextEventTime = 0;
    }

    public boolean isFinished()
	{
		return nextEventTime == -1;
	}
	
	public void update(int gt, int delta)
	{
		// Time counts `update` calls, not milliseconds.
		elapsed += 1;
		try
		{
			// run every event that is due
			while (-1 != nextEventTime && elapsed >= nextEventTime)
			{
				byte command = script.readByte();
				byte id;
				switch (command)
				{
				case 0:
					// sprite created
					id = script.readByte();
					short x = script.readShort();
						short y = script.readShort();
						spriteX[id] = x;
						spriteY[id] = y;
						spriteActive[id] = true;
					break;
				case 1:
					// sprite deleted
					id = script.readByte();
					spriteActive[id] = false;
					break;
				case 2:
					// scroll map, script units are 1/16 of a cell
					scrollX = script.readShort() * canvas.cellWidth >> 4;
					scrollY = script.readShort() * canvas.cellHeight >> 4;
					break;
				case 3:
					// sprite moved
					id = script.readByte();
					byte dx = script.readByte();
					byte dy = script.readByte();
					byte frame = script.readByte(); 
						spriteX[id] += dx;
						spriteY[id] += dy;
						spriteFrames[id] = frame;
					break;
				case 4:
					Sound.playTune(script.readByte());
					break;
				case 5:
				    // The argument byte is read so the next command starts at the right place.
				    byte deadTime = script.readByte();
					break;
				case 6:
				    byte messageId = script.readByte();
				    messageVisible[messageId] = true;
				    break;
				case 7:
				    messageId = script.readByte();
				    messageVisible[messageId] = false;
				    break;
				default:
					break;
				}
				// Clamping `elapsed` to the scheduled time makes the next delay count from this
				// event's slot rather than from a late call.
				elapsed = nextEventTime;
				// read the time until the next event
				byte tick = script.readByte();
				// A negative delay marks the end, so `isFinished` turns true and the loop stops
				// reading.
				if (tick >= 0)
				{
					nextEventTime += tick;
				} 
				else
				{
					// end of level
					nextEventTime = -1;
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void drawSprites(Graphics g) 
	{
		for (int i = 0; i < spriteKinds.length; ++i)
		{
			if (spriteActive[i])
			{
				// For example, spriteX 32 with a cell width of 12 gives 24 px, minus scrollX.
				int x = (spriteX[i] * canvas.cellWidth >> 4) - scrollX;
				int y = (spriteY[i] * canvas.cellHeight >> 4) - scrollY;
			    switch (spriteKinds[i])
			    {
			    case 0:
			    	// The clip shows one frame of the strip; the image is shifted left by frame
			    	// times width and anchored at the sprite's bottom edge.
			    	g.setClip(x, y - canvas.effectHeight, canvas.effectWidth, canvas.effectHeight);
					g.drawImage(canvas.effectImage, x - spriteFrames[i] * canvas.effectWidth, y, Graphics.LEFT | Graphics.BOTTOM);
				    break;
				case 1:
			    	g.setClip(x, y - canvas.effectHeight, canvas.effectWidth, canvas.effectHeight);
			    	// Kind 1 uses the same strip, starting four frames further in.
			    	g.drawImage(canvas.effectImage, x - (4 + spriteFrames[i]) * canvas.effectWidth, y, Graphics.LEFT | Graphics.BOTTOM);
				    break;
				case 2:
				{
					int ew = canvas.sheet.getBulletOffset();
					int eh = canvas.sheet.getHudHeight();
					int fh = canvas.characterImage.getHeight();
					g.setClip(x, y - fh, ew, fh);
					int sx = - spriteFrames[i] * ew;
					g.drawImage(canvas.characterImage, x + sx, y, Graphics.LEFT | Graphics.BOTTOM);
				}
				    break;
				case 3:
				{
					int sw = canvas.sheet.getBulletOffset();
					int sh = canvas.sheet.getHudHeight();
					int ch = canvas.characterImage.getHeight();
					g.setClip(x, y - ch, sh, ch);
					int sx = -(2 * sw + spriteFrames[i] * sh);
					g.drawImage(canvas.characterImage, x + sx, y, Graphics.LEFT | Graphics.BOTTOM);
				}
				    break;
				case 4:
				{
					int slotW = canvas.objectWidth;
					int slotH = canvas.objectHeight;
					int aniFrame = spriteFrames[i];
					g.setClip(x, y - slotH, slotW, slotH);
					// Frames start one slot in, so frame 0 shows column 1.
					int sx = - slotW * (1 + aniFrame);
					g.drawImage(canvas.objectImage, x + sx, y, Graphics.LEFT | Graphics.BOTTOM);
				}
				    break;
				case 5:
				    // Only frame 0 draws, showing the first slot; other frames leave the sprite
				    // hidden.
				    if (spriteFrames[i] == 0)
				    {
						int slotW = canvas.objectWidth;
						int slotH = canvas.objectHeight;
						g.setClip(x, y - slotH, slotW, slotH);
						g.drawImage(canvas.objectImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
				    }
				    break;
				case 6:
				{
					int sh = canvas.ballImage.getWidth() / 2;
				    int fh = canvas.ballImage.getHeight();
					g.setClip(x, y - fh, sh, fh);
					int sx = - sh * spriteFrames[i];
					g.drawImage(canvas.ballImage, x + sx, y, Graphics.LEFT | Graphics.BOTTOM);
				}
				    break;
				case 7:
				case 8:
				case 9:
				case 10:
				    g.setClip(x, y - symbolHeight, symbolWidth, symbolHeight);
				    // Kinds 7 to 10 map to symbol columns 0 to 3.
				    g.drawImage(symbolImage, x - symbolWidth * (spriteKinds[i] - 7), y, Graphics.LEFT | Graphics.BOTTOM);
				    break;
			    }
			}
		}
	}

	public void drawMessages(Graphics g)
	{
	    for (int i = 0; i < messageVisible.length; i++)
	    {
	        if (messageVisible[i])
	        {
		        drawMessage(g, GameMIDlet.getMessage(i));
	        }
	    }
	}

	public void drawMessage(Graphics g, String string)
	{
	    // Resets the clip, which the sprite drawing leaves narrowed to one frame.
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setFont(font);
	    // The text gets 2 px of padding on each side, and the box's bottom edge sits 3 px below
	    // the screen centre.
	    int sWidth = font.stringWidth(string) + 4;
	    int sHeight = font.getHeight() + 4;
	    int sx = screenWidth / 2;
	    int sy = screenHeight / 2 + 3;
	    g.setColor(99, 48, 00);
	    g.fillRect(sx - sWidth / 2 - 1, sy - sHeight + 2 - 1, sWidth + 2, sHeight + 2);
	    g.setColor(254, 254, 254);
	    g.drawRect(sx - sWidth / 2 - 1, sy - sHeight + 2 - 1, sWidth + 2, sHeight + 2);
	    g.drawString(string, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
	}

}
