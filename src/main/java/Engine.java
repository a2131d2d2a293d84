import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The platform layer: screen size, resources, the text tables and the held keys. Every resource
 * is a text file "/ID.txt" in the jar.
 */
final class Engine
{
    static int screenWidth;
    static int screenHeight;
    static int bufferWidth;
    static int bufferHeight;
    static int frameCount;
    static int offsetX;
    static int offsetY;
    static boolean pointerPressed;
    static int pointerX;
    static int pointerY;
    static char[] charTable;
    static int[] intTable;
    static Object[] resources;
    static Font font;
    // The first screen's menu box: left edge, top and width.
    static int regionX;
    static int regionY;
    static int regionWidth;
    // Keys let go before any frame saw them held.
    static int releasedKeys;

    /**
     * Sets the drawing buffer; when centred, the buffer sits in the middle of the screen.
     */
    static final void setScreenSize(int w, int h, boolean centred)
    {
        bufferWidth = w;
        bufferHeight = h;
        if (centred)
        {
            // The shift applies to the difference: a 240-wide screen and a 176-wide buffer give
            // 32. Without centring, the old offsets stay.
            offsetX = screenWidth - w >> 1;
            offsetY = screenHeight - h >> 1;
        }
    }

    /**
     * Picks the text font; the mode is the font style (1 bold).
     */
    static final void setMode(int style)
    {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    /**
     * Sets the menu box of the first screen; its width is stored halved, as sprite sizes are.
     */
    static final void setRegion(int x, int y, int halfWidth)
    {
        regionX = x;
        regionY = y;
        // A width of 120 is stored as 60.
        regionWidth = halfWidth >> 1;
    }

    /**
     * Loads the resource list: pairs of kind and id, kind 0 an image "/ID.png" as an ImageBank,
     * kind 1 a byte table (the 4-byte tile rectangles of a sprite sheet).
     */
    static final void setTheme(int id)
    {
        int[] list = loadTable(id);
        // An odd last entry of the list is ignored.
        resources = new Object[list.length >> 1];
        for (int i = 0; i < resources.length; i++)
        {
            int ref = list[(i << 1) + 1];
            if (list[i << 1] == 0)
            {
                ImageBank bank = new ImageBank(1);
                try
                {
                    bank.images[0] = Image.createImage("/" + ref + ".png");
                }
                catch (IOException e)
                {
                    throw new RuntimeException("image " + ref);
                }
                resources[i] = bank;
            }
            else
            {
                resources[i] = toBytes(loadTable(ref));
            }
        }
    }

    static final byte[] readResource(String name)
    {
        try
        {
            InputStream in = Engine.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // A missing resource gives a null stream, which ends in the catch with the other
            // failures.
            while ((n = in.read(chunk)) > 0)
            {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new RuntimeException("resource " + name);
        }
    }

    /**
     * Reads table ID: whole numbers (decimal or 0x hex) apart by white space; '#' starts a
     * comment that runs to the end of its line.
     */
    static final int[] loadTable(int id)
    {
        byte[] text = readResource("/" + id + ".txt");
        // A number takes at least one byte and one separator, so text of n bytes holds at most n /
        // 2 + 1 of them: "1 2 3" has 5 bytes, 3 slots, 3 numbers.
        int[] values = new int[text.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == '#')
            {
                while (i < text.length && text[i] != '\n')
                {
                    i++;
                }
            }
            else if (text[i] > ' ')
            {
                int start = i;
                // Bytes are signed, so every byte above 127 is negative and ends a token just as a
                // space does; numbers must be plain ASCII.
                while (i < text.length && text[i] > ' ')
                {
                    i++;
                }
                String token = new String(text, start, i - start);
                // Hex goes through long so that eight digits with the top bit set wrap:
                // "0x80000000" gives Integer.MIN_VALUE. Decimal must fit an int and may carry a
                // minus sign.
                values[count++] = token.startsWith("0x") ? (int)Long.parseLong(token.substring(2), 16) : Integer.parseInt(token);
            }
        }
        int[] table = new int[count];
        System.arraycopy(values, 0, table, 0, count);
        return table;
    }

    static final byte[] toBytes(int[] values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // Only the low 8 bits are kept: 255 becomes -1, 256 becomes 0.
            bytes[i] = (byte)values[i];
        }
        return bytes;
    }

