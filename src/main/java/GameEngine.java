import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of the main game: the tables, the map, the actors and the rules that join them.
 */
final class GameEngine
{
    // Table resources: creature types, stat rows, object types (ints and bytes), creature bytes,
    // path rows, animation rows, sprite data of each image, turn preferences, action states and
    // the group words.
    static int[] creatureTypes;
    static int[] statRows;
    static int[] objectTypes;
    static byte[] objectBytes;
    static byte[] creatureBytes;
    static short[] pathRows;
    static int[] animRows;
    static int[] spriteTables;
    static byte[] turnOrder;
    static int[] actionTable;
    static int[] groupWords;
    // The progress: 2 health, 4 map, 5 arrival entry, 7 kills, 19.. equipped, 26..29 carried,
    // 30.. owned, presence bits of objects from 54, event bits from saveOffset, presence bits of
    // creatures from saveOffsetB.
    static byte[] saveData;
    /**
     * With SAVE_SIZE 74: object presence bytes 54 to 61 (64 bits), event bytes 62 to 65 (32 bits),
     * creature presence bytes 66 to 73 (64 bits).
     */
    static int saveOffset = 62;
    static int saveOffsetB = 66;
    static final int SAVE_SIZE = 74;

    static int flagsWord;
    static int menuFlags;
    static int menuIndex;
    static int nextState;
    static int cmdFlags;
    static int focusSlot;
    static int selectedSlot;
    static int pendingAction = -1;
    static int pendingTarget;
    static int actionDelay;
    static int pathState;
    static int pathTarget;
    static int pathX;
    static int pathY;
    static int mapCursorX;
    static int heading;
    static int headingAngle;
    static boolean inCutScene;
    static boolean cameraMoving;
    static boolean invincible;
    static int clearColor;
    static int paintOffsetX;
    static int paintOffsetY;
    static int activeSpriteCount;
    static int[] spawnParams = new int[5];
    static DataBuffer[] spriteFrames;
    static ImageBank[] imageHolders;
    static Actor[] spriteObjects;
    static TileLayer tiles;
    // The actor whose turn it is, the frames of screen shake and of the cut-scene left, the
    // message shown (text, name) and the carried item under the choice cursor.
    static int current;
    static int shakeTimer;
    static int sceneTimer;
    static int messageText;
    static int messageName;
    static int choice;
    static int[] drawOrder;
    static int tapped;

    static final int ACTORS = 32;

    static final void loadTables()
    {
        creatureTypes = Engine.loadTable(301);
        statRows = Engine.loadTable(302);
        objectTypes = Engine.loadTable(303);
        objectBytes = Engine.toBytes(Engine.loadTable(304));
        creatureBytes = Engine.toBytes(Engine.loadTable(305));
        int[] rows = Engine.loadTable(306);
        pathRows = new short[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            pathRows[i] = (short)rows[i];
        }
        animRows = Engine.loadTable(307);
        spriteTables = Engine.loadTable(308);
        turnOrder = Engine.toBytes(Engine.loadTable(309));
        actionTable = Engine.loadTable(310);
        groupWords = new int[16];
        imageHolders = new ImageBank[3];
        // Resources 0 and 1 must be images, or the cast throws.
        imageHolders[0] = (ImageBank)Engine.resources[0];
        imageHolders[2] = (ImageBank)Engine.resources[1];
        // Two ints per image.
        spriteFrames = new DataBuffer[spriteTables.length >> 1];
        for (int img = 0; img < spriteFrames.length; img++)
        {
            spriteFrames[img] = ScreenUtil.makeFrame(spriteTables[img << 1], spriteTables[(img << 1) + 1], 3);
        }
        spriteObjects = new Actor[ACTORS];
        drawOrder = new int[ACTORS];
        for (int i = 0; i < ACTORS; i++)
        {
            spriteObjects[i] = new Actor(i);
        }
    }

