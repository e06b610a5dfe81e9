import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TileRulesTest
{
    /** Five columns of 8 by 7 pixels: a solid wall at column 3 above a one-way floor on row 2. */
    private static TileCollider collider()
    {
        byte[] map = {
            0, 0, 0, 2, 0,
            0, 0, 0, 2, 0,
            1, 1, 1, 1, 1,
            0, 0, 0, 0, 0};
        TileCollider collider = new TileCollider();
        collider.setMap(map, 5, 4, 8, 7, new byte[] {0, 22, 1});
        collider.setShift(4);
        return collider;
    }

    @Test
    public void aOneWayFloorStopsAFallOnlyAndAWallStopsBothWays()
    {
        TileCollider collider = collider();
        assertTrue(collider.resolveMove(0, 0, 8 << 4, 10 << 4, 0, 8 << 4));
        assertEquals("feet a pixel above the floor", 3 << 4, collider.getHitOffsetY());
        assertFalse("jumping up through it", collider.resolveMove(0, 22 << 4, 8 << 4, 10 << 4, 0, -4 << 4));
        assertEquals(-4 << 4, collider.getHitOffsetY());
        assertTrue(collider.resolveMove(10 << 4, 0, 8 << 4, 10 << 4, 8 << 4, 0));
        assertEquals("a pixel short of the wall", 5 << 4, collider.getHitOffsetX());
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
        out.writeShort(3);
        out.writeShort(2);
        out.writeByte(4);
        out.writeInt(0x12345600);
        TileMap map = new TileMap();
        map.loadMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(3, map.getMapWidth());
        assertEquals(2, map.getMapHeight());
        map.setTile(1, 1, (byte) 9);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 9, 6}, map.getTiles());
    }
}
