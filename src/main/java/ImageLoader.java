/*
 * Cuts image sheets bundled as resources into equal-sized frame images, and supplies the fixed
 * pixel sizes that the cutting uses. Each loader opens one sheet and passes its frame size to a
 * shared splitter, which copies every frame into a new image of its own.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    /**
     * Makes each frame by drawing the whole sheet into a frame-sized image at a negative offset,
     * so only the wanted region lands inside it. x steps down by frameWidth, and Java's truncating
     * % and / split it into a column offset and a row offset. For example, with a 40-pixel-wide
     * sheet and frameWidth 4, x = -44 gives srcX -4 and srcY -frameHeight, which is the second
     * frame of the second row.
     */
    private Image[] splitSheet(Image sheet, int startX, int frameCount, int frameWidth, int frameHeight) {
        Image[] frames = new Image[frameCount];
        int x = startX;
        for (int index = 0; index < frameCount; index++) {
            frames[index] = Image.createImage(frameWidth, frameHeight);
            int srcX = x % sheet.getWidth();
            int srcY = (x / sheet.getWidth()) * frameHeight;
            frames[index].getGraphics().drawImage(sheet, srcX, srcY, Graphics.LEFT | Graphics.TOP);
            x -= frameWidth;
        }
        return frames;
    }

    public Image[] loadNumbers() throws Exception {
        Image sheet = Image.createImage("/numbers.png");
        // The frame height is the whole sheet height, so all 11 frames must sit in a single row at
        // least 44 pixels wide.
        return splitSheet(sheet, 0, 11, getDigitWidth(), sheet.getHeight());
    }

    public Image[] loadTimeImages() throws Exception {
        Image sheet = Image.createImage("/time.png");
        return splitSheet(sheet, 0, 10, getClockDigitWidth(), sheet.getHeight());
    }

    public int getDigitWidth() { return 4; }
    public int getClockDigitWidth() { return 7; }
    public int getPanelWidth() { return 24; }
    public int getBannerHeight() { return 18; }

    public Image[] loadTiles() throws Exception {
        Image sheet = Image.createImage("/tiles.png");
        return splitSheet(sheet, 0, 25, getTileWidth(), getTileHeight());
    }

    public int getTileWidth() { return 8; }
    public int getTileHeight() { return 7; }
    public int getRowCount() { return 13; }
    public int getSpriteCount() { return 11; }
    public int getFrameCount() { return 2; }
    public int getMenuY() { return 58; }
    public int getMenuHeight() { return 80; }
    public int getBorderWidth() { return 2; }
    public int getBoardHeight() { return 86; }
    public int getBoardWidth() { return 58; }
    public int getIconCount() { return 11; }
    public int getLargeTileCount() { return 25; }
    public int getAnimationFrames() { return 26; }
    public int getScreenWidth() { return 96; }
    public int getScreenHeight() { return 65; }
    public int getPadding() { return 4; }
    public int getSpacing() { return 4; }
    public int getRowSpacing() { return 5; }
    public int getColumnSpacing() { return 5; }
    public int getHudHeight() { return 14; }
    public int getHudMargin() { return 12; }
    public int getInset() { return 4; }
    public int getOffsetY() { return 88; }
}
