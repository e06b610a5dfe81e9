import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to store tile map data for a game.  Each byte references a tile image.  It
 * is optimized for drawing only parts of the map within a specific screen view.
 *  
 */
public class TileMap
{
    /**
     * LEFT and RIGHT carry the values of Graphics.LEFT and Graphics.RIGHT, so they can be combined
     * with the same anchor flags.
     */
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    
    /**
     * Array of tiles.  Each byte references the tiles[] image array.
     */
    private byte[] cells;
    
    /**
     * Columns and rows counts.
     */
    private int columns;
    private int rows;
    
    /**
     * Buffer for drawing tiles.
     */
    private Image[] buffer;
    
    /**
     * Tile images.
     */
    private Image[] tiles;
    
    /**
     * Tile image width and height.
     */
    private int tileWidth;
    private int tileHeight;
    
    /**
     * Number of columns and rows that can be viewed.
     */
    private int viewColumns;
    private int viewRows;
    
    /**
     * Column and row currently drawn into the buffer (-1 if none).
     */
    private int scrollCol;
    private int scrollRow;
    
    /**
     * True if scrolling must stop at ends of map.
     */
    private boolean clampX = true;
    private boolean clampY = true;

	/**
	 * Frees the memory associated with this tile array.
	 */
	public void releaseCells()
	{
        cells = null;
	}

	/**
	 * The buffer covers exactly viewColumns by viewRows tiles and acts as a ring that drawScrolled
	 * wraps around. All tile images are assumed to be the size of tiles[0].
	 */
	public void setViewSize(Image[] tiles, int viewColumns, int viewRows) {
    	// create buffer if it doesn't exist or if the view size is different
    	int bufferWidth = viewColumns * tiles[0].getWidth();
    	int bufferHeight = viewRows * tiles[0].getHeight();
    	
    	// The existing buffer is kept when its pixel size already matches, so repeated calls with
    	// the same view size allocate nothing.
    	if (buffer == null || buffer[0].getWidth() != bufferWidth || buffer[0].getHeight() != bufferHeight) {
    		// initialize buffer
    		buffer = new Image[1];
    	
    		buffer[0] = Image.createImage(bufferWidth, bufferHeight);
    		// the new buffer holds nothing yet
    		resetScroll();
    	}

		// save a copy of tiles
		this.tiles = tiles;
        tileWidth = this.tiles[0].getWidth();
        tileHeight = this.tiles[0].getHeight();
        this.viewColumns = viewColumns;
        this.viewRows = viewRows;
	}
	
    /**
     * Creates a tile array for use with drawScrolled().
     *
     * @param tiles All tile images for any and all layers.
     * @param data Packed tile data (eight or four tiles per int).
     * @param pixelSize Bit size for each tile entry (4 or 8).
     * @param columns Number of columns in array.
     * @param rows Number of rows in array.
     * @param viewColumns Number of columns that can be viewed at a time.
     * @param viewRows Number of rows that can be viewed at a time.
     */
    public void setupFromTiles(Image[] tiles, int[] data, int pixelSize, int columns, int rows, int viewColumns, int viewRows) {
    	// initialize buffer
    	setViewSize(tiles, viewColumns, viewRows);
    	
        // Passing this.buffer keeps the image that setViewSize just sized. setupMap then derives
        // viewColumns and viewRows again from that image.
        setupMap(tiles, this.buffer, data, pixelSize, columns, rows);
    }
    
    /**
     * Creates a tile array for use with drawScrolled().
     *
     * @param tiles All tile images for any and all layers.
     * @param buffer Image to draw in.
     * @param data Packed tile data (eight or four tiles per int).
     * @param pixelSize Bit size for each tile entry (4 or 8).
     * @param columns Number of tile columns in array.
     * @param rows Number of tile rows in array.
     */
    public void setupMap(
        Image[] tiles,
        Image[] buffer,
        int[] data,
        int pixelSize,
        int columns,
        int rows
        ) {
        // save buffer, tile image references and sizes
        this.buffer = buffer;

        // save a copy of tiles
        this.tiles = tiles;
        
        // save columns and rows
        this.columns = columns;
        this.rows = rows;
        
        tileWidth = this.tiles[0].getWidth();
        tileHeight = this.tiles[0].getHeight();

        // Integer division drops partial tiles. A 100 pixel buffer with 16 pixel tiles gives 6
        // columns.
        viewColumns = this.buffer[0].getWidth() / tileWidth;
        viewRows = this.buffer[0].getHeight() / tileHeight;
        
        // allocate the array that stores the byte cells if needed
        if (cells == null || cells.length != this.columns * this.rows)
            cells = new byte[this.columns * this.rows];

        // populate the cells
        unpackPixels(cells, data, pixelSize, this.columns, this.rows);

        // recalculate the scroll position
        resetScroll();
    }
    
