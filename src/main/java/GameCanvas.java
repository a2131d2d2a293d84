/*
 * Runs the game loop on its own thread and routes drawing, key presses, pointer taps, visibility
 * changes and media events to Engine, Device and Game. MainApp sets instance and then calls
 * initGame, which configures the screen, loads data and tables, selects level 0 and only then
 * starts the thread. Each normal pass of run updates and repaints at a pace of about 100 ms per
 * frame. A static bit field, flags, carries requests between the loop, paint and the event
 * callbacks. Levels below 23 use Game's level routines and the others its game routines. Shutdown
 * goes through stopGame, which waits for run to finish before ending the level and releasing
 * resources.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    static MainApp midlet;
    static GameCanvas instance;
    static Display display;
    /**
     * Set by run just before it ends; stopGame polls it.
     */
    static boolean finished;
    /**
     * While true, run idles in 500 ms sleeps and paint draws nothing.
     */
    static boolean paused;
    static boolean running;
    /**
     * Reset before each update; for levels from 23 it takes the update result, so a finished
     * update there is still repainted.
     */
    static boolean busy;
    /**
     * References to Engine's tables taken after block 465 loads; drawOverlay swaps them in.
     */
    static char[] charBuffer;
    static int[] intBuffer;
    static int level;
    /**
     * Level that run switches to when bit 2 of flags is set and bit 256 is clear.
     */
    static int stage;
    /**
     * Bit 2 ends the normal frame, and 256 then chooses exit over a level change; 8 blocks keys,
     * 0x200000 shows the overlay and 0x2000000 marks an overrun frame.
     */
    static int flags;
    boolean levelDone;
    boolean hasPending;
    boolean hiddenFlag;
    long elapsed;
    long state;
    long frameStart = 0;
    /**
     * Key code that both key handlers drop before mapping.
     */
    int ignoredKey = -10;

    public GameCanvas(MainApp midlet)
    {
        this.setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        GameCanvas.flags = 0;
    }

    static final void initGame()
    {
        // Requires instance to be set first, because the canvas is handed to Device and to the new
        // thread; running is set before the thread starts so that run does not exit at once.
        System.gc();
        Engine.screenWidth = 176;
        Engine.screenHeight = 208;
        Engine.setScreenSize(Engine.screenWidth, Engine.screenHeight, true);
        Device.initDisplay(GameCanvas.midlet, Engine.screenWidth, Engine.screenHeight, 6, 6, 1);
        Device.setTable(Engine.loadTable(292), null, null);
        Device.canvas = GameCanvas.instance;
        Game.loadSaveData();
        Engine.setMode(1);
        Engine.setRegion(0, 79, 328);
        GameCanvas.loadCharTables();
        GameCanvas.loadResources();
        GameCanvas.setLevel(0);
        GameCanvas.running = true;
        new Thread(GameCanvas.instance).start();
    }

    static final void release()
    {
        GameCanvas.flags |= 8;
        // Clears bits 0x200000 and 0x400000, the mask being their complement, after bit 8 has
        // blocked key input.
        GameCanvas.flags &= -6291457;

        Game.resetLevelState();
        GameCanvas.unloadResources();
        GameCanvas.clearCharTables();
        Device.releaseAudio();

        GameCanvas.paused = true;
        GameCanvas.instance = null;
        GameCanvas.display = null;
    }

    static final void stopGame()
    {
        // Wait for the game thread to leave its loop before tearing down
        GameCanvas.running = false;
        while (!GameCanvas.finished)
        {
            try
            {
                // Polls every 500 ms; an interrupt is ignored and the wait goes on.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (GameCanvas.level < 23)
        {
            Game.endLevel();
        }
        else
        {
            Game.endGame();
        }
        GameCanvas.release();
    }

    public final void run()
    {
        GameCanvas.finished = false;
        while (GameCanvas.running)
        {
            if (GameCanvas.paused)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                }
                continue;
            }
            // Bit 1 is set on each active pass; paint clears it after drawing, and so does a
            // finished level update that skips the repaint.
            flags |= 1;
            Engine.frameCount++;
            // Bit 2 clear means a normal frame; when it is set, the loop changes level or shuts
            // down further below.
            if ((GameCanvas.flags & 2) == 0)
            {
                GameCanvas.flags &= -33554433;
                frameStart = System.currentTimeMillis();
                hasPending = false;
                hiddenFlag = (GameCanvas.flags & 131072) != 0;
                if (hasPending && hiddenFlag || !hasPending)
                {
                    // checkState returns 1 while the overlay waits for a tap, so only a repaint
                    // happens; 0 or 2 run a full update.
                    state = GameCanvas.checkState();
                    if (state != 1)
                    {
                        GameCanvas.busy = false;
                        if (GameCanvas.level < 23)
                        {
                            levelDone = Game.updateLevel();
                        }
                        else
                        {
                            levelDone = GameCanvas.busy = Game.updateGame();
                        }
                        if (state == 2)
                        {
                            // A tap dismissed the overlay, and its bit 0x200000 is cleared only
                            // after this update has run.
                            GameCanvas.flags &= -2097153;
                        }
                        afterUpdate();
                        // A finished update below level 23 skips the repaint; from level 23, busy
                        // equals levelDone, so the screen is always repainted.
                        if (levelDone && !GameCanvas.busy)
                        {
                            GameCanvas.flags &= -2;
                        }
                        else
                        {
                            Device.repaintCanvas(GameCanvas.instance);
                        }
                    }
                    else
                    {
                        Device.repaintCanvas(GameCanvas.instance);
                    }
                }
                // Keep a frame time of 100 ms; mark the frame as late when it overran
                elapsed = System.currentTimeMillis() - frameStart;
                try
                {
                    if (elapsed < 100)
                    {
                        // Example: a frame that took 30 ms sleeps 70 ms; one that took 130 ms
                        // sleeps none and sets bit 0x2000000, which the next frame clears.
                        Thread.sleep(100 - elapsed);
                    }
                    else if (elapsed > 100)
                    {
                        GameCanvas.flags |= 33554432;
                    }
                }
                catch (InterruptedException e)
                {
                }
                continue;
            }
            // Bit 2 is consumed here so that the change happens once.
            GameCanvas.flags &= -3;
            if ((GameCanvas.flags & 256) == 0)
            {
                GameCanvas.setLevel(stage);
                GameCanvas.flags &= -2;
                continue;
            }
            // Bit 0x1000000 asks for Game.appDescriptor to be opened before exit; it is cleared
            // first so that it fires once.
            if ((GameCanvas.flags & 16777216) != 0)
            {
                GameCanvas.flags &= -16777217;
                Game.launchUrl(midlet, Game.appDescriptor);
            }

            // Exit path: stop the loop, write the save and release everything, then fall through
            // to set finished and destroy the MIDlet.
            GameCanvas.running = false;
            Game.writeSave();
            GameCanvas.release();
            break;
        }
        try
        {
            Thread.sleep(10);
        }
        catch (Exception e)
        {
        }
        GameCanvas.finished = true;
        midlet.notifyDestroyed();
    }

    private void afterUpdate()
    {
        // Garbage collection runs only when bit 0x100000 was set and Game.processEvents returned
        // false; the bit is cleared either way.
        boolean processed = Game.processEvents();
        if ((flags & 1048576) != 0 && !processed)
        {
            System.gc();
        }
        flags &= -1048577;
    }

    public final void paint(Graphics g)
    {
        if (!GameCanvas.paused)
        {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            // A return of 1 means the overlay was drawn and replaces the normal scene for this
            // paint.
            if (drawOverlay(g) == 0)
            {
                if (level < 23)
                {
                    Game.paintSprites(g);
                }
                else
                {
                    Game.paintMain(g);
                }
                // Bit 0x400000 is cleared only after a normal scene has been drawn.
                flags &= -4194305;
            }
            flags &= -2;
        }
    }
    public final void keyPressed(int keyCode)
    {
        if (keyCode == ignoredKey)
        {
            return;
        }
        // Bit 8, which release sets and setLevel clears, blocks key input.
        if ((flags & 0x8) != 0)
        {
            return;
        }
        int key = Device.mapKey(GameCanvas.instance, keyCode);
        Engine.handleKey(key, true);
    }
    public final void keyReleased(int keyCode)
    {
        if (keyCode == ignoredKey)
        {
            return;
        }
        if ((flags & 0x8) != 0)
        {
            return;
        }
        int key = Device.mapKey(GameCanvas.instance, keyCode);
        Engine.handleKey(key, false);
    }

    protected final void pointerPressed(int x, int y)
    {
        // The tap is only stored here; checkState consumes it on the loop thread.
        Engine.pointerX = x;
        Engine.pointerY = y;
        Engine.pointerPressed = true;
    }


    protected final void showNotify()
    {
        // Levels 0 to 4 ignore visibility changes.
        if (GameCanvas.level > 4)
        {
            GameCanvas.paused = false;
        }
    }

    protected final void hideNotify()
    {
        if (GameCanvas.level > 4)
        {
            GameCanvas.paused = true;
            // From level 6, or at level 5 when bit 0 of Game.saveDefaultA is clear, the overlay
            // bit is set so that resuming shows the overlay until a tap; otherwise bit 0x400000 is
            // set.
            if (GameCanvas.level > 5 || (Game.saveDefaultA & 1) == 0)
            {
                flags |= 2097152;
            }
            else
            {
                flags |= 4194304;
            }

            // Level state is reset only while the loop has not finished.
            if (!GameCanvas.finished)
            {
                Game.resetLevelState();
            }
        }
    }


    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event != "endOfMedia")
        {
            return;
        }
        onMediaEnd(false);
    }


    static final void onMediaEnd(boolean flag)
    {
        // Returns at once while Device reports audio busy; bit 262144 is set only when flag is
        // true, whatever the level.
        if (Device.isAudioBusy())
        {
            return;
        }
        if (GameCanvas.level < 23)
        {
            if (flag)
            {
                flags |= 262144;
            }
        }
        else
        {
            if (flag)
            {
                flags |= 262144;
            }

        }
    }

    static final void setLevel(int newLevel)
    {
        level = newLevel;
        // Clearing bit 8 re-enables the key input that release blocked.
        flags &= -9;
        if (level < 23)
        {
            Game.loadLevelState();

            // Bit 0x100000 is cleared on each level load below 23.
            flags &= -1048577;
        }
        else
        {
            Game.startGame();
        }
    }

    static final void loadResources()
    {
        Engine.resetInput();
        Engine.setTheme(117);
        Game.initMenu();
        Game.loadResources();

    }

    static final void unloadResources()
    {
        Game.freeResources();
        Game.destroyMenu();

        Engine.resetBuffer();
        Engine.resetCache();
        Engine.resetState();
        Game.unloadSaveData();
    }

    static final void loadCharTables()
    {
        // Keeps references to the tables that block 465 fills, for later use by drawOverlay.
        Engine.loadBlock(465);
        GameCanvas.charBuffer = Engine.charTable;
        GameCanvas.intBuffer = Engine.intTable;

    }

    static final void clearCharTables()
    {
        charBuffer = null;
        intBuffer = null;

    }

    static final int checkState()
    {
        // Without the overlay bit the result is 0. With it, a tap anywhere other than (0, 0) sets
        // bits 0x400000 and 0x40000 and returns 2; any other case returns 1, and a tap at (0, 0)
        // is discarded.
        if ((flags & 2097152) != 0)
        {
            if (Engine.pointerPressed)
            {
                Engine.pointerPressed = false;
                if (Engine.pointerX != 0 || Engine.pointerY != 0)
                {
                    flags |= 4456448;
                    Engine.consumePointer();
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    static final int drawOverlay(Graphics g)
    {
        if ((flags & 2097152) != 0)
        {
            // Fills the screen white, draws with the saved tables centred on the buffer, then
            // restores Engine's current tables so that the normal scene is not affected.
            g.setColor(16777215);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            char[] savedChars = Engine.charTable;
            int[] savedInts = Engine.intTable;
            Engine.setPalette(GameCanvas.charBuffer, GameCanvas.intBuffer);
            Engine.drawScreen(g, 0, Engine.bufferWidth >> 1, Engine.bufferHeight >> 1, 15, 0, 0, 0);
            Engine.setPalette(savedChars, savedInts);
            return 1;
        }
        return 0;
    }
}
