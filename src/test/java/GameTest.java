/*
 * Drives the whole MIDlet through GameRunner: each test restarts it, presses keys or moves actors
 * by hand, waits for frames or conditions, then checks the static game state. waitFor gives up
 * silently after about 30 seconds, so the assert after each wait is what catches a condition that
 * never came. All tests share the emulator's statics and the "save" record store, so each begins
 * with start or play to reach a known state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The jobs of the game, run by its own frame loop in the emulator.
 */
public class GameTest
{
    @Test
    public void startShowsTheFirstScreenWithItsTextAndRunsFrames() throws Exception
    {
        // true deletes the "save" store, so the first screen starts from no progress.
        GameRunner.start(true);
        assertEquals(0, GameCanvas.level);
        assertEquals("Play", Engine.getString(Game.menuTexts[0]));
        int frame = Engine.frameCount;
        GameRunner.frames(3);
        assertTrue(Engine.frameCount >= frame + 3);
        // One frame is drawn into an offscreen image of the screen's size, and pixel rows 32 to 51
        // are read back.
        Image screen = Image.createImage(176, 208);
        GameCanvas.instance.paint(screen.getGraphics());
        int[] row = new int[176 * 20];
        screen.getRGB(row, 0, 176, 0, 32, 176, 20);
        boolean title = false;
        for (int i = 0; i < row.length; i++)
        {
            // Alpha is masked off, so only an exact match of the RGB value counts.
            title |= (row[i] & 0xFFFFFF) == 0xFFFFA0;
        }
        assertTrue("the title is drawn", title);
    }

