/*
 * Checks tile collision and the loading, scrolling and drawing of tile maps on small hand-built
 * maps. Helpers pack cells into a map, draw it scrolled onto an off-screen image and read each
 * tile's kind back from its centre pixel, which works because tile k is painted grey k. The
 * collider helper builds one fixed five-by-four layout. The grey tiles are made once, after the
 * phone is started, and every test shares them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileRulesTest
{
    /** Tiles of 8 by 7 pixels, tile k filled with the grey (k, k, k). */
    private static Image[] tiles = new Image[255];

    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
        // k stays below 255, so each grey fits the 0 to 255 channel range and kind 200 has its own
        // tile.
        for (int k = 0; k < tiles.length; ++k)
        {
            tiles[k] = Image.createImage(8, 7);
            Graphics g = tiles[k].getGraphics();
            g.setColor(k, k, k);
            g.fillRect(0, 0, 8, 7);
        }
    }

    /** A map of 8-bit cells, its view the given number of tiles. */
    private static TileMap map(int columns, int[] cells, int viewColumns, int viewRows)
    {
        // Four 8-bit cells share one int, rounded up: five cells give (5 + 3) / 4 = 2 ints.
        int[] data = new int[(cells.length + 3) / 4];
        for (int i = 0; i < cells.length; ++i)
        {
            // Shift binds looser than the arithmetic, so cell i lands at bit 24 - (i % 4) * 8:
            // cell 0 goes in the top byte and cell 3 in the lowest. A kind of 200 in the top byte
            // makes the int negative, but OR keeps its bits.
            data[i / 4] |= cells[i] << 24 - i % 4 * 8;
        }
        TileMap map = new TileMap();
        // The row count is cells.length / columns, so the cells should fill whole rows.
        map.setupFromTiles(tiles, data, 8, columns, cells.length / columns, viewColumns, viewRows);
        return map;
    }

    /** Draws the map scrolled to (x, y) on a screen of columns by rows tiles; returns the tile kinds shown. */
    private static int[] draw(TileMap map, int columns, int rows, int x, int y)
    {
        Image screen = Image.createImage(columns * 8, rows * 7);
        map.drawScrolled(screen.getGraphics(), 0, 0, columns * 8, rows * 7, x, y);
        int[] kinds = new int[columns * rows];
        int[] pixel = new int[1];
        for (int i = 0; i < kinds.length; ++i)
        {
            // Samples the centre of tile i at (column * 8 + 4, row * 7 + 3); with three columns, i
            // = 4 reads pixel (12, 10).
            screen.getRGB(pixel, 0, 1, i % columns * 8 + 4, i / columns * 7 + 3, 1, 1);
            // The tile is grey, so the low (blue) byte of the ARGB pixel is its kind.
            kinds[i] = pixel[0] & 0xFF;
        }
        return kinds;
    }

    /** Five columns of 8 by 7 pixels: a solid wall at column 3 above a one-way floor on row 2. */
    private static TileCollider collider()
    {
        byte[] map = {
            0, 0, 0, 2, 0,
            0, 0, 0, 2, 0,
            1, 1, 1, 1, 1,
            0, 0, 0, 0, 0};
        TileCollider collider = new TileCollider();
        // Flags are indexed by cell kind: the floor's kind 1 gets 22, the wall's kind 2 gets 1,
        // and empty kind 0 gets 0.
        collider.setMap(map, 5, 4, 8, 7, new byte[] {0, 22, 1});
        // With shift 4 the collider takes coordinates with four fractional bits, so the tests
        // write pixel values as n << 4.
        collider.setShift(4);
        return collider;
    }

    @Test
    public void aOneWayFloorStopsAFallOnlyAndAWallStopsBothWays()
    {
        TileCollider collider = collider();
        // An 8 by 10 box at the top falls 8 pixels; the floor's top is row 2 × 7 = 14 pixels down.
        assertTrue(collider.resolveMove(0, 0, 8 << 4, 10 << 4, 0, 8 << 4));
        // Its bottom edge of 10 + 3 = 13 stops short of 14.
        assertEquals("feet a pixel above the floor", 3 << 4, collider.getHitOffsetY());
        // From y 22 its top rises to 18, inside the floor row that spans 14 to 20, yet the move is
        // not blocked and the full -4 is kept.
        assertFalse("jumping up through it", collider.resolveMove(0, 22 << 4, 8 << 4, 10 << 4, 0, -4 << 4));
        assertEquals(-4 << 4, collider.getHitOffsetY());
        // Moving right from x 10, the right edge of 18 would pass the wall at 3 × 8 = 24; an
        // offset of 5 leaves it at 23.
        assertTrue(collider.resolveMove(10 << 4, 0, 8 << 4, 10 << 4, 8 << 4, 0));
        assertEquals("a pixel short of the wall", 5 << 4, collider.getHitOffsetX());
        // A 4-wide box at x 35 moving 8 left stops at 35 - 3 = 32, the wall's right edge (3 + 1) ×
        // 8.
        assertTrue(collider.resolveMove(35 << 4, 0, 4 << 4, 10 << 4, -8 << 4, 0));
        assertEquals("against the wall's right side", -3 << 4, collider.getHitOffsetX());
    }

    @Test
    public void theMapReaderSkipsToTheLastLayerAndUnpacksFourBitCells() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(99);
        // These two shorts come back as the map's width and height.
        out.writeShort(3);
        out.writeShort(2);
        out.writeByte(4);
        // The six cells sit high nibble first, giving 1 to 6; the final zero byte holds no cell of
        // a 3 by 2 map.
        out.writeInt(0x12345600);
        TileMap map = new TileMap();
        map.loadMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(3, map.getMapWidth());
        assertEquals(2, map.getMapHeight());
        // Cell (1, 1) is index 1 × 3 + 1 = 4, so the 5 there becomes 9.
        map.setTile(1, 1, (byte) 9);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 9, 6}, map.getTiles());
    }

    @Test
    public void tileKindsAbove127AreDrawnAndCollide()
    {
        // 256 entries give any byte kind, read as 0 to 255, a flag; only kind 200 is marked.
        byte[] flags = new byte[256];
        flags[200] = 1;
        TileCollider collider = new TileCollider();
        // (byte) 200 is stored as -56, so it must be read unsigned to reach flags[200]. No shift
        // is set, so values here are plain pixels.
        collider.setMap(new byte[] {0, (byte) 200}, 2, 1, 8, 7, flags);
        // The 4-wide box moving 6 right stops with its right edge at 4 + 3 = 7, a pixel short of
        // the cell at x 8.
        assertTrue(collider.resolveMove(0, 0, 4, 4, 6, 0));
        assertEquals(3, collider.getHitOffsetX());
        assertArrayEquals(new int[] {200, 7}, draw(map(2, new int[] {200, 7}, 2, 1), 2, 1, 0, 0));
    }

    @Test
    public void clampingShowsAMapSmallerThanTheScreenFromItsCorner()
    {
        // A 2 by 2 map with a 2 by 2 view, drawn on a 3 by 3 screen.
        int[] shown = draw(map(2, new int[] {1, 2, 3, 4}, 2, 2), 3, 3, 0, 0);
        // Indices 0, 1, 3 and 4 are the top-left two by two of the three-wide grid, so the map
        // sits in the screen's corner.
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {shown[0], shown[1], shown[3], shown[4]});
    }

    @Test
    public void withoutClampingTheViewWrapsAroundTheMap()
    {
        TileMap map = map(4, new int[] {1, 2, 3, 4, 5, 6, 7, 8}, 2, 2);
        map.setClampX(false);
        assertArrayEquals("the first draw", new int[] {1, 2, 5, 6}, draw(map, 2, 2, 0, 0));
        // 16 pixels is two tiles right, showing columns 2 and 3.
        assertArrayEquals(new int[] {3, 4, 7, 8}, draw(map, 2, 2, 16, 0));
        // -32 is the map's full width of 4 × 8, so the view wraps back to column 0.
        assertArrayEquals("a whole map width left", new int[] {1, 2, 5, 6}, draw(map, 2, 2, -32, 0));
        // 40 pixels is five tiles, and 5 mod 4 = 1 starts the view at column 1.
        assertArrayEquals("past the right end", new int[] {2, 3, 6, 7}, draw(map, 2, 2, 40, 0));
    }

    @Test
    public void aNewViewSizeIsDrawnWhole()
    {
        TileMap map = map(4, new int[] {1, 2, 3, 4}, 2, 1);
        assertArrayEquals(new int[] {1, 2}, draw(map, 2, 1, 0, 0));
        // Once the view widens to three tiles, the third column must be drawn as well.
        map.setViewSize(tiles, 3, 1);
        assertArrayEquals(new int[] {1, 2, 3}, draw(map, 3, 1, 0, 0));
        map = new TileMap();
        // setupCells takes one byte per cell instead of packed ints; a second setup with a wider
        // view must also show all three.
        map.setupCells(tiles, new byte[] {1, 2, 3, 4}, 8, 4, 1, 2, 1);
        assertArrayEquals(new int[] {1, 2}, draw(map, 2, 1, 0, 0));
        map.setupCells(tiles, new byte[] {1, 2, 3, 4}, 8, 4, 1, 3, 1);
        assertArrayEquals(new int[] {1, 2, 3}, draw(map, 3, 1, 0, 0));
    }
}