    /**
     * Sets up buffer and tile map.
     * @param tiles Tile images.
     * @param cells Tile map cells.
     * @param pixelSize Bit size for each tile entry (4 or 8).
     * @param columns Number of tile columns.
     * @param rows Number of tile rows.
     * @param viewColumns Number of columns that can be viewed at a time.
     * @param viewRows Number of rows that can be viewed at a time.
     */
    public void setupCells(Image[] tiles, byte[] cells, int pixelSize, int columns, int rows, int viewColumns, int viewRows) {
    	// initialize buffer
    	Image buf = null == this.buffer ? null : this.buffer[0];
    	
    	int bufferWidth = viewColumns * tiles[0].getWidth();
    	int bufferHeight = viewRows * tiles[0].getHeight();
    	if(buf == null || buf.getWidth() != bufferWidth || buf.getHeight() != bufferHeight) {
    		buf = Image.createImage(bufferWidth, bufferHeight);
    	}
    	
    	// The given cells array is stored by reference rather than unpacked, so pixelSize is not
    	// used on this path.
    	setupWithCells(tiles, new Image[] {buf}, cells, pixelSize, columns, rows);
    }
    
    /**
     * Sets up buffer and tile map with existing cells.
     * @param tiles Tile images.
     * @param buffer Image to draw in.
     * @param cells Tile map cells.
     * @param pixelSize Bit size for each tile entry (4 or 8).
     * @param columns Number of tile columns.
     * @param rows Number of tile rows.
     */
    public void setupWithCells(
            Image[] tiles,
            Image[] buffer,
            byte[] cells,
            int pixelSize,
            int columns,
            int rows
            ) {
        // save buffer, tile image references and sizes
        this.buffer = buffer;

        // save a copy of tiles
        this.tiles = tiles;
        
        // save columns and rows
        this.columns = columns;
        this.rows = rows;
        
        tileWidth = this.tiles[0].getWidth();
        tileHeight = this.tiles[0].getHeight();

        viewColumns = this.buffer[0].getWidth() / tileWidth;
        viewRows = this.buffer[0].getHeight() / tileHeight;
        
        // store the given cells
        this.cells = cells;

        // recalculate the scroll position
        resetScroll();
    }

    /**
     * Returns the tile map cells.
     *
     * @return The cells of the map.
     */
    public byte[] getTiles() {
    	return this.cells;
    }
    
    /**
     * Returns the number of columns in the map.
     *
     * @return The number of columns in the map.
     */
	public int getMapWidth()
	{
		return columns;
	}

    /**
     * Returns the number of rows in the map.
     *
     * @return The number of rows in the map.
     */
	public int getMapHeight()
	{
		return rows;
	}

    /**
     * Reset scroll position to beginning of map.
     */
    public void resetScroll() {
        // A value of -1 marks the buffer as holding nothing. The next drawScrolled then redraws
        // the whole buffer.
        scrollCol = -1;
        scrollRow = -1;
    }