    /**
     * The progress of a new game: full health, the first map and its entry, nothing carried or
     * equipped, every presence bit set.
     */
    static final void newSave()
    {
        saveData = new byte[SAVE_SIZE];
        saveData[2] = fullHealth();
        // Map 4 is the first; loadMap reads table 500 + map.
        saveData[4] = 4;
        for (int i = 19; i < 30; i++)
        {
            // -1 marks an empty slot, here 19 to 29.
            saveData[i] = -1;
        }
        for (int i = 54; i < SAVE_SIZE; i++)
        {
            // 54 to 61 and 66 to 73 become all ones, 62 to 65 zero: every actor present, no event
            // seen.
            saveData[i] = (byte)(i < saveOffset || i >= saveOffsetB ? -1 : 0);
        }
    }

    static final byte fullHealth()
    {
        return 12;
    }

    /**
     * Loads map saveData[4] (table 500 + map): columns, rows, cell size, the tile sheet's
     * resource, the number of tile kinds and the cell flags of each, the tile grid, the entries,
     * then the actors (x, y, layer, type, slot, group); the player and its companions come in at
     * the entry saveData[5].
     */
    static final void loadMap()
    {
        // Map 4 reads table 504.
        int[] map = Engine.loadTable(500 + saveData[4]);
        int cols = map[0];
        int rows = map[1];
        // Six header ints, then the cell flags of each tile kind, then the grid: with 10 kinds the
        // grid starts at 16, and kind t's flags are at 6 + t.
        int grid = 6 + map[5];
        tiles = new TileLayer(cols, rows, new ImageBank[] {(ImageBank)Engine.resources[map[4]]}, 0, map[2], map[3]);
        ScreenUtil.layerInfo[1] = cols;
        ScreenUtil.layerInfo[2] = rows;
        // Map size in pixels: 20 columns of 16 make 320.
        ScreenUtil.layerInfo[4] = cols * map[2];
        ScreenUtil.layerInfo[5] = rows * map[3];
        ScreenUtil.layerInfo[6] = map[2];
        ScreenUtil.layerInfo[7] = map[3];
        ScreenUtil.activeLayer = 0;
        ScreenUtil.cellFlags = new byte[cols * rows];
        for (int i = 0; i < cols * rows; i++)
        {
            tiles.tileMap[i] = (short)map[grid + i];
            ScreenUtil.cellFlags[i] = (byte)map[6 + map[grid + i]];
        }
        int at = grid + cols * rows;
        ScreenUtil.entryCount = map[at++];
        // Five ints per entry.
        ScreenUtil.entries = new int[ScreenUtil.entryCount * 5];
        System.arraycopy(map, at, ScreenUtil.entries, 0, ScreenUtil.entries.length);
        at += ScreenUtil.entries.length;
        // Every slot is emptied so no actor of the old map lingers, and data is cleared so each
        // actor's frames are bound anew.
        for (int i = 0; i < ACTORS; i++)
        {
            spriteObjects[i].die();
            spriteObjects[i].data = null;
        }
        // Slots 0 to 2 are the player and its companions; map actors follow from slot 3, so a map
        // brings at most 29.
        activeSpriteCount = 3;
        for (int i = 0; i < 3; i++)
        {
            spriteObjects[i].spawnAt(0, 0, 0, 0, i, -1);
            if (saveData[19 + i] != -1)
            {
                spriteObjects[i].assignTarget(saveData[19 + i]);
            }
        }
        pathState = 0;
        pathX = 0;
        pathTarget = -1;
        heading = 0;
        // (facing + 3) & 3, times 64: facing 0 gives 192 (up), 1 gives 0 (right), 2 gives 64, 3
        // gives 128.
        headingAngle = (spriteObjects[0].facing + 3 & 3) << 6;
        // Six ints per actor.
        for (int count = map[at++]; count > 0; count--, at += 6)
        {
            int slot = map[at + 4];
            // Layer 1 actors use the object presence bits from 54, the others the creature bits
            // from saveOffsetB; clearPresence picks the same base, and the two must agree.
            if (slot == -1 || ScreenUtil.isBlocked(saveData, slot, 0, 1, map[at + 2] == 1 ? 54 : saveOffsetB))
            {
                Actor a = spriteObjects[activeSpriteCount++];
                // Positions are kept in 1/256 pixel: 40 becomes 10240.
                a.spawnAt(map[at] << 8, map[at + 1] << 8, 0, map[at + 2], map[at + 3], slot);
                if (slot != -1)
                {
                    a.groupId = map[at + 5];
                }
            }
        }
        // Screen positions are set before the first paint.
        follow();
    }

