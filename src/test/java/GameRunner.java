import javax.microedition.rms.RecordStore;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this class loader, and presses its keys.
 */
final class GameRunner
{
    /**
     * The negative codes are the canvas's arrow and fire codes; 53, 48 and 35 are the '5', '0' and
     * '#' keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, ACT = 53, EQUIP = 48, SKIP = 35;

    interface Condition
    {
        boolean holds();
    }

    /**
     * Starts the game anew: the running one quits, and with NEW_SAVE its progress is dropped.
     */
    static void start(boolean newSave) throws Exception
    {
        if (GameCanvas.instance != null)
        {
            // Asks the running game to quit, then waits until its canvas is gone, so two games
            // never run at once.
            GameCanvas.flags |= 2 | 256;
            waitFor(() -> GameCanvas.instance == null && GameCanvas.finished);
        }
        if (newSave)
        {
            try
            {
                // A missing store throws, and that is ignored because a fresh start needs none.
                RecordStore.deleteRecordStore("save");
            }
            catch (Exception e)
            {
            }
        }
        if (GameCanvas.midlet == null)
        {
            // The host is only booted once; later starts build MainApp directly.
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--usesystemclassloader", "MainApp"});
        }
        else
        {
            // The host would load the MIDlet's classes anew; here the one static that release()
            // leaves set is reset by hand.
            GameCanvas.paused = false;
            new MainApp();
        }
        int frame = Engine.frameCount;
        // More than two frames must pass so the first screen has run and drawn.
        waitFor(() -> GameCanvas.instance != null && Engine.frameCount > frame + 2);
    }

    /**
     * Starts anew and picks "play"; the opening scene is skipped and its messages closed.
     */
    static Actor play() throws Exception
    {
        start(true);
        press(FIRE);
        waitFor(() -> GameCanvas.level == 23);
        // Each pass closes one message or skips one scene; the loop stops at 20 passes or when
        // neither is showing.
        for (int i = 0; i < 20; i++)
        {
            if ((GameEngine.menuFlags & 1) != 0)
            {
                press(ACT);
            }
            else if ((GameEngine.spriteObjects[0].drawFlags & 0x20000000) != 0)
            {
                press(SKIP);
            }
            else
            {
                break;
            }
        }
        return GameEngine.spriteObjects[0];
    }

    static void press(int keyCode) throws Exception
    {
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(keyCode);
        // The key stays down for two frames so at least one frame sees it pressed.
        frames(2);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Holds a key until the condition holds or 30 seconds pass.
     */
    static void hold(int keyCode, Condition done) throws Exception
    {
        GameCanvas.instance.keyPressed(keyCode);
        waitFor(done);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    static void frames(int n) throws Exception
    {
        int frame = Engine.frameCount;
        // Also ends when the canvas goes away, so a quit does not wait out the full limit.
        waitFor(() -> Engine.frameCount >= frame + n || GameCanvas.instance == null);
    }

    static void waitFor(Condition done) throws Exception
    {
        // At most 3000 sleeps of 10 ms, about 30 seconds; on timeout it returns quietly, so
        // callers assert afterwards.
        for (int i = 0; i < 3000 && !done.holds(); i++)
        {
            Thread.sleep(10);
        }
    }

    /**
     * Puts the player just left of the actor, facing it.
     */
    static void faceFromLeft(Actor player, Actor other) throws Exception
    {
        // Ten pixels to the left; velocities are cleared so the next frame does not carry the
        // player off.
        player.posX = other.posX - (10 << 8);
        player.posY = other.posY;
        player.velocityX = 0;
        player.velocityY = 0;
        GameEngine.headingAngle = 0;
        frames(1);
    }

    /**
     * The player acts on the actor from its left; with a message, waits for it and closes it.
     */
    static void act(Actor player, Actor other, boolean closeMessage) throws Exception
    {
        faceFromLeft(player, other);
        press(ACT);
        if (closeMessage)
        {
            waitFor(() -> (GameEngine.menuFlags & 1) != 0);
            press(ACT);
        }
    }

    static Actor find(int layer, int type)
    {
        // The search starts at slot 3 and never looks at slots 0 to 2; only drawn actors count.
        for (int i = 3; i < GameEngine.activeSpriteCount; i++)
        {
            Actor a = GameEngine.spriteObjects[i];
            if (a.layer == layer && a.typeIndex == type && (a.drawFlags & 8) != 0)
            {
                return a;
            }
        }
        return null;
    }
}
