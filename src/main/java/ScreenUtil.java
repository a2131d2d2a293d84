import java.util.Random;

/**
 * The map's collision grid, its entries, the view and the input state. Positions are pixels << 8.
 */
final class ScreenUtil
{
    // 30 ints a layer: 1, 2 columns and rows; 4, 5 size in pixels; 6, 7 cell size; 10, 11 where
    // the view sits on screen.
    static int[] layerInfo = new int[30];
    // One byte a cell: bits 0..1 solid (1 or 2), bits 2..4 the hit type that traceHit reports.
    static byte[] cellFlags;
    static int activeLayer;
    // Five ints an entry: a header word, then x0, y0, x1, y1 in pixels.
    static int[] entries;
    static int entryCount;
    static int scrollX;
    static int scrollY;
    static int originX;
    static int originY;
    static int spriteOffsetX;
    static int spriteOffsetY;
    static int keyBits;
    static int lastKey;
    static int holdTimer;
    static int hitType;
    static int hitFlags;
    static int hitData;
    static Random random = new Random();

    /**
     * Snaps a position to the centre of its cell, keeping pixels << 8; with cell width 6, pixel 7
     * gives pixel 9.
     */
    static final int cellX(int layer, int p)
    {
        int cw = layerInfo[layer * 30 + 6];
        // The shift binds after the addition, so the whole centre goes back to pixels << 8.
        return (p >> 8) / cw * cw + (cw >> 1) << 8;
    }

    static final int cellY(int layer, int p)
    {
        int ch = layerInfo[layer * 30 + 7];
        return (p >> 8) / ch * ch + (ch >> 1) << 8;
    }

    static final int toScreenX(int layer, int p)
    {
        // Scroll and view origin are in pixels and are shifted to match the position.
        return p - (scrollX << 8) + (layerInfo[layer * 30 + 10] << 8);
    }

    static final int toScreenY(int layer, int p)
    {
        return p - (scrollY << 8) + (layerInfo[layer * 30 + 11] << 8);
    }

    /**
     * The draw order of a pixel row: lower rows draw later, always below 1024.
     */
    static final int depthAt(int layer, int y)
    {
        // The layer is not read; any row is clamped into 0..1023.
        return y < 0 ? 0 : (y > 1023 ? 1023 : y);
    }

    /**
     * The flags of the cell holding x, y; outside the map counts as solid.
     */
    static final int cellType(int layer, int x, int y)
    {
        // Division truncates toward zero, so positions from -1 to -255 pixels land in column 0;
        // the x < 0 test below is what rejects them.
        int col = (x >> 8) / layerInfo[layer * 30 + 6];
        int row = (y >> 8) / layerInfo[layer * 30 + 7];
        if (x < 0 || y < 0 || col >= layerInfo[layer * 30 + 1] || row >= layerInfo[layer * 30 + 2])
        {
            return 1;
        }
        return cellFlags[row * layerInfo[layer * 30 + 1] + col];
    }

    /**
     * Bit d is set when the neighbour in direction d (0 up, 1 right, 2 down, 3 left) is solid,
     * or, when avoidHazards, has a hit type; 0x10000 when all four are.
     */
    static final int cellMask(int layer, int x, int y, boolean avoidHazards)
    {
        int cw = layerInfo[layer * 30 + 6] << 8;
        int ch = layerInfo[layer * 30 + 7] << 8;
        int mask = 0;
        for (int d = 0; d < 4; d++)
        {
            // Neighbours are one whole cell away, so x and y need not be a cell centre.
            int f = cellType(layer, x + (d == 1 ? cw : (d == 3 ? -cw : 0)), y + (d == 2 ? ch : (d == 0 ? -ch : 0)));
            if ((f & 3) != 0 || (avoidHazards && (f & 28) != 0))
            {
                mask |= 1 << d;
            }
        }
        // The extra bit lets a caller test "hemmed in on all four sides" without comparing the low
        // bits.
        return mask == 15 ? mask | 0x10000 : mask;
    }

