/*
 * Cuts the numbers and tiles sheets into equal frames and supplies fixed pixel sizes and screen
 * positions. Each loader gives the frame splitter a sheet plus frame sizes from these getters, so
 * changing a getter changes how sheets are cut.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameImages
{
    /**
     * Each frame is copied by drawing the whole sheet into a new tile at a negative offset; frames
     * run left to right, wrapping rows.
     */
    private Image[] splitSheet(Image source, int offset, int count, int tileWidth, int tileHeight)
    {
        Image[] img = new Image[count];
        int x, y;
        for (int i = 0; i < count; ++i, offset -= tileWidth)
        {
            img[i] = Image.createImage(tileWidth, tileHeight);

            // Shift the sheet so the wanted frame lands at the origin.
            x = offset % source.getWidth();
            // Java division keeps the sign, so offset -24 on a sheet wider than 24 gives x -24, y
            // 0.
            y = (offset / source.getWidth()) * tileHeight;
            img[i].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return img;
    }

    public Image[] loadNumbers() throws Exception
    {
        Image image = Image.createImage("/numbers.png");
        // The frame height is the whole sheet height, so all eleven frames come from one row.
        return splitSheet(image, 0, 11, getNumberFrameWidth(), image.getHeight());
    }

    public int getNumberFrameWidth()
    {
        return 4;
    }

    public int getNumberSpacing() { return 4; }

    public int getEndingFrameWidth()
    {
        return 24;
    }

    public int getFigureFrameWidth()
    {
        return 18;
    }

    public Image[] loadTiles() throws Exception
    {
        return splitSheet(Image.createImage("/tiles.png"), 0, 25, getTileWidth(), getTileHeight());
    }

    public int getTileWidth() { return 8; }

    public int getTileHeight() { return 7; }

    public int getViewColumns() { return 13; }

    public int getViewRows() { return 11; }

    public int getCounterX() { return 2; }

    public int getCounterY() { return 58; }

    public int getSecondsX() { return 84; }

    public int getSecondsY() { return 2; }

    public int getLivesX() { return 86; }

    public int getLivesY() { return 58; }

    public int getPlayerWidth() { return 11; }

    public int getGameOverX() { return 25; }

    public int getGameOverY() { return 26; }

    public int getViewWidth() { return 96; }

    public int getViewHeight() { return 65; }

}