    static final void bindFrames(int slot, DataBuffer frames)
    {
        Actor a = spriteObjects[slot];
        a.data = (byte[])ScreenUtil.decodeFrame(frames);
        if (slot < 3)
        {
            // One bit per slot: 0x100000 for slot 0, 0x400000 for slot 2.
            a.drawFlags |= 0x100000 << slot;
        }
    }

    /**
     * One frame of the world: every live actor thinks, animates and moves, then the view follows
     * the player. While a message shows, only a key press (which closes it) is taken.
     */
    static final boolean update()
    {
        // Counting before the clear means a key held into this frame is seen as held, and its
        // release then clears it at once.
        if (ScreenUtil.keyBits != 0)
        {
            ScreenUtil.holdTimer++;
        }
        // Taps let go before a frame saw them are let go one frame late.
        ScreenUtil.keyBits &= ~tapped;
        // Taken only after the clear above, so a tap that was let go early stays held for exactly
        // one update.
        tapped = Engine.releasedKeys;
        Engine.releasedKeys = 0;
        // While a message or the choice is open, no actor moves.
        if ((menuFlags & 3) != 0)
        {
            updateMenu();
            return true;
        }
        if ((flagsWord & 8388608) != 0)
        {
            // -8388609 is ~8388608, clearing only that bit.
            flagsWord &= -8388609;
            openChoice();
            return true;
        }
        // A timer already at 0 is left alone; one that reaches 0 ends the cut-scene.
        if (sceneTimer > 0 && --sceneTimer == 0)
        {
            nextState = 0;
        }
        inCutScene = nextState == 9;
        // The skip key ends the path actor's scene; its actor then stops.
        if (ScreenUtil.lastKey == 524)
        {
            flagsWord |= 0x4000000;
        }
        // current is read by startChase and spawnSprite, which act on the actor being updated and
        // so mean something only inside this loop.
        for (current = 0; current < activeSpriteCount; current++)
        {
            Actor a = spriteObjects[current];
            if ((a.drawFlags & 8) == 0 || a.data == null)
            {
                continue;
            }
            a.updateState(false);
            a.advance();
            // The mount moves only when bit 0x4000000 is set and it has frames.
            if ((a.drawFlags & 0x4000000) != 0 && a.mount.data != null)
            {
                a.mount.advance();
            }
            a.updatePhysics();
            // Something that flies straight ends at a wall.
            if ((a.propFlags & 0x2000) != 0 && (ScreenUtil.cellMask(0, a.posX, a.posY, false) & 1 << a.facing) != 0 && (a.drawFlags & 8) != 0)
            {
                a.leaveLevel(false, false);
            }
            if (current == 0)
            {
                // Only the player's heading becomes an angle, after its move.
                headingAngle = angleOf(heading, headingAngle);
            }
        }
        if (nextState == 4)
        {
            nextState = 0;
            ScreenUtil.lastKey = 0;
            for (int i = 3; i < activeSpriteCount; i++)
            {
                if ((spriteObjects[i].propFlags & 0x10) != 0)
                {
                    spriteObjects[i].flags |= 1;
                }
            }
        }
        // The map changes only after every actor has run, so no actor is replaced in the middle of
        // the loop; enterDoor sets the bit.
        if ((flagsWord & 0x1) != 0)
        {
            loadMap();
            flagsWord &= -2;
        }
        follow();
        if (shakeTimer > 0)
        {
            shakeTimer--;
            // Alternates two pixels either way: from 6 the frames show -2, 2, -2, 2, -2, 2, then
            // 0.
            paintOffsetX = (shakeTimer & 1) == 0 ? 2 : -2;
        }
        else
        {
            paintOffsetX = 0;
        }
        paintOffsetY = 0;
        ScreenUtil.spriteOffsetX = paintOffsetX;
        ScreenUtil.spriteOffsetY = paintOffsetY;
        return true;
    }

