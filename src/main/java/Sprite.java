/*
 * Plays frame animations stored in a packed byte array and draws them tile by tile with MIDP
 * Graphics.drawRegion. setFrame selects an animation entry, and loadFrame decodes one frame header
 * into offsets for its tile, point and vertex records plus a packed duration word. advance then
 * counts ticks, applies per-tick motion, and steps, wraps or stops the sequence. On each frame
 * change, and on every tick when a collision rectangle tracks motion, updateTransform refreshes
 * vertices with two rectangles, one point box and one offset in 8.8 fixed point. Transform bit
 * 0b10 mirrors everything horizontally and 0b01 vertically. The later public fields are plain game
 * state, and resetAll gives many of them defaults.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
{
    public Sprite() {
        // clearAll runs before vertices exists, since reset does not touch it; resetAll then sets
        // the game-state defaults.
        clearAll();
        vertices = new int[14];
        updateMode = 0b100;
        resetAll();
    }


    /**
     * Byte 0 gives the length, in 2-byte units, of a leading table that tiles index; animation
     * entries start right after it, at 1 + 2 * data[0], and are 4 bytes apart.
     */
    public byte[] data;
    /**
     * Value 1 means stopped at the end; 2 and 4 mean the first and second collision rectangle is
     * present; 8 and 16 mean that rectangle follows accumulated motion.
     */
    public int flags;
    /**
     * Bit 0b10 mirrors horizontally and 0b01 vertically; the value is XORed into each tile's
     * drawRegion transform.
     */
    public int transform;
    /**
     * Offset of the selected animation entry, or -1 when there is none. Byte 0 holds flags (value
     * 1 loops; 2 and 4 add collision rectangles), byte 1 the frame count, then 2-byte
     * little-endian frame offsets relative to the entry.
     */
    protected int frameOffset;
    /**
     * Current frame header: flags, then tile, point and vertex counts, then 7-, 5- and 3-byte
     * records and, if flag 2 is set, a 4-byte big-endian duration word.
     */
    private int headerOffset;
    public int headerFlags;
    public int sequenceIndex;
    /**
     * Tick within the current frame, counted from 1.
     */
    protected int frameNumber;
    /**
     * Packed word: the top byte is the tick count, the next byte a marker tick that isAtEnd and
     * setFrame test, then signed x and y motion per tick; 0x01000000 means one tick with no marker
     * and no motion.
     */
    protected int frameDuration;
    /**
     * Motion summed over the current frame in data coordinates; cleared on every frame change.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Motion summed across the animation with the transform applied; cleared when the last frame
     * is passed and by loadFrame.
     */
    protected int accumX;
    protected int accumY;
    private int tileRecordOffset;
    private int pointRecordOffset;
    private int vertexRecordOffset;
    private int rectRecordOffset;
    private int rect2RecordOffset;
    /**
     * 14 ints in 8.8 fixed point: [0..3] and [4..7] hold the two collision rectangles as left,
     * top, right and bottom, [8..11] point box 0, and [12..13] vertex offset 0.
     */
    public int[] vertices;
    /**
     * After draw, minX and minY hold the top-left corner of the drawn area and maxX and maxY its
     * width and height.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Bit n must be set for tiles whose byte 6 is n to be drawn; -1 shows all of them.
     */
    public int visibleMask;

    public int posX;
    public int posY;
    public int swayX;
    public int swayY;
    public int drawShiftX;
    public int drawShiftY;
    public int facing;
    public int screenX;
    public int screenY;
    public int velocityX;
    public int velocityY;
    public int updateMode;
    public int drawFlags;
    public int stateFlags;
    public int health;
    public int pauseTimer;
    public int collisionId;
    public int layer;
    public int priority;
    public int groupId;



    public final void reset(int mask)
    {
        // Returns to having no animation selected; the mask chooses which flag bits survive, so 0
        // clears them all.
        this.flags &= mask;
        this.transform = 0;
        this.frameOffset = -1;
        this.headerOffset = 0;
        this.headerFlags = 0;
        this.sequenceIndex = 0;
        this.frameNumber = 1;
        this.visibleMask = -1;
        this.frameDuration = 16777216;
        this.offsetY = 0;
        this.offsetX = 0;
        this.accumY = 0;
        this.accumX = 0;
        this.pointRecordOffset = 0;
        this.vertexRecordOffset = 0;
        this.tileRecordOffset = 0;
    }


    public final void release()
    {
        // Afterwards the sprite has neither data nor vertices, so it needs both again before it is
        // drawn or advanced.
        this.clearAll();
        this.vertices = null;
    }


    public final void clearAll()
    {
        this.data = null;
        this.reset(0);
    }

    public static final int getPointCount(Sprite sprite)
    {
        // Byte 2 of the frame header is the point count.
        return sprite.data[sprite.headerOffset + 2] & 255;
    }

    public static final int getPointX(Sprite sprite, int index)
    {
        // Point records are 5 bytes: flags (1 negates x, 2 negates y), x, y, then half the width
        // and half the height.
        if ((sprite.data[sprite.pointRecordOffset + index * 5 + 0] & 1) != 0)
        {
            return -(sprite.data[sprite.pointRecordOffset + index * 5 + 1] & 255);
        }
        return sprite.data[sprite.pointRecordOffset + index * 5 + 1] & 255;
    }

    public static final int getPointY(Sprite sprite, int index)
    {
        if ((sprite.data[sprite.pointRecordOffset + index * 5 + 0] & 2) != 0)
        {
            return -(sprite.data[sprite.pointRecordOffset + index * 5 + 2] & 255);
        }
        return sprite.data[sprite.pointRecordOffset + index * 5 + 2] & 255;
    }

    public static final int getPointWidth(Sprite sprite, int index)
    {
        // Sizes are stored halved, so a stored 12 gives 24.
        return (sprite.data[sprite.pointRecordOffset + index * 5 + 3] & 255) << 1;
    }

    public static final int getPointHeight(Sprite sprite, int index)
    {
        return (sprite.data[sprite.pointRecordOffset + index * 5 + 4] & 255) << 1;
    }

    public static final int getVertexX(Sprite sprite, int index)
    {
        // Vertex records are 3 bytes: flags (1 negates x, 2 negates y), x and y. These raw readers
        // skip the motion and transform handling that getOffsetPacked applies.
        if ((sprite.data[sprite.vertexRecordOffset + index * 3 + 0] & 1) != 0)
        {
            return -(sprite.data[sprite.vertexRecordOffset + index * 3 + 1] & 255);
        }
        return sprite.data[sprite.vertexRecordOffset + index * 3 + 1] & 255;
    }

    public static final int getVertexY(Sprite sprite, int index)
    {
        if ((sprite.data[sprite.vertexRecordOffset + index * 3 + 0] & 2) != 0)
        {
            return -(sprite.data[sprite.vertexRecordOffset + index * 3 + 2] & 255);
        }
        return sprite.data[sprite.vertexRecordOffset + index * 3 + 2] & 255;
    }

    public static final boolean isFinished(Sprite sprite)
    {
        // True when value 1 is set in the entry's flag byte, the bit that makes advance wrap to
        // the first frame instead of stopping.
        if ((sprite.data[sprite.frameOffset + 0] & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public static final boolean isAtEnd(Sprite sprite)
    {
        // Compares the marker byte of frameDuration with the current tick; under the default
        // duration the marker is 0, so the result stays false because ticks start at 1.
        if ((sprite.frameDuration >> 16 & 255) == sprite.frameNumber)
        {
            return true;
        }
        return false;
    }


    public static final int getCurrentIndex(Sprite sprite)
    {
        // Inverts setFrame's offset: with data[0] = 3 the entries start at 7, so frameOffset 15
        // gives (15 - 7) >> 2 = 2.
        return (sprite.frameOffset - (1 + (sprite.data[0] << 1))) >> 2;
    }

    public static final boolean isStopped(Sprite sprite)
    {
        // Bit 1 is set by advance on passing the last frame of a non-looping animation and cleared
        // by loadFrame.
        if ((sprite.flags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public static final int getSequenceIndex(Sprite sprite)
    {
        return sprite.sequenceIndex;
    }




    public final void loadFrame(int index)
    {
        byte[] data = this.data;
        int frameCount = data[this.frameOffset + 1] & 255;
        // Example: at frameOffset 7 and index 1 the offset bytes sit at 11 and 12, and bytes 0x20,
        // 0x00 give headerOffset 39.
        int pos = this.frameOffset + 2 + (index << 1);
        this.headerOffset = this.frameOffset + ((data[pos + 1] & 255) << 8) + (data[pos] & 255);

        this.headerFlags = data[this.headerOffset + 0];

        int tileCount  = data[this.headerOffset + 1] & 255;
        int pointCount = data[this.headerOffset + 2] & 255;
        int vertexCount = data[this.headerOffset + 3] & 255;

        // Records follow the 4-byte header back to back, so each section starts at the previous
        // start plus count times record size.
        int off = this.headerOffset + 4;

        this.tileRecordOffset = off;

        off += tileCount * 7;

        this.pointRecordOffset = off;

        off += pointCount * 5;

        this.vertexRecordOffset = off;

        off += vertexCount * 3;

        // The duration word sits right after the vertex records.
        if ((this.headerFlags & 2) != 0)
        {
            this.frameDuration = (data[off] << 24) + (data[off + 1] << 16) + ((data[off + 2] & 255) << 8) + (data[off + 3] & 255);
        }
        else
        {
            this.frameDuration = 16777216;
        }

        // Starting a frame resets its tick and both motion sums.
        this.sequenceIndex = index;
        this.frameNumber = 1;
        this.accumY = 0;
        this.accumX = 0;
        this.offsetY = 0;
        this.offsetX = 0;


        // Clears the stopped bit so that advance runs again.
        this.flags &= -2;

        // The entry after the frame table points to the collision rectangles
        pos = this.frameOffset + 2 + (frameCount << 1);
        off = pos + ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
        // The rectangle records begin 2 bytes after the point that entry refers to.
        off += 2;

        // Value 2 in the entry's flag byte adds the first rectangle. If its record follows motion
        // (record flag 4 or 8), flag 8 is set so that advance refreshes it on every tick.
        if ((data[this.frameOffset + 0] & 2) != 0)
        {
            this.rectRecordOffset = off;
            this.flags |= 2;

            if ((data[off + 0] & 4) != 0 || (data[off + 0] & 8) != 0)
            {
                this.flags |= 8;
            }

            // A second rectangle follows the first one's 5 bytes; without a first, it starts at
            // the same offset.
            off += 5;
        }
        else
        {
            // Clears bits 2 and 8 together.
            this.flags &= -11;
        }

        if ((data[this.frameOffset + 0] & 4) != 0)
        {
            this.rect2RecordOffset = off;
            this.flags |= 4;

            if ((data[off + 0] & 4) != 0 || (data[off + 0] & 8) != 0)
            {
                this.flags |= 16;
            }

        }
        else
        {
            // Clears bits 4 and 16 together.
            this.flags &= -21;
        }
    }


    public final boolean setFrame(int index)
    {
        int seqOffset = 1 + (data[0] << 1);
        // Reselecting the same animation restarts it only when it does not loop; a looping one
        // keeps its place.
        if (frameOffset == seqOffset + (index << 2))
        {
            if ((data[frameOffset + 0] & 1) == 0) this.loadFrame(0);
        }
        else
        {
            frameOffset = seqOffset + (index << 2);
            this.loadFrame(0);
        }
        // Collision rectangles are always rebuilt here.
        this.updateTransform(true);

        // True when frame 0's marker equals tick 1.
        if ((frameDuration >> 16 & 255) == frameNumber) return true;

        return false;
    }


    public final void draw(Graphics g, int x, int y)
    {
        int tileCount;
        // With no tiles, the method returns before touching the bounds fields.
        if ((tileCount = data[headerOffset + 1] & 255) == 0)
        {
            return;
        }
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -1;
        maxY = -1;

        // Engine.offsetX and Engine.offsetY shift every sprite drawn this way.
        x += Engine.offsetX;
        y += Engine.offsetY;

        int tilePtr = tileRecordOffset;


        for (int i = 0; i < tileCount; i++)
        {
            // Tile records are 7 bytes: bank reference, rectangle-table reference, flags, dx, dy,
            // rectangle index and layer bit.
            if ((visibleMask & 1 << (data[tilePtr + 6] & 255)) != 0)
            {
                int bankIdx = data[tilePtr + 0] & 255;
                int bufferIdx = data[tilePtr + 1] & 255;
                // A reference byte n indexes data again, and data[n + 1] names the
                // Engine.resources slot that holds the ImageBank or the byte table.
                ImageBank bank = (ImageBank)Engine.resources[data[bankIdx + 1]];
                byte[] table = (byte[])Engine.resources[data[bufferIdx + 1]];
                // Source rectangles are 4 bytes each (x, y, width, height), stored halved like all
                // sizes here.
                int tableOff = ((data[tilePtr + 5] & 255) << 2);
                int srcX = (table[tableOff    ] & 255) << 1;
                int srcY = (table[tableOff + 1] & 255) << 1;
                int tileWidth = (table[tableOff + 2] & 255) << 1;
                int tileHeight = (table[tableOff + 3] & 255) << 1;

                int flipFlags = 0;

                // Tile flags 16 and 32 map to MIDP's TRANS_MIRROR (2) and TRANS_MIRROR_ROT180 (1).
                // After the XOR, a flipped tile on a flipped sprite draws unflipped, and 3 is
                // TRANS_ROT180.
                if ((data[tilePtr + 2] & 16) != 0) flipFlags = 0b10;
                if ((data[tilePtr + 2] & 32) != 0) flipFlags |= 0b01;
                flipFlags ^= transform;

                // Offsets are unsigned bytes with sign flags 1 and 2; flags 4 and 8 add the frame
                // motion.
                int dx = (data[tilePtr + 2] & 1) != 0 ? -(data[tilePtr + 3] & 255): (data[tilePtr + 3] & 255);
                int dy = (data[tilePtr + 2] & 2) != 0 ? -(data[tilePtr + 4] & 255): (data[tilePtr + 4] & 255);

                if ((data[tilePtr + 2] & 4) != 0) dx += offsetX;
                if ((data[tilePtr + 2] & 8) != 0) dy += offsetY;

                int X = 0;
                int Y = 0;

                int left = x;
                int top = y;

                // Mirroring places the tile on the other side of x: dx 4 and width 16 draw at x -
                // 20 instead of x + 4.
                if ((transform & 0b10) != 0) left = x - (dx + tileWidth);
                else left = x + dx;

                if ((transform & 0b01) != 0) top = y - (dy + tileHeight);
                else top = y + dy;


                // Anchor 20 is TOP | LEFT.
                g.drawRegion(bank.images[0], srcX, srcY, tileWidth, tileHeight, flipFlags, left, top, 20);

                int workW = tileWidth;
                int workH = tileHeight;


                // Flag 64 draws a horizontally mirrored copy beside the tile. The copy goes on the
                // right unless exactly one of the tile flip or the sprite transform is set, in
                // which case it goes on the left; the width counted in the bounds doubles.
                if ((data[tilePtr + 2] & 64) != 0)
                {
                    if ((transform & 0b10) != 0) X = (data[tilePtr + 2] & 16) != 0 ? tileWidth : -tileWidth;
                    else                  X = (data[tilePtr + 2] & 16) != 0 ? -tileWidth : tileWidth;
                    workW <<= 1;
                    g.drawRegion(bank.images[0], srcX, srcY, tileWidth, tileHeight, flipFlags ^ 0b10, left + X, top, 20);
                }

                // Flag 128 does the same vertically, with tile flag 32 and transform bit 0b01.
                if ((data[tilePtr + 2] & 128) != 0)
                {
                    if ((transform & 0b01) != 0) Y = (data[tilePtr + 2] & 32) != 0 ? tileHeight : -tileHeight;
                    else                         Y = (data[tilePtr + 2] & 32) != 0 ? -tileHeight : tileHeight;
                    workH <<= 1;
                    g.drawRegion(bank.images[0], srcX, srcY, tileWidth, tileHeight, flipFlags ^ 0b01, left, top + Y, 20);
                }

                // When both flags are set, a fourth, diagonal copy is drawn rotated 180 degrees.
                if ((data[tilePtr + 2] & 192) == 192)
                {
                    g.drawRegion(bank.images[0], srcX, srcY, tileWidth, tileHeight, flipFlags ^ 0b11, left + X, top + Y, 20);
                }

                // When a copy went left or up, the bounds start from that copy.
                if (X < 0) left += X;
                if (Y < 0) top  += Y;

                if (left                < minX) minX = left;
                if (top                 < minY) minY = top;
                if (left + workW > maxX) maxX = left + workW;
                if (top  + workH > maxY) maxY = top  + workH;
            }
            tilePtr += 7;
        }

        // From here on, maxX and maxY hold width and height: tiles spanning 10 to 42 leave minX 10
        // and maxX 32.
        maxX -= minX;
        maxY -= minY;
    }





    public final void advance()
    {
        byte[] sprData = this.data;
        int frameCount = sprData[this.frameOffset + 1] & 255;
        // Example: duration 0x03000000 keeps a frame for ticks 1 to 3, and the fourth call moves
        // on.
        int frameTicks = this.frameDuration >> 24 & 255;
        this.frameNumber++;
        if (this.frameNumber > frameTicks)
        {
            // On the last frame, a non-looping animation sets bit 1 and holds its final tick; a
            // looping one starts again at frame 0.
            if (this.sequenceIndex == frameCount - 1)
            {
                this.accumX = 0;
                this.accumY = 0;
                if ((sprData[this.frameOffset + 0] & 1) == 0)
                {
                    this.flags |= 1;
                    this.frameNumber = frameTicks;
                    return;
                }

                this.sequenceIndex = 0;

                int posOff = this.frameOffset + 2;

                this.headerOffset = this.frameOffset + ((sprData[posOff + 1] & 255) << 8) + (sprData[posOff] & 255);

                this.headerFlags = sprData[this.headerOffset + 0];

                this.tileRecordOffset = this.headerOffset + 4;

                this.pointRecordOffset = this.tileRecordOffset + (sprData[this.headerOffset + 1] & 255) * 7;

                this.vertexRecordOffset = this.pointRecordOffset + (sprData[this.headerOffset + 2] & 255) * 5;

                // frameDuration briefly holds the offset of the duration word, then either that
                // word or the default.
                this.frameDuration = this.vertexRecordOffset + (sprData[this.headerOffset + 3] & 255) * 3;

                if ((this.headerFlags & 2) != 0)
                {
                    this.frameDuration = (sprData[this.frameDuration] << 24) + (sprData[this.frameDuration + 1] << 16) + ((sprData[this.frameDuration + 2] & 255) << 8) + (sprData[this.frameDuration + 3] & 255);
                }
                else
                {
                    this.frameDuration = 16777216;
                }
            }
            else
            {
                this.sequenceIndex++;

                int posOff = this.frameOffset + 2 + (this.sequenceIndex << 1);

                this.headerOffset = this.frameOffset + ((sprData[posOff + 1] & 255) << 8) + (sprData[posOff] & 255);

                this.headerFlags = sprData[this.headerOffset + 0];

                this.tileRecordOffset = this.headerOffset + 4;

                this.pointRecordOffset = this.tileRecordOffset + (sprData[this.headerOffset + 1] & 255) * 7;

                this.vertexRecordOffset = this.pointRecordOffset + (sprData[this.headerOffset + 2] & 255) * 5;

                this.frameDuration = this.vertexRecordOffset + (sprData[this.headerOffset + 3] & 255) * 3;

                if ((this.headerFlags & 2) != 0)
                {
                    this.frameDuration = (sprData[this.frameDuration] << 24) + (sprData[this.frameDuration + 1] << 16) + ((sprData[this.frameDuration + 2] & 255) << 8) + (sprData[this.frameDuration + 3] & 255);
                }
                else
                {
                    this.frameDuration = 16777216;
                }
            }
            // Every frame change resets the tick and the per-frame motion, then rebuilds the
            // rectangles.
            this.frameNumber = 1;
            this.offsetY = 0;
            this.offsetX = 0;
            this.updateTransform(true);
            return;
        }
        // Otherwise this is a tick within the frame. The signed motion bytes add to offsetX and
        // offsetY raw, and to accumX and accumY mirrored by the transform: dx 3 under transform
        // 0b10 adds 3 to offsetX and -3 to accumX.
        if ((this.headerFlags & 2) != 0)
        {
            byte dx = (byte)(this.frameDuration >> 8);
            byte dy = (byte)(this.frameDuration      );
            this.offsetX += dx;
            this.offsetY += dy;
            this.accumX += ((transform & 0b10) != 0) ? -dx : dx;
            this.accumY += ((transform & 0b01) != 0) ? -dy : dy;
        }
        // Rectangles are rebuilt only when one of them follows motion (flag 8 or 16); the point
        // box and the offset are always refreshed.
        this.updateTransform((this.flags & 24) != 0);
    }




    public final void updateTransform(boolean flag)
    {
        // Without a selected animation (frameOffset -1), nothing is computed.
        if (this.frameOffset == ~0)
        {
            return;
        }
        byte[] data2 = this.data;

        if (flag)
        {
            // Pass 0 fills vertices 0 to 3 from the first rectangle and pass 1 fills 4 to 7 from
            // the second; a missing rectangle gives zeros.
            for (int i = 0; i < 2; i++)
            {
                int x = 0;
                int y = 0;
                boolean hasRect;
                int base;
                int rectOff;
                if (i == 0)
                {
                    hasRect = (this.flags & 2) != 0;
                    base = 0;
                    rectOff = this.rectRecordOffset;
                    if (hasRect)
                    {
                        int rectVal;
                        // Record flags 4 and 8 make the rectangle follow accumX and accumY.
                        if (((rectVal = data2[rectOff + 0]) & 4) != 0)
                        {
                            x = this.accumX;
                        }
                        if ((rectVal & 8) != 0)
                        {
                            y = this.accumY;
                        }
                    }
                }
                else
                {
                    hasRect = (this.flags & 4) != 0;
                    base = 4;
                    rectOff = this.rect2RecordOffset;
                    if (hasRect)
                    {
                        int rectVal;
                        if (((rectVal = data2[rectOff + 0]) & 4) != 0)
                        {
                            x = this.accumX;
                        }
                        if ((rectVal & 8) != 0)
                        {
                            y = this.accumY;
                        }
                    }
                }
                int dx;
                int dy;
                int w;
                int h;
                if (hasRect)
                {
                    int rectVal;
                    // Record bytes are flags, x, y, half width and half height. Example: flags 1,
                    // x 10, y 5, w 8, h 4 give -10, 5, 16 and 8, stored as -2560, 1280, 1536 and
                    // 3328.
                    dx = ((rectVal = data2[rectOff++]) & 1) != 0 ? -(data2[rectOff++] & 255) : (data2[rectOff++] & 255);
                    dx += x;
                    dy = (rectVal & 2) != 0 ? -(data2[rectOff++] & 255) : (data2[rectOff++] & 255);
                    dy += y;
                    w = ((data2[rectOff++] & 255) << 1);
                    h = ((data2[rectOff  ] & 255) << 1);
                }
                else
                {
                    h = 0;
                    w = 0;
                    dy = 0;
                    dx = 0;
                }

                vertices[base] = dx << 8;
                vertices[base + 1] = dy << 8;
                vertices[base + 2] = (dx + w) << 8;
                vertices[base + 3] = (dy + h) << 8;

                // Mirroring swaps and negates the edges so that left stays below right: in the
                // example, left becomes -1536 and right 2560.
                if ((this.transform & 0b10) != 0)
                {
                    int tmp = this.vertices[base + 2];
                    this.vertices[base + 2] = -this.vertices[base];
                    this.vertices[base] = -tmp;
                }

                if ((this.transform & 0b01) != 0)
                {
                    int tmp = this.vertices[base + 3];
                    this.vertices[base + 3] = -this.vertices[base + 1];
                    this.vertices[base + 1] = -tmp;
                }
            }
        }
        // Point 0 goes to vertices 8 to 11 and vertex 0 to 12 and 13, both already transformed.
        fillFrameTransform(0, this.vertices, 8);

        int packed = this.getOffsetPacked(0);
        // Unpacking sign-extends each half: packed 0xFFFD0005 gives x -3 and y 5, stored as -768
        // and 1280.
        vertices[12] = (packed >> 16) << 8;
        vertices[13] = (short)packed << 8;
    }


    public final boolean fillFrameTransform(int index, int[] dest, int destOff)
    {
        byte[] sprData = this.data;
        // Requires header flag 4 and an index below the point count; otherwise the four slots are
        // zeroed and false is returned.
        if ((sprData[this.headerOffset + 0] & 4) != 0 && index < (sprData[this.headerOffset + 2] & 255))
        {
            int pt = this.pointRecordOffset + index * 5;

            int fld;
            // Point flags 4 and 8 add the frame motion before the stored offset.
            int dx = ((fld = sprData[pt++]) & 4) != 0 ? this.offsetX : 0;
            int dy = (fld & 8) != 0 ? this.offsetY : 0;

            dest[destOff     ] = dx + ((fld & 1) != 0 ? -(sprData[pt++] & 255): (sprData[pt++] & 255));
            dest[destOff + 1] = dy + ((fld & 2) != 0 ? -(sprData[pt++] & 255): (sprData[pt++] & 255));

            // Right and bottom come from the unscaled left and top plus the doubled size; then all
            // four values shift into 8.8 fixed point.
            dest[destOff + 2] = dest[destOff    ] + ((sprData[pt++] & 255) << 1) << 8;
            dest[destOff + 3] = dest[destOff + 1] + ((sprData[pt  ] & 255) << 1) << 8;

            dest[destOff    ] <<= 8;
            dest[destOff + 1] <<= 8;

            // Same edge swap as in updateTransform, so the box stays ordered after mirroring.
            if ((this.transform & 0b10) != 0)
            {
                int tmp = dest[destOff + 2];

                dest[destOff + 2] = -dest[destOff    ];

                dest[destOff    ] = -tmp;
            }

            if ((this.transform & 0b01) != 0)
            {
                int tmp = dest[destOff + 3];

                dest[destOff + 3] = -dest[destOff + 1];

                dest[destOff + 1] = -tmp;
            }
            return true;
        }
        for (int i = destOff; i < destOff + 4; i++)
        {
            dest[i] = 0;
        }
        return false;
    }


    // Returns the offset as x in the high 16 bits and y in the low 16 bits
    public final int getOffsetPacked(int index)
    {
        byte[] sprData = this.data;
        // Requires header flag 8 and an index below the vertex count; otherwise the result is 0,
        // which unpacks to (0, 0).
        if ((sprData[this.headerOffset + 0] & 8) != 0 && index < (sprData[this.headerOffset + 3] & 255))
        {
            int pt = this.vertexRecordOffset + index * 3;

            int fld;
            int dx = ((fld = sprData[pt++]) & 4) != 0 ? this.offsetX : 0;
            int dy = (fld & 8) != 0 ? this.offsetY : 0;

            dx += (fld & 1) != 0 ? -(sprData[pt++] & 255): (sprData[pt++] & 255);
            dy += (fld & 2) != 0 ? -(sprData[pt  ] & 255): (sprData[pt  ] & 255);

            // Casting to short keeps each half within 16 bits, so y cannot spill into x when
            // packed.
            dx = (short)dx;
            dy = (short)dy;

            if ((this.transform & 0b10) != 0) dx = -dx;
            if ((this.transform & 0b01) != 0) dy = -dy;

            return (dx << 16) + (dy & '\uffff');
        }
        return 0;
    }

    public final void resetAll()
    {
        this.swayY = 0;
        this.swayX = 0;
        this.drawShiftY = 0;
        this.drawShiftX = 0;
        this.facing = 1;
        this.velocityY = 0;
        this.velocityX = 0;
        this.updateMode = 2;
        this.drawFlags = 1;
        this.stateFlags = 0;
        this.health = 0;
        this.pauseTimer = 0;
        this.collisionId = 0;
        // Mask 0xFFFF0000 keeps the upper flag bits and clears the low ones, including the stopped
        // and rectangle bits.
        this.reset(-1 & -1 << 16);
    }

    public static final void clearBlink(Sprite sprite)
    {
        sprite.drawFlags &= -5;
    }


    public static final void setStateBits(Sprite sprite, int mask, int value)
    {
        // Bits in mask are cleared first; value is then ORed in unmasked, so it can also set bits
        // outside mask.
        sprite.stateFlags = (sprite.stateFlags & ~(mask)) | value;
    }
}