    /**
     * Set a value for a cell.
     *
     * @param col Column for value.
     * @param row Row for value.
     * @param value Value to store in cell.
     */
    public void setTile(int col, int row, byte value) {
        cells[col + row * columns] = value;
        
        // Only a cell inside the area last drawn into the buffer is painted straight away. Any
        // other cell shows up when scrolling next redraws it.
        if (col >= scrollCol && col < scrollCol + viewColumns &&
            row >= scrollRow && row < scrollRow + viewRows
            ) {
            Graphics g = buffer[0].getGraphics();
        	// The buffer is a ring, so a map cell lands at its column and row modulo the view
        	// size. With 8 view columns, column 19 goes to buffer column 3.
        	int x = col % viewColumns * tileWidth;
        	int y = row % viewRows * tileHeight;
            g.drawImage(tiles[value], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the scroll clamping state for the X axis.
     *
     * @param clamp True if clamping should be done.
     */
    public void setClampX(boolean clamp) {
        clampX = clamp;
    }

    /**
     * Sets the scroll clamping state for the Y axis.
     *
     * @param clamp True if clamping should be done.
     */
    public void setClampY(boolean clamp) {
        clampY = clamp;
    }

    /**
     * Draws a portion of the tile array to the display.
     *
     * @param screen Graphics to draw to.
     * @param screenX X coordinate of top-left corner of where to draw the map.
     * @param screenY Y coordinate of top-left corner of where to draw the map.
     * @param screenWidth Width of area to draw the tilemap into.
     * @param screenHeight Height of area to draw the tilemap into.
     * @param mapX X coordinate in map of where to scroll.
     * @param mapY Y coordinate in map of where to scroll.
     */
    public void drawScrolled(
        Graphics screen,
        int screenX, int screenY,
        int screenWidth, int screenHeight,
        int mapX, int mapY
        ) {
        int col,
            row,
            xOffset,
            yOffset; 
        
        // check bounds

        if (clampX) {
            // Clamping keeps the view inside the map. If the map is narrower than screenWidth, the
            // lower bound wins and the view starts at the map's left edge.
            if (mapX >= columns * tileWidth - screenWidth)
                mapX = columns * tileWidth - screenWidth;
            if (mapX < 0)
                mapX = 0;
        } else {
            // Without clamping, the offset is brought into 0 up to the map width so it wraps. For
            // a 320 pixel map, -10 becomes 310 and 330 becomes 10.
            mapX %= columns * tileWidth;
            if (mapX < 0)
                mapX += columns * tileWidth;
        }

        if (clampY) {
            if (mapY >= rows * tileHeight - screenHeight)
                mapY = rows * tileHeight - screenHeight;
            if (mapY < 0)
                mapY = 0;
        } else {
            mapY %= rows * tileHeight;
            if (mapY < 0)
                mapY += rows * tileHeight;
        }
                    
        // calculate offsets
        col = mapX / tileWidth;
        row = mapY / tileHeight;
        // Offsets are the pixel remainder inside the top-left tile. With 16 pixel tiles, mapX 37
        // gives col 2 and xOffset 5.
        xOffset = mapX % tileWidth;
        yOffset = mapY % tileHeight;

        // updated scrolled region on buffer
        int dcol = col - scrollCol;
        int drow = row - scrollRow;
        // A full redraw happens after a reset, or on a jump of more than one tile on either axis.
        // Steps of exactly one tile take the cheaper edge update below.
        if (scrollCol == -1 || dcol > 1 || dcol < -1 || drow > 1 || drow < -1) {
            Graphics g = buffer[0].getGraphics();

            int x = mapX - xOffset;
            int y = mapY - yOffset;
            x = x % buffer[0].getWidth();
            y = y % buffer[0].getHeight();
            // bufcol and bufrow are where the top-left map tile falls in the ring buffer. The four
            // regions below fill the buffer from that point, wrapping back to the start.
            int bufcol = col % viewColumns;
            int bufrow = row % viewRows;
            // w1 and h1 are the tiles from that point to the buffer's right and bottom edges. The
            // remaining bufcol and bufrow tiles wrap to the left and top.
            int w1 = viewColumns - bufcol;
            int h1 = viewRows - bufrow;
            
            // draw side by side: top left, bottom left, top right, bottom right
            drawRegion(g, x, y, col, row, w1, h1);
            drawRegion(g, x, y - bufrow * tileHeight, col, row + h1, w1, bufrow);
            drawRegion(g, x - bufcol * tileWidth, y, col + w1, row, bufcol, h1);
            drawRegion(g, x - bufcol * tileWidth, y - bufrow * tileHeight, col + w1, row + h1, bufcol, bufrow);
        }
        
        else if(dcol != 0 || drow != 0) {
        	// updated edges of region on buffer
            Graphics g = buffer[0].getGraphics();
            
            int width = 0;
            int height = 0;
            int bufcol = -1;
            int bufrow = -1;
            
            // Scrolling left or up redraws the new first column or row. Scrolling right or down
            // redraws the new last one, at offset viewColumns-1 or viewRows-1.
            if (col < scrollCol) {
                width = tileWidth;
                bufcol = 0;
            }
            else if (col > scrollCol) {
                width = -tileWidth;
                bufcol = viewColumns - 1;
            }
            if (row < scrollRow) {
                height = tileHeight;
                bufrow = 0;
            }
            else if (row > scrollRow) {
                height = -tileHeight;
                bufrow = viewRows - 1;
            }

            // changed columns
            if (bufcol != -1) {
            	
                int changedCol = (col + bufcol) % columns;
                int y = mapY - yOffset;
                int x = mapX - xOffset + bufcol * tileWidth;
                
                x = x % buffer[0].getWidth();
                y = y % buffer[0].getHeight();

                int byte_i = changedCol + row * columns;
                // maxRow is how many rows still lie on the map below row. When the column update
                // reaches that row, byte_i drops back into the map's first row, as if the map
                // wraps vertically.
                int maxRow = viewRows;
                int ignore = 0;
                if (row + maxRow > rows) {
                    maxRow = rows - row;
                    ignore = viewRows - maxRow;
                }

                for (int i = 0; i < viewRows; i++) {
                    if (!clampY)
                        byte_i %= cells.length;
                    int p = cells[byte_i] & 0xFF;
                    g.drawImage(tiles[p], x, y, Graphics.TOP | Graphics.LEFT);
                    byte_i += columns;
                    y += tileHeight;
                    // Drawing positions wrap inside the buffer to keep the ring layout.
                    if(y >= buffer[0].getHeight()) y = 0;
                    if(i == maxRow - 1) byte_i = byte_i % columns;
                }
            }

            // changed rows
            if (bufrow != -1) {
                int changedRow = (row + bufrow) % rows;
                int x = mapX - xOffset;
                int y = mapY - yOffset + bufrow * tileHeight;
        
                x = x % buffer[0].getWidth();
                y = y % buffer[0].getHeight();
                int byte_i = col + changedRow * columns;
                int maxCol = viewColumns;
                int ignore = 0;
                
                if (col + maxCol > columns) {
                    maxCol = columns - col;
                    ignore = viewColumns - maxCol;
                }

                for (int i = 0; i < viewColumns; i++) {
                    if (!clampX) byte_i %= cells.length;
                    int p = cells[byte_i] & 0xFF;
                    g.drawImage(tiles[p], x, y, Graphics.TOP | Graphics.LEFT);
                    byte_i++;
                    x += tileWidth;
                    if(x >= buffer[0].getWidth()) x = 0;
                    // Past the map's last column, the index steps back one row so the next tile
                    // reads from the start of the same row.
                    if(i == maxCol - 1) byte_i -= columns;
                }
            }
        }

        // update scroll position
        scrollCol = col;
        scrollRow = row;
                	
        // draw the portion of the buffer to the screen
        int x = mapX - xOffset;
        int y = mapY - yOffset;
        x = x % buffer[0].getWidth();
        y = y % buffer[0].getHeight();
        // The ring buffer's seam can fall anywhere, so it is drawn four times, offset by its width
        // and height, to cover the screen area. Whatever falls outside is left to the Graphics
        // clip.
        screen.drawImage(buffer[0], screenX - xOffset - x, screenY - yOffset - y, Graphics.TOP | Graphics.LEFT );
        screen.drawImage(buffer[0], screenX - xOffset - x, screenY - yOffset - y + buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT );
        screen.drawImage(buffer[0], screenX - xOffset - x + buffer[0].getWidth(), screenY - yOffset - y, Graphics.TOP | Graphics.LEFT );
        screen.drawImage(buffer[0], screenX - xOffset - x + buffer[0].getWidth(), screenY - yOffset - y + buffer[0].getHeight(), Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws a region of tiles to g.  Does not support map wrapping.
     *
     * @param g Graphics to draw to.
     * @param x X coordinate of first tile.
     * @param y Y coordinate of first tile.
     * @param startColumn Starting column of map.
     * @param startRow Starting row of map.
     * @param w1 Number of columns to draw.
     * @param h1 Number of rows to draw.
     */
    private void drawRegion(
        Graphics g,
        int x, int y,
        int startColumn,
        int startRow,
        int w1,
        int h1
        ) {
        // At the map's right or bottom edge, only one column or row is trimmed. Wider overhangs
        // are not handled here.
        if (startColumn + w1 > columns) w1--;
        if (startRow + h1 > rows) h1--;
        
        int ty = y;
        int byte_i = startColumn + (startRow * columns);
        
        for (int row = 0; row < h1; row++) {
            int tx = x;
            int n = byte_i;
            for (int col = 0; col < w1; col++) {
                // Cell bytes are unsigned tile indexes, 0 to 255.
                g.drawImage( tiles[cells[n] & 0xFF], tx, ty, Graphics.TOP | Graphics.LEFT );
                tx += tileWidth;
                n++;
            }
            ty += tileHeight;
            byte_i += columns;
        }
    }

    /**
     * Unpacks a packed integer array into seperate bytes. Each int holds eight 4 bit
     * entries or four 8 bit entries.
     * @param pixels The byte array to store the unpacked pixels. Must be at least columns*rows in size.
     * @param data The packed pixel data.
     * @param sourceSize Size of each tile entry in the data array in bits (4 or 8).
     * @param columns The column count of the data array.
     * @param rows The row count of the data array.
     */
	public static void unpackPixels(
		byte[] pixels,
		int[] data,
        int sourceSize,
		int columns,
		int rows
		) {
        int pixels_per_word = 8;
        int bits = 4;
        int mask = 0x0F;
        // Any size other than 8 is treated as 4 bit entries.
        if (sourceSize == 8) {
            pixels_per_word = 4;
            bits = 8;
            mask = 0xFF;
        }
        
        int i = 0;
        int p = 0;
        // Entries are taken from each int starting at the high bits. With 4 bit entries, n = 0
        // reads bits 28 to 31. Unpacking stops at columns*rows or at the end of pixels, whichever
        // comes first.
        while (p < columns * rows) {
			int mapCell = data[i];
            for (int n = 0; n < pixels_per_word && p < pixels.length; n++, p++) {
            	int tile = (mapCell >> (32 - ((n + 1) * bits))) & mask;
				pixels[p] = (byte)tile;
			}
			i++;
        }
	}

    /**
     * Skips to the data of the given layer and reads it.
     * @param dis Stream to read from.
     * @param layer Specific layer to read data for (0 for the last layer).
     */
    public void loadMap(DataInputStream dis, int layer) throws Exception {
        // The header holds a layer count, then one short per layer. Layer n skips n-1 shorts,
        // reads the n-th, and skips that many bytes. Layer 0 skips the remaining max-1 shorts and
        // reads the data that follows straight after.
        byte max = dis.readByte();
        
        if (layer != 0) {
            dis.skip((layer - 1) * 2);
            dis.skip(dis.readShort());
        } else {
            dis.skip((max - 1) * 2);
        }
        
        // read actual data
        readData(dis);
    }

    /**
     * Reads the map size, entry size and packed cell data from the stream.
     * @param dis Stream to read from.
     */
    public void readData(DataInputStream dis) throws Exception {
        // read blocks
        columns = dis.readShort();
        rows = dis.readShort();
        
        // initialize arrays
        int pixelSize = dis.readByte();
        // The cell array is reused when the map size is unchanged, so reading the same size again
        // allocates nothing.
        if (cells == null || cells.length != columns * rows) {
            cells = new byte[columns * rows];
        }

        int pixels_per_word = 8;
        int bits = 4;
        int mask = 0x0F;
        if (pixelSize == 8) {
            pixels_per_word = 4;
            bits = 8;
            mask = 0xFF;
        }
        
        int p = 0;
        while (p < columns * rows) {
            // A whole int is read even when only part of it is needed at the end. This keeps the
            // stream aligned to packed words.
            int mapCell = dis.readInt();
            
            // convert packed map cell to bytes
            for (int n = 0; n < pixels_per_word && p < cells.length; n++, p++) {
                int tile = (mapCell >> (32 - ((n + 1) * bits))) & mask;
                this.cells[p] = (byte)tile;
            }
        }
        
        resetScroll();
    }
}