    /**
     * The angle (0 right, 64 down, 128 left, 192 up) of a heading mask (1 up, 2 right, 4 down,
     * 8 left); no heading keeps the old angle.
     */
    static final int angleOf(int mask, int angle)
    {
        // Two keys at right angles give the diagonal: 6 (right and down) is 32. Opposite keys,
        // such as 5, fall through and keep the angle.
        switch (mask)
        {
        case 2: return 0;
        case 6: return 32;
        case 4: return 64;
        case 12: return 96;
        case 8: return 128;
        case 9: return 160;
        case 1: return 192;
        case 3: return 224;
        default: return angle;
        }
    }

    /**
     * The view follows the player, or the focus slot during a cut-scene, inside the map.
     */
    static final void follow()
    {
        Actor a = spriteObjects[nextState == 9 ? focusSlot : 0];
        // The view centres on the actor but stays between 0 and the map size less the screen; a
        // map narrower than the screen gives 0. A 320 map and a 176 screen with the actor at 300
        // give 144.
        ScreenUtil.scrollX = Math.max(0, Math.min(ScreenUtil.layerInfo[4] - Engine.screenWidth, (a.posX >> 8) - (Engine.screenWidth >> 1)));
        ScreenUtil.scrollY = Math.max(0, Math.min(ScreenUtil.layerInfo[5] - Engine.screenHeight, (a.posY >> 8) - (Engine.screenHeight >> 1)));
        tiles.scrollX = ScreenUtil.scrollX;
        tiles.scrollY = ScreenUtil.scrollY;
        for (int i = 0; i < activeSpriteCount; i++)
        {
            place(spriteObjects[i]);
        }
    }

    static final void place(Actor a)
    {
        a.screenX = ScreenUtil.toScreenX(0, a.posX);
        a.screenY = ScreenUtil.toScreenY(0, a.posY);
        a.mount.screenX = a.screenX;
        a.mount.screenY = a.screenY;
    }

    /**
     * Draws the visible tiles, the actors from the top of the map down, the health and any
     * message or choice.
     */
    static final void paint(Graphics g)
    {
        g.setColor(clearColor);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        // Reset once drawn, so a spark's flash lasts one paint.
        clearColor = 0;
        int cw = tiles.layout[2];
        int ch = tiles.layout[3];
        Image sheet = tiles.tileImages[0].images[0];
        // Only rows and columns that overlap the screen are drawn.
        for (int row = tiles.scrollY / ch; row < tiles.layout[1] && row * ch < tiles.scrollY + Engine.screenHeight; row++)
        {
            for (int col = tiles.scrollX / cw; col < tiles.layout[0] && col * cw < tiles.scrollX + Engine.screenWidth; col++)
            {
                // Tiles sit in one row of the sheet, kind t at t times the cell width; 20 is TOP |
                // LEFT.
                g.drawRegion(sheet, tiles.tileMap[row * tiles.layout[0] + col] * cw, 0, cw, ch, 0, col * cw - tiles.scrollX + paintOffsetX, row * ch - tiles.scrollY + paintOffsetY, 20);
            }
        }
        int n = 0;
        for (int i = 0; i < activeSpriteCount; i++)
        {
            if (spriteObjects[i].data == null || (spriteObjects[i].drawFlags & 8) == 0)
            {
                continue;
            }
            // Insertion by depth: lower depths are drawn first, under the rest, and the strict
            // test keeps equal depths in slot order.
            int k = n++;
            while (k > 0 && spriteObjects[drawOrder[k - 1]].depth > spriteObjects[i].depth)
            {
                drawOrder[k] = drawOrder[k - 1];
                k--;
            }
            drawOrder[k] = i;
        }
        for (int k = 0; k < n; k++)
        {
            spriteObjects[drawOrder[k]].paint(g);
        }
        // One pip per health point, fullHealth of them.
        for (int i = 0; i < fullHealth(); i++)
        {
            g.setColor(i < saveData[2] ? 0xE02020 : 0x404040);
            g.fillRect(4 + i * 6, 4, 5, 6);
        }
        if ((menuFlags & 1) != 0)
        {
            box(g, messageText, messageName);
        }
        else if ((menuFlags & 2) != 0)
        {
            g.setColor(0x202040);
            g.fillRect(20, 40, 136, 80);
            Engine.drawScreen(g, 39, 88, 44, 3, 255, 255, 255);
            for (int i = 0; i < 4; i++)
            {
                if (saveData[26 + i] != -1)
                {
                    Engine.drawScreen(g, 60 + saveData[26 + i], 40, 60 + i * 14, 0, 255, choice == i ? 255 : 160, choice == i ? 0 : 160);
                }
            }
        }
    }

