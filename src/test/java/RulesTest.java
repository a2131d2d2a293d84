/*
 * Checks the lower rules the game jobs depend on: ScreenUtil's bit arrays, collision grid and
 * entry lookup, Engine's key handling, tables and texts, and GameEngine's actions and one-time
 * messages. All tests share one game started for the class, with the loop paused, so each call's
 * result comes only from the test's own steps. Several tests undo what they change (input state,
 * menuFlags, stamped cells, the player's drawFlags) so the shared state stays usable.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: bit arrays, the collision grid, entries, keys, tables and
 * texts, the action states and the messages shown once.
 */
public class RulesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameRunner.play();
        // The loop sleeps, so that these rules are tried alone.
        GameCanvas.paused = true;
    }

    @AfterClass
    public static void resume()
    {
        // The paused flag is static, so it is cleared for any later class in the same run.
        GameCanvas.paused = false;
    }

    @Test
    public void bitArraysKeepEachValueApart()
    {
        byte[] a = new byte[8];
        // Value 9 of 1 bit is bit 9 from byte 2, which is byte 3, bit 1, so a[3] becomes 2.
        ScreenUtil.fillRange(a, 9, 1, 1, 2);
        assertEquals(2, a[3]);
        assertTrue(ScreenUtil.isBlocked(a, 9, 0, 1, 2));
        assertFalse(ScreenUtil.isBlocked(a, 8, 0, 1, 2));
        // Value 3 of 2 bits takes bits 6 and 7 of a[0]; value 4 takes bits 0 and 1 of a[1].
        ScreenUtil.fillRange(a, 3, 2, 2, 0);
        ScreenUtil.fillRange(a, 4, 3, 2, 0);
        assertFalse(ScreenUtil.isBlocked(a, 3, 2, 2, 0));
        // Rewriting value 3 sets or clears each of its two bits, so value 4 in the next byte keeps
        // its 3.
        ScreenUtil.fillRange(a, 3, 1, 2, 0);
        assertFalse("the neighbour is untouched", ScreenUtil.isBlocked(a, 4, 3, 2, 0));
        assertFalse(ScreenUtil.isBlocked(a, 3, 1, 2, 0));
    }

    @Test
    public void collisionGridBlocksEdgesWallsAndStampedBoxes()
    {
        // Pixel -1 has a negative x, so cellType answers 1 without reading the grid.
        assertEquals("outside the map is solid", 1, ScreenUtil.cellType(0, -256, 3 << 8));
        int x = 9 << 8, y = 9 << 8;
        // 9 is bits 0 and 3: solid above and to the left.
        assertEquals("beside the left and top walls", 9, ScreenUtil.cellMask(0, x, y, false) & 15);
        // The box spans pixels 12 to 17 across and 6 to 11 down, the right neighbour's cell, which
        // adds bit 1 for 11.
        ScreenUtil.stampRect(0, 12 << 8, 6 << 8, 18 << 8, 12 << 8, (byte)1);
        assertEquals("a stamped box blocks", 11, ScreenUtil.cellMask(0, x, y, false));
        ScreenUtil.stampRect(0, 6 << 8, 12 << 8, 12 << 8, 18 << 8, (byte)1);
        // Stamping the cell below makes all four bits solid, so 15 gains 0x10000.
        assertEquals("hemmed in", 0x1000F, ScreenUtil.cellMask(0, x, y, false));
        // Stamping 0 over both boxes clears only their solid bits and keeps their hit types,
        // leaving the walls' 9.
        ScreenUtil.stampRect(0, 6 << 8, 6 << 8, 18 << 8, 18 << 8, (byte)0);
        assertEquals(9, ScreenUtil.cellMask(0, x, y, false));
        // cellX rounds 7 down to its cell's start and adds half a cell, so a result of 9 fits
        // 6-pixel cells: 7 / 6 * 6 + 3.
        assertEquals("a cell's centre", (9 << 8), ScreenUtil.cellX(0, (7 << 8) + 5));
    }

    @Test
    public void entriesAreDoorsAndMessagesForThePlayerOnly()
    {
        int door = 236 << 8, row = 130 << 8;
        // The point has no hit type, and non-players skip the entries, so nothing is touched.
        assertEquals(0, ScreenUtil.traceHit(door, row, door, row, false));
        assertEquals(1, ScreenUtil.traceHit(door, row, door, row, true));
        // Entry 2's header 0x4210 has kind 0x4000 and bit 0x1000 clear, so traceHit takes it as a
        // door.
        assertEquals("a door's header and index", 2 << 16 | 0x4210, ScreenUtil.hitData);
        assertEquals(-1, ScreenUtil.hitFlags);
        int arrival = 219 << 8;
        assertEquals("an arrival is no door", 0, ScreenUtil.traceHit(arrival, row, arrival, row, true));
        assertEquals(1, ScreenUtil.traceHit(40 << 8, 40 << 8, 40 << 8, 40 << 8, true));
        // The message header is masked with 0x1FFF, so 0x1000 is left of a header of 0x3000.
        assertEquals(0x1000, ScreenUtil.hitFlags);
        assertEquals(-1, ScreenUtil.hitData);
    }

    @Test
    public void keysHeldTappedAndCommandKeys()
    {
        Engine.resetInput();
        Engine.handleKey(2, true);
        Engine.handleKey(16, true);
        assertEquals(18, ScreenUtil.keyBits);
        // A hold timer of 1 is set before the release; with it the release clears bit 2 at once.
        ScreenUtil.holdTimer = 1;
        Engine.handleKey(2, false);
        assertEquals("a held key is let go at once", 16, ScreenUtil.keyBits);
        Engine.handleKey(524, true);
        assertEquals("a command key is only the last key", 16, ScreenUtil.keyBits);
        assertEquals(524, ScreenUtil.lastKey);
        Engine.handleKey(1, true);
        assertEquals("a press starts the hold timer again", 0, ScreenUtil.holdTimer);
        Engine.handleKey(1, false);
        // With the timer reset to 0, the release of key 1 keeps it in keyBits and records it in
        // releasedKeys.
        assertEquals("a tap no frame saw yet stays held", 17, ScreenUtil.keyBits);
        assertEquals(1, Engine.releasedKeys);
        assertEquals(0, Device.mapKey(GameCanvas.instance, 999));
        assertEquals(2048, Device.mapKey(GameCanvas.instance, '9'));
        // Input is cleared so the paused game starts with no key held when it resumes.
        Engine.resetInput();
        Engine.releasedKeys = 0;
    }

    @Test
    public void tablesAndTexts()
    {
        int[] keys = Engine.loadTable(292);
        assertEquals("comments are skipped, negatives read", -1, keys[0]);
        assertEquals(0x80000000, GameEngine.objectTypes[5 * 6]);
        assertEquals("", Engine.getString(6));
        assertEquals("Touch the screen|to go on", Engine.getString(0));
    }

    @Test
    public void actionStatesFollowWhatIsCarriedAndEquipped()
    {
        Actor player = GameEngine.spriteObjects[0];
        Actor door = new Actor(5);
        door.layer = 1;
        door.typeIndex = 3;
        // objectTypes has six ints a type, so this copies the first word of type 3.
        door.flags2 = GameEngine.objectTypes[3 * 6];
        GameEngine.saveData[30 + 2] = 0;
        // The outcome depends on saveData[32]: 0 gives 6 and 1 gives 10.
        assertEquals("locked without its key: read", 6, GameEngine.actionOn(player, door));
        GameEngine.saveData[30 + 2] = 1;
        assertEquals(10, GameEngine.actionOn(player, door));
        // With flags2 set to 0x10000, rideIndex decides: -1 gives 6 and 7 gives 13.
        door.flags2 = 0x10000;
        player.rideIndex = -1;
        assertEquals("breaks only with the equipped item", 6, GameEngine.actionOn(player, door));
        player.rideIndex = 7;
        assertEquals(13, GameEngine.actionOn(player, door));
        player.rideIndex = -1;
        assertEquals("companions take no action", 0, GameEngine.actionOn(GameEngine.spriteObjects[1], door));
    }

    @Test
    public void messagesFrom439AreShownOnce()
    {
        // Clears bit 5 of the 1-bit array at saveOffset so 444 starts unseen.
        ScreenUtil.fillRange(GameEngine.saveData, 5, 0, 1, GameEngine.saveOffset);
        GameEngine.menuFlags = 0;
        GameEngine.pendingAction = 444;
        assertTrue(GameEngine.processEvents());
        assertEquals(444, GameEngine.messageText);
        assertEquals(-2, GameEngine.findNextStage(2, 444));
        GameEngine.menuFlags = 0;
        GameEngine.pendingAction = 444;
        // The same text a second time, with menuFlags cleared again, is not shown.
        assertFalse(GameEngine.processEvents());
        GameEngine.pendingAction = 21;
        assertTrue("a sign's text comes every time", GameEngine.processEvents());
        GameEngine.menuFlags = 0;
    }

    @Test
    public void aBossOfType24KillsTheOtherCreaturesAndClearsTheirSlots()
    {
        Actor player = GameEngine.spriteObjects[0];
        int playerFlags = player.drawFlags;
        Actor slotless = GameRunner.find(0, 3);
        // Reloads the wanderer with -1 as the fifth state value, for the no-slot check below.
        slotless.loadState(new int[] {slotless.posX, slotless.posY, 0, 3, -1, 0});
        Actor chaser = GameRunner.find(0, 4);
        Actor boss = new Actor(5);
        boss.typeIndex = 24;
        boss.propFlags = 0x80000;
        boss.health = 1;
        // A byte of -1 has every bit set; with 1-bit values, index -1 falls on byte offset - 1,
        // bit 7, so a write for slot -1 would change this byte.
        GameEngine.saveData[GameEngine.saveOffsetB - 1] = -1;
        assertTrue(boss.onCollide(1, false, 0, 0, false));
        assertEquals("a creature with no slot clears no bit", -1, GameEngine.saveData[GameEngine.saveOffsetB - 1]);
        assertFalse(ScreenUtil.isBlocked(GameEngine.saveData, chaser.slotIndex, 0, 1, GameEngine.saveOffsetB));
        assertEquals("the others die too", 65536, slotless.drawFlags & 65536);
        // The boss's kill may touch the player too, so its flags are put back for the other tests.
        player.drawFlags = playerFlags;
    }
}
