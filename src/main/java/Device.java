import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The phone layer: the canvas, the key table and the audio player.
 */
final class Device
{
    static Canvas canvas;
    static int width;
    static int height;
    // Pairs of phone key code and game key, from the key table resource.
    static int[] keyTable;
    static Player player;

    static final void initDisplay(MIDlet midlet, int w, int h, int columns, int rows, int depth)
    {
        Device.width = w;
        Device.height = h;
    }

    static final void setTable(int[] keys, Object unusedA, Object unusedB)
    {
        Device.keyTable = keys;
    }

    /**
     * Returns the game key for a phone key code, or 0 when the key table does not name it.
     */
    static final int mapKey(Canvas c, int keyCode)
    {
        // Entries come in pairs, so i steps by two; the first pair with a matching code wins, and
        // an odd last entry is never read as a code.
        for (int i = 0; i < keyTable.length; i += 2)
        {
            if (keyTable[i] == keyCode)
            {
                return keyTable[i + 1];
            }
        }
        return 0;
    }

    static final void repaintCanvas(Canvas c)
    {
        c.repaint(0, 0, Device.width, Device.height);
        // Blocks until the paint is done, so the frame is on screen before the caller goes on.
        c.serviceRepaints();
    }

    static final boolean isAudioBusy()
    {
        // Only a started player counts as busy; a stopped or prefetched one does not.
        return player != null && player.getState() == Player.STARTED;
    }

    static final void releaseAudio()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