    static final void box(Graphics g, int text, int name)
    {
        g.setColor(0x202040);
        g.fillRect(4, 140, 168, 64);
        g.setColor(0xFFFFFF);
        // drawRect covers one pixel more than its size, so 167 by 63 outlines the 168 by 64 fill.
        g.drawRect(4, 140, 167, 63);
        Engine.drawScreen(g, text, 88, 146, 3, 255, 255, 255);
        if (name != -1)
        {
            Engine.drawScreen(g, name, 88, 186, 3, 255, 255, 0);
        }
    }

    /**
     * A message closes on a key; in the choice of carried items up and down move and fire equips.
     */
    static final void updateMenu()
    {
        int key = ScreenUtil.lastKey;
        ScreenUtil.lastKey = 0;
        if (key == 0)
        {
            return;
        }
        // Clears the held keys so a key that closed a message does not also walk on.
        ScreenUtil.keyBits = 0;
        if ((menuFlags & 1) != 0)
        {
            menuFlags &= -2;
            // The item that the player held up goes into the carried items.
            Actor player = spriteObjects[0];
            if (player.interactIndex != -1)
            {
                spriteObjects[player.interactIndex].die();
                player.interactIndex = -1;
            }
        }
        else if (key == 2 || key == 4)
        {
            for (int i = 1; i <= 4; i++)
            {
                // (choice + step) & 3 wraps within 0 to 3, and 4 - i steps back: from 0, up tries
                // 3 first. After four tries it is back at the current item.
                int next = choice + (key == 4 ? i : 4 - i) & 3;
                if (saveData[26 + next] != -1)
                {
                    choice = next;
                    break;
                }
            }
        }
        else
        {
            // Any other key closes the choice; only fire equips.
            menuFlags &= -3;
            if (key == 1 && saveData[26 + choice] != -1)
            {
                spriteObjects[0].assignTarget(saveData[26 + choice]);
            }
        }
    }

    static final void openChoice()
    {
        for (choice = 0; choice < 4; choice++)
        {
            if (saveData[26 + choice] != -1)
            {
                ScreenUtil.lastKey = 0;
                menuFlags |= 2;
                return;
            }
        }
        // No carried item: text 45, with no name, since style 256 lacks 0x200.
        showMessage(5, 256, -1);
    }

    /**
     * Shows a message: kind 0 is text ARG itself, kind 11 the words of the actor in slot ARG;
     * any other kind is text 40 + kind, with the name of object type ARG under it when the style
     * has bit 0x200.
     */
    static final void showMessage(int kind, int style, int arg)
    {
        messageName = -1;
        if (kind == 0)
        {
            messageText = arg;
        }
        else if (kind == 11)
        {
            // objectTypes rows are 6 ints; the third is the text.
            messageText = objectTypes[spriteObjects[arg].typeIndex * 6 + 2];
        }
        else
        {
            messageText = 40 + kind;
            if ((style & 0x200) != 0 && arg >= 0)
            {
                messageName = 60 + arg;
            }
        }
        ScreenUtil.lastKey = 0;
        menuFlags |= 1;
    }

    /**
     * Shows the pending action's message after its delay; one from 439 on is shown once, its
     * event bit kept from saveOffset.
     */
    static final boolean processEvents()
    {
        // Nothing shows over an open message or without progress loaded.
        if (pendingAction == -1 || (menuFlags & 1) != 0 || saveData == null)
        {
            return false;
        }
        if (actionDelay > 0)
        {
            actionDelay--;
            return false;
        }
        int text = pendingAction;
        pendingAction = -1;
        // The path actor's action names its first text; each step of the path shows the next.
        if (text == pathRows[(saveData[4] - 4) * 11])
        {
            text += pathY;
        }
        // pendingAction is already cleared, so a dropped message is not tried again.
        if (findNextStage(2, text) == -2)
        {
            return false;
        }
        if (text >= 439)
        {
            // Text 441 sets event bit 2; the bit keeps the message from showing twice.
            ScreenUtil.fillRange(saveData, text - 439, 1, 1, saveOffset);
        }
        showMessage(0, 256, text);
        return true;
    }