    /**
     * Loads text block ID: lines "N text" in UTF-8, '|' breaking a string into lines. String N
     * runs from intTable[N] to intTable[N + 1] in charTable; numbers that no line gives are empty.
     */
    static final void loadBlock(int id)
    {
        String text;
        try
        {
            text = new String(readResource("/" + id + ".txt"), "UTF-8");
        }
        catch (Exception e)
        {
            throw new RuntimeException("text " + id);
        }
        int last = 0;
        // Numbers 0 to 1023 only; a larger one throws.
        String[] strings = new String[1024];
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            int space = text.indexOf(' ', start);
            // A line whose first word is empty, or with no space before its end, is skipped; trim
            // drops a trailing carriage return.
            if (space > start && space < end)
            {
                int n = Integer.parseInt(text.substring(start, space));
                strings[n] = text.substring(space + 1, end).trim();
                last = Math.max(last, n);
            }
            start = end + 1;
        }
        StringBuffer all = new StringBuffer();
        // One more start than strings, so getString(last) can read its end. Strings 0 and 2 alone,
        // of lengths a and c, give starts 0, a, a, a + c.
        intTable = new int[last + 2];
        for (int n = 0; n <= last; n++)
        {
            intTable[n] = all.length();
            if (strings[n] != null)
            {
                all.append(strings[n]);
            }
        }
        intTable[last + 1] = all.length();
        charTable = new char[all.length()];
        all.getChars(0, charTable.length, charTable, 0);
    }

    static final void setPalette(char[] chars, int[] starts)
    {
        charTable = chars;
        intTable = starts;
    }

    static final String getString(int text)
    {
        return new String(charTable, intTable[text], intTable[text + 1] - intTable[text]);
    }

    /**
     * Draws string TEXT at x, y in colour (red, green, blue). Anchor bits 0 and 1 both set centre
     * it across x, bit 1 alone puts its right edge at x; bits 2 and 3 do the same down the
     * screen.
     */
    static final void drawScreen(Graphics g, int text, int x, int y, int anchor, int red, int green, int blue)
    {
        String s = getString(text);
        int lines = 1;
        for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1))
        {
            lines++;
        }
        int h = font.getHeight();
        if ((anchor & 12) == 12)
        {
            // Half the whole height, as (h * lines) >> 1: three lines of a 12-pixel font move up
            // 18.
            y -= h * lines >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            y -= h * lines;
        }
        g.setFont(font);
        g.setColor(red, green, blue);
        while (lines-- > 0)
        {
            int cut = s.indexOf('|');
            String line = cut < 0 ? s : s.substring(0, cut);
            // With no '|' left this is the last line, and substring(0) keeps it whole.
            s = s.substring(cut + 1);
            int w = font.stringWidth(line);
            int left = (anchor & 3) == 3 ? x - (w >> 1) : ((anchor & 2) != 0 ? x - w : x);
            // The buffer offset places the text inside the buffer, wherever it sits on the screen.
            g.drawString(line, left + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            y += h;
        }
    }

    /**
     * Keeps the held game keys: single-bit keys are held in keyBits; every press is the last key
     * and restarts the hold timer, which counts the frames that saw keys held.
     */
    static final void handleKey(int key, boolean pressed)
    {
        if (pressed)
        {
            ScreenUtil.lastKey = key;
            ScreenUtil.holdTimer = 0;
        }
        if ((key & (key - 1)) != 0)
        {
            return;
        }
        if (pressed)
        {
            ScreenUtil.keyBits |= key;
        }
        else if (ScreenUtil.holdTimer > 0)
        {
            // A frame has already seen it held, so it is let go at once.
            ScreenUtil.keyBits &= ~key;
        }
        else
        {
            // A tap shorter than a frame is let go after the next frame has seen it.
            releasedKeys |= key;
        }
    }

    static final void consumePointer()
    {
        pointerPressed = false;
        pointerX = 0;
        pointerY = 0;
    }

    static final void resetInput()
    {
        ScreenUtil.keyBits = 0;
        ScreenUtil.lastKey = 0;
        ScreenUtil.holdTimer = 0;
        consumePointer();
    }

    static final void resetBuffer()
    {
        bufferWidth = 0;
        bufferHeight = 0;
        offsetX = 0;
        offsetY = 0;
    }

    static final void resetCache()
    {
        resources = null;
    }

    static final void resetState()
    {
        font = null;
        charTable = null;
        intTable = null;
    }
}
