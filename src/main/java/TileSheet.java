/*
 * Provides fixed sizes, counts and key characters for the game, and cuts the tile image into
 * separate tile images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{
	/**
	 * Each tile is copied by drawing the whole image at a negative offset into a w×h image. x goes
	 * down by w per tile, and Java's truncating `/` and `%` wrap it to the next row. With a 60 px
	 * wide image, tile 5 has x = -60, giving sx 0 and sy -h, which is row 1, column 0.
	 */
	private Image[] splitTiles(Image inImage, int x, int count, int w, int h)
	{
		Image[] parts = new Image[count];

		for (int i = 0; i < parts.length; ++i)
		{
			parts[i] = Image.createImage(w, h);

			int sx = x % inImage.getWidth();

			int sy = (x / inImage.getWidth()) * h;

			parts[i].getGraphics().drawImage(inImage, sx, sy, Graphics.LEFT | Graphics.TOP);

			x -= w;
		}

		return parts;
	}

	public int getIconWidth() { return 8; }

	public int getIconHeight() { return 14; }

	public int getBulletOffset() { return 36; }

	public int getHudHeight() { return 28; }

	public Image[] loadTiles()
	throws Exception
	{
		Image tiles = Image.createImage("/tiles.png");
		// Cuts 25 tiles of 12×12 px, reading from the top-left corner.
		return splitTiles(tiles, 0, 25, getTileWidth(), getTileHeight());
	}

	public int getTileWidth() { return 12; }

	public int getTileHeight() { return 12; }

	public int getPanelMargin() { return 12; }

	public int getPanelPadding() { return 12; }

	public int getSpeedStep() { return 2; }

	public int getShiftCode() { return 's'; }

	public int getRestartCode() { return 'R'; }

	public int getMaxPlayers() { return 2; }

	public int getOpenCode() { return 'o'; }

	public int getRightCode() { return 'r'; }

	public int getMaxLevels() { return 15; }

	public int getTimeLimit() { return 35; }


	public int getGoalOffset() { return 7*7; }

	public int getScreenLimit() { return 128; }

	public int getBufferSize() { return 128; }

	public int getLives() { return 5; }

	public int getPlayerSpeed() { return 8; }

	public int getEnemyCount() { return 9; }

	public int getBossCount() { return 9; }

	public int getCoinCount() { return 20; }

	public int getScoreStep() { return 23; }

	public int getPauseDuration() { return 4; }

	public int getFlagCode() { return 'w'; }
}
