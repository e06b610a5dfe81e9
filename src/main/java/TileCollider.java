/**
 * Checks the planned move of a rectangular box against a tile map and clips the move at the first
 * tile edge the box may not cross. The map is given once through setMap. Each resolveMove call
 * handles the x and y axes separately, both from the same start position. It leaves the clipped
 * deltas and the per-axis blocked flags in fields that the getters read afterwards. Each tile kind
 * maps to a flag byte: tiles with zero flags never block, and other tiles block any direction
 * whose pass bit is clear.
 */
public class TileCollider {
    private int resultDx;
    private int resultDy;
    /**
     * Row-major cells with mapWidth cells per row. The caller must keep every checked cell inside
     * this array, because cell indices are used directly.
     */
    private byte[] tileIndices;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed by the unsigned tile kind stored in each map cell.
     */
    private byte[] tileFlags;
    public static final byte FLAG_NONE = 0;
    /**
     * SOLID has no pass bits, so on its own it blocks entry from every side. Adding a pass bit
     * lets a box cross in that one direction; for example, 1 | 8 lets a box moving toward larger y
     * go through.
     */
    public static final byte FLAG_SOLID = 1;
    public static final byte FLAG_PASS_POS_X = 2;
    public static final byte FLAG_PASS_NEG_X = 4;
    public static final byte FLAG_PASS_POS_Y = 8;
    public static final byte FLAG_PASS_NEG_Y = 16;
    private int tileShift = 0;
    private int tileMask = -1;
    private boolean blockedX = false;
    private boolean blockedY = false;

    public void setMap(byte[] tileIndices, int mapWidth, int mapHeight, int tileWidth, int tileHeight, byte[] tileFlags) {
        this.tileIndices = tileIndices;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileFlags = tileFlags;
    }

    public int getHitOffsetX() {
        return this.resultDx;
    }

    public int getHitOffsetY() {
        return this.resultDy;
    }

    /**
     * n is the number of fractional bits in every coordinate passed to resolveMove; 0 means
     * whole pixels.
     */
    public void setShift(int n) {
        this.tileShift = n;
        this.tileMask = -1 << n;
    }

    public boolean isBlockedY() {
        return this.blockedY;
    }

    public boolean isBlockedX() {
        return this.blockedX;
    }

    // Clips the movement (dx, dy) of the box at (x, y) against tiles whose flags forbid entering from that side.
    public boolean resolveMove(int x, int y, int width, int height, int dx, int dy) {
        this.resultDx = dx;
        this.resultDy = dy;
        this.blockedX = false;
        this.blockedY = false;
        // Only the leading edge is checked, and only when it crosses into a new column; a move
        // that stays within one column is never clipped.
        if (dx != 0) {
            int fromX = x;
            int toX = x + dx;
            if (dx > 0) {
                fromX += width;
                toX += width;
            }
            // Division binds before the shift. With shift 0 and tileWidth 8, x = 15 is column 1
            // and x = 18 is column 2.
            int fromCol = fromX / this.tileWidth >> this.tileShift;
            int toCol = toX / this.tileWidth >> this.tileShift;
            if (fromCol != toCol) {
                // Scans every row the box spans, from y to y + height, in the target column.
                int row = y / this.tileHeight >> this.tileShift;
                int lastRow = (y + height) / this.tileHeight >> this.tileShift;
                int cell = toCol + row * this.mapWidth;
                while (row <= lastRow) {
                    // Cells are unsigned, so tile kinds run up to 255.
                    byte flags = this.tileFlags[this.tileIndices[cell] & 0xFF];
                    if (flags != 0) {
                        if (dx > 0 && (flags & FLAG_PASS_POS_X) == 0) {
                            // Clips the move so the right edge stops on the last pixel before the
                            // blocking column. For box x 10, width 5 and dx 3 with tileWidth 8,
                            // this gives 2 * 8 - 5 - 10 - 1 = 0.
                            this.resultDx = (toCol * this.tileWidth - (width >> this.tileShift) - (x >> this.tileShift) - 1 << this.tileShift);
                            this.blockedX = true;
                            break;
                        }
                        if (dx < 0 && (flags & FLAG_PASS_NEG_X) == 0) {
                            // Moves the left edge back to the start of its current tile; for
                            // example, x 10 gives -(10 % 8) = -2, which lands on 8.
                            this.resultDx = -x % (this.tileWidth << this.tileShift);
                            this.blockedX = true;
                            break;
                        }
                    }
                    ++row;
                    cell += this.mapWidth;
                }
            }
        }
        // Uses the original x rather than x plus the clipped dx, so a diagonal move checks its y
        // edge over the columns of the start position.
        if (dy != 0) {
            int fromY = y;
            int toY = y + dy;
            if (dy > 0) {
                fromY += height;
                toY += height;
            }
            int fromRow = fromY / this.tileHeight >> this.tileShift;
            int toRow = toY / this.tileHeight >> this.tileShift;
            if (fromRow != toRow) {
                int col = x / this.tileWidth >> this.tileShift;
                int lastCol = (x + width) / this.tileWidth >> this.tileShift;
                // Cells in the target row are scanned left to right, one per column the box spans.
                int cell = col + toRow * this.mapWidth;
                while (col <= lastCol) {
                    byte flags = this.tileFlags[this.tileIndices[cell] & 0xFF];
                    if (flags != 0) {
                        if (dy > 0 && (flags & FLAG_PASS_POS_Y) == 0) {
                            // Same clipping as for x: the bottom edge stops one pixel above the
                            // first row that blocks.
                            this.resultDy = (toRow * this.tileHeight - (height >> this.tileShift) - (y >> this.tileShift) - 1 << this.tileShift);
                            this.blockedY = true;
                            break;
                        }
                        if (dy < 0 && (flags & FLAG_PASS_NEG_Y) == 0) {
                            this.resultDy = -y % (this.tileHeight << this.tileShift);
                            this.blockedY = true;
                            break;
                        }
                    }
                    ++col;
                    ++cell;
                }
            }
        }
        // True if either axis was clipped; on an unblocked axis the offset keeps the requested
        // delta.
        return this.blockedX || this.blockedY;
    }
}