    /**
     * Walking into a door: the map and arrival entry that its id names (16 a map after map 4,
     * then the entry), entered on the side of the door. True while a change is already under way.
     */
    static final boolean enterDoor(short code)
    {
        // A second door during a change is ignored.
        if ((flagsWord & 0x1) != 0)
        {
            return true;
        }
        flagsWord |= 0x1;
        selectedSlot = code;
        // Bits 4 to 8 give the map after 4 and bits 0 to 3 the entry: code 0x25 is map 6, entry 5.
        saveData[4] = (byte)(4 + ((code & 0x1FF) >> 4));
        saveData[5] = (byte)(code & 15);
        return false;
    }

    /**
     * -2 for a message from 439 on that was shown already, so that it is dropped; else -1.
     */
    static final int findNextStage(int kind, int action)
    {
        if (action >= 439 && ScreenUtil.isBlocked(saveData, action - 439, 0, 1, saveOffset))
        {
            return -2;
        }
        return -1;
    }

    /**
     * The text that picking up object type TYPE shows, or -1.
     */
    static final int pickupText(int type)
    {
        return objectTypes[type * 6 + 2];
    }

    /**
     * The action state that a takes on b: the player's blow (13) on a creature; on an object, by
     * its type flags: 0x800 pick up (11), 0x1 push (9), 0x2 read (6), 0x4 a locked door (10 with
     * its key, else read), 0x10000 break with the equipped item (13), 0x80000000 talk (14),
     * 0x1000000 a switch (8). 0 for nothing.
     */
    static final int actionOn(Actor a, Actor b)
    {
        // Only an actor of priority 0 acts, and only on one of priority 3 or more.
        if (a.priority != 0 || b.priority < 3)
        {
            return 0;
        }
        if (b.layer == 0)
        {
            return 13;
        }
        // The tests run in order, so pick up wins over push, and the locked bit 0x4 is looked at
        // before plain reading.
        int f = b.flags2;
        if ((f & 0x800) != 0)
        {
            return 11;
        }
        if ((f & 0x1) != 0)
        {
            return 9;
        }
        if ((f & 0x4) != 0)
        {
            // The key is owned when saveData[30 + its type] is 1.
            return saveData[30 + objectTypes[b.typeIndex * 6 + 3]] == 1 ? 10 : 6;
        }
        if ((f & 0x2) != 0)
        {
            return 6;
        }
        if ((f & 0x10000) != 0)
        {
            return a.rideIndex != -1 ? 13 : 6;
        }
        // This is the sign bit, so the test must be != 0, not > 0.
        if ((f & 0x80000000) != 0)
        {
            return 14;
        }
        if ((f & 0x1000000) != 0)
        {
            return 8;
        }
        return 0;
    }

