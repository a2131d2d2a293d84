import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's states: the first screen (the level path) and the main game, the resources they
 * share and the saved progress.
 */
final class Game
{
    // Option bits, saved with the progress; bit 0 picks the pause mark over the touch overlay.
    static int saveDefaultA;
    static String appDescriptor;
    // The first screen's choices (texts) and the one under the cursor.
    static int[] menuTexts;
    static int cursor;
    static boolean drawn;

    static final void initMenu()
    {
        menuTexts = new int[] {2, 3, 4};
        appDescriptor = GameCanvas.midlet.getAppProperty("MIDlet-Info-URL");
    }

    static final void destroyMenu()
    {
        menuTexts = null;
    }

    static final void loadResources()
    {
        GameEngine.loadTables();
    }

    static final void freeResources()
    {
        GameEngine.spriteObjects = null;
        GameEngine.spriteFrames = null;
        GameEngine.imageHolders = null;
        GameEngine.tiles = null;
    }

    /**
     * Drops the held keys and any touch, so that nothing walks on by itself after a pause and
     * only a new touch takes the overlay away.
     */
    static final void resetLevelState()
    {
        ScreenUtil.keyBits = 0;
        ScreenUtil.lastKey = 0;
        GameEngine.heading = 0;
        Engine.consumePointer();
    }

    static final void loadLevelState()
    {
        cursor = 0;
        drawn = false;
        ScreenUtil.lastKey = 0;
    }

    /**
     * Up and down move the cursor; fire picks: play (the main game, level 23), the game's page
     * then quit, or quit. True when nothing changed since the last paint.
     */
    static final boolean updateLevel()
    {
        int key = ScreenUtil.lastKey;
        ScreenUtil.lastKey = 0;
        if (key == 2 || key == 4)
        {
            // Adding length - 1 steps back with wrap: from 0 with three choices, up goes to 2.
            cursor = (cursor + (key == 2 ? menuTexts.length - 1 : 1)) % menuTexts.length;
        }
        else if (key == 1)
        {
            if (cursor == 0)
            {
                GameCanvas.stage = 23;
                GameCanvas.flags |= 2;
            }
            else
            {
                // Both choices quit; cursor 1 adds bit 16777216 to what cursor 2 sets.
                GameCanvas.flags |= cursor == 1 ? 2 | 256 | 16777216 : 2 | 256;
            }
        }
        // The first call after loadLevelState never reports idle, so the screen is painted at
        // least once.
        boolean idle = key == 0 && drawn;
        drawn = true;
        return idle;
    }

    static final void paintSprites(Graphics g)
    {
        g.setColor(0x103020);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        Engine.drawScreen(g, 1, Engine.bufferWidth >> 1, 40, 3, 255, 255, 160);
        // Centres the box in the buffer, then shifts it by regionX: a 176 buffer and a 60 box give
        // 58 + regionX.
        int left = Engine.regionX + (Engine.bufferWidth - Engine.regionWidth >> 1);
        for (int i = 0; i < menuTexts.length; i++)
        {
            // Rows 22 apart with 18-pixel boxes leave a 4-pixel gap.
            int top = Engine.regionY + i * 22;
            g.setColor(i == cursor ? 0x40A060 : 0x205030);
            g.fillRect(left, top, Engine.regionWidth, 18);
            Engine.drawScreen(g, menuTexts[i], Engine.bufferWidth >> 1, top + 3, 3, 255, 255, 255);
        }
        // Anchor 11 centres across and puts the bottom edge 4 pixels above the buffer's foot.
        Engine.drawScreen(g, 5, Engine.bufferWidth >> 1, Engine.bufferHeight - 4, 11, 160, 200, 160);
    }

    static final void endLevel()
    {
        writeSave();
    }

    static final void startGame()
    {
        GameEngine.flagsWord = 0;
        GameEngine.menuFlags = 0;
        GameEngine.nextState = 0;
        // -1 marks no pending action for processEvents.
        GameEngine.pendingAction = -1;
        GameEngine.loadMap();
    }

    static final boolean updateGame()
    {
        return GameEngine.update();
    }

    static final void paintMain(Graphics g)
    {
        GameEngine.paint(g);
    }

    static final void endGame()
    {
        writeSave();
    }

    static final boolean processEvents()
    {
        return GameEngine.processEvents();
    }

    static final void launchUrl(MIDlet midlet, String url)
    {
        try
        {
            midlet.platformRequest(url);
        }
        catch (ConnectionNotFoundException e)
        {
        }
    }

    /**
     * Reads the progress and the option bits from the record store; a first run starts anew.
     */
    static final void loadSaveData()
    {
        // Defaults first, so a missing store, an empty one or a read error leaves a new game.
        GameEngine.newSave();
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, GameEngine.saveData, 0, GameEngine.SAVE_SIZE);
                // The record is SAVE_SIZE progress bytes then one byte of option bits; only 8
                // option bits survive a save.
                saveDefaultA = record[GameEngine.SAVE_SIZE];
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    static final void writeSave()
    {
        // Nothing is written after unloadSaveData.
        if (GameEngine.saveData == null)
        {
            return;
        }
        byte[] record = new byte[GameEngine.SAVE_SIZE + 1];
        System.arraycopy(GameEngine.saveData, 0, record, 0, GameEngine.SAVE_SIZE);
        record[GameEngine.SAVE_SIZE] = (byte)saveDefaultA;
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Only record 1 is used; the first save adds it.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    static final void unloadSaveData()
    {
        GameEngine.saveData = null;
    }
}