    /**
     * Sets the solid bits of every cell that the box covers to VALUE.
     */
    static final void stampRect(int layer, int x0, int y0, int x1, int y1, byte value)
    {
        int cw = layerInfo[layer * 30 + 6];
        int ch = layerInfo[layer * 30 + 7];
        int cols = layerInfo[layer * 30 + 1];
        // (y1 - 1) >> 8 makes the box end exclusive, so a box ending on a cell edge leaves the
        // next cell alone; rows and columns are clipped to the map.
        for (int row = Math.max(0, (y0 >> 8) / ch); row <= (y1 - 1 >> 8) / ch && row < layerInfo[layer * 30 + 2]; row++)
        {
            for (int col = Math.max(0, (x0 >> 8) / cw); col <= (x1 - 1 >> 8) / cw && col < cols; col++)
            {
                // VALUE is ORed in unmasked, so it must fit in 0..3 or it also sets hit-type bits.
                cellFlags[row * cols + col] = (byte)(cellFlags[row * cols + col] & ~3 | value);
            }
        }
    }

    /**
     * Looks at what the box touches: hitType the hit type of the cell at its centre (-1 none),
     * hitFlags the header of a message entry (kind 0x2000) or -1, and hitData a door entry
     * (kind 0x4000 without 0x1000): its header in the low 16 bits and its index in the high 16,
     * or -1. Only the player takes messages and doors. Returns 0 when nothing is touched.
     */
    static final int traceHit(int x0, int y0, int x1, int y1, boolean isPlayer)
    {
        // Only the cell under the box centre gives the hit type.
        int type = cellType(activeLayer, x0 + x1 >> 1, y0 + y1 >> 1) >> 2 & 7;
        hitType = type == 0 ? -1 : type;
        hitFlags = -1;
        hitData = -1;
        for (int i = 0; isPlayer && i < entryCount; i++)
        {
            int k = i * 5;
            // Entries are in pixels and exclusive at x1 and y1; a box whose right edge meets an
            // entry's x0 still touches it.
            if ((x1 >> 8) < entries[k + 1] || (x0 >> 8) >= entries[k + 3] || (y1 >> 8) < entries[k + 2] || (y0 >> 8) >= entries[k + 4])
            {
                continue;
            }
            // When several entries match, the last one in the array wins for each result.
            int kind = entries[k] & 0xE000;
            if (kind == 0x2000)
            {
                hitFlags = entries[k] & 0x1FFF;
            }
            else if (kind == 0x4000 && (entries[k] & 0x1000) == 0)
            {
                // Entry 2 with header 0x4210 gives 0x24210.
                hitData = i << 16 | entries[k] & 0xFFFF;
            }
        }
        return hitType == -1 && hitFlags == -1 && hitData == -1 ? 0 : 1;
    }

    static final int randomRange(int lo, int hi)
    {
        // Both ends are inclusive; when hi <= lo, lo is returned without drawing a number.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Writes V as the I-th value of BITS bits in the bit array that starts at byte OFFSET.
     */
    static final void fillRange(byte[] a, int i, int v, int bits, int offset)
    {
        // Values are stored lowest bit first from bit 0 of each byte; index 9 with 1 bit at offset
        // 2 is bit 1 of byte 3.
        for (int b = 0; b < bits; b++)
        {
            int bit = i * bits + b;
            if ((v >> b & 1) != 0)
            {
                a[offset + (bit >> 3)] |= 1 << (bit & 7);
            }
            else
            {
                a[offset + (bit >> 3)] &= ~(1 << (bit & 7));
            }
        }
    }

    /**
     * True when the I-th value of BITS bits at byte OFFSET is not V.
     */
    static final boolean isBlocked(byte[] a, int i, int v, int bits, int offset)
    {
        int value = 0;
        for (int b = 0; b < bits; b++)
        {
            int bit = i * bits + b;
            value |= (a[offset + (bit >> 3)] >> (bit & 7) & 1) << b;
        }
        return value != v;
    }

    /**
     * Loads sprite data table DATA; the first COUNT resources that its header names become
     * IMAGE, IMAGE + 1, ... (a sheet and then its tile rectangles).
     */
    static final DataBuffer makeFrame(int data, int image, int count)
    {
        byte[] bytes = Engine.toBytes(Engine.loadTable(data));
        // bytes[0] caps the count, and resource ids sit at bytes 2, 4, ...; image + k is cast to a
        // byte, so ids above 127 wrap.
        for (int k = 0; k < count && k < bytes[0]; k++)
        {
            bytes[2 + (k << 1)] = (byte)(image + k);
        }
        return new DataBuffer(bytes, bytes.length);
    }

    static final Object decodeFrame(DataBuffer buffer)
    {
        // Rewinds so the next reader starts at byte 0.
        buffer.pos = 0;
        return buffer.data;
    }
}