    @Test
    public void firstScreenKeysChooseAndPick() throws Exception
    {
        GameRunner.start(true);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, Game.cursor);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        // Down moves 0 to 1, up goes back to 0, and the second up wraps to 2.
        assertEquals("up from the first choice wraps to the last", 2, Game.cursor);
        assertEquals("http://localhost/", Game.appDescriptor);
        // With the cursor on the last choice, fire ends the MIDlet.
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> GameCanvas.finished);
        assertNull("quit ends the MIDlet", GameCanvas.instance);
        // false keeps the store, and fire on the fresh first screen picks play.
        GameRunner.start(false);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> GameCanvas.level == 23);
        assertEquals("play opens the map", 23, GameCanvas.level);
        // saveData[4] holds the current map, as the door checks below show.
        assertEquals(4, GameEngine.saveData[4]);
    }

    @Test
    public void playerWalksStopsAtWallsAndGoesThroughDoors() throws Exception
    {
        Actor player = GameRunner.play();
        // The wait ends once the player is above pixel 12 and has stopped, so the wall is what
        // stopped it.
        GameRunner.hold(GameRunner.UP, () -> player.posY >> 8 < 12 && player.velocityY == 0);
        assertEquals("the top wall stops the player", 8, player.posY >> 8);
        assertEquals("it faces up", 0, player.facing);
        GameRunner.hold(GameRunner.DOWN, () -> player.posY >> 8 >= 132);
        assertTrue(player.posY >> 8 >= 132);
        int y = player.posY >> 8;
        GameRunner.hold(GameRunner.RIGHT, () -> GameEngine.saveData[4] == 5);
        assertEquals("the east door leads to map 5", 5, GameEngine.saveData[4]);
        assertEquals(21, player.posX >> 8);
        assertTrue("the place along the door is kept", Math.abs((player.posY >> 8) - y) < 8);
        GameRunner.frames(2);
        // The companion must be within 16 pixels of the player on x, in the same pixels << 8
        // units.
        assertEquals("companions come along", player.posX, GameEngine.spriteObjects[1].posX, 16 << 8);
        GameRunner.hold(GameRunner.LEFT, () -> GameEngine.saveData[4] == 4);
        assertEquals("the door back returns beside the first door", 219, player.posX >> 8, 4);
    }

    @Test
    public void blowsKillCreaturesAndCreaturesHurtThePlayerToDeath() throws Exception
    {
        Actor player = GameRunner.play();
        Actor wanderer = GameRunner.find(0, 3);
        // At most six blows are tried, stopping as soon as bit 0x10000 of drawFlags marks the
        // wanderer dead.
        for (int i = 0; i < 6 && (wanderer.drawFlags & 0x10000) == 0; i++)
        {
            GameRunner.faceFromLeft(player, wanderer);
            GameRunner.press(GameRunner.ACT);
            GameRunner.frames(5);
        }
        assertEquals("three blows kill it", 0, wanderer.health);
        // The kill may raise a message first; it is closed before waiting for the creature to
        // leave.
        GameRunner.waitFor(() -> (wanderer.drawFlags & 8) == 0 || (GameEngine.menuFlags & 1) != 0);
        GameRunner.press(GameRunner.ACT);
        GameRunner.waitFor(() -> (wanderer.drawFlags & 8) == 0);
        assertEquals("the dead creature leaves", 0, wanderer.drawFlags & 8);

        Actor chaser = GameRunner.find(0, 4);
        // Health is set to 2, and while any is left the player is put on the chaser each frame
        // until the map is left.
        GameEngine.saveData[2] = 2;
        for (int i = 0; i < 100 && GameCanvas.level == 23; i++)
        {
            if (GameEngine.saveData[2] > 0)
            {
                player.posX = chaser.posX;
                player.posY = chaser.posY;
            }
            GameRunner.frames(1);
        }
        assertEquals("the player's death returns to the first screen", 0, GameCanvas.level);
        // After the death, health is back at fullHealth.
        assertEquals(GameEngine.fullHealth(), GameEngine.saveData[2]);
    }

    @Test
    public void actingBesideAnItemCarriesItThenKeepsIt() throws Exception
    {
        Actor player = GameRunner.play();
        Actor key = GameRunner.find(1, 2);
        GameRunner.act(player, key, false);
        // While the key is held up, interactIndex holds its priority; closing the message sets it
        // back to -1.
        assertEquals("the key is held up", key.priority, player.interactIndex);
        GameRunner.waitFor(() -> (GameEngine.menuFlags & 1) != 0);
        assertEquals(2, GameEngine.saveData[26]);
        assertEquals(1, GameEngine.saveData[30 + 2]);
        assertEquals(22, GameEngine.messageText);
        GameRunner.press(GameRunner.ACT);
        assertEquals(-1, player.interactIndex);
        assertEquals("the key is gone from the map", 0, key.drawFlags & 8);
        // The key's slot bit in the 1-bit array at byte 54 of saveData is cleared, so it does not
        // come back.
        assertFalse(ScreenUtil.isBlocked(GameEngine.saveData, key.slotIndex, 0, 1, 54));
    }

    @Test
    public void hiddenGamePausesAndATouchResumesIt() throws Exception
    {
        Actor player = GameRunner.play();
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.paused);
        GameCanvas.instance.showNotify();
        assertFalse(GameCanvas.paused);
        // After showNotify the overlay flag is set, and key presses do not move the player until a
        // touch clears it.
        assertTrue("the touch overlay shows", (GameCanvas.flags & 2097152) != 0);
        int x = player.posX;
        GameCanvas.instance.keyPressed(GameRunner.RIGHT);
        GameRunner.frames(5);
        assertEquals("nothing moves under the overlay", x, player.posX);
        GameCanvas.instance.pointerPressed(80, 100);
        GameRunner.frames(5);
        GameCanvas.instance.keyReleased(GameRunner.RIGHT);
        assertEquals(0, GameCanvas.flags & 2097152);
        assertFalse(Engine.pointerPressed);
        // RIGHT stays pressed through the touch, so the player moves once the overlay is gone.
        assertTrue("play goes on", player.posX > x);
    }

    @Test
    public void quitWritesTheProgressThatTheNextStartReads() throws Exception
    {
        Actor player = GameRunner.play();
        GameRunner.act(player, GameRunner.find(1, 2), true);
        GameEngine.saveData[2] = 5;
        // Unlike GameRunner.start, which also sets 256 and waits for the MIDlet to end, this sets
        // only flag 2 with stage 0 and waits for the first screen.
        GameCanvas.stage = 0;
        GameCanvas.flags |= 2;
        GameRunner.waitFor(() -> GameCanvas.level == 0);
        // The store is kept, so the carried key and the health of 5 must come back from it.
        GameRunner.start(false);
        assertEquals(2, GameEngine.saveData[26]);
        assertEquals(5, GameEngine.saveData[2]);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> GameCanvas.level == 23);
        assertNull("the taken key is not there again", GameRunner.find(1, 2));
        assertNotNull(GameRunner.find(1, 7));
    }
}