    /**
     * Where the box of actor SELF (its second rectangle) meets the others. The player takes the
     * action state on what is in reach, acts on it when the act key asked, and its blow hurts
     * creatures. A shooter that sees the player is armed; any other creature hurts the player on
     * touch, and a shot ends there.
     */
    static final void resolveCollisions(int x0, int y0, int x1, int y1, int self, int unused)
    {
        Actor a = spriteObjects[self];
        // A frame with no second rectangle reaches nothing.
        if (x0 == x1 && y0 == y1)
        {
            return;
        }
        for (int i = 0; i < activeSpriteCount; i++)
        {
            Actor b = spriteObjects[i];
            // b's box is vertices 0 to 3 (left, top, right, bottom) from its position; edges that
            // only touch count as meeting.
            if (i == self || (b.drawFlags & 8) == 0 || b.data == null || b.posX + b.vertices[2] < x0 || b.posX + b.vertices[0] > x1 || b.posY + b.vertices[3] < y0 || b.posY + b.vertices[1] > y1)
            {
                continue;
            }
            if (self == 0)
            {
                int state = actionOn(a, b);
                // Once the player has an action state, only targets of that same state are taken.
                if (state == 0 || (a.state != 0 && a.state != state))
                {
                    continue;
                }
                a.state = state;
                if ((a.drawFlags & 0x80) != 0)
                {
                    a.interactWith(b);
                    // A door opened with its key frees its cells and stays open.
                    if (state == 10)
                    {
                        ScreenUtil.stampRect(0, b.posX + b.vertices[0], b.posY + b.vertices[1], b.posX + b.vertices[2], b.posY + b.vertices[3], (byte)0);
                        clearPresence(b);
                        // -5 is ~4: with the locked bit gone, actionOn no longer asks for the key.
                        b.flags2 &= -5;
                    }
                }
                // Damage lands only on frame 1 of sequence 1 of the blow.
                if (state == 13 && b.layer == 0 && (a.drawFlags & 0x200) != 0 && a.sequenceIndex == 1 && a.frameNumber == 1)
                {
                    // statRows rows are 5 ints; the fifth is the blow's strength.
                    b.onCollide(statRows[a.statIndex * 5 + 4], true, 1024, a.facing, true);
                }
            }
            else if (i == 0 && self >= 3 && a.layer == 0 && (a.drawFlags & 0x10000) == 0)
            {
                if ((a.flags2 & 0x8) != 0)
                {
                    a.drawFlags |= 0x40;
                }
                else
                {
                    // creatureBytes rows are 10 bytes; the first is the touch damage.
                    b.onCollide(creatureBytes[a.typeIndex * 10], true, 768, a.pickFacing(b.posX, b.posY), true);
                    if ((a.propFlags & 0x2000) != 0)
                    {
                        a.leaveLevel(false, false);
                        // The shot is gone, so nothing more is checked for it.
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when the way from the actor to x, y runs through no solid cell and is at most RANGE
     * cells long; STEP is the length of a step in pixels.
     */
    static final boolean checkPath(Actor a, int step, int range, int facing, int x, int y)
    {
        int dx = x - a.posX;
        int dy = y - a.posY;
        // Distance in pixels along the longer axis: step 16 and range 5 allow 80.
        int length = Math.max(Math.abs(dx), Math.abs(dy)) >> 8;
        if (length > step * range)
        {
            return false;
        }
        // Points between the ends are tested at length / step + 1 parts: 40 pixels at step 16 test
        // 1/3 and 2/3 of the way; the ends are not tested.
        int steps = length / step + 1;
        for (int i = 1; i < steps; i++)
        {
            if ((ScreenUtil.cellType(0, a.posX + dx * i / steps, a.posY + dy * i / steps) & 3) != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The creature whose turn it is has seen the actor in slot TARGET: it chases it from now on.
     */
    static final void startChase(int target)
    {
        // Acts on the actor whose turn it is, so it means something only inside update's loop.
        Actor a = spriteObjects[current];
        a.linkedIndex = target;
        a.drawFlags |= 0x20;
        a.pathBitCount = 0;
    }

    /**
     * The number of live shots.
     */
    static final int countShots()
    {
        int n = 0;
        for (int i = 3; i < activeSpriteCount; i++)
        {
            if ((spriteObjects[i].drawFlags & 8) != 0 && (spriteObjects[i].propFlags & 0x2000) != 0)
            {
                n++;
            }
        }
        return n;
    }

    /**
     * The slot of a live actor of creature type TYPE, or -1.
     */
    static final int findSpriteSlot(int type)
    {
        for (int i = 3; i < activeSpriteCount; i++)
        {
            if ((spriteObjects[i].drawFlags & 8) != 0 && spriteObjects[i].layer == 0 && spriteObjects[i].typeIndex == type)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts a creature of TYPE at x, y in a free slot, facing the way of the actor whose turn it
     * is; a free slot is one whose actor is gone.
     */
    static final int spawnSprite(int x, int y, int depth, int group, int type, int slot)
    {
        int i = 3;
        // The first dead slot from 3 is reused; past the live ones the count grows, and with all
        // 32 taken -1 comes back.
        while (i < activeSpriteCount && (spriteObjects[i].drawFlags & 8) != 0)
        {
            i++;
        }
        if (i == ACTORS)
        {
            return -1;
        }
        if (i == activeSpriteCount)
        {
            activeSpriteCount++;
        }
        Actor a = spriteObjects[i];
        a.spawnAt(x, y, depth, 0, type, slot);
        a.groupId = group;
        a.facing = spriteObjects[current].facing;
        // One bit for the facing.
        a.updateMode = 1 << a.facing;
        return i;
    }

    /**
     * Effects of a hit: the hurt blink, and KIND 4 (a death) or 1 (a thing broken) shakes the
     * screen.
     */
    static final void spawnEffects(Actor a, int dir, int kind)
    {
        a.drawFlags |= 4;
        if (kind == 4 || kind == 1)
        {
            shakeTimer = 6;
        }
    }

    /**
     * A spark of N frames at x, y on the screen, drawn as a flash of the clear colour.
     */
    static final void addSpark(int x, int y, int n, int a, int b, int c, int d)
    {
        clearColor = 0xFFFFFF;
    }

    static final void shakeScreen(boolean shake, boolean vertical, int frames)
    {
        if (shake)
        {
            // Four frames of shake per unit; a longer shake already running is not cut short.
            shakeTimer = Math.max(shakeTimer, frames * 4);
        }
    }

    /**
     * The player's death: when its countdown ends, back to the first screen with full health.
     */
    static final void endPlayerDeath(boolean once)
    {
        if (once)
        {
            saveData[2] = fullHealth();
            GameCanvas.stage = 0;
            GameCanvas.flags |= 2;
        }
    }

    /**
     * An actor of the map that is gone for good: its presence bit is cleared.
     */
    static final void clearPresence(Actor a)
    {
        if (a.slotIndex != -1)
        {
            // The same base that loadMap uses to decide whether the actor comes back.
            ScreenUtil.fillRange(saveData, a.slotIndex, 0, 1, a.layer == 1 ? 54 : saveOffsetB);
        }
    }

    /**
     * Chasers whose target is gone go back to wandering.
     */
    static final void refreshTargets()
    {
        for (int i = 3; i < activeSpriteCount; i++)
        {
            Actor a = spriteObjects[i];
            // linkedIndex is only read while bit 0x20 is set.
            if ((a.drawFlags & 0x20) != 0 && (spriteObjects[a.linkedIndex].drawFlags & 8) == 0)
            {
                a.drawFlags &= -33;
                a.linkedIndex = -1;
            }
        }
    }

    /**
     * What happened: KIND 11 a path that has ended, which is not played again: its actor leaves
     * the map for good. The other kinds (1 an item taken, 9 an object gone, 10 a creature gone)
     * are kept by the presence bits already.
     */
    static final void recordEvent(int kind, int id)
    {
        for (int i = 3; kind == 11 && i < activeSpriteCount; i++)
        {
            if ((spriteObjects[i].propFlags & 0x10) != 0)
            {
                clearPresence(spriteObjects[i]);
            }
        }
    }

    /**
     * The special blow: every live creature on the screen is hit.
     */
    static final void hitAllOnScreen()
    {
        for (int i = 3; i < activeSpriteCount; i++)
        {
            Actor b = spriteObjects[i];
            // Screen positions are compared after >> 8, as 1/256 pixel; only creatures whose
            // position is on the screen are hit.
            if ((b.drawFlags & 8) != 0 && b.layer == 0 && b.screenX >= 0 && b.screenX >> 8 < Engine.screenWidth && b.screenY >= 0 && b.screenY >> 8 < Engine.screenHeight)
            {
                b.onCollide(1, false, 0, 0, true);
            }
        }
    }

    /**
     * Shows (true) or closes the message of menu bit N.
     */
    static final void setMenuFlag(boolean show, int n)
    {
        // Bit 0 is the message, bit 1 the choice.
        menuFlags = show ? menuFlags | 1 << n : menuFlags & ~(1 << n);
    }

    /**
     * After a switch: the cut-scene (9), in which the view shows the focus slot for 20 frames.
     */
    static final int startCutScene()
    {
        // update counts this down and clears nextState when it reaches 0.
        sceneTimer = 20;
        return 9;
    }
}
