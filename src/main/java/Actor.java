/*
 * Actor is the single class for every object in the world: the player, enemies, pickups, trigger
 * zones, effects and the aim cursors. type picks the sprite and typeId picks the behaviour. Static
 * arrays hold the pools: objects is indexed by id, liveObjects holds objects in range that are
 * updated and drawn, pendingList holds objects waiting to come into range, activeList holds
 * objects whose stateCode counts down, and extraObjects holds short-lived spawned effects. Each
 * tick, updateAll moves objects between pools by testing bounds against Game.viewRect or
 * Game.cullBounds, then updates them, and renderAll draws the visible ones sorted by layer.
 * Positions and boxes are fixed point with 8 fractional bits, so a pixel value is position >> 8.
 * rebuildLists must run after objects is filled and before the first updateAll.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Palette passed to sprite.setPalette just before each draw.
     */
    public int paletteIndex = 0;
    /**
     * First sort key in sortVisible. Collision snapping and target searches only consider objects
     * on the same layer.
     */
    public int layer;
    /**
     * World position as fixed point x, y. Pixel 100 is stored as 25600.
     */
    public int[] position = new int[2];
    /**
     * Position for which bounds were last computed. syncBounds does nothing while position still
     * equals lastX and lastY.
     */
    int lastX;
    int lastY;
    /**
     * Pixel offset pairs indexed by direction * 2. placeCursor uses them as the cursor's starting
     * point relative to the player. Entries 0 to 15 cover directions 0 to 7.
     */
    public static final byte[] DIR_OFFSETS = {0, -26, 8, -25, 10, -21, 8, -14, -4, -13, -9, -13, -11, -21, -7, -25, 0};
    /**
     * Pixel offset pairs read at index kind << 1. spawnProjectile uses only the first value of
     * each pair, as the launch point's x offset.
     */
    public static final byte[] SPAWN_OFFSETS = {6, -33, 9, -24, 7, -21, 4, -23, -11, -28};
    /**
     * Size of visibleObjects when reset creates it.
     */
    static int capacity = 50;
    /**
     * Per-frame draw list. renderAll fills it from three sources and nulls each entry after
     * drawing it.
     */
    public static Actor[] visibleObjects;
    public static int visibleCount;
    /**
     * activeList holds objects handed to activate. tickActive counts their stateCode down, and
     * deactivate swap-removes them by id. rebuildLists gives it 50 slots.
     */
    public static int activeCount;
    public static Actor[] activeList;
    /**
     * pendingList holds objects outside the in-range set that updatePools tests each tick to see
     * whether they have come into view.
     */
    static int pendingCount;
    static Actor[] pendingList;
    /**
     * Master table indexed by id. Level params refer to other objects by this index, and -1 means
     * no object.
     */
    public static Actor[] objects;
    /**
     * Number of leading liveObjects entries in use. Removal swaps in the last entry, so order is
     * not stable.
     */
    public static int objectCount;
    public static Actor[] liveObjects = new Actor[100];
    /**
     * Created with 20 slots on first addExtra. Empty slots are null, and updateAll nulls slots
     * whose actor has gone inactive.
     */
    public static Actor[] extraObjects;
    public static Actor player;
    /**
     * Updated in updateAll and drawn after each visible object while Game.overlayTimer is
     * positive.
     */
    public static Actor overlay;
    /**
     * When set, drawPlayer and drawEnemy print the health above the sprite.
     */
    public static boolean debugMode = false;
    /**
     * Index of this object in objects. deactivate and updatePools look objects up by it.
     */
    public int id;
    /**
     * Animation group within the sprite. When frameTick is negative it is instead a glyph index
     * for a static draw.
     */
    public int frame;
    public int animStep;
    /**
     * Ticks spent on the current step. A negative value turns off animation, and render then draws
     * a glyph or group.
     */
    public int frameTick;
    /**
     * Base frame before setHeading adds the direction offset.
     */
    public int heading;
    /**
     * When true, advanceAnimation holds the last step instead of wrapping to step 0.
     */
    public boolean loop;
    /**
     * Set once the animation runs past its last step. setFrame clears it only when the group
     * actually changes.
     */
    public boolean frameDone = true;
    /**
     * Direction 0 to 7, used to index Game.directionVectors. The aim cursor reuses it for
     * drawCross: the low byte is a radius and bit 256 is a one-draw white flash.
     */
    public int direction;
    BitmapFont sprite;
    /**
     * Depth key for sortVisible. For objects in activeList it is also the countdown read by
     * tickActive. The heading constructor stores (heading - 128) << 8 in it.
     */
    int stateCode;
    /**
     * Sprite slot passed to Game.getSprite or spriteFor. isTargetable and updateState also switch
     * on it.
     */
    int type;
    /**
     * Bit set. Bit 1 mirrors the sprite, 8 selects Game.cullBounds for range tests, 1024 freezes
     * enemy behaviour, 131072 skips behaviour but keeps animation and movement, and 8388608 hides
     * the object.
     */
    int flags;
    /**
     * World box in fixed point, as left, top, right, bottom. It is filled by syncBounds or
     * activate.
     */
    int[] bounds;
    int velX;
    int velY;
    /**
     * Length of the movement vector. recomputeVelocity scales Game.directionVectors by speed /
     * 256.
     */
    int speed;
    int aiState;
    /**
     * Zero means dead to hasHealth, and updatePools removes inactive objects with zero health from
     * objects. The drawCross cursor reuses it as a fixed-point minimum radius.
     */
    public int health;
    /**
     * Copied from the starting health. For the aim cursor, applyHealthColors reuses it as the
     * upper bound of the pulsing colour.
     */
    public int maxHealth;
    Actor owner;
    int typeId;
    /**
     * Bits 1 and 2 make the object a candidate in findNearestTarget. Bit 4 is set on the player.
     */
    byte abilityBits;
    /**
     * Hundreds digit of params[1]. isMovable reads it the opposite way for typeIds 100 and 106
     * than for other kinds.
     */
    public boolean isGuarded;
    /**
     * Tens digit of params[1]. rebuildLists gives solid objects flag 8, so they use
     * Game.cullBounds.
     */
    public boolean isSolid;
    /**
     * Ones digit of params[1]. Inactive objects are not updated and leave liveObjects.
     */
    public boolean active;
    /**
     * Hit signal. takeDamage and applyDamage set it, and the behaviour code reads it on the next
     * update. update clears it after the behaviour step of non-player objects.
     */
    public boolean needsRedraw;
    /**
     * Level values after the first five header values, so params[0] here is raw value 5.
     */
    int[] params;
    /**
     * Spawner state, created on first use: [0] is the cooldown ticks and [1] is the number of live
     * minions.
     */
    int[] extraState;
    /**
     * Value that setFocus loads into cooldown.
     */
    public static int resetTicks = 2;
    /**
     * Last actor accepted by setFocus. lastPosition is a copy of its position taken at that time.
     */
    public static Actor lastTarget = null;
    /**
     * Point that enemies walk to or turn towards in investigate.
     */
    public static int[] lastPosition = new int[2];
    /**
     * Set to resetTicks by setFocus. While it is positive, enemies call investigate and turrets
     * count as stalled.
     */
    public static int cooldown;
    /**
     * Hitboxes in pixels relative to position. getHitBox shifts them into fixed point.
     */
    static final int[] HITBOX_SMALL = {-3, -3, 3, 0};
    static final int[] HITBOX_LARGE = {-12, -12, 12, 12};
    static final int[] HITBOX_MEDIUM = {-6, -5, 6, 6};
    /**
     * Per-instance buffer returned by getHitBox. A second getHitBox call on the same actor
     * overwrites it.
     */
    int[] scratchBox = new int[4];
    /**
     * Waypoint rows. [0] and [1] are a fixed-point position, and each entry from [2] on packs a
     * code in the high byte and a wait time in the low byte.
     */
    public static int[][] animTable;
    /**
     * Pixel offsets added by spawnStrikeEffect only when direct is false.
     */
    static final int[][] SHADOW_OFFSETS = {{0, 0}, {0, -28}};
    /**
     * Shared scratch point. traceLine hit points and strike positions pass through it, so its
     * contents are only valid until the next call that writes it.
     */
    static int[] scratchPos = new int[2];
    /**
     * Projectile state: [0] progress from 0 to 100, [1] and [2] start, [3] and [4] target, [5]
     * fuse rate.
     */
    int[] auxData;
    /**
     * The last ten trail effects, oldest at index 0. updateTrail kills the oldest before shifting
     * the rest down.
     */
    static Actor[] trailEffects = new Actor[10];
    /**
     * Id of the typeId 13 zone with command 5. disable resets it to -1 when that zone is switched
     * off.
     */
    static int targetId = -1;
    /**
     * Spawners only add minions while this is true.
     */
    static boolean autoAim = true;
    /**
     * Per-kind stat rows read through typeStat. Column 0 is the minimum time between uses in
     * spendUse, columns 2 and 3 are the two maxima, column 4 is the reach in fixed point,
     * column 5 is the step added per use, column 6 is the recovery wait and column 7 seeds
     * aiData[10].
     */
    public static final int[][] typeStats = {{1, 30, 30, 990000, 18432, 256, 10, 20}, {0, 30, 9990, 99900, 20480, 204, 0, 60}, {1, 800, 999, 999, 24576, 256, 0, 100}, {0, 70, 9999, 99900, 16384, 204, 10, 40}, {1, 70, 30, 99990, 18432, 204, 18, 20}};
    /**
     * Enemy state of 21 ints: [0] and [1] saved position, [4] tick counter, [5] home direction in
     * the low byte and behaviour flags above it, [6] hunt bits, [7] target id, [8] sight range,
     * [9] attack mode, [12] and [13] waypoint slot and entry, [14] time stamp, [15] seen id, [16]
     * and [17] walk directions, [19] burst counter, [20] compass step. Effects of typeId 24 use
     * one int, their damage.
     */
    public int[] aiData = null;
    /**
     * For most objects update copies direction here. For the aim cursor it is the colour drawCross
     * uses, swept by animatePulse between colorLow and maxHealth in colorStep steps.
     */
    int currentColor;
    int colorLow;
    /**
     * The player sets its own colorStep to 100 when a target is found and to 0 otherwise.
     * animatePulse clamps leapCount to it.
     */
    public int colorStep;
    public static int noTarget = -1;
    public int[] inventory = null;
    public int[] equipment = null;
    /**
     * Offset from the owner where resetPosition places a follower: 2560 is 10 pixels right and
     * -10240 is 40 pixels up.
     */
    public static int OFFSET_X = 2560;
    public static int OFFSET_Y = -10240;
    public static int OFFSET_Z = -2560;
    /**
     * Health regenerated per tick, indexed by Game.selectedSlot. Item 25 heals by entry 0.
     */
    static final int[] HEAL_AMOUNTS = {20, 5, 2, 0};
    /**
     * Box extents left, up, right and down from position in fixed point. For example, 1280 is 5
     * pixels.
     */
    static final int[] BOUNDS_SMALL = {1280, 2816, 1280, 768};
    static final int[] BOUNDS_MEDIUM = {2304, 2816, 2816, 1536};
    static final int[] BOUNDS_NONE = {0, 0, 0, 0};
    static boolean invulnerable;
    static Actor reticle;
    static int resetCounter;
    /**
     * Player interaction bits: 1 is a warp object, 2 a connect object, 4 a held action, 8 a hold
     * switch and 16 a grab zone. pollInput reads them when the action key is pressed.
     */
    static int interactFlags = 0;
    /**
     * Warp object the player touches. Its params[2] and params[3] are the pixel destination used
     * in aiState 147.
     */
    static Actor grabbedObject;
    static Actor cursor;
    static Actor cursorAlt;
    /**
     * Raised by 2 in each animatePulse and clamped between 0 and the player's colorStep.
     * prepareCursor reloads it.
     */
    static int leapCount;
    static boolean cursorInView;
    static boolean aimMode;
    static boolean usingAltCursor;
    static int accelX;
    static int accelY;
    /**
     * A type 202 object is only drawn while it is this hover target.
     */
    static Actor hoverTarget;
    /**
     * isHeldBy returns false whenever this is 0. initPlayer zeroes it.
     */
    static int moveCounter;
    /**
     * Receives the traceLine stop point for cursor placement.
     */
    static int[] scratchBounds = new int[2];
    /**
     * The player only uses collision sliding while this is true.
     */
    boolean isMoving;
    /**
     * Speed used on each tick of aiState 153, computed by tryLeap.
     */
    static int jumpTarget;
    /**
     * Ticks since the player last took a hit. Regeneration starts once it passes 50.
     */
    static int idleTicks = 0;
    /**
     * Health cap per Game.selectedSlot, from 500 at index 0 down to 100 at index 3.
     */
    static final int[] MAX_HP_BY_SLOT = {500, 300, 200, 100};
    /**
     * Stats blocks from createStats. moveStats gates melee attacks and supplies the reach column,
     * and attackStats gates projectiles.
     */
    public int[] moveStats;
    public int[] attackStats;
    public static Actor localPlayer = null;
    /**
     * Direction chosen by pollInput, applied when pendingAction is 2.
     */
    static byte pendingDirection;
    /**
     * Action applyNextAction runs next: 2 move, 3 attack, 4 toggle aim mode, 5 and 6 wall poses, 7
     * warp, 10 leap. 0 settles.
     */
    static int pendingAction;
    /**
     * Counts down from 5 during aiState 131 while the cursor slides back from the target.
     */
    static int pursuitTimer;
    static int waitTicks;
    public static int attackTimer;
    static Actor currentTarget;
    /**
     * Wall direction set by tryAttachToWall. checkDirectionKeys, setFacing and isHeldBy read it.
     */
    static int lastDirection;
    /**
     * True while the player is attached to a wall. settle then holds the position instead of
     * stopping.
     */
    public static boolean moveLocked;
    public static int nextDirection;
    static int cooldownSteps;
    /**
     * Key masks indexed by direction 0 to 7, scanned by pollInput.
     */
    static final int[] directionKeys = {1028, 8, 8256, 512, 2304, 128, 4112, 2};
    public static int hitStun;
    static final int[] CAMERA_LEADS = {-64, -99, -38, -81, -64, -42, -89, -81};
    static int zigzagPhase = 0, lastHitId = -1;
    static boolean zigzagMode = false;
    static int[] neighborBuffer = new int[4];
    /**
     * Pixel distance of the current tryLeap probe, in steps of 8.
     */
    static int attackStep;
    /**
     * Mode passed to startAttack: 0 swings with heading 10, 1 swings without a new heading, and 3
     * starts a takedown.
     */
    static int pendingState;
    static Actor heldTarget;
    /**
     * Key masks that ruleMode selects for Game.setKeyMask when it is 0 or higher.
     */
    static final int[] MOVE_KEYS = {1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
    /**
     * -2 ignores input entirely, -1 reads keys unmasked, and 0 or more first sets Game.setKeyMask
     * from MOVE_KEYS.
     */
    static int ruleMode;
    public static Actor hovered;
    /**
     * Ruler colours, indexed by Game.frameCounter % 2 so that one ruler flashes.
     */
    public static final int[] colorPalette = {16777215, 16711680};
    static int stage;
    /**
     * Screen-pixel x and y of the targeting rulers, swept by updateStageTrack.
     */
    static int[] stageOffset;
    static Actor marker;
    static Actor grabber;
    static int grabMode;
    static Actor grabbedTarget;
    /**
     * Stats block for enemies. Column 4 is the reach, column 1 the strike value and column 7 the
     * seed for aiData[10].
     */
    public int[] speedProfile = null;
    /**
     * Two indexes into animTable, or -1 for none, unpacked from params[3] by initBindings.
     */
    public short[] animSlots = new short[2];
    /**
     * Set to 100 whenever an enemy sees the player or investigates. Several checks compare it to
     * 0, 50 or 60.
     */
    static int alertTimer;
    public int[] moveTarget;
    /**
     * Shared by every walker (typeId 103). Once one walker sees the player, moveIdleDir stops
     * returning -2 for all of them.
     */
    public static boolean hasTarget = false;
    /**
     * Sixteen directions as vectors of length 256, starting straight up and turning clockwise in
     * 22.5 degree steps.
     */
    public static final int[][] COMPASS_VECTORS = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181}, {-98, -237}};
    /**
     * Explosion offsets in fixed point, indexed by the turret mode params[1]. -10496 is 41 pixels
     * up.
     */
    public static final int[][] ANCHOR_OFFSETS = {{0, 0}, {0, -10496}, {0, -5120}};

    /**
     * Returns value plus the x part of a step of amount in direction dir. Directions 1 to 3 move
     * right and 5 to 7 move left, 0 and 4 leave x unchanged, and diagonals use 7/10 of amount as
     * an approximation of 1/sqrt(2). For example, dir 1 with amount 2560 adds 1792.
     */
    private static int shiftPosition(int value, int dir, int amount) {
        if (dir == 1 || dir == 3) {
            value += (amount * 7) / 10;
        } else if (dir == 2) {
            value += amount;
        } else if (dir == 7 || dir == 5) {
            value -= (amount * 7) / 10;
        } else if (dir == 6) {
            value -= amount;
        }
        return value;
    }

    /**
     * y counterpart of shiftPosition. Directions 7, 0 and 1 move up and 3 to 5 move down, with
     * 7/10 of amount on diagonals. For example, dir 0 with amount 2560 subtracts 2560.
     */
    private static int unshiftPosition(int value, int dir, int amount) {
        if (dir == 7 || dir == 1) {
            value -= (amount * 7) / 10;
        } else if (dir == 0) {
            value -= amount;
        } else if (dir == 3 || dir == 5) {
            value += (amount * 7) / 10;
        } else if (dir == 4) {
            value += amount;
        }
        return value;
    }

    /**
     * Turns the slot into inert scenery with depth -1, without refreshing the tile window.
     */
    private static void clearSlot(int index) {
        activate(index, -1, -1, false);
    }

    /**
     * Freezes an object as scenery. It becomes inactive with zero health, its depth goes into
     * stateCode and its delay into speed, its bounds are rebuilt from the current frame in world
     * space, and it is appended to activeList. With chain, and a tile window already set up
     * (Game.lastTileX at least 0), the window's last position is reset so Game.updateTileWindow
     * redraws around this object.
     */
    private static void activate(int index, int depth, int delay, boolean chain) {
        if (objects[index] != null) {
            objects[index].active = false;
            objects[index].health = 0;
            objects[index].stateCode = depth;
            objects[index].speed = delay;
            objects[index].needsRedraw = true;
            objects[index].sprite.computeFrameQuad(objects[index].bounds, objects[index].frame, objects[index].animStep, 0, 0, objects[index].flags, 0, 0);
            objects[index].bounds[0] += objects[index].position[0];
            objects[index].bounds[1] += objects[index].position[1];
            objects[index].bounds[2] += objects[index].position[0];
            objects[index].bounds[3] += objects[index].position[1];
            activeList[activeCount++] = objects[index];
            if (chain && Game.lastTileX >= 0) {
                int savedX = Game.tileCacheX;
                int savedY = Game.tileCacheY;
                if (savedX >= 0 && savedY >= 0) {
                    Game.lastTileX = -1;
                    Game.lastTileY = -1;
                    Game.updateTileWindow(savedX, savedY, objects[index]);
                }
            }
        }
    }

    /**
     * Swap-removes the first activeList entry with this id. Nothing happens if the id is not
     * present.
     */
    private static void deactivate(int index) {
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i].id == index) {
                activeCount--;
                activeList[i] = activeList[activeCount];
                return;
            }
        }
    }

    /**
     * Counts each positive stateCode down by one per tick. When it reaches 0, an object outside
     * Game.cullBounds leaves the list. Otherwise it is held at 1, so it is tested again every tick
     * until it leaves the rectangle. Negative codes never count.
     */
    private static void tickActive() {
        int i = 0;
        while (i < activeCount) {
            if (activeList[i].stateCode > 0) {
                activeList[i].needsRedraw = true;
                activeList[i].stateCode--;
                if (activeList[i].stateCode == 0) {
                    if (!overlaps(activeList[i], Game.cullBounds)) {
                        activeCount--;
                        activeList[i] = activeList[activeCount];
                        // No i++ here, so the entry swapped in from the end is examined on the
                        // same pass.
                        continue;
                    }
                    // Still inside the cull rectangle, so the object is tested again every tick
                    // until it leaves.
                    activeList[i].stateCode = 1;
                }
            }
            i++;
        }
    }

    /**
     * Allocates fresh pools for a level and clears the focus state. The extra-object list is left
     * as it is, since addExtra creates it lazily.
     */
    static void reset() {
        liveObjects = new Actor[100];
        trailEffects = new Actor[10];
        visibleObjects = new Actor[capacity];
        objectCount = 0;
        lastTarget = null;
        cooldown = 0;
    }

    /**
     * Drops all static references to actors, pools and the player.
     */
    static void clearAll() {
        localPlayer = null;
        player = null;
        liveObjects = null;
        trailEffects = null;
        visibleObjects = null;
        extraObjects = null;
        objects = null;
        player = null;
        activeList = null;
        pendingList = null;
        overlay = null;
    }

    /**
     * Collects three sources into visibleObjects: script objects while a script runs (indexes 149
     * down to 0), live objects not hidden by flag 8388608, and active extra objects. Each must
     * overlap Game.viewRect. After sorting, each is drawn in order, the overlay is drawn after
     * every one of them while Game.overlayTimer is positive, and each slot is nulled after
     * drawing.
     */
    public static void renderAll(Graphics g, int offX, int offY) {
        visibleCount = 0;
        int i;
        if (Game.scriptActive) {
            for (i = 149; i >= 0; i--) {
                if (Game.scriptObjects[i] != null && overlaps(Game.scriptObjects[i], Game.viewRect)) {
                    visibleObjects[visibleCount++] = Game.scriptObjects[i];
                }
            }
        }
        for (i = 0; i < objectCount; i++) {
            if ((liveObjects[i].flags & 8388608) == 0 && overlaps(liveObjects[i], Game.viewRect)) {
                visibleObjects[visibleCount++] = liveObjects[i];
            }
        }
        if (extraObjects != null) {
            for (i = 0; i < extraObjects.length; i++) {
                if (extraObjects[i] != null && extraObjects[i].active && overlaps(extraObjects[i], Game.viewRect)) {
                    visibleObjects[visibleCount++] = extraObjects[i];
                }
            }
        }
        sortVisible();
        for (i = 0; i < visibleCount; i++) {
            visibleObjects[i].render(g, offX, offY);
            if (Game.overlayTimer > 0) {
                overlay.render(g, offX, offY);
            }
            visibleObjects[i] = null;
        }
    }

    // Sorts by layer, then by depth, then by vertical position.
    private static void sortVisible() {
        for (int i = 0; i < visibleCount - 1; i++) {
            for (int j = i + 1; j < visibleCount; j++) {
                if (visibleObjects[i].layer > visibleObjects[j].layer || (visibleObjects[i].layer == visibleObjects[j].layer && (visibleObjects[i].stateCode > visibleObjects[j].stateCode || (visibleObjects[i].stateCode == visibleObjects[j].stateCode && visibleObjects[i].position[1] > visibleObjects[j].position[1])))) {
                    Actor tmp = visibleObjects[i];
                    visibleObjects[i] = visibleObjects[j];
                    visibleObjects[j] = tmp;
                }
            }
        }
    }

    /**
     * Sets the sort depth from the object's type and frame. Type 1 takes params[6] when it has
     * params, and typeId 104 uses -1 when params[1] is 0 and 0 otherwise. Types 2 and other
     * unlisted cases may keep the previous value by breaking instead of assigning, as type 2 does
     * for frames other than 3, 4 and 8.
     */
    private void updateState() {
        switch (type) {
            case 0:
                stateCode = 0;
                return;
            case 1:
                if (params != null) {
                    stateCode = params[6];
                } else {
                    stateCode = 0;
                }
                if (typeId == 104) {
                    if (params[1] == 0) {
                        stateCode = -1;
                        return;
                    }
                    stateCode = 0;
                    return;
                }
                break;
            case 2:
                if (frame == 8 || frame == 4 || frame == 3) {
                    stateCode = 0;
                    return;
                }
                break;
            case 3:
                if (isAtFrame(0)) {
                    stateCode = 1;
                    return;
                }
                stateCode = -1;
                return;
            case 4:
                if (frame == 8) {
                    stateCode = 2;
                    return;
                }
                stateCode = -1;
                return;
            case 6:
                stateCode = -1;
                return;
            default:
                stateCode = 0;
                break;
        }
    }

    /**
     * Run once after objects is loaded. Active objects of typeId 0 become scenery at once through
     * clearSlot. Every other object gets fresh bounds and goes into pendingList, which is sized
     * exactly by the first counting pass, and updatePools then moves them into view.
     */
    public static void rebuildLists() {
        activeCount = 0;
        pendingCount = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && (!objects[i].active || 0 != objects[i].typeId)) {
                pendingCount++;
            }
        }
        activeList = new Actor[50];
        pendingList = new Actor[pendingCount];
        int k = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                if (objects[i].active && 0 == objects[i].typeId) {
                    clearSlot(objects[i].id);
                } else {
                    objects[i].syncBounds();
                    pendingList[k++] = objects[i];
                    // Flag 8 makes an object use Game.cullBounds rather than Game.viewRect for its
                    // in-range test. It is set on solid objects and on typeId 100 whose params[1]
                    // ones digit is 1.
                    if (objects[i].isSolid || (objects[i].typeId == 100 && objects[i].params[1] % 10 == 1)) {
                        objects[i].flags |= 8;
                    }
                    // Flag 4 marks ordinary objects: typeIds below 100 other than 1 and 11.
                    if (objects[i].typeId < 100 && objects[i].typeId != 1 && objects[i].typeId != 11) {
                        objects[i].flags |= 4;
                    }
                }
            }
        }
    }

    /**
     * Two passes. First, live objects that are active but out of range go back to pendingList.
     * Inactive objects with zero health are erased from objects, and inactive ones with health
     * left are parked in pendingList. Second, pending active typeId 0 objects become scenery
     * through activate, and pending active objects now in range join liveObjects. Inactive pending
     * objects stay where they are.
     */
    private static void updatePools() {
        int i = 0;
        while (i < objectCount) {
            boolean inView;
            if (liveObjects[i].active) {
                // Flag 8 tests against the larger Game.cullBounds, so such objects stay live while
                // just off screen.
                if ((liveObjects[i].flags & 8) != 0) {
                    inView = liveObjects[i].bounds[0] <= Game.cullBounds[2] && liveObjects[i].bounds[2] >= Game.cullBounds[0] && liveObjects[i].bounds[1] <= Game.cullBounds[3] && liveObjects[i].bounds[3] >= Game.cullBounds[1];
                } else {
                    inView = liveObjects[i].bounds[0] <= Game.viewRect[2] && liveObjects[i].bounds[2] >= Game.viewRect[0] && liveObjects[i].bounds[1] <= Game.viewRect[3] && liveObjects[i].bounds[3] >= Game.viewRect[1];
                }
                if (!inView) {
                    pendingList[pendingCount++] = liveObjects[i];
                    objectCount--;
                    liveObjects[i] = liveObjects[objectCount];
                } else {
                    i++;
                }
            } else {
                // A killed object (health 0, active false) leaves the master table here, so
                // hasHealth and isActive report false for its id from then on.
                if (liveObjects[i].health == 0) {
                    objects[liveObjects[i].id] = null;
                } else {
                    pendingList[pendingCount++] = liveObjects[i];
                }
                objectCount--;
                liveObjects[i] = liveObjects[objectCount];
            }
        }

        int j = 0;
        while (j < pendingCount) {
            if (pendingList[j].active) {
                if (pendingList[j].typeId == 0) {
                    activate(pendingList[j].id, -1, -1, true);
                    pendingCount--;
                    pendingList[j] = pendingList[pendingCount];
                } else {
                    boolean inView;
                    if ((pendingList[j].flags & 8) != 0) {
                        inView = pendingList[j].bounds[0] <= Game.cullBounds[2] && pendingList[j].bounds[2] >= Game.cullBounds[0] && pendingList[j].bounds[1] <= Game.cullBounds[3] && pendingList[j].bounds[3] >= Game.cullBounds[1];
                    } else {
                        inView = pendingList[j].bounds[0] <= Game.viewRect[2] && pendingList[j].bounds[2] >= Game.viewRect[0] && pendingList[j].bounds[1] <= Game.viewRect[3] && pendingList[j].bounds[3] >= Game.viewRect[1];
                    }
                    if (inView) {
                        liveObjects[objectCount++] = pendingList[j];
                        pendingCount--;
                        pendingList[j] = pendingList[pendingCount];
                    } else {
                        j++;
                    }
                }
            } else {
                j++;
            }
        }
    }

    /**
     * Pool maintenance always runs, even when paused, so objects still enter and leave range.
     * Updates then run in a fixed order: extra objects, live objects, tickActive, the overlay.
     * resetCounter is cleared last on every call.
     */
    public static void updateAll() {
        updatePools();
        if (!Game.paused) {
            if (extraObjects != null) {
                for (int i = 0; i < extraObjects.length; i++) {
                    if (extraObjects[i] != null) {
                        if (extraObjects[i].active) {
                            extraObjects[i].update();
                        } else {
                            extraObjects[i] = null;
                        }
                    }
                }
            }
            for (int i = 0; i < objectCount; i++) {
                liveObjects[i].update();
            }
            tickActive();
            if (Game.overlayTimer > 0) {
                overlay.update();
            }
        }
        resetCounter();
    }

    /**
     * Stores the actor in the first empty slot, creating the 20-slot array on first use. If every
     * slot is taken, the actor is not stored.
     */
    private static void addExtra(Actor actor) {
        if (extraObjects == null) {
            extraObjects = new Actor[20];
        }
        for (int i = 0; i < extraObjects.length; i++) {
            if (extraObjects[i] == null) {
                extraObjects[i] = actor;
                return;
            }
        }
    }

    /**
     * Converts a pixel position to fixed point and loads the sprite for type.
     */
    private void setup(int type, int x, int y) {
        position[0] = x << 8;
        position[1] = y << 8;
        this.type = type;
        sprite = Game.getSprite(type);
        bounds = new int[4];
    }

    /**
     * Builds an object from level data. raw[0] is typeId, raw[1] holds digit flags, raw[2] health,
     * raw[3] direction and raw[4] heading or frame, and raw[5] on become params. Each digit test
     * is a parity check. For example, raw[1] = 110 gives active false (110 is even), solid true
     * (11 is odd) and guarded true (1 is odd).
     */
    Actor(int type, int x, int y, int[] params) {
        setup(type, x, y);
        this.params = params;
        typeId = (byte) params[0];
        health = params[2];
        maxHealth = health;
        direction = (byte) params[3];
        int v = params[1];
        active = (v & 1) == 1;
        v /= 10;
        isSolid = (v & 1) == 1;
        v /= 10;
        isGuarded = (v & 1) == 1;
        // Only when there are extra values does this.params become a copy starting at raw[5].
        // Otherwise it keeps the raw array.
        if (params.length > 5) {
            this.params = new int[params.length - 5];
            for (int i = 0; i < params.length - 5; i++) {
                this.params[i] = params[i + 5];
            }
        }
        if (typeId == 13 && this.params[0] >= 11) {
            sprite = Game.getSprite(5);
        }
        // Most typeIds below 100 take a direction-adjusted heading from raw[4]. Type 9 uses it as
        // a plain frame, and type 204 ignores it.
        if (type != 204 && type != 9 && typeId < 100) {
            setHeading(params[4]);
        } else if (type == 9) {
            setFrame(params[4]);
        }
        updateState();
        if (active) {
            applyTypeFlags();
        }
        if (typeId == 1) {
            initPlayer();
        }
        // Enemy initialisation receives the raw array, unlike the shifted params other methods
        // read.
        if (typeId >= 100 && typeId <= 110) {
            initFromParams(params);
        }
    }

    /**
     * Builds a scenery object with flag 32 and health -1. The depth comes from heading: because -
     * binds tighter than <<, a heading of 130 gives stateCode 512.
     */
    Actor(int type, int x, int y, int heading) {
        setup(type, x, y);
        flags |= 32;
        health = -1;
        applyTypeFlags();
        stateCode = heading - 128 << 8;
    }

    /**
     * Builds a spawned actor. Unlike the other constructors, x and y are already fixed point and
     * are not shifted, and the sprite comes straight from Game.objectSlots with no loading.
     */
    Actor(int type, int headingValue, int x, int y, int dir, int typeIdValue) {
        // Spawned effects start active with health -1, so hasHealth treats them as alive and
        // takeDamage skips them.
        position[0] = x;
        position[1] = y;
        this.type = type;
        sprite = spriteFor(type);
        bounds = new int[4];
        direction = dir;
        typeId = typeIdValue;
        setHeading(headingValue);
        health = -1;
        active = true;
        updateState();
        if (active) {
            applyTypeFlags();
        }
    }

    /**
     * Builds a six-value block: the fixed-point position, then values copied from source[5] onward
     * into indexes 2 to 5.
     */
    public static int[] makeSpawnParams(int x, int y, int[] source) {
        int[] v = new int[6];
        v[0] = x << 8;
        v[1] = y << 8;
        if (source.length > 5) {
            for (int i = 0; i < source.length - 5; i++) {
                v[i + 2] = source[i + 5];
            }
        }
        return v;
    }

    /**
     * Per-kind setup run whenever an object is switched on: typeId 37 follows its owner, 45
     * becomes targetable, 119 is hidden, and 24 gets its one-value damage slot. The depth is then
     * recomputed.
     */
    public final void applyTypeFlags() {
        if (typeId == 37) {
            resetPosition();
        } else if (typeId == 45) {
            abilityBits |= 3;
        } else if (typeId == 119) {
            flags = Game.setBits(flags, 8388608);
        } else if (typeId == 24) {
            aiData = new int[1];
        }
        updateState();
    }

    /**
     * Zero health with inactive means updatePools will erase the object from objects on its next
     * pass.
     */
    private void kill() {
        health = 0;
        active = false;
    }

    /**
     * Treats a negative id, an empty slot and zero health alike as no health.
     */
    private static boolean hasHealth(int id) {
        if (id < 0) {
            return false;
        }
        if (objects[id] == null || objects[id].health == 0) {
            return false;
        }
        return true;
    }

    private static boolean isActive(int id) {
        if (id < 0) {
            return false;
        }
        if (objects[id] == null || !objects[id].active) {
            return false;
        }
        return true;
    }

    /**
     * Switches on an object by id and re-runs its type setup. A negative id or an empty slot is
     * ignored.
     */
    static void enable(int id) {
        if (id >= 0 && objects[id] != null) {
            objects[id].active = true;
            objects[id].applyTypeFlags();
        }
    }

    private static void enableAs(int id, boolean solid) {
        if (id >= 0 && objects[id] != null) {
            objects[id].active = true;
            objects[id].isSolid = solid;
            objects[id].applyTypeFlags();
        }
    }

    /**
     * Switching off typeId 0 scenery also removes it from activeList and redraws an 18 by 20 tile
     * window from the camera. The camera is in pixels, so /8 gives the tile.
     */
    static void disable(int id) {
        if (id >= 0 && objects[id] != null) {
            objects[id].active = false;
            if (objects[id].typeId == 13 && objects[id].params[0] == 5) {
                targetId = -1;
            }
            if (objects[id].typeId == 0) {
                deactivate(id);
                Game.renderTiles(Game.cameraX / 8, Game.cameraY / 8, Game.cameraX / 8 + 18, Game.cameraY / 8 + 20, null);
            }
        }
    }

    private static void killById(int id) {
        if (id >= 0 && objects[id] != null) {
            objects[id].kill();
        }
    }

    /**
     * Unlike setup, this reads the already loaded slot and gives null for a negative type.
     */
    private static BitmapFont spriteFor(int type) {
        if (type < 0) {
            return null;
        }
        return Game.objectSlots[type];
    }

    /**
     * Records actor as the last noticed point and restarts cooldown. A type 0 record can only be
     * replaced by a type 0 actor with typeId 1, and a type 1 record only by a type 0 or type 1
     * actor. Any other record is replaced freely.
     */
    private static void setFocus(Actor actor) {
        if (lastTarget == null || lastTarget.type != 0 || (actor.type == 0 && actor.typeId == 1)) {
            if (lastTarget == null || lastTarget.type != 1 || actor.type == 0 || actor.type == 1) {
                if (lastPosition == null) {
                    lastPosition = new int[2];
                }
                lastTarget = actor;
                Game.copyPoint(lastPosition, lastTarget.position);
                cooldown = resetTicks;
            }
        }
    }

    public final void renderAtCamera() {
        render(Game.canvasGraphics, Game.cameraX, Game.cameraY);
    }

    /**
     * The player and enemies have their own draw routines. Other objects are skipped when they are
     * a type 202 object that is not the hover target, have no sprite, or are hidden. Type 5 frame
     * 26 is the drawCross cursor. Otherwise the draw mode follows frameTick and frame: an animated
     * frame, a single glyph, or a group.
     */
    public final void render(Graphics g, int offX, int offY) {
        if (typeId == 1) {
            drawPlayer(g, offX, offY);
            return;
        }
        if (typeId >= 100 && typeId <= 110) {
            drawEnemy(g, offX, offY);
            return;
        }
        if (type == 202 && this != hoverTarget) {
            return;
        }
        if (sprite == null) {
            return;
        }
        if (Game.hasBits(flags, 8388608)) {
            return;
        }

        int drawX = (position[0] >> 8) - offX;
        int drawY = (position[1] >> 8) - offY;
        if (type == 5 && frame == 26) {
            drawCross(g, offX, offY);
            return;
        }
        sprite.setPalette(paletteIndex);
        if (frameTick >= 0) {
            sprite.drawFrame(g, frame, animStep, drawX, drawY, flags, 0, 0);
        } else if (frame >= 0) {
            sprite.drawGlyph(g, frame, drawX, drawY, flags);
        } else if (animStep >= 0) {
            sprite.drawGroup(g, animStep, drawX, drawY, flags, 0, 0);
        }
    }

    /**
     * The player takes its own path. For other objects, flag 131072 skips the behaviour step while
     * animation and movement still run, and needsRedraw is cleared afterwards so a hit signal
     * lasts exactly one update.
     */
    public final void update() {
        if (typeId == 1) {
            updatePlayer();
            return;
        }
        currentColor = direction;
        if (!Game.hasBits(flags, 131072)) {
            if (typeId >= 100 && typeId <= 110) {
                updateBehavior();
            } else {
                tickAction();
            }
        }
        needsRedraw = false;
        advanceAnimation();
        moveStep();
    }

    /**
     * Objects of the listed kinds do nothing while they are on a different layer from the player.
     * Every other kind ticks on any layer.
     */
    private boolean canInteract() {
        if (layer != player.layer) {
            if ((typeId == 13 && params[0] != 12) || typeId == 26 || typeId == 25 || typeId == 25 || typeId == 34 || typeId == 29 || typeId == 42 || typeId == 36) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Per-kind behaviour for ordinary objects. typeId -1 dies when its animation ends, if it has
     * no params or params[0] is 0. Kinds 33, 34 and 41 have no per-tick action.
     */
    private void tickAction() {
        if (!canInteract()) {
            return;
        }
        if (typeId == -1) {
            if ((params == null || params[0] == 0) && animationFinished()) {
                kill();
                return;
            }
            return;
        }
        if (typeId == 21) {
            if (animationFinished()) {
                active = false;
            }
        } else if (typeId == 23) {
            updateProjectile();
        } else if (typeId == 24) {
            updateTrail();
        } else if (typeId == 12) {
            applyGroupEffects();
        } else if (typeId == 119) {
            interactSelf();
        } else if (typeId == 13) {
            applyCommand();
        } else if (typeId == 45) {
            updateTrap();
        } else if (typeId == 51) {
            animatePulse();
        } else if (typeId == 26) {
            updateHover();
        } else if (typeId == 30) {
            expireWhenDone();
        } else if (typeId == 25 || typeId == 44 || typeId == 22) {
            useItem();
        } else if (typeId == 42) {
            connectTo();
        } else if (typeId == 34) {

        } else if (typeId == 33) {

        } else if (typeId == 36) {
            updateMine();
        } else if (typeId == 37) {
            followOwner();
        } else if (typeId == 38) {
            grabTarget();
        } else if (typeId == 40) {
            checkBounds();
        } else if (typeId == 41) {

        } else if (typeId == 43) {
            moveUntilStopped();
        } else if (typeId == 48) {
            updateSpawner();
        } else if (typeId == 49) {
            updateMinion();
        } else if (typeId == 50) {
            updateGrab();
        }
    }

    private boolean isTrap() {
        if (typeId == 45) {
            return true;
        }
        return false;
    }

    private boolean isSpecialMode() {
        if (typeId == 104 && params[1] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Moves by the current velocity with no collision test and refreshes bounds.
     */
    public final void applyVelocity() {
        if (velX != 0 || velY != 0) {
            position[0] += velX;
            position[1] += velY;
            syncBounds();
        }
    }

    /**
     * Stops the actor and halves speed, so a speed of 1280 becomes 640.
     */
    private void clearVelocity() {
        velX = velY = 0;
        speed /= 2;
    }

    private void setPositionXY(int x, int y) {
        position[0] = x;
        position[1] = y;
        syncBounds();
    }

    /**
     * The player only tests collisions while isMoving, and every other object always tests them.
     */
    private void moveStep() {
        if (typeId == 1) {
            moveWithSlide(isMoving);
        } else {
            moveWithSlide(true);
        }
    }

    /**
     * Collision-aware move. Without slide it moves blindly. With slide it tries the full step,
     * then x alone, then y alone. Each try starts from twice the velocity, so the first halving
     * gives the full step, and the step keeps halving while the box at the new spot is blocked. If
     * all three tries reach zero, both velocities end at 0.
     */
    private void moveWithSlide(boolean slide) {
        if (velX == 0 && velY == 0) {
            return;
        }
        int[] savedBox = new int[4];
        int[] hitBox = getHitBox();
        int startX = velX;
        int startY = velY;
        int tryIdx = 0;
        // Try the full step, then each axis alone, halving the step while blocked.
        attempts:
        while (tryIdx < 3) {
            // The slide flag never changes inside the loop, so this only takes effect on the first
            // pass.
            if (!slide) {
                position[0] += velX;
                position[1] += velY;
                syncBounds();
                return;
            }
            velX = startX * 2;
            velY = startY * 2;
            while (true) {
                if (tryIdx == 0) {
                    velX /= 2;
                    velY /= 2;
                } else if (tryIdx == 1) {
                    velX /= 2;
                    velY = 0;
                } else if (tryIdx == 2) {
                    velX = 0;
                    velY /= 2;
                }
                if (velX != 0 || velY != 0) {
                    savedBox[0] = hitBox[0] + velX;
                    savedBox[1] = hitBox[1] + velY;
                    savedBox[2] = hitBox[2] + velX;
                    savedBox[3] = hitBox[3] + velY;
                    if (isBlockedPath(savedBox)) {
                        continue;
                    }
                }
                if (velX == 0 && velY == 0) {
                    tryIdx++;
                    continue attempts;
                }
                break;
            }
            break;
        }
        // A purely horizontal move that was stopped gets a sideways nudge of 307 units (1.2
        // pixels): up when moving right, down when moving left. Vertical moves get the mirror case
        // below. The nudge is dropped if it is blocked too.
        if (startX != 0 && velX == 0 && startY == 0) {
            velY = 307 * (startX > 0 ? -1 : 1);
            savedBox[0] = hitBox[0] + velX;
            savedBox[1] = hitBox[1] + velY;
            savedBox[2] = hitBox[2] + velX;
            savedBox[3] = hitBox[3] + velY;
            if (isBlockedPath(savedBox)) {
                velY = 0;
            }
        }
        if (startY != 0 && velY == 0 && startX == 0) {
            velX = 307 * (startY > 0 ? -1 : 1);
            savedBox[0] = hitBox[0] + velX;
            savedBox[1] = hitBox[1] + velY;
            savedBox[2] = hitBox[2] + velX;
            savedBox[3] = hitBox[3] + velY;
            if (isBlockedPath(savedBox)) {
                velX = 0;
            }
        }
        // Shortens the step at the first object in the way. When it hits, velocity becomes 0 and
        // only the snapped offset remains.
        snapToNeighbor(true);
        position[0] += velX;
        position[1] += velY;
        syncBounds();
    }

    /**
     * Finds the nearest live object on this layer that the current velocity would sweep into,
     * moves up to it, and clears velocity. Game.rayBoxHit returns a 16.16 fraction of the
     * step. For example, velX 1024 with fraction 32768 moves 512 units. strict picks the
     * targetable test instead of the attackable one.
     */
    private boolean snapToNeighbor(boolean strict) {
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        int[] box = getHitBox();
        for (int i = 0; i < objectCount; i++) {
            Actor other;
            int dist;
            if ((other = liveObjects[i]) != this && other != null && layer == other.layer && (strict ? other.isTargetable() : other.isAttackable()) && (dist = Game.rayBoxHit(other.getHitBox(), box, Game.makeVec(velX, velY))) > 0 && dist < bestDist) {
                bestDist = dist;
                best = other;
            }
        }
        if (best == null) {
            return false;
        }
        int[] newBox = new int[4];
        int dx = velX * bestDist >> 16;
        newBox[0] = box[0] + dx;
        newBox[2] = box[2] + dx;
        int dy = velY * bestDist >> 16;
        newBox[1] = box[1] + dy;
        newBox[3] = box[3] + dy;
        // Moves by the shortened offset. Bounds are refreshed by the caller's following
        // syncBounds.
        position[0] += newBox[0] - box[0];
        position[1] += newBox[1] - box[1];
        clearVelocity();
        return true;
    }

    /**
     * Decides whether an object blocks the player's movement (strict mode). typeId 104 never
     * blocks. Type 1 blocks unless dying (aiState 7), type 2 blocks except in frames 3, 4, 7, 8
     * and 9, type 4 always blocks, type 6 blocks on frames divisible by 6, and type 102 blocks
     * when params[0] is 5.
     */
    private boolean isTargetable() {
        if (typeId == 104) {
            return false;
        }
        switch (type) {
            case 1:
                if (aiState == 7) {
                    return false;
                }
                return true;
            case 2:
                if (frame == 4 || frame == 8 || frame == 3 || frame == 7 || frame == 9) {
                    return false;
                }
                return true;
            case 4:
                return true;
            case 6:
                if (frame % 6 == 0) {
                    return true;
                }
                return false;
            case 102:
                if (params[0] == 5) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Looser test for non-strict snapping: only type 2 objects outside frames 3, 4, 7 and 8 count.
     */
    private boolean isAttackable() {
        if (typeId == 104) {
            return false;
        }
        switch (type) {
            case 2:
                if (frame == 4 || frame == 8 || frame == 3 || frame == 7) {
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * True when the box touches the map edge or any unwalkable tile. For example, box x from 2048
     * to 3072 is pixels 8 to 12, which is tile column 1 only. For the player, a tile with flag 3
     * also costs 20 health and blocks, except while wall-attached in aiStates 135 and 136.
     */
    private boolean isBlockedPath(int[] box) {
        if (box[0] <= 0) {
            return true;
        }
        if (box[1] <= 0) {
            return true;
        }
        if (box[2] >> 8 >= Game.mapWidthTiles * 8) {
            return true;
        }
        if (box[3] >> 8 >= Game.mapHeightTiles * 8) {
            return true;
        }
        int x1 = (box[0] >> 8) / 8;
        int y1 = (box[1] >> 8) / 8;
        int x2 = (box[2] >> 8) / 8;
        int y2 = (box[3] >> 8) / 8;
        for (int ty = y1; ty <= y2; ty++) {
            for (int tx = x1; tx <= x2; tx++) {
                if (!Game.isWalkable(tx, ty)) {
                    return true;
                }
                if (typeId == 1 && Game.tileHasFlag(tx, ty, 3) && aiState != 135 && aiState != 136) {
                    player.takeDamage(20);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The player and typeId 38 ignore damage while invulnerable or in aiStates 141, 146 and
     * 153. Enemies (typeIds 100 to 110) use applyDamage instead.
     */
    private void takeDamage(int amount) {
        if (typeId == 1 || typeId == 38) {
            if (invulnerable || aiState == 153 || aiState == 141 || aiState == 146) {
                return;
            }
        }
        if (typeId >= 100 && typeId <= 110) {
            applyDamage(amount);
        } else if (health > 0) {
            health -= amount;
            if (health <= 0) {
                health = 0;
                onZeroHealth();
            }
            // A non-negative amount also raises the hit signal, so the behaviour code reacts on
            // the next update.
            if (amount >= 0) {
                needsRedraw = true;
            }
        }
    }

    /**
     * Steps through the current group. getFrameOffset gives the duration of the current step in
     * ticks, and 0 holds that step forever. With duration 3 the step advances on every third call.
     * After the last step, frameDone is set, and the animation either holds that step (loop) or
     * restarts at 0.
     */
    final void advanceAnimation() {
        if (sprite == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        int frameLen;
        if ((frameLen = sprite.getFrameOffset(frame, animStep)) == 0) {
            return;
        }
        frameTick++;
        if (frameLen > frameTick) {
            return;
        }
        frameTick = 0;
        animStep++;
        if (animStep >= sprite.getGroupSize(frame)) {
            frameDone = true;
            if (loop) {
                animStep--;
                return;
            }
            animStep = 0;
        }
    }

    /**
     * Restarts the animation only when the group changes, so calling it every tick with the same
     * group lets the animation run.
     */
    public final void setFrame(int newFrame) {
        if (newFrame != frame) {
            frame = newFrame;
            animStep = 0;
            frameTick = 0;
            frameDone = false;
        }
        syncBounds();
    }

    private void applyHeading() {
        setHeading(heading);
    }

    /**
     * Frame is the base heading plus the direction. Directions 5 to 7 reuse frames 3 to 1 with the
     * mirror bit set. For example, heading 10 with direction 6 gives frame 12, mirrored. Enemies
     * 100 to 106 facing 7, 0 or 1 are turned to 4 first. typeId 106 in aiState 7 keeps the base
     * frame unchanged.
     */
    private void setHeading(int newHeading) {
        heading = newHeading;
        if (typeId >= 100 && typeId <= 106 && (direction == 7 || direction < 2)) {
            direction = 4;
        }
        if (typeId != 106 || aiState != 7) {
            if (direction < 5) {
                newHeading += direction;
                flags = Game.clearBits(flags, 1);
            } else {
                newHeading += 8 - direction;
                flags = Game.setBits(flags, 1);
            }
        }
        setFrame(newHeading);
    }

    /**
     * Same mirroring as setHeading without the enemy adjustments. Direction 7 with base 47 gives
     * frame 48, mirrored.
     */
    private void setDirectionFrame(int base) {
        int offset;
        if ((offset = direction) > 4) {
            offset = 8 - offset;
            flags |= 1;
        } else {
            flags &= ~1;
        }
        setFrame(base + offset);
    }

    /**
     * Inclusive test of the actor's bounds against a box, in the same fixed-point units.
     */
    private static boolean overlaps(Actor actor, int[] box) {
        if (actor.bounds[0] <= box[2] && actor.bounds[2] >= box[0] && actor.bounds[1] <= box[3] && actor.bounds[3] >= box[1]) {
            return true;
        }
        return false;
    }

    /**
     * True only on the final tick of the last step, or anywhere on a last step whose duration is
     * 0. For example, with three steps and a last duration of 4, it is true when animStep is 2 and
     * frameTick is 3.
     */
    final boolean animationFinished() {
        if (animStep != sprite.getGroupSize(frame) - 1) {
            return false;
        }
        int frameLen;
        if ((frameLen = sprite.getFrameOffset(frame, animStep)) != 0 && frameTick != frameLen - 1) {
            return false;
        }
        return true;
    }

    /**
     * Sum of the step durations in a group, which is how long one play takes in ticks.
     */
    private int totalFrameTicks(int group) {
        int count = sprite.getGroupSize(group);
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += sprite.getFrameOffset(group, i);
        }
        return total;
    }

    /**
     * For a loaded sprite slot: the number of steps when all is true, otherwise the total
     * duration. Returns -1 when the slot is empty.
     */
    private static int countFrames(int type, int group, boolean all) {
        if (Game.objectSlots[type] == null) {
            return -1;
        }
        int count = Game.objectSlots[type].getGroupSize(group);
        int total = 0;
        for (int i = 0; i < count; i++) {
            if (all) {
                total++;
            } else {
                total += Game.objectSlots[type].getFrameOffset(group, i);
            }
        }
        return total;
    }

    /**
     * Direction toward a fixed-point point. Slopes are scaled by 128. In strict mode 309/128,
     * about tan 67.5 degrees, splits eight directions. Non-strict mode picks one of four
     * directions at 45 degrees. For example, dx = dy = 256 gives slopes of 128: strict returns
     * diagonal 3, non-strict returns 2. A zero offset keeps the current direction.
     */
    private int directionTo(int tx, int ty, boolean strict) {
        int dx = tx - position[0];
        int dy = ty - position[1];
        int slopeY = dx == 0 ? 0 : (dy << 7) / dx;
        int slopeX = dy == 0 ? 0 : (dx << 7) / dy;
        if (dx == 0 && dy == 0) {
            return direction;
        }
        if (strict) {
            if (dx != 0 && slopeY <= 309 && slopeY >= -309) {
                if (dy != 0 && slopeX <= 309 && slopeX >= -309) {
                    if (dx > 0) {
                        return dy > 0 ? 3 : 1;
                    }
                    return dy > 0 ? 5 : 7;
                }
                return dx > 0 ? 2 : 6;
            }
            return dy > 0 ? 4 : 0;
        }
        if (dx != 0 && slopeY <= 128 && slopeY >= -128) {
            return dx > 0 ? 2 : 6;
        }
        return dy > 0 ? 4 : 0;
    }

    /**
     * Cheap distance estimate: the larger offset plus smaller squared times 110/256 over the
     * larger. For example, offsets 768 and 1024 give 1024 + 247 = 1271, against a true distance of
     * 1280.
     */
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            }
            return dy + ((dx * dx * 110) / dy >> 8);
        }
        if (dx == 0) {
            return 0;
        }
        return dx + ((dy * dy * 110) / dx >> 8);
    }

    private void setSpeed(int value) {
        speed = value;
        recomputeVelocity();
    }

    /**
     * Scales the direction vector by speed / 256, so a vector component of 256 moves the full
     * speed per tick.
     */
    private void recomputeVelocity() {
        velX = (Game.directionVectors[direction][0] * speed) / 256;
        velY = (Game.directionVectors[direction][1] * speed) / 256;
    }

    /**
     * Recomputes bounds only after the position has changed. Kinds without a sprite get a zone box
     * or a 2-unit box around the point, sized kinds use fixed extents, and others take the sprite
     * quad of the current draw mode offset by position.
     */
    private void syncBounds() {
        if (lastX != position[0] || lastY != position[1]) {
            lastX = position[0];
            lastY = position[1];
            if (sprite == null) {
                if (typeId == 13) {
                    setRangeBox();
                    return;
                } else if (typeId == 48) {
                    setAttackBox(params[0], params[1]);
                    return;
                } else {
                    bounds[0] = position[0] - 1;
                    bounds[1] = position[1] - 1;
                    bounds[2] = position[0] + 1;
                    bounds[3] = position[1] + 1;
                    return;
                }
            }
            if (typeId == 25 || typeId == 22) {
                computeFromSize(BOUNDS_SMALL);
            } else if (typeId == 44) {
                computeFromSize(BOUNDS_MEDIUM);
            } else if (typeId == 36) {
                computeFromSize(BOUNDS_NONE);
            } else if (typeId == 38) {
                setAttackBox(params[0], params[1]);
            } else if (typeId == 41) {
                setAttackBox(params[2], params[3]);
            } else {
                if (frameTick >= 0) {
                    sprite.computeFrameQuad(bounds, frame, animStep, 0, 0, flags, 0, 0);
                } else if (frame >= 0) {
                    sprite.computeGlyphQuad(bounds, frame, 0, 0);
                } else if (animStep >= 0) {
                    sprite.computePieceQuad(bounds, animStep, 0, 0, flags, 0, 0);
                }
                bounds[0] += position[0];
                bounds[1] += position[1];
                bounds[2] += position[0];
                bounds[3] += position[1];
            }
        }
    }

    private static int[] getLinkedOffset() {
        return null;
    }

    /**
     * Players and typeId 100 use the small box, 24 the large one and 106 the medium one, each
     * written into scratchBox. Other kinds return their live bounds array itself. For example, a
     * player at x 25600 gets a left edge of 24832.
     */
    private int[] getHitBox() {
        if (typeId == 1 || typeId == 100) {
            scratchBox[0] = position[0] + (HITBOX_SMALL[0] << 8);
            scratchBox[1] = position[1] + (HITBOX_SMALL[1] << 8);
            scratchBox[2] = position[0] + (HITBOX_SMALL[2] << 8);
            scratchBox[3] = position[1] + (HITBOX_SMALL[3] << 8);
            return scratchBox;
        } else if (typeId == 24) {
            scratchBox[0] = position[0] + (HITBOX_LARGE[0] << 8);
            scratchBox[1] = position[1] + (HITBOX_LARGE[1] << 8);
            scratchBox[2] = position[0] + (HITBOX_LARGE[2] << 8);
            scratchBox[3] = position[1] + (HITBOX_LARGE[3] << 8);
            return scratchBox;
        } else if (typeId == 106) {
            scratchBox[0] = position[0] + (HITBOX_MEDIUM[0] << 8);
            scratchBox[1] = position[1] + (HITBOX_MEDIUM[1] << 8);
            scratchBox[2] = position[0] + (HITBOX_MEDIUM[2] << 8);
            scratchBox[3] = position[1] + (HITBOX_MEDIUM[3] << 8);
            return scratchBox;
        }
        return bounds;
    }

    /**
     * Inclusive overlap test, so boxes that only share an edge count as overlapping.
     */
    static boolean boxesOverlap(int[] a, int[] b) {
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean pointInBox(int px, int py, int[] box) {
        if (px < box[0]) {
            return false;
        }
        if (px > box[2]) {
            return false;
        }
        if (py < box[1]) {
            return false;
        }
        if (py > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Drops a strike effect at an arbitrary point, with no target check.
     */
    private void aimAt(int x, int y) {
        scratchPos[0] = x;
        scratchPos[1] = y;
        spawnStrike(0, scratchPos, true);
    }

    /**
     * Melee hit. If the line to the target is blocked (traceLine returns false), the strike lands
     * where the line stopped. A target in its interactable state that is shielded along a mode 8
     * line only gets a strike effect at the shield point. Otherwise the hit needs the attacker's
     * facing within one step of the direction to the target. The player striking a moving typeId
     * 100 misses whenever Game.random(0, 100) exceeds 30.
     */
    private void strikeAt(Actor actor, int speedValue) {
        if (!Game.traceLine(position[0] >> 8, position[1] >> 8, actor.position[0] >> 8, actor.position[1] >> 8, 4, scratchPos)) {
            scratchPos[0] = scratchPos[0] << 8;
            scratchPos[1] = scratchPos[1] << 8;
            spawnStrike(0, scratchPos, true);
            return;
        }
        if (actor != null) {
            if (actor.isInteractable() && !Game.traceLine(position[0] >> 8, position[1] >> 8, actor.position[0] >> 8, actor.position[1] >> 8, 8, scratchPos)
                    && (actor.typeId != 1 || actor.canReach(position, 0, false, true) || actor.aiState == 137 || actor.aiState == 138)) {
                Game.traceLine(actor.position[0] >> 8, actor.position[1] >> 8, position[0] >> 8, position[1] >> 8, 8, scratchPos);
                scratchPos[0] = scratchPos[0] << 8;
                scratchPos[1] = scratchPos[1] << 8;
                spawnStrike(0, scratchPos, true);
                return;
            }
            int ok = 1;
            int[] dirBox;
            (dirBox = Game.newVec())[0] = actor.position[0];
            dirBox[1] = actor.position[1];
            int dirIdx = Game.directionBetween(dirBox, position);
            if (!sameDirection(direction, dirIdx)) {
                ok = 0;
            }
            if ((typeId < 100 || typeId > 110 || typeId == 106 || typeId == 103) && typeId == 1 && actor.typeId == 100 && (actor.velX != 0 || actor.velY != 0)
                    && Game.random(0, 100) > 30) {
                ok = 0;
            }
            if (ok != 0) {
                actor.onHit(this, speedValue);
            }
        }
    }

    /**
     * force skips the range test and skipCheck skips the facing test, so canReach with both set is
     * always true.
     */
    private boolean canReach(int[] box, int speedValue, boolean skipCheck, boolean force) {
        if (!force && !Game.inRange(position, box, speedValue)) {
            return false;
        }
        if (skipCheck) {
            return true;
        }
        int dirIdx = Game.directionBetween(box, position);
        return sameDirection(direction, dirIdx);
    }

    /**
     * Directions are equal or adjacent on the 8-step ring, wrapping round. For example, 0 and 7
     * count as the same.
     */
    private static boolean sameDirection(int a, int b) {
        if (a == b || (a + 8 - 1) % 8 == b || (a + 1) % 8 == b) {
            return true;
        }
        return false;
    }

    /**
     * The player reports its wall lock, and enemies report flag 16, which they set while standing
     * on cover pixels. Other kinds are never interactable.
     */
    private boolean isInteractable() {
        if (typeId == 1) {
            return moveLocked;
        } else if (typeId >= 100 && typeId <= 110) {
            return Game.hasBits(flags, 16);
        } else {
            return false;
        }
    }

    private void spawnStrike(int speedValue, int[] target, boolean direct) {
        spawnStrikeEffect(speedValue, target, direct, SHADOW_OFFSETS[0]);
    }

    /**
     * Adds a type 6 effect with typeId 30, which removes itself when its animation ends.
     * speedValue becomes its heading. When not direct, the point is offset and jittered by up to
     * one pixel.
     */
    private static void spawnStrikeEffect(int speedValue, int[] target, boolean direct, int[] offset) {
        if (!direct) {
            scratchPos[0] = target[0] + (offset[0] << 8) + (Game.random(-1, 1) << 8);
            scratchPos[1] = target[1] + (offset[1] << 8) + (Game.random(-1, 1) << 8);
        } else {
            scratchPos[0] = target[0];
            scratchPos[1] = target[1];
        }
        addExtra(new Actor(6, speedValue, scratchPos[0], scratchPos[1], 0, 30));
    }

    private static void resetCounter() {
        resetCounter = 0;
    }

    /**
     * States 1 and 2 also advance to the next frame group. The trap plays one group per state.
     */
    private void setAiState(int state) {
        switch (state) {
            case 1:
                setFrame(frame + 1);
                break;
            case 2:
                setFrame(frame + 1);
                break;
            default:
                break;
        }
        aiState = state;
    }

    /**
     * Trap cycle: state 0 waits for a hit that leaves zero health, state 1 plays its animation,
     * and state 2 drops the depth to -1.
     */
    private void updateTrap() {
        switch (aiState) {
            case 0:
                if (needsRedraw) {
                    if (health == 0) {
                        setAiState(1);
                    }
                    needsRedraw = false;
                    return;
                }
                return;
            case 1:
                if (animationFinished()) {
                    setAiState(2);
                    return;
                }
                return;
            case 2:
                stateCode = -1;
                return;
            default:
                return;
        }
    }

    /**
     * Launches an arcing type 4 projectile with typeId 23. The start x is shifted by
     * SPAWN_OFFSETS, mirrored for kinds 5 to 8 through 8 - kind. The player's projectiles burn
     * their fuse at 18 per tick and other shooters' at 10.
     */
    private void spawnProjectile(int x, int y, int vx, int vy, int kind) {
        Actor proj;
        (proj = new Actor(4, 8, x, y, 0, 23)).auxData = new int[6];
        proj.auxData[1] = x;
        proj.auxData[2] = y;
        proj.owner = this;
        if (kind < 5) {
            proj.auxData[1] = proj.auxData[1] + (Actor.SPAWN_OFFSETS[kind << 1] << 8);
        } else {
            proj.auxData[1] = proj.auxData[1] + (Actor.SPAWN_OFFSETS[(8 - kind) << 1] << 8);
        }
        proj.position[0] = proj.auxData[1];
        proj.position[1] = proj.auxData[2];
        proj.auxData[3] = vx;
        proj.auxData[4] = vy;
        if (typeId == 1) {
            proj.auxData[5] = 18;
        } else {
            proj.auxData[5] = 10;
        }
        addExtra(proj);
        proj.aiState = 3;
    }

    /**
     * Flight takes 10 ticks, with progress rising by 10 from 0 to 100. The position interpolates
     * linearly and is lifted by 2500 - (50 - p)^2 units, peaking at 2500 (about 10 pixels) at p =
     * 50. For example, at p = 10 the lift is 900. After landing, the fuse fills by auxData[5] per
     * tick and the projectile explodes at 100.
     */
    private void updateProjectile() {
        if (aiState == 3) {
            auxData[0] += 10;
            position[0] = auxData[1] + (auxData[3] - auxData[1]) * auxData[0] / 100;
            position[1] = auxData[2] + (auxData[4] - auxData[2]) * auxData[0] / 100;
            position[1] -= 2500 - (50 - auxData[0]) * (50 - auxData[0]);
            if (auxData[0] == 100) {
                aiState = 0;
                auxData[0] = 0;
            }
        } else {
            auxData[0] += auxData[5];
            if (auxData[0] >= 100) {
                spawnEffect(position[0], position[1], 0);
                active = false;
            }
        }
    }

    private void spawnEffect(int x, int y, int layerValue) {
        spawnAt(x, y, layerValue, 201);
    }

    /**
     * Creates a typeId 24 blast with damage effectType, plays a sound, shakes the screen for 8 and
     * makes the blast the noticed point for enemies.
     */
    private static void spawnAt(int x, int y, int layerValue, int effectType) {
        Actor effect;
        (effect = new Actor(3, layerValue, x, y, 0, 24)).aiData[0] = effectType;
        Game.playTrackNow(3);
        Game.startShake(8);
        addExtra(effect);
        setFocus(effect);
    }

    /**
     * Blast of typeId 24. On step 1 it pushes a new trail effect, killing the oldest of the ten.
     * On step 2 it damages every live object with health whose bounds overlap its large hitbox:
     * 99999 for non-players and aiData[0] for the player. These steps act on each tick the
     * animation spends on them.
     */
    private void updateTrail() {
        if (animationFinished()) {
            active = false;
        } else if (1 == animStep) {
            if (trailEffects[0] != null) {
                trailEffects[0].kill();
            }
            for (int i = 0; i < 9; i++) {
                trailEffects[i] = trailEffects[i + 1];
            }
            trailEffects[9] = new Actor(3, 1, position[0], position[1], 0, 40);
            addExtra(trailEffects[9]);
            if (Game.cameraMode == 2) {
                Game.setCameraMode(3);
            }
        } else if (2 == animStep) {
            int dmg = aiData[0];
            syncBounds();
            for (int i = 0; i < objectCount; i++) {
                Actor other;
                if ((other = liveObjects[i]) != null && other.health > 0 && other.typeId != 104 && boxesOverlap(getHitBox(), other.bounds)) {
                    // A protected player or typeId 38 ends the pass, so later objects in
                    // liveObjects are skipped that tick.
                    if ((other.typeId == 1 || other.typeId == 38) && (other.aiState == 141 || other.aiState == 153)) {
                        return;
                    }
                    if (other.typeId != 1) {
                        other.takeDamage(99999);
                    } else {
                        other.takeDamage(dmg);
                    }
                }
            }
        }
    }

    /**
     * Group trigger. The ones digit of params[0] is the key, and params[1] and params[2] are
     * watched ids (-1 ignored). An even key waits until they have no health, an odd key until they
     * are inactive. Then each id from params[3] is enabled (or killed when params[0] is 10 or
     * more) for keys 0 and 1, a script is run or stopped for keys 2 and 3. The trigger then
     * removes itself. For example, {1, 4, -1, 7} enables object 7 once object 4 is switched off.
     */
    private void applyGroupEffects() {
        int ok = 1;
        int key = params[0] % 10;
        for (int i = 1; i < 3; i++) {
            if (params[i] != -1 && ((key % 2 == 0 && hasHealth(params[i])) || (key % 2 == 1 && isActive(params[i])))) {
                ok = 0;
                break;
            }
        }
        if (ok != 0) {
            for (int i = 3; i < params.length; i++) {
                if (key == 0 || key == 1) {
                    if (params[0] < 10) {
                        enable(params[i]);
                    } else {
                        killById(params[i]);
                    }
                } else if (key == 2 || key == 3) {
                    if (params[i] >= 0) {
                        if (params[0] < 10) {
                            Game.runScript(params[i]);
                        } else {
                            Game.stopScript();
                        }
                    }
                } else if ((key == 6 || key == 7) && params[3] >= 0) {
                    kill();
                }
            }
            kill();
        }
    }

    private void interactSelf() {
        setFocus(this);
    }

    /**
     * Area commands, keyed by params[0]: 9 shows a toast and saves a checkpoint, 10 completes the
     * mission, 3 shows a toast, 13 is a hold switch while the player stands on it, and 5 registers
     * as the target zone. Other codes fire once the object at params[3] overlaps this area, and
     * codes below 8 then remove it.
     */
    private void applyCommand() {
        if (params[0] == 9) {
            if (boxesOverlap(bounds, player.bounds)) {
                Game.showToast(params[4], params[5]);
                kill();
                Game.saveState();
            }
            return;
        }
        if (params[0] == 10) {
            if (boxesOverlap(bounds, player.bounds)) {
                Game.showResults();
                kill();
            }
            return;
        }
        if (params[0] == 3) {
            if (boxesOverlap(bounds, player.bounds)) {
                Game.showToast(params[4], params[5]);
                kill();
            }
            return;
        }
        // Command 12 while active, and every inactive zone, fall through to the overlap trigger
        // below.
        if (!active || params[0] != 12) {
            if (active && params[0] == 13) {
                if (boxesOverlap(getHitBox(), player.bounds)) {
                    interactFlags = Game.setBits(interactFlags, 8);
                    localPlayer.owner = this;
                    enable(params[4]);
                    return;
                }
                disable(params[4]);
                if (localPlayer.owner == this) {
                    interactFlags = Game.clearBits(interactFlags, 8);
                    localPlayer.owner = null;
                }
                return;
            }
            if (params[0] == 5) {
                targetId = id;
                return;
            }
        }
        // General command: fires once the object at params[3] is alive and overlaps this area.
        // Each id from params[4] is then enabled (0), killed (1), run as a script (2) or enabled
        // as solid (4).
        int targetIdx;
        if (hasHealth(targetIdx = params[3]) && boxesOverlap(bounds, objects[targetIdx].bounds)) {
            for (int i = 4; i < params.length; i++) {
                if (params[0] == 0) {
                    enable(params[i]);
                } else if (params[0] == 1) {
                    killById(params[i]);
                } else if (params[0] == 2) {
                    if (params[i] >= 0) {
                        Game.runScript(params[i]);
                    }
                } else if (params[0] != 8 && params[0] == 4) {
                    enableAs(params[i], true);
                }
            }
            if (params[0] < 8) {
                kill();
            }
        }
    }

    private void setRangeBox() {
        setAttackBox(params[1], params[2]);
    }

    /**
     * Box anchored at position with its top-left corner there. Width and height are pixels shifted
     * into fixed point.
     */
    private void setAttackBox(int w, int h) {
        bounds[0] = position[0];
        bounds[1] = position[1];
        bounds[2] = position[0] + (w << 8);
        bounds[3] = position[1] + (h << 8);
    }

    /**
     * Minion spawner. params[2] is the watched object and params[3] the limit on live minions as
     * well as the scatter size. On every fourth frame, while that object overlaps the zone and
     * below the limit, it spawns near the object. For example, params[3] = 2 scatters by up to 16
     * pixels each way, clamped to the zone.
     */
    private void updateSpawner() {
        if (extraState == null) {
            extraState = new int[2];
        }
        if (extraState[0] > 0) {
            extraState[0]--;
        }
        int targetIdx;
        if (hasHealth(targetIdx = params[2])) {
            // After a spawn fills the last place, further checks wait for the cooldown.
            if (extraState[0] != 0 && extraState[1] == params[3]) {
                return;
            }
            if ((Game.frameCounter & 3) == 0 && boxesOverlap(bounds, objects[targetIdx].bounds) && extraState[1] < params[3] && autoAim) {
                int nx = objects[targetIdx].position[0] + (Game.random(-params[3] * 8, params[3] * 8) << 8);
                int ny = objects[targetIdx].position[1] + (Game.random(-params[3] * 8, params[3] * 8) << 8);
                if (nx < bounds[0]) {
                    nx = bounds[0];
                } else if (nx > bounds[2]) {
                    nx = bounds[2];
                }
                if (ny < bounds[1]) {
                    ny = bounds[1];
                } else if (ny > bounds[3]) {
                    ny = bounds[3];
                }
                spawnMinion(nx, ny);
                extraState[1]++;
                // Cooldown equals one full play of sprite 5 group 40, the minion's animation.
                extraState[0] = countFrames(5, 40, false);
            }
        }
    }

    private void spawnMinion(int x, int y) {
        Actor minion;
        // 11008 is 43 pixels, so the minion appears above the point. updateMinion adds the same
        // amount back.
        addExtra(minion = new Actor(5, 40, x, y - 11008, 0, 49));
        minion.isSolid = true;
        minion.owner = this;
    }

    /**
     * When its animation ends, a minion on frame 40 drops a 3000 blast 43 pixels lower, frees its
     * place in the owner's count and switches input rules back on.
     */
    private void updateMinion() {
        if (animationFinished()) {
            if (frame == 40) {
                spawnAt(position[0], position[1] + 11008, 0, 3000);
            }
            if (owner != null && owner.extraState != null) {
                owner.extraState[1]--;
            }
            active = false;
            enableRules();
        }
    }

    /**
     * Grab zone. While the player's box overlaps it, flag 16 is set and params[3] becomes the grab
     * mode. Modes other than 0 track the object at params[2], and a dead target clears the stage.
     * When the player steps out, the zone clears only the state it owns.
     */
    private void updateGrab() {
        if (boxesOverlap(getHitBox(), player.bounds)) {
            interactFlags = Game.setBits(interactFlags, 16);
            grabber = this;
            grabMode = params[3];
            if (params[3] != 0 && params[2] >= 0 && !hasHealth(params[2])) {
                grabber = null;
                grabbedTarget = null;
                clearStage();
            }
            if (params[3] != 0 && params[2] >= 0 && hasHealth(params[2])) {
                grabbedTarget = objects[params[2]];
                return;
            }
            grabbedTarget = null;
            grabMode = 0;
            return;
        }
        if (grabber == this) {
            interactFlags = Game.clearBits(interactFlags, 16);
            grabber = null;
            grabbedTarget = null;
            clearStage();
        }
    }

    /**
     * Draws corner brackets round the bounds, with each arm 1/5 of the box width or height,
     * alternating between two colours on even and odd frames.
     */
    private void drawBoundary(Graphics g) {
        g.setColor(Game.frameCounter % 2 == 0 ? 65492 : 440988);
        for (int i = 0; i < 2; i++) {
            drawLine(g, bounds[0], bounds[i * 2 + 1], bounds[0] + (bounds[2] - bounds[0]) / 5, bounds[i * 2 + 1]);
            drawLine(g, bounds[2] - (bounds[2] - bounds[0]) / 5, bounds[i * 2 + 1], bounds[2], bounds[i * 2 + 1]);
            drawLine(g, bounds[i * 2], bounds[1], bounds[i * 2], bounds[1] + (bounds[3] - bounds[1]) / 5);
            drawLine(g, bounds[i * 2], bounds[3] - (bounds[3] - bounds[1]) / 5, bounds[i * 2], bounds[3]);
        }
    }

    /**
     * Converts fixed-point world coordinates to screen pixels relative to the camera.
     */
    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine((x1 >> 8) - Game.cameraX, (y1 >> 8) - Game.cameraY, (x2 >> 8) - Game.cameraX, (y2 >> 8) - Game.cameraY);
    }

    private static int typeStat(int type, int index) {
        return typeStats[type][index];
    }

    /**
     * Stats block layout: [0] row in typeStats, [1] and [2] current values, [3] depleted flag, [4]
     * exhausted flag, [5] time of last use, [6] recovery ticks, [7] and [8] fixed-point
     * accumulators.
     */
    private static int[] createStats(int type) {
        int[] stats;
        (stats = new int[10])[0] = type;
        fillStats(stats);
        return stats;
    }

    private static int statOf(int[] stats, int index) {
        return typeStats[stats[0]][index];
    }

    /**
     * Starts full: the current values equal the column 2 and column 3 maxima, and flags and
     * accumulators are zero.
     */
    private static void fillStats(int[] stats) {
        int type;
        type = stats[0];
        stats[1] = typeStat(type, 2);
        stats[2] = typeStat(type, 3);
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 0;
    }

    /**
     * Spends one use. It fails when the block is exhausted, when it is depleted (and then counts
     * recovery instead), or when less than column 0 of time has passed since the last use. Each
     * use adds column 5 to both accumulators, and the current values become maximum minus
     * Game.fromFixed of those. A value at 0 sets its flag.
     */
    private static boolean spendUse(int[] stats) {
        int type;
        int step;
        int dx;
        int dy;
        if (stats == null) {
            return false;
        }
        if (stats[4] == 1) {
            return false;
        }
        if (stats[3] == 1) {
            resetOrWait(stats);
            return false;
        }
        type = stats[0];
        if (Game.time - stats[5] < typeStat(type, 0)) {
            return false;
        }
        step = typeStat(type, 5);
        stats[7] += step;
        stats[8] += step;
        // Current value equals maximum minus the accumulated cost, so [7] and [8] track how much
        // has been spent.
        dx = Game.fromFixed(stats[7]);
        dy = Game.fromFixed(stats[8]);
        stats[1] = typeStat(type, 2) - dx;
        stats[2] = typeStat(type, 3) - dy;
        if (stats[1] <= 0) {
            stats[3] = 1;
            stats[1] = 0;
        }
        if (stats[2] <= 0) {
            stats[4] = 1;
            stats[2] = 0;
        }
        stats[5] = Game.time;
        return true;
    }

    /**
     * Depleted but not exhausted is the state that can recover through resetOrWait.
     */
    private static boolean isDepleted(int[] stats) {
        if (stats[3] == 1 && stats[4] == 0) {
            return true;
        }
        return false;
    }

    private static boolean isExhausted(int[] stats) {
        if (stats[4] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Counts recovery ticks up to column 6. Then it refills [1] up to [2] or the column 2 maximum,
     * whichever is lower, and rebuilds the accumulators with Game.toFixed so the next
     * spendUse continues from those values.
     */
    private static boolean resetOrWait(int[] stats) {
        int type;
        type = 0;
        if (stats[4] == 1) {
            return false;
        }
        type = stats[0];
        if (stats[6] < typeStat(type, 6)) {
            stats[6]++;
            return false;
        } else {
            // The first value never refills above the second, so a block whose second value fell
            // also caps the first.
            if (stats[2] < typeStat(type, 2)) {
                stats[1] = stats[2];
            } else {
                stats[1] = typeStat(type, 2);
            }
            stats[7] = Game.toFixed(typeStat(type, 2) - stats[1]);
            stats[8] = Game.toFixed(typeStat(type, 3) - stats[2]);
            stats[3] = 0;
            stats[6] = 0;
            return true;
        }
    }

    /**
     * Refills a stats block. Kind 2 raises both values by amount and caps them at column 3 of
     * typeStats row 2. Other kinds raise only [2], keeping [2] - [1] within column 3 minus column
     * 2 of the block's own row. Both flags are cleared and the accumulators rebuilt.
     */
    private static boolean addProgress(int[] stats, int amount, int kind) {
        int type;
        type = 0;
        if (stats != null) {
            type = stats[0];
            switch (kind) {
                case 2:
                    stats[1] += amount;
                    stats[2] += amount;
                    if (stats[2] > typeStat(kind, 3)) {
                        stats[1] = typeStat(kind, 3);
                        stats[2] = typeStat(kind, 3);
                    }
                    break;
                default:
                    if (stats[2] - stats[1] + amount > typeStat(type, 3) - typeStat(type, 2)) {
                        stats[2] = typeStat(type, 3) - typeStat(type, 2) + stats[1];
                    } else {
                        stats[2] += amount;
                    }
                    break;
            }
            stats[3] = 0;
            stats[4] = 0;
            stats[7] = Game.toFixed(typeStat(type, 2) - stats[1]);
            stats[8] = Game.toFixed(typeStat(type, 3) - stats[2]);
            return true;
        }
        return false;
    }

    /**
     * Pickups. When the player's box overlaps, 22 adds 1 to attackStats, 25 heals by
     * HEAL_AMOUNTS[0] and 44 adds 30 to moveStats. The pickup is then removed.
     */
    private void useItem() {
        if (boxesOverlap(getHitBox(), player.getHitBox())) {
            switch (typeId) {
                case 22:
                    player.addStat(1, 2);
                    break;
                case 25:
                    player.addHealth(HEAL_AMOUNTS[0]);
                    break;
                case 44:
                    player.addStat(30, 0);
                    break;
                default:
                    break;
            }
            kill();
        }
    }

    /**
     * Draws four 3-pixel ticks round the point. The radius is the larger of health >> 8 and the
     * low byte of direction, and that byte shrinks to 4/5 on each draw. For example, 50 becomes
     * 40, then 32, and with health 2560 it stops at 10. Bit 256 draws one white frame and is then
     * cleared.
     */
    private void drawCross(Graphics g, int offX, int offY) {
        int drawX = (position[0] >> 8) - offX;
        int drawY = (position[1] >> 8) - offY;
        int low = direction & 0xFF;
        int radius = Math.max(health >> 8, low);
        direction = direction & ~0xFF | low * 4 / 5;
        // Clip covers the 128 by 142 view used throughout for screen space.
        g.setClip(0, 0, 128, 142);
        g.setColor((direction & 256) == 0 ? currentColor : 16777215);
        direction &= ~256;
        radius -= 3;
        g.drawLine(drawX, drawY - radius, drawX, drawY - radius - 3);
        g.drawLine(drawX + radius, drawY, drawX + radius + 3, drawY);
        g.drawLine(drawX, drawY + radius, drawX, drawY + radius + 3);
        g.drawLine(drawX - radius, drawY, drawX - radius - 3, drawY);
    }

    /**
     * Moves currentColor by colorStep each tick, clamping at colorLow or maxHealth and reversing
     * the step there. It also keeps leapCount between 0 and the player's colorStep, and pins
     * health at 2560 so drawCross never shrinks below 10 pixels.
     */
    private void animatePulse() {
        currentColor += colorStep;
        if (currentColor >= maxHealth) {
            currentColor = maxHealth;
            colorStep = -colorStep;
        } else if (currentColor <= colorLow) {
            currentColor = colorLow;
            colorStep = -colorStep;
        }
        leapCount += 2;
        if (localPlayer != null && leapCount > localPlayer.colorStep) {
            leapCount = localPlayer.colorStep;
        } else if (leapCount < 0) {
            leapCount = 0;
        }
        health = 2560;
    }

    /**
     * Picks the cursor's colour set from this target's health share, with bands above 75, 50 and
     * 25 percent. For example, 60 of 100 health is 60 percent and takes the second set. The pulse
     * restarts at colorLow.
     */
    private void applyHealthColors() {
        if (health * 100 / maxHealth > 75) {
            cursor.colorLow = 65492;
            cursor.colorStep = 62711;
            cursor.maxHealth = 440988;
        } else if (health * 100 / maxHealth > 50) {
            cursor.colorLow = 16449280;
            cursor.colorStep = -723711;
            cursor.maxHealth = 11975174;
        } else if (health * 100 / maxHealth > 25) {
            cursor.colorLow = 16749824;
            cursor.colorStep = -722431;
            cursor.maxHealth = 12218374;
        } else {
            cursor.colorLow = 16711723;
            cursor.colorStep = -720641;
            cursor.maxHealth = 12191268;
        }
        cursor.currentColor = cursor.colorLow;
    }

    /**
     * Becomes the hover target while the player is within params[0] pixels, and clears the shared
     * slot when out of range. The last one updated wins.
     */
    private void updateHover() {
        if (Game.length(position[0] - localPlayer.position[0], position[1] - localPlayer.position[1]) <= params[0] << 8) {
            hoverTarget = this;
        } else {
            hoverTarget = null;
        }
    }

    /**
     * The player routes through hurt. Other objects ignore hits that are not positive.
     */
    private void onHit(Actor actor, int amount) {
        if (typeId == 1) {
            hurt(amount);
        } else if (amount > 0) {
            takeDamage(amount);
        }
    }

    private boolean isWithinRange(int x, int y, int range) {
        if (Game.length(position[0] - x, position[1] - y) <= range) {
            return true;
        }
        return false;
    }

    /**
     * Moves the player onto a script object's position, when that slot exists.
     */
    public static void selectTarget(int index) {
        if (Game.scriptObjects[index] != null) {
            localPlayer.position[0] = Game.scriptObjects[index].position[0];
            localPlayer.position[1] = Game.scriptObjects[index].position[1];
        }
    }

    private static int[] newStats() {
        return new int[7];
    }

    private static int defaultValue() {
        return 0;
    }

    private void expireWhenDone() {
        if (animationFinished()) {
            active = false;
        }
    }

    private void checkBounds() {
        if (!overlaps(this, Game.viewRect)) {
            kill();
        }
    }

    /**
     * typeId 37 rides above its owner. It drops the owner once the owner is dying (aiState 7), and
     * ends when its animation finishes or it has no owner.
     */
    private void followOwner() {
        if (owner.aiState == 7) {
            owner = null;
        }
        if (animationFinished() || owner == null) {
            active = false;
        }
        resetPosition();
    }

    /**
     * typeId 38 warp pad. Touching it flags the warp, records this pad and puts the player into
     * aiState 147. Leaving clears the flag only if this pad set it.
     */
    private void grabTarget() {
        if (active) {
            if (boxesOverlap(bounds, player.getHitBox())) {
                interactFlags = Game.setBits(interactFlags, 1);
                grabbedObject = this;
                localPlayer.startWarp();
                localPlayer.setSpeed(0);
                return;
            }
            if (grabbedObject == this) {
                interactFlags = Game.clearBits(interactFlags, 1);
            }
        }
    }

    /**
     * With no owner the object is moved to the origin. Otherwise it sits 10 pixels right of and 40
     * pixels above the owner.
     */
    private void resetPosition() {
        if (owner == null) {
            position[0] = 0;
            position[1] = 0;
        } else {
            int[] linked;
            if ((linked = getLinkedOffset()) == null) {
                position[0] = owner.position[0] + OFFSET_X;
                position[1] = owner.position[1] + OFFSET_Y;
            } else {
                position[0] = owner.position[0] + OFFSET_X;
                position[1] = linked[1] + OFFSET_Z;
            }
        }
        syncBounds();
    }

    /**
     * size holds left, up, right and down extents from position.
     */
    private void computeFromSize(int[] size) {
        bounds[0] = position[0] - size[0];
        bounds[1] = position[1] - size[1];
        bounds[2] = position[0] + size[2];
        bounds[3] = position[1] + size[3];
    }

    /**
     * While the player overlaps this typeId 42 object it owns the player's owner link. On leaving,
     * the link is cleared only if it still points here.
     */
    private void connectTo() {
        if (boxesOverlap(getHitBox(), player.bounds)) {
            interactFlags = Game.setBits(interactFlags, 2);
            localPlayer.owner = this;
        } else {
            interactFlags = Game.clearBits(interactFlags, 2);
            if (localPlayer.owner == this) {
                localPlayer.owner = null;
            }
        }
    }

    /**
     * When dead, typeId 43 shows frame 6 and removes itself after leaving the view.
     */
    private void moveUntilStopped() {
        if (health <= 0) {
            if (!overlaps(this, Game.viewRect)) {
                kill();
            }
            setFrame(6);
        } else {
            Game.inRange(position, player.position, params[1] * 2048);
        }
    }

    /**
     * Mine. Any live player, typeId 100 or 103 within 2048 units (8 pixels) of it, or whose hitbox
     * contains its centre, sets it off: a 300 blast, then the mine is removed.
     */
    private void updateMine() {
        int i;
        boolean alert = false;
        i = 0;
        while (i < objectCount) {
            if (liveObjects[i] != null && (100 == liveObjects[i].typeId || 1 == liveObjects[i].typeId || 103 == liveObjects[i].typeId) && (Game.inRange(position, liveObjects[i].position, 2048) || pointInBox(position[0], position[1], liveObjects[i].getHitBox()))) {
                alert = true;
                break;
            }
            i++;
        }
        if (alert) {
            spawnAt(position[0], position[1], 0, 300);
            kill();
        }
    }

    private boolean isAtFrame(int frameValue) {
        if (frame == frameValue) {
            return true;
        }
        return false;
    }

    /**
     * Zero-health reactions: 11 and 103 explode for 201, and mines and traps explode for 300 and
     * remove themselves.
     */
    private void onZeroHealth() {
        switch (typeId) {
            case 11:
            case 103:
                spawnEffect(position[0], position[1], 0);
                return;
            case 36:
            case 45:
                spawnAt(position[0], position[1], 0, 300);
                kill();
                return;
            default:
                return;
        }
    }

    private static boolean isNotReady() {
        return false;
    }

    /**
     * Clears only the first slot holding this actor.
     */
    private void removeFromExtras() {
        for (int i = 0; i < extraObjects.length; i++) {
            if (extraObjects[i] == this) {
                extraObjects[i] = null;
                return;
            }
        }
    }

    /**
     * typeIds 100 and 106 are movable unless guarded, and every other kind is movable only when
     * guarded.
     */
    public final boolean isMovable() {
        switch (typeId) {
            case 100:
            case 106:
                if (isGuarded) {
                    return false;
                }
                return true;
            default:
                if (isGuarded) {
                    return true;
                }
                return false;
        }
    }

    static void resetStatics() {
        invulnerable = false;
        reticle = null;
        grabbedObject = null;
        currentTarget = null;
        heldTarget = null;
        hovered = null;
    }

    public static void clearPlayer() {
        localPlayer = null;
    }

    /**
     * Player setup. Both stats blocks are built and the cursors created. Raw value 10 (params[5])
     * hides or shows the sprite. addHealth(health) doubles the starting health and caps it. For
     * example, 300 in slot 1 becomes 600, capped to 300.
     */
    private void initPlayer() {
        abilityBits |= 4;
        speed = 1280;
        ruleMode = -1;
        moveCounter = 0;
        moveStats = createStats(0);
        attackStats = createStats(2);
        initMoveStats();
        createCursors();
        if (typeId == 1) {
            localPlayer = this;
        }
        if (params[5] == 0) {
            flags = Game.clearBits(flags, 8388608);
        } else if (params[5] == 1) {
            flags = Game.setBits(flags, 8388608);
        }
        addHealth(health);
        pendingAction = 0;
        pursuitTimer = 0;
        waitTicks = 0;
        attackTimer = 0;
        moveLocked = false;
        nextDirection = -1;
        cooldownSteps = 0;
        hitStun = 0;
        pendingState = 0;
        currentTarget = null;
    }

    /**
     * attackStats starts empty and exhausted, so fireAtCursor fails until a pickup calls
     * addProgress, which clears both flags.
     */
    private void initMoveStats() {
        attackStats[0] = 2;
        attackStats[1] = 0;
        attackStats[2] = 0;
        attackStats[3] = 1;
        attackStats[4] = 1;
        idleTicks = 0;
    }

    /**
     * cursor (typeId 51) pulses its colour and is drawn by drawCross. cursorAlt marks where a
     * blocked aim line stops.
     */
    private static void createCursors() {
        cursor = null;
        cursor = new Actor(5, 0, 0, 0, 0, 51);
        cursorAlt = null;
        cursorAlt = new Actor(5, 0, 0, 0, 0, 0);
    }

    /**
     * Wall sides force the mirror: clear for a wall on the right (2), set for a wall on the left
     * (6).
     */
    private void setFacing(int value) {
        setDirectionFrame(value);
        if (lastDirection == 2) {
            flags &= ~1;
            return;
        }
        if (lastDirection == 6) {
            flags |= 1;
        }
    }

    private void updatePlayer() {
        currentColor = direction;
        if (!Game.hasBits(flags, 131072) && typeId == 1) {
            updatePlayerControl();
        }
        advanceAnimation();
        moveStep();
    }

    /**
     * Player tick. It reads input or steers the aim cursor, keeps a target and places the cursor
     * on it, reacts to a hit signal, tends the recharge reticle and regenerates health. Then the
     * aiState machine runs. States that do not return fall through to applyNextAction once the
     * animation ends or the state is not committed.
     */
    private void updatePlayerControl() {
        Actor target;
        isMoving = true;
        // In aim mode the direction keys move the cursor, the action key fires (3) and the other
        // key leaves aim mode (4).
        if (aimMode) {
            moveCursorToPlayer(true);
            if (Game.wasPressed(16416)) {
                pendingAction = 3;
            } else if (Game.wasPressed(262144)) {
                pendingAction = 4;
            } else {
                pendingAction = 0;
            }
        } else {
            cursorInView = false;
            usingAltCursor = false;
            pollInput();
            updateStageTrack();
        }
        if (!aimMode) {
            if ((target = findNearestTarget()) == null) {
                cursorInView = false;
                placeCursor(0);
                pendingState = 0;
            } else if (target != null) {
                if (target != currentTarget) {
                    prepareCursor(target);
                }
                target.applyHealthColors();
                int offset = 0;
                // Cursor sits this many pixels above the target's position, by kind.
                switch (target.typeId) {
                    case 45:
                        offset = 10;
                        break;
                    case 100:
                        offset = 16;
                        break;
                    case 104:
                        offset = 23;
                        break;
                    case 106:
                        offset = 16;
                        break;
                    default:
                        break;
                }
                cursor.position[0] = target.position[0];
                cursor.position[1] = target.position[1] - (offset << 8);
                // While hurt, the cursor slides from the target toward the player by pursuitTimer
                // / 5 of 1536 units along the unit direction. For example, if the offset equals
                // the reach, it moves 1536 (6 pixels) at timer 5.
                if (aiState == 131) {
                    int dist = statOf(moveStats, 4);
                    cursor.position[0] += pursuitTimer * (1536 * (position[0] - target.position[0]) / dist) / 5;
                    cursor.position[1] += pursuitTimer * (1536 * (position[1] - target.position[1]) / dist) / 5;
                    if (pursuitTimer > 0) {
                        pursuitTimer--;
                    }
                }
                cursorInView = Game.rectContains(Game.viewRect, cursor.position[0], cursor.position[1]);
                // Any typeId 100 within 4505 units (about 17.6 pixels) sets pendingState 3, which
                // startAttack turns into a takedown.
                if (alertTimer == 0 && isWithinRange(target.position[0], target.position[1], 2457) && target.typeId == 100) {
                    pendingState = 3;
                } else if (isWithinRange(target.position[0], target.position[1], 4505) && target.typeId == 100) {
                    pendingState = 3;
                } else {
                    // Frame 26 makes render draw the shrinking cross.
                    if (cursor.frame != 26) {
                        cursor.setFrame(26);
                        cursor.loop = true;
                        pendingState = 0;
                        if (moveStats[4] == 1) {
                            cursorInView = false;
                            cursor.animStep = 0;
                        }
                    }
                }
            }
            currentTarget = target;
        }
        cursor.update();
        // Hit signal: zero health plays the death animation (aiState 1). Otherwise the first hit
        // enters aiState 131 with heading 30, and further hits during it are absorbed.
        if (needsRedraw) {
            needsRedraw = false;
            clearVelocity();
            if (health <= 0) {
                direction = 0;
                setHeading(20);
                aiState = 1;
                return;
            }
            if (aiState != 131) {
                aiState = 131;
                setHeading(30);
                return;
            }
        }
        // While moveStats recovers, the reticle floats 35 pixels (8960) above the player and
        // resets attackTimer. Once resetOrWait completes it is removed.
        if (reticle != null) {
            if (resetOrWait(moveStats)) {
                reticle.kill();
                reticle.removeFromExtras();
                reticle = null;
            } else {
                reticle.active = true;
                attackTimer = 0;
                reticle.position[0] = position[0];
                reticle.position[1] = position[1] - 8960;
            }
        }
        idleTicks++;
        // After 50 ticks without being hurt, the player regenerates HEAL_AMOUNTS[selectedSlot] per
        // tick up to the health cap, except while walking or attacking.
        if (idleTicks > 50 && aiState != 129 && aiState != 130 && health > 0) {
            addHealth(HEAL_AMOUNTS[Game.selectedSlot]);
        }
        // States: 1 dead, 128 idle, 129 walking, 130 attacking, 131 hurt, 133 recharge, 135 to 138
        // on a wall, 141 dash, 144 takedown, 146 hold, 147 and 148 warp, 150 locked, 153 leap.
        switch (aiState) {
            case 1:
                if (animationFinished()) {
                    // Stepping back keeps animationFinished true, so the death menu is shown again
                    // on later ticks.
                    animStep--;
                    Game.showDeathMenu();
                }
                return;
            case 128:
                attackTimer++;
                checkIdle();
                break;
            case 129:
                waitTicks++;
                // Walking continues only while a move is pending. Otherwise the player settles.
                if (pendingAction != 2) {
                    settle();
                    break;
                }
                setSpeed(1280);
                pendingAction = 0;
                // A changed direction restarts the walk animation and the wait count.
                if (pendingDirection != direction) {
                    direction = pendingDirection;
                    waitTicks = 0;
                    setHeading(5);
                }
                // At the end of each walk cycle, a wall found without being asked for keeps the
                // walk. A failed search settles.
                if (animationFinished()) {
                    if (!tryAttachToWall(true)) {
                        return;
                    }
                    settle();
                    break;
                }
                return;
            case 130:
                pendingState = 0;
                // Holding the action key keeps attacking. If that depletes moveStats, the player
                // drops into the recharge state.
                if (Game.keyDown(16416)) {
                    attackOrFire();
                    if (!isExhausted(moveStats) && isDepleted(moveStats)) {
                        aiState = 133;
                        setHeading(0);
                        return;
                    }
                } else if (animationFinished()) {
                    settle();
                }
                return;
            case 131:
                idleTicks = 0;
                if (pursuitTimer == 0) {
                    pursuitTimer = 5;
                }
                if (animationFinished()) {
                    pursuitTimer = 0;
                    settle();
                }
                break;
            case 133:
                if (reticle == null) {
                    reticle = new Actor(5, 12, position[0], position[1] - 8960, 0, 21);
                    addExtra(reticle);
                    reticle.stateCode = 2;
                }
                settle();
                return;
            case 135:
            case 136:
                // On a wall, a direction more than one step from the wall's side and from its
                // opposite tries to leap along the wall. Pressing toward or away from the wall
                // leaves it and walks. Up or down may start a dash through checkDirectionKeys.
                if (pendingAction == 2) {
                    if (Math.abs(lastDirection - pendingDirection) > 1 && Math.abs(lastDirection - pendingDirection) != 7) {
                        if (Math.abs((lastDirection + 4) % 8 - pendingDirection) > 1 && Math.abs((lastDirection + 4) % 8 - pendingDirection) != 7) {
                            if (!tryLeap()) {
                                nextDirection = pendingDirection;
                                pendingAction = 2;
                                applyNextAction();
                                return;
                            }
                            break;
                        }
                        pendingAction = 2;
                        aiState = 129;
                        unlockFromWall();
                        loop = false;
                        applyNextAction();
                        return;
                    }
                    if (!checkDirectionKeys()) {
                        pendingAction = 0;
                        direction = pendingDirection;
                        break;
                    }
                    loop = false;
                    applyNextAction();
                    return;
                }
                break;
            case 137:
            case 138:
                waitTicks++;
                // Same as 135 and 136, but leaving is tried at cover pixels (flag 64) first by
                // facing along the wall. Without a pending move the player settles.
                if (pendingAction == 2) {
                    if (Math.abs(lastDirection - pendingDirection) > 1 && Math.abs(lastDirection - pendingDirection) != 7) {
                        if (Math.abs((lastDirection + 4) % 8 - pendingDirection) > 1 && Math.abs((lastDirection + 4) % 8 - pendingDirection) != 7) {
                            direction = pendingDirection;
                            if (Game.pixelHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
                                setFacing(aiState == 137 ? 42 : 42);
                                setSpeed(1280);
                                pendingAction = 0;
                                tryLeap();
                                return;
                            }
                            pendingAction = 2;
                            aiState = 129;
                            unlockFromWall();
                            loop = false;
                            applyNextAction();
                            return;
                        }
                        pendingAction = 2;
                        aiState = 129;
                        unlockFromWall();
                        loop = false;
                        applyNextAction();
                        return;
                    }
                    nextDirection = pendingDirection;
                    if (!checkDirectionKeys()) {
                        pendingAction = 0;
                        break;
                    }
                    loop = false;
                    applyNextAction();
                    return;
                }
                settle();
                break;
            case 141:
                waitTicks++;
                pendingAction = 0;
                // Once the dash animation has played, any visible typeId 100 or 106 whose hitbox
                // overlaps takes a 90001 takedown and the player moves to aiState 144. Until then
                // the player keeps moving at 1612 without collision sliding.
                if (frameDone) {
                    stopMoving();
                    for (int i = 0; i < objectCount; i++) {
                        if ((liveObjects[i].flags & 8388608) == 0 && overlaps(liveObjects[i], Game.viewRect) && (liveObjects[i].typeId == 100 || liveObjects[i].typeId == 106) && boxesOverlap(getHitBox(), liveObjects[i].getHitBox())) {
                            aiState = 144;
                            setHeading(35);
                            liveObjects[i].onHit(this, 90001);
                            Game.clearInput();
                        }
                    }
                } else {
                    pendingAction = 0;
                    isMoving = false;
                    setSpeed(1612);
                }
                return;
            case 144:
                pendingAction = 0;
                if (animationFinished()) {
                    settle();
                }
                return;
            case 145:
                pendingState = 1;
                attackOrFire();
                break;
            case 146:
                pendingAction = 0;
                // Hold takes two animations: the target is hidden and frozen while frame 40 plays,
                // then it is released and given a 99999 hit.
                if (animationFinished() && frame != 40) {
                    heldTarget.flags = Game.setBits(heldTarget.flags, 8388608);
                    setFrame(40);
                    heldTarget.setFrozen(true);
                }
                if (animationFinished() && frame == 40) {
                    settle();
                    heldTarget.flags = Game.clearBits(heldTarget.flags, 8388608);
                    heldTarget.onHit(this, 99999);
                    heldTarget.setFrozen(false);
                    heldTarget = null;
                }
                return;
            case 147:
                pendingAction = 0;
                if (animationFinished()) {
                    // Warp finishes its first animation, teleports to the warp object's params[2]
                    // and params[3] pixels, and plays the arrival animation in 148.
                    aiState = 148;
                    setPositionXY(grabbedObject.params[2] << 8, grabbedObject.params[3] << 8);
                }
                return;
            case 148:
                if (animationFinished()) {
                    interactFlags = Game.clearBits(interactFlags, 1);
                    settle();
                }
                pendingAction = 0;
                return;
            case 150:
                return;
            case 153:
                waitTicks++;
                pendingAction = 0;
                // Leap moves without collision sliding at jumpTarget speed until its animation
                // ends.
                if (animationFinished()) {
                    stopMoving();
                    return;
                }
                pendingAction = 0;
                isMoving = false;
                setSpeed(jumpTarget);
                return;
            default:
                break;
        }
        if (animationFinished() || !isCommittedState()) {
            loop = false;
            applyNextAction();
        }
    }

    /**
     * States that finish their animation before the next input can take over.
     */
    private boolean isCommittedState() {
        if (aiState != 131 && aiState != 133 && aiState != 141 && aiState != 142 && aiState != 130) {
            return false;
        }
        return true;
    }

    /**
     * Carries out pendingAction and always clears it afterwards.
     */
    private void applyNextAction() {
        if (pendingAction == 2) {
            if (direction == pendingDirection) {
                waitTicks++;
            }
            // Off the wall, moving starts a walk. On the wall, it turns and stays attached in
            // state 137.
            if (aiState != 135 && aiState != 136 && aiState != 137 && aiState != 138) {
                direction = pendingDirection;
                aiState = 129;
                setHeading(5);
            } else {
                direction = pendingDirection;
                setFacing(aiState == 137 ? 42 : 42);
                aiState = 137;
            }
        } else if (pendingAction == 3) {
            unlockFromWall();
            attackOrFire();
        } else if (pendingAction == 4) {
            // Entering aim mode puts the cursor on the current target, or 64 pixels ahead when
            // there is none. Leaving it hands the camera back to Game.setCameraMode(3).
            aimMode = !aimMode;
            if (aimMode) {
                cursorInView = true;
                if (currentTarget == null) {
                    placeCursor(64);
                } else {
                    cursor.position[0] = currentTarget.position[0];
                    cursor.position[1] = currentTarget.position[1];
                }
            } else {
                cursorInView = false;
                usingAltCursor = false;
                Game.setCameraMode(3);
            }
        } else if (pendingAction == 5) {
            direction = lastDirection;
            isMoving = false;
            setDirectionFrame(47);
        } else if (pendingAction == 6) {
            direction = pendingDirection;
            // Only a left-facing pose sets the mirror here. Other directions keep the bit they
            // had.
            if (direction != 2 && direction == 6) {
                flags |= 1;
            }
            loop = true;
            setSpeed(0);
        } else if (pendingAction == 7) {
            startWarp();
        } else if (pendingAction == 10) {
            aiState = 153;
            setDirectionFrame(52);
        } else {
            settle();
            // With no action pending, a depleted but not exhausted moveStats starts the recharge
            // state, unless a reticle already exists.
            if (reticle == null && !isExhausted(moveStats) && isDepleted(moveStats)) {
                aiState = 133;
                setHeading(0);
            }
        }
        pendingAction = 0;
    }

    private void startWarp() {
        aiState = 147;
    }

    /**
     * True after at least one tick of waiting. findDirection uses it in strict mode.
     */
    static boolean hasWaited() {
        if (waitTicks >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the wait and speed. A wall-locked actor holds its spot. Otherwise it stops, and the
     * player also tries to grab a wall.
     */
    final void settle() {
        waitTicks = 0;
        speed = 0;
        if (typeId == 1) {
            if (moveLocked) {
                holdPosition();
            } else {
                stopMoving();
                tryAttachToWall(true);
            }
        } else if (moveLocked) {
            holdPosition();
        } else {
            stopMoving();
        }
        pendingAction = 0;
    }

    /**
     * After 18 idle ticks with the first moveStats value below the column 2 maximum and not
     * exhausted, the player enters recharge.
     */
    private void checkIdle() {
        if (attackTimer >= 18) {
            int limit = statOf(localPlayer.moveStats, 2);
            if (moveStats[1] < limit && !isExhausted(moveStats)) {
                aiState = 133;
                setHeading(0);
            }
        }
    }

    /**
     * attackTimer only restarts when entering idle, so idle time keeps counting across repeated
     * calls.
     */
    private void stopMoving() {
        unlockFromWall();
        if (aiState != 128) {
            attackTimer = 0;
        }
        aiState = 128;
        setHeading(0);
        velX = 0;
        velY = 0;
        speed = 1280;
    }

    /**
     * A failed wall search drops the player to idle.
     */
    private void holdPosition() {
        velX = 0;
        velY = 0;
        if (tryAttachToWall(false)) {
            switch (nextDirection) {
                case 6:
                    flags |= 1;
                    break;
                default:
                    break;
            }
            return;
        }
        stopMoving();
    }

    /**
     * Spends one projectile use. Without one, only the camera is reset. The shot starts at the top
     * of the player's bounds and goes to the alternate cursor when the aim line was blocked,
     * otherwise to the cursor.
     */
    private void fireAtCursor() {
        if (!spendUse(attackStats)) {
            Game.setCameraMode(3);
            return;
        }
        Game.playTrackNow(2);
        setHeading(15);
        if (usingAltCursor) {
            spawnProjectile(position[0], bounds[1], cursorAlt.position[0], cursorAlt.position[1], direction);
            return;
        }
        spawnProjectile(position[0], bounds[1], cursor.position[0], cursor.position[1], direction);
    }

    /**
     * Only on pixels with flag 64. A wall (flag 8) 8 pixels away in the current direction wins.
     * Otherwise the first of up, down, left and right is used. In strict mode, any wait so far
     * returns -1.
     */
    private int findDirection(int px, int py, boolean strict) {
        int tx = px >> 8;
        int ty = py >> 8;
        int result = -1;
        if (Game.pixelHasFlag(tx, ty, 64)) {
            if (direction == 0) {
                if (Game.pixelHasFlag(tx, ty - 8, 8)) {
                    return 0;
                }
            } else if (direction == 4) {
                if (Game.pixelHasFlag(tx, ty + 8, 8)) {
                    return 4;
                }
            } else if (direction == 6) {
                if (Game.pixelHasFlag(tx - 8, ty, 8)) {
                    return 6;
                }
            } else if (direction == 2 && Game.pixelHasFlag(tx + 8, ty, 8)) {
                return 2;
            }
            if (Game.pixelHasFlag(tx, ty - 8, 8)) {
                result = 0;
            } else if (Game.pixelHasFlag(tx, ty + 8, 8)) {
                result = 4;
            } else if (Game.pixelHasFlag(tx - 8, ty, 8)) {
                result = 6;
            } else if (Game.pixelHasFlag(tx + 8, ty, 8)) {
                result = 2;
            }
            if (hasWaited() && strict) {
                return -1;
            }
        }
        return result;
    }

    /**
     * Attaches to the wall found by findDirection. For side walls, x is snapped so the small
     * hitbox sits 2 pixels inside the tile. For example, at x pixel 20 (tile 2) facing right, x
     * becomes 3 * 2048 - 768 - 512 = 4864, which is 19 pixels. The player then stops, records the
     * wall side, and enters aiState 135 locked.
     */
    private boolean tryAttachToWall(boolean strict) {
        int tx = position[0] >> 8;
        int px = position[0];
        int py = position[1];
        int dir = findDirection(position[0], position[1], strict);
        int animFlag = 0;
        if (dir == 0) {
            flags &= ~1;
            animFlag = 41;
        } else if (dir == 4) {
            flags &= ~1;
            animFlag = 41;
        } else if (dir == 2) {
            flags &= ~1;
            px = (tx / 8 + 1) * 2048 - (HITBOX_SMALL[2] << 8) - 512;
            animFlag = 41;
        } else if (dir == 6) {
            px = tx / 8 * 2048 - (HITBOX_SMALL[0] << 8) + 512;
            animFlag = 41;
            flags |= 1;
        }
        if (dir != -1) {
            setPositionXY(px, py);
            setSpeed(0);
            lastDirection = dir;
            direction = pendingDirection = (byte) dir;
            if (!moveLocked) {
                direction = pendingDirection = (byte) dir;
                Game.clearActionTimer();
            }
            setFrame(animFlag);
            aiState = 135;
            if (strict) {
                Game.clearNavKeys();
            }
            lockToWall();
            return true;
        }
        return false;
    }

    private static void lockToWall() {
        moveLocked = true;
    }

    private static void unlockFromWall() {
        moveLocked = false;
        nextDirection = -1;
    }

    /**
     * The first scan picks a held direction key, stopping at the one matching the current
     * direction. The second scan lets newly pressed keys override it, with the highest index
     * winning. The action key is then tried in priority order: hover object, warp, grab stage,
     * held action, switch, attack.
     */
    private void pollInput() {
        if (ruleMode == -2) {
            return;
        }
        if (ruleMode >= 0) {
            Game.setKeyMask(MOVE_KEYS[ruleMode]);
        }
        byte i = -1;
        byte k;
        for (k = 0; k < directionKeys.length; k++) {
            if (Game.keyDown(directionKeys[k])) {
                i = k;
                if (k == direction) {
                    break;
                }
            }
        }
        for (k = 0; k < directionKeys.length; k++) {
            if (Game.wasPressed(directionKeys[k])) {
                i = k;
            }
        }
        if (i >= 0) {
            pendingDirection = i;
            pendingAction = 2;
        }
        if (cooldownSteps > 0) {
            cooldownSteps--;
        }
        if (Game.wasPressed(16416)) {
            if (hoverTarget != null && hoverTarget.active) {
                hoverTarget.active = false;
                if (hoverTarget.params[9] >= 0 && hoverTarget.params[10] >= 0) {
                    Game.setCameraMode(2);
                    Game.scrollCameraTo(hoverTarget.params[9], hoverTarget.params[10], 3);
                }
                Game.clearInput();
                return;
            }
            if (Game.hasBits(interactFlags, 1)) {
                pendingAction = 7;
                return;
            }
            if (Game.hasBits(interactFlags, 16)) {
                updateStage();
                return;
            }
            if (Game.hasBits(interactFlags, 4)) {
                // Held action: switches off the object linked from the owner, locks the player in
                // aiState 150 and disables the owner's linked id.
                if (owner.owner != null) {
                    owner.owner.active = false;
                }
                pendingAction = 0;
                aiState = 150;
                disable(owner.params[4]);
                interactFlags = Game.clearBits(interactFlags, 4);
                Game.clearInput();
                return;
            }
            if (Game.hasBits(interactFlags, 8)) {
                pendingAction = 0;
                Game.runScript(owner.params[5]);
                interactFlags = Game.clearBits(interactFlags, 8);
                owner.kill();
                disable(owner.params[4]);
                owner = null;
                return;
            }
            pendingAction = 3;
            return;
        }
        if (Game.wasPressed(262144) && !Game.hasBits(interactFlags, 16)) {
            pendingAction = 4;
        }
    }

    /**
     * Keeps the current target while it is valid. Otherwise it scans live, targetable objects on
     * the same layer in line of sight that are not behind the player, nearest corner within reach.
     * Objects in the facing direction, then nearer ones, then higher kind cost win. For example,
     * cost is 1 for type 1, 2 for traps and 3 for special turrets. A direction press or zigzag
     * then switches to the nearest candidate on that side of the current target.
     */
    private Actor findNearestTarget() {
        Actor result = null;
        int bestDir = -1;
        int dist = statOf(moveStats, 4);
        int bestCost = 0;
        int dir;
        int cost;
        int minDist;
        int j;
        int cornerDist;
        int cx = position[0] - 10;
        int cy = position[1] - 10;
        if (isCurrentValid(currentTarget)) {
            result = currentTarget;
            lastHitId = currentTarget.id;
        } else {
            for (int i = 0; i < objectCount; i++) {
                Actor cand;
                if ((cand = liveObjects[i]) != null && cand.health > 0 && (cand.abilityBits & 3) != 0 && layer == cand.layer
                        && Game.hasLineOfSight(cx >> 8, cy >> 8, cand.position[0] >> 8, cand.position[1] >> 8, 4)) {
                    cost = 0;
                    if (cand.type == 1) {
                        cost = 1;
                    } else if (cand.isTrap()) {
                        cost = 2;
                    } else if (cand.isSpecialMode()) {
                        cost = 3;
                    }
                    // The opposite of the target's direction must be more than one step from the
                    // facing, so targets behind the player are skipped.
                    if (cost >= bestCost && Math.abs(((dir = directionTo((cand.bounds[0] + cand.bounds[2]) / 2, (cand.bounds[1] + cand.bounds[3]) / 2, true)) + 4) % 8 - direction) > 1 && Math.abs((dir + 4) % 8 - direction) != 7) {
                        minDist = 255744;
                        for (j = 0; j < 4; j++) {
                            if ((cornerDist = approxDistance(cand.bounds[j / 2 * 2], cand.bounds[1 + j % 2 * 2], cx, cy)) < minDist) {
                                minDist = cornerDist;
                            }
                        }
                        // A candidate in the facing direction beats one that is not, and among
                        // equals the nearer wins. Any higher cost wins outright.
                        if (minDist < statOf(moveStats, 4) && (bestDir != direction && dir == direction || (bestDir != direction && dir != direction || bestDir == direction && dir == direction) && minDist < dist || cost > bestCost)) {
                            result = cand;
                            bestDir = dir;
                            dist = minDist;
                            bestCost = cost;
                        }
                    }
                }
            }
        }
        int switchDir;
        if ((switchDir = pickDirection()) >= 0) {
            Actor pick = null;
            int bestScore = 10000;
            for (int i = 0; i < objectCount; i++) {
                Actor cand2;
                int dir2;
                if ((cand2 = liveObjects[i]) != null && cand2.health > 0 && (cand2.abilityBits & 3) != 0 && layer == cand2.layer && cand2.id != currentTarget.id
                        && cand2.id != localPlayer.id && Game.hasLineOfSight(cx >> 8, cy >> 8, cand2.position[0] >> 8, cand2.position[1] >> 8, 4)
                        && Math.abs(((dir2 = directionTo((cand2.bounds[0] + cand2.bounds[2]) / 2, (cand2.bounds[1] + cand2.bounds[3]) / 2, true)) + 4) % 8 - direction) > 1
                        && Math.abs((dir2 + 4) % 8 - direction) != 7) {
                    minDist = 255744;
                    for (j = 0; j < 4; j++) {
                        if ((cornerDist = approxDistance(cand2.bounds[j / 2 * 2], cand2.bounds[1 + j % 2 * 2], cx, cy)) < minDist) {
                            minDist = cornerDist;
                        }
                    }
                    if (minDist < statOf(moveStats, 4)) {
                        int targetCx = (cand2.bounds[0] + cand2.bounds[2]) / 2;
                        int targetCy = (cand2.bounds[1] + cand2.bounds[3]) / 2;
                        int dir3;
                        if (Math.abs(((dir3 = directionTo(targetCx, targetCy, true)) + 4) % 8 - direction) > 1 && Math.abs((dir3 + 4) % 8 - direction) != 7) {
                            // Only candidates on the chosen side of the current target count,
                            // scored by their distance along that axis.
                            if (switchDir == 6) {
                                int a;
                                if ((a = targetCx - (currentTarget.bounds[0] + currentTarget.bounds[2]) / 2) > 0) {
                                    continue;
                                }
                                minDist = Math.abs(a);
                            } else if (switchDir == 2) {
                                int a;
                                if ((a = targetCx - (currentTarget.bounds[0] + currentTarget.bounds[2]) / 2) < 0) {
                                    continue;
                                }
                                minDist = Math.abs(a);
                            } else if (switchDir == 0) {
                                int a;
                                if ((a = targetCy - (currentTarget.bounds[1] + currentTarget.bounds[3]) / 2) > 0) {
                                    continue;
                                }
                                minDist = Math.abs(a);
                            } else if (switchDir == 4) {
                                int a;
                                if ((a = targetCy - (currentTarget.bounds[1] + currentTarget.bounds[3]) / 2) < 0) {
                                    continue;
                                }
                                minDist = Math.abs(a);
                            }
                            if (minDist < bestScore) {
                                pick = cand2;
                                bestScore = minDist;
                            }
                        }
                    }
                }
            }
            if (pick != null) {
                if (pick.id != lastHitId) {
                    zigzagMode = false;
                }
                currentTarget = pick;
                prepareCursor(pick);
            }
            result = currentTarget;
        }
        if (result != null) {
            colorStep = 100;
        } else {
            colorStep = 0;
        }
        return result;
    }

    /**
     * A current target stays valid while alive, in line of sight and with its centre inside the
     * moveStats reach.
     */
    private boolean isCurrentValid(Actor actor) {
        if (actor != null && actor.health > 0) {
            int x = position[0];
            int y = position[1];
            if (Game.hasLineOfSight(x >> 8, y >> 8, actor.position[0] >> 8, actor.position[1] >> 8, 4) && approxDistance((actor.bounds[0] + actor.bounds[2]) / 2, (actor.bounds[1] + actor.bounds[3]) / 2, x, y) < statOf(moveStats, 4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the side to switch targets toward. Up, down, left and right presses map to 0, 4, 6
     * and 2, except the side opposite the facing. Key 524288, or zigzag mode once started, cycles
     * 0, 2, 4, 6.
     */
    private int pickDirection() {
        if (currentTarget == null) {
            return -1;
        }
        if (!Game.wasPressed(524288) && !zigzagMode) {
            if (Game.wasPressed(1028) && direction != 4) {
                return 0;
            }
            if (Game.wasPressed(2304) && direction != 0) {
                return 4;
            }
            if (Game.wasPressed(4112) && direction != 2) {
                return 6;
            }
            if (Game.wasPressed(8256) && direction != 6) {
                return 2;
            }
            return -1;
        }
        zigzagMode = true;
        zigzagPhase += 2;
        if (zigzagPhase >= 8) {
            zigzagPhase = 0;
        }
        return zigzagPhase;
    }

    private void drawPlayer(Graphics g, int offX, int offY) {
        if (debugMode) {
            Game.fontRenderer.setPalette(1);
            Game.fontRenderer.drawText(g, "HP:" + health, (position[0] >> 8) - offX, (position[1] >> 8) - offY - 30, 0);
        }
        if (Game.hasBits(flags, 8388608)) {
            return;
        }
        int drawX = (position[0] >> 8) - offX;
        int drawY = (position[1] >> 8) - offY;
        sprite.setPalette(paletteIndex);
        sprite.drawFrame(g, frame, animStep, drawX, drawY, flags, 0, 0);
    }

    /**
     * True if the hitbox shifted by dx and dy is not blocked.
     */
    private boolean checkClear(int dx, int dy) {
        int[] box = getHitBox();
        neighborBuffer[0] = box[0] + dx;
        neighborBuffer[1] = box[1] + dy;
        neighborBuffer[2] = box[2] + dx;
        neighborBuffer[3] = box[3] + dy;
        if (!isBlockedPath(neighborBuffer)) {
            return true;
        }
        return false;
    }

    /**
     * From a wall facing up or down, a held key whose far side (24 pixels on) has no wall pixel
     * starts a dash (aiState 141).
     */
    private boolean checkDirectionKeys() {
        int tx = position[0] >> 8;
        int ty = position[1] >> 8;
        int dirTmp;
        switch (lastDirection) {
            case 0:
                if (!Game.keyHeld(1028, 3L)) {
                    return false;
                }
                dirTmp = -24;
                break;
            case 4:
                if (!Game.keyHeld(2304, 3L)) {
                    return false;
                }
                dirTmp = 24;
                break;
            default:
                return false;
        }
        if (!Game.pixelHasFlag(tx, ty + dirTmp, 8)) {
            pendingAction = 5;
            aiState = 141;
            direction = lastDirection;
            Game.clearInput();
            return true;
        }
        return false;
    }

    /**
     * Leap along a wall, left or right only. It probes 8, 16, up to 40 pixels, needing each box
     * clear. The first point that can hold a wall starts aiState 153 with a speed from the
     * distance and the group 54 duration. For example, 16 pixels with a 6-tick group gives ((17 /
     * 6) * 3 << 8) / 2 = 768. Clear ground for all five probes turns the leap into a walk.
     */
    private boolean tryLeap() {
        int dx;
        switch (pendingDirection) {
            case 2:
                dx = 1280;
                break;
            case 6:
                dx = -1280;
                break;
            default:
                return false;
        }
        // Nothing happens when the first 5 pixels in that direction already hit a flagged pixel.
        if (!Game.pixelHasFlag(position[0] + dx >> 8, position[1] >> 8, 76)) {
            for (int step = 1; step <= 5; step++) {
                attackStep = step * 8;
                int dist = attackStep << 8;
                if (!checkClear(dist * (dx == 0 ? 0 : dx > 0 ? 1 : -1), 0)) {
                    return false;
                }
                if (findDirection(position[0] + dist * (dx == 0 ? 0 : dx > 0 ? 1 : -1), position[1], false) != -1) {
                    pendingAction = 10;
                    aiState = 153;
                    setDirectionFrame(52);
                    direction = pendingDirection;
                    Game.clearInput();
                    jumpTarget = ((attackStep + 1) / totalFrameTicks(54) * 3 << 8) / 2;
                    return true;
                }
            }
            pendingAction = 2;
            unlockFromWall();
            aiState = 129;
            setHeading(5);
        }
        return false;
    }

    /**
     * Restarts the cross at radius 50 (0x32) and loads the target's colour set.
     */
    private void prepareCursor(Actor actor) {
        cursor.direction = cursor.direction & ~0xff | 0x32;
        actor.applyHealthColors();
        leapCount = colorStep;
        cursor.animStep = 0;
    }

    /**
     * Player and enemy melee. Type 1 and trap targets are faced first. The player spends a
     * moveStats use for modes 0 and 1. A close typeId 100 switches to a takedown, mode 2 starts a
     * hold of heldTarget, and anything else strikes with column 1 of moveStats as damage. Takedown
     * and hold return false without striking.
     */
    private boolean startAttack(Actor target, int mode) {
        if (target.type == 1 || target.typeId == 45) {
            colorLow = direction = directionTo(target.position[0], target.position[1], true);
        }
        int dist = statOf(moveStats, 1);
        switch (mode) {
            case 0:
                if (typeId == 1 && !spendUse(moveStats)) {
                    settle();
                    return false;
                }
                aiState = 130;
                setHeading(10);
                break;
            case 1:
                if (typeId == 1 && !spendUse(moveStats)) {
                    settle();
                    return false;
                }
                aiState = 130;
                break;
            default:
                break;
        }
        if (target.type == 1 && target.typeId != 106) {
            if (alertTimer == 0 && isWithinRange(target.position[0], target.position[1], 2457) && target.typeId == 100) {
                mode = 3;
                heldTarget = target;
            } else if (isWithinRange(target.position[0], target.position[1], 4505) && isNotReady() && (target.typeId == 100 || target.typeId == 106)) {
                mode = 3;
            }
            switch (mode) {
                case 2:
                    aiState = 146;
                    setHeading(35);
                    heldTarget.setFrozen(true);
                    pendingState = 0;
                    Game.clearInput();
                    return false;
                case 3:
                    aiState = 144;
                    setHeading(35);
                    target.onHit(this, 90001);
                    pendingState = 0;
                    Game.clearInput();
                    return false;
                default:
                    setFocus(this);
                    break;
            }
        } else if (target.type == 5) {
            setFocus(this);
        }
        if (target != cursor) {
            strikeAt(target, dist);
        }
        setFocus(this);
        return true;
    }

    /**
     * In aim mode a press fires and leaves aim mode. While the reticle exists nothing happens.
     * Otherwise it attacks the target, or swings at the cursor position.
     */
    private void attackOrFire() {
        if (aimMode) {
            fireAtCursor();
            Game.clearInput();
            aimMode = false;
            usingAltCursor = false;
            return;
        }
        if (reticle != null) {
            return;
        }
        if (currentTarget != null && !aimMode) {
            if (startAttack(currentTarget, pendingState)) {
                // Flashes the cross white on the next draw (bit 256) and resets its radius to 15.
                cursor.direction = 271;
                return;
            }
        } else {
            startAttack(cursor, pendingState);
        }
    }

    /**
     * Cursor starts at the player's DIR_OFFSETS point plus dirValue pixels along the facing. If
     * the line from the player is blocked, it snaps to the stop point and returns true. For
     * example, facing 2 with 64 gives 10 + 64 pixels right and 8 up.
     */
    private boolean placeCursor(int dirValue) {
        cursor.position[0] = shiftPosition(position[0] + (DIR_OFFSETS[direction * 2] << 8), direction, dirValue << 8);
        cursor.position[1] = unshiftPosition(position[1] + (DIR_OFFSETS[direction * 2 + 1] << 8), direction, dirValue << 8);
        if (!Game.traceLine(position[0] >> 8, position[1] >> 8, cursor.position[0] >> 8, cursor.position[1] >> 8, 4, scratchBounds)) {
            cursor.position[0] = scratchBounds[0] << 8;
            cursor.position[1] = scratchBounds[1] << 8;
            return true;
        }
        return false;
    }

    /**
     * Moves a cursor by the held direction at speed 1280, plus an acceleration that grows 256 per
     * tick in the same sign up to 2304 and resets when the sign flips or the axis stops. For
     * example, holding right for three ticks adds 256, 512 and 768 on top of the base step.
     */
    private void moveCursorTo(Actor target, boolean flag) {
        int dir = -1;
        if (Game.keyDown(1028)) {
            dir = 0;
        } else if (Game.keyDown(8)) {
            dir = 1;
        } else if (Game.keyDown(8256)) {
            dir = 2;
        } else if (Game.keyDown(512)) {
            dir = 3;
        } else if (Game.keyDown(2304)) {
            dir = 4;
        } else if (Game.keyDown(128)) {
            dir = 5;
        } else if (Game.keyDown(4112)) {
            dir = 6;
        } else if (Game.keyDown(2)) {
            dir = 7;
        }
        if (dir == -1) {
            return;
        }
        target.direction = dir;
        target.setSpeed(1280);
        if (target.velX == 0) {
            accelX = 0;
        } else {
            if (target.velX < 0) {
                if (accelX > 0) {
                    accelX = 0;
                }
                if (accelX > -2304) {
                    accelX -= 256;
                }
            } else {
                if (accelX < 0) {
                    accelX = 0;
                }
                if (accelX < 2304) {
                    accelX += 256;
                }
            }
            target.velX += accelX;
        }
        if (target.velY == 0) {
            accelY = 0;
        } else {
            if (target.velY < 0) {
                if (accelY > 0) {
                    accelY = 0;
                }
                if (accelY > -2304) {
                    accelY -= 256;
                }
            } else {
                if (accelY < 0) {
                    accelY = 0;
                }
                if (accelY < 2304) {
                    accelY += 256;
                }
            }
            target.velY += accelY;
        }
        // The velocity fields temporarily hold the proposed new position.
        target.velX += target.position[0];
        target.velY += target.position[1];
        // A target point inside the view is accepted, and with flag an aim line blocked from the
        // player shows the alternate cursor at the stop. Otherwise the cursor is clamped to the
        // 128 by 142 camera area.
        if (Game.rectContains(Game.viewRect, cursor.velX, cursor.velY)) {
            if (flag) {
                if (!Game.traceLine(position[0] >> 8, position[1] >> 8, target.velX >> 8, target.velY >> 8, 2, scratchBounds)) {
                    cursorAlt.position[0] = scratchBounds[0] << 8;
                    cursorAlt.position[1] = scratchBounds[1] << 8;
                    usingAltCursor = true;
                    cursorAlt.setFrame(38);
                } else {
                    usingAltCursor = false;
                }
            }
            target.position[0] = target.velX;
            target.position[1] = target.velY;
        } else {
            target.position[0] = Math.max(target.position[0], Game.cameraX << 8);
            target.position[0] = Math.min(target.position[0], Game.cameraX + 128 << 8);
            target.position[1] = Math.max(target.position[1], Game.cameraY << 8);
            target.position[1] = Math.min(target.position[1], Game.cameraY + 142 << 8);
        }
        target.velX = 0;
        target.velY = 0;
    }

    /**
     * Steers the cursor, faces the player toward it, and centres the camera halfway between them.
     * x stays within 54 pixels of the player, and y is kept at most 55 pixels below the player.
     * For example, player x 100 and cursor x 250 give a midpoint of 175, limited to 154.
     */
    private void moveCursorToPlayer(boolean flag) {
        int tx;
        int ty;
        moveCursorTo(cursor, flag);
        colorLow = direction = directionTo(cursor.position[0], cursor.position[1], true);
        // The frame shows whether a projectile is available.
        if (localPlayer.attackStats[1] <= 0) {
            cursor.setFrame(38);
        } else {
            cursor.setFrame(39);
        }
        tx = localPlayer.position[0] + cursor.position[0] >> 8 >> 1;
        ty = localPlayer.position[1] + cursor.position[1] >> 8 >> 1;
        if (Math.abs(tx - (localPlayer.position[0] >> 8)) > 54) {
            tx = (localPlayer.position[0] >> 8) + (tx > localPlayer.position[0] >> 8 ? 54 : -54);
        }
        if (localPlayer.position[1] >> 8 > ty - 71 + 16) {
            if (localPlayer.position[1] > Game.viewRect[3]) {
                ty += localPlayer.position[1] - Game.viewRect[3] >> 8;
            }
        } else {
            ty = (localPlayer.position[1] >> 8) - 16 + 71;
        }
        Game.setCameraMode(2);
        Game.scrollCameraTo(tx, ty, 3);
    }

    /**
     * Input is ignored until enableRules runs.
     */
    public static void disableRules() {
        ruleMode = -2;
    }

    public static void enableRules() {
        ruleMode = -1;
    }

    /**
     * Ignores amounts of 0 or less. Kind 2 refills attackStats and every other kind refills
     * moveStats.
     */
    public final void addStat(int amount, int kind) {
        if (amount <= 0) {
            return;
        }
        switch (kind) {
            case 2:
                addProgress(attackStats, amount, kind);
                return;
            default:
                addProgress(moveStats, amount, kind);
                return;
        }
    }

    /**
     * Adds health and caps it at MAX_HP_BY_SLOT for the chosen slot. A negative amount is
     * not capped from below.
     */
    private void addHealth(int amount) {
        health += amount;
        if (health > MAX_HP_BY_SLOT[Game.selectedSlot]) {
            health = MAX_HP_BY_SLOT[Game.selectedSlot];
        }
    }

    private void hurt(int amount) {
        takeDamage(amount);
    }

    private static void initStage() {
        stage = 0;
        stageOffset = new int[2];
    }

    public static void clearStage() {
        interactFlags = Game.clearBits(interactFlags, 16);
        stage = 0;
        stageOffset = null;
        grabber = null;
    }

    /**
     * Records the grabbed target's screen x for which 1, or screen y for which 2.
     */
    private static void updateStageOffset(int which) {
        if (stageOffset != null && grabbedTarget != null) {
            if (which == 1) {
                stageOffset[0] = (grabbedTarget.position[0] >> 8) - Game.cameraX;
            } else if (which == 2) {
                stageOffset[1] = (grabbedTarget.position[1] >> 8) - Game.cameraY;
            }
        }
    }

    /**
     * Drops a typeId 49 marker 60 pixels above the ruler crossing. Its blast lands 43 pixels
     * lower, 17 pixels above the crossing. Input is off until the marker finishes.
     */
    private static void spawnMarker() {
        marker = new Actor(5, 40, Game.cameraX + stageOffset[0] << 8, (Game.cameraY + stageOffset[1] << 8) - 15360, 0, 49);
        addExtra(marker);
        stage = 3;
        disableRules();
    }

    /**
     * Each action press advances the targeting. Mode 0 sweeps y, then x, then fires. Mode 1 locks
     * x to the target, sweeps y, then fires. Mode 2 locks y to the target, sweeps x, then fires. A
     * dead target falls back to mode 0.
     */
    private void updateStage() {
        switch (stage) {
            case 0:
                initStage();
                switch (grabMode) {
                    case 0:
                        stage = 1;
                        break;
                    case 1:
                        if (grabbedTarget != null && grabbedTarget.health > 0) {
                            updateStageOffset(grabMode);
                            stage = 1;
                            break;
                        }
                        grabMode = 0;
                        stage = 1;
                        break;
                    case 2:
                        if (grabbedTarget != null && grabbedTarget.health > 0) {
                            updateStageOffset(grabMode);
                            stage = 2;
                            break;
                        }
                        grabMode = 0;
                        stage = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (grabMode) {
                    case 0:
                        stage = 2;
                        break;
                    case 1:
                        spawnMarker();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (grabMode) {
                    case 0:
                        spawnMarker();
                        return;
                    case 1:
                        return;
                    case 2:
                        spawnMarker();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Clears the stage once its grab zone is inactive. Sweeping rulers move 4 pixels per tick,
     * wrapping at 142 rows or 128 columns. Stage 3 waits for the marker to finish.
     */
    private void updateStageTrack() {
        if (grabber != null && !grabber.active) {
            clearStage();
            return;
        }
        updateStageOffset(grabMode);
        switch (stage) {
            case 0:
                return;
            case 1:
                stageOffset[1] = (stageOffset[1] + 4) % 142;
                return;
            case 2:
                stageOffset[0] = (stageOffset[0] + 4) % 128;
                return;
            case 3:
                if (!marker.active) {
                    marker = null;
                    stage = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the rulers for the current stage, with the moving one flashing, followed by the
     * pointer over the target.
     */
    public final void renderStage() {
        Game.canvasGraphics.setClip(0, 0, 128, 142);
        switch (stage) {
            case 0:
                return;
            case 1:
                switch (grabMode) {
                    case 0:
                        drawRuler(true, 1, 0);
                        break;
                    case 1:
                        drawRuler(true, 0, Game.frameCounter % 2);
                        drawRuler(true, 1, 0);
                        break;
                    default:
                        break;
                }
                drawPointer();
                return;
            case 2:
                switch (grabMode) {
                    case 0:
                        drawRuler(true, 1, Game.frameCounter % 2);
                        drawRuler(true, 0, 0);
                        break;
                    case 2:
                        drawRuler(true, 0, 0);
                        drawRuler(true, 1, Game.frameCounter % 2);
                        break;
                    default:
                        break;
                }
                drawPointer();
                return;
            case 3:
                drawPointer();
                return;
            default:
                return;
        }
    }

    /**
     * Axis 0 draws a vertical line at stageOffset[0] and axis 1 a horizontal one at
     * stageOffset[1].
     */
    private static void drawRuler(boolean flag, int axis, int colorIdx) {
        if (flag) {
            Game.canvasGraphics.setColor(colorPalette[colorIdx]);
            if (axis == 0) {
                Game.canvasGraphics.drawLine(stageOffset[0], 0, stageOffset[0], 142);
            } else if (axis == 1) {
                Game.canvasGraphics.drawLine(0, stageOffset[1], 128, stageOffset[1]);
            }
        }
    }

    /**
     * Animates a marker 43 pixels above the grabbed target while it lives. Its boundary is drawn
     * even after it dies.
     */
    private void drawPointer() {
        if (grabbedTarget != null && grabbedTarget.health > 0) {
            Game.drawSpriteFrame(Game.canvasGraphics, 5, 42, Game.frameCounter % countFrames(5, 42, true), (grabbedTarget.position[0] >> 8) - Game.cameraX, (grabbedTarget.position[1] >> 8) - 43 - Game.cameraY, 0, 0);
        }
        if (grabbedTarget != null) {
            grabbedTarget.drawBoundary(Game.canvasGraphics);
        }
    }

    /**
     * Enemy setup. aiData[8], the sight range, is params[8] * 2048, so each unit is 8 pixels: 10
     * gives 20480. The attack mode starts in its refresh state, and the per-kind init follows.
     */
    private void initFromParams(int[] raw) {
        aiData = new int[21];
        aiData[7] = -1;
        aiData[15] = -1;
        aiData[16] = 0;
        aiData[17] = 0;
        setAttackFlags(32767);
        aiData[11] = raw[4];
        aiData[8] = params[8] * 2048;
        if (typeId == 103) {
            initWalker();
        }
        if (typeId == 100) {
            aiData[5] = direction | aiData[5] & ~0xff;
            initChaser();
        }
        if (typeId == 106) {
            initRunner();
        }
        if (typeId == 104) {
            initTurret();
        }
    }

    private final boolean hasFlag(int flag) {
        return Game.hasBits(aiData[5], flag);
    }

    private void setFlag(int flag) {
        aiData[5] |= flag;
    }

    /**
     * Each decimal digit of params[1] sets one behaviour flag: 1 is 65536, 2 is 131072, 3 is
     * 524288, 4 is 1048576, 5 is 262144 and 6 is 2097152. For example, 35 sets 262144 and 524288.
     * Other digits do nothing.
     */
    private void applyFlagDigits() {
        for (int v = params[1]; v > 0; v /= 10) {
            if (v % 10 == 1) {
                setFlag(65536);
            } else if (v % 10 == 2) {
                setFlag(131072);
            } else if (v % 10 == 3) {
                setFlag(524288);
            } else if (v % 10 == 4) {
                setFlag(1048576);
            } else if (v % 10 == 6) {
                setFlag(2097152);
            } else if (v % 10 == 5) {
                setFlag(262144);
            }
        }
    }

    /**
     * Flag 524288 makes a shooter with stats row 2. Other chasers use row 4.
     */
    private void initChaser() {
        applyFlagDigits();
        abilityBits |= 3;
        if (hasFlag(524288)) {
            speedProfile = createStats(2);
        } else {
            speedProfile = createStats(4);
        }
        aiData[10] = statOf(speedProfile, 7);
        inventory = newStats();
    }

    /**
     * Runners only face 3 to 5. Other directions become 4, and the runner starts in state 12.
     */
    private void initRunner() {
        applyFlagDigits();
        abilityBits |= 3;
        speedProfile = createStats(1);
        aiData[10] = statOf(speedProfile, 7);
        inventory = newStats();
        if (direction < 3 || direction > 5) {
            direction = 4;
        }
        setAction(12);
    }

    /**
     * Flag 1024 makes updateBehavior return at once.
     */
    private void setFrozen(boolean flag) {
        if (flag) {
            flags = Game.setBits(flags, 1024);
            return;
        }
        flags = Game.clearBits(flags, 1024);
    }

    /**
     * Frozen enemies skip behaviour. Walkers and turrets have their own machines. Others react to
     * a hit signal before anything else.
     */
    private void updateBehavior() {
        if (Game.hasBits(flags, 1024)) {
            return;
        }
        if (typeId == 103) {
            updateMove();
            return;
        }
        if (typeId == 104) {
            updateTurret();
            return;
        }
        if (needsRedraw) {
            reactToHit();
            return;
        }
        updateByState();
    }

    /**
     * A live hit flinches (except typeId 106) and a fatal one starts dying.
     */
    private void reactToHit() {
        if (health > 0) {
            if (typeId != 106) {
                setAction(5);
            }
        } else {
            setAction(7);
        }
        clearVelocity();
    }

    /**
     * Reacts to disturbances. A live cooldown from setFocus triggers investigate. A player in sight
     * makes the enemy leave its post (flag 262144), or attack when near, or hold position (flag
     * 1048576), or chase.
     */
    private boolean handleSurroundings() {
        if (cooldown > 0) {
            investigate();
            return true;
        }
        if (hasPlayerInRange()) {
            // A high half of 2147418112, which is 32767 << 16, means no mode has been chosen since
            // the last refresh, so mode 0 is set.
            if ((aiData[9] & ~0xffff) == 2147418112) {
                setAttackFlags(0);
            }
            if (hasFlag(262144) && !Game.hasBits(flags, 32)) {
                clearVelocity();
                aiData[0] = position[0];
                aiData[1] = position[1];
                moveTarget = waypointPosition(aiData[12]);
                setAction(10);
            } else if (isNearPlayer()) {
                clearVelocity();
                if (hasFlag(1048576)) {
                    setAction(2);
                } else if (isReady()) {
                    setAction(15);
                } else {
                    setAction(2);
                }
            } else if (hasFlag(1048576)) {
                setAction(2);
            } else {
                moveTarget = localPlayer.position;
                setAction(10);
            }
            return true;
        }
        return false;
    }

    /**
     * Enemy states: 1 on post, 2 hunting, 3 returning to route, 4/10/11 walking to moveTarget, 5
     * flinch, 6 idle, 7 dying, 8 alert, 9 searching, 12 and 13 strike cycle, 14 resting.
     */
    private void updateByState() {
        switch (aiState) {
            case 1:
                if (handleSurroundings()) {
                    return;
                }
                if (!hasFlag(262144)) {
                    idleIfDone();
                    return;
                }
                break;
            case 2:
                updateHunt();
                return;
            // Walks straight to the current waypoint at 128 units per tick without collision
            // sliding, then resumes its entries.
            case 3: {
                if (cooldown > 0) {
                    investigate();
                    return;
                }
                int[] target;
                if (pointInBox((target = waypointPosition(aiData[12]))[0], target[1], getHitBox())) {
                    clearVelocity();
                    followWaypoint(aiData[13]);
                    return;
                }
                int[] step = Game.newVec();
                steerToward(position, step, target, 128);
                velX = step[0];
                velY = step[1];
                moveWithSlide(false);
                direction = Game.directionBetween(target, position);
                return;
            }
            case 4:
            case 11:
                if (hasFlag(262144) && hasPlayerInRange()) {
                    moveTarget = waypointPosition(aiData[12]);
                    setAction(10);
                    setAttackFlags(0);
                    return;
                }
                // fall through
            case 10:
                updateWalkTo();
                return;
            case 5:
                if (animationFinished()) {
                    alertTimer = 100;
                    faceTarget();
                    if (isReady()) {
                        setAction(15);
                        return;
                    }
                    setAction(8);
                    setHeading(0);
                    return;
                }
                break;
            case 6:
                if (cooldown > 0) {
                    investigate();
                    return;
                }
                setAttackFlags(2);
                idleIfDone();
                return;
            // Once the death animation ends, most enemies stay as scenery with depth 60 and count
            // as kills. typeId 106 is removed and counted under hits.
            case 7:
                zigzagMode = false;
                if (animationFinished()) {
                    loop = true;
                    if (typeId != 106) {
                        activate(id, 60, -1, true);
                        Game.kills++;
                        return;
                    }
                    kill();
                    Game.hits++;
                    return;
                }
                break;
            case 8:
                if (handleSurroundings()) {
                    return;
                }
                // Stays alert for 100 ticks. Stationary enemies then turn back to their home
                // direction, and others search.
                if (Game.time - aiData[14] >= 100) {
                    if (hasFlag(1048576)) {
                        direction = aiData[5] & 0xff;
                        setAction(1);
                        return;
                    }
                    setAction(9);
                    return;
                }
                break;
            case 9:
                if (handleSurroundings()) {
                    return;
                }
                if (Game.time - aiData[14] >= 100) {
                    moveTarget = waypointPosition(aiData[12]);
                    if (moveTarget[0] == position[0] && moveTarget[1] == position[1]) {
                        setAction(1);
                        return;
                    }
                    setAction(11);
                    return;
                }
                // Searching turns to a random direction every 30 ticks, changes attack mode after
                // 90 and heads back to its route at 100.
                if ((Game.time - aiData[14]) % 30 == 0) {
                    direction = Game.random(0, 7);
                    setHeading(0);
                    return;
                }
                if (Game.time - aiData[14] >= 90) {
                    setAttackFlags(1);
                    return;
                }
                break;
            case 12:
                if (alertTimer <= 60 && !hasPlayerInRange() && cooldown <= 0) {
                    if (hasFlag(2097152)) {
                        setAction(14);
                        return;
                    }
                    break;
                }
                setAction(13);
                return;
            case 13:
                updateStrike();
                break;
            case 14:
                if (alertTimer <= 60 && cooldown <= 0) {
                    setAttackFlags(2);
                    return;
                }
                setAction(12);
                return;
            default:
                break;
        }
    }

    /**
     * The amounts 99999, 201, 3000, 300 and 90001 always land. Other hits are dodged by typeId 106
     * when Game.random(1, 10) exceeds 5, and by a walking typeId 100 unless Game.random(1, 11)
     * returns 1 or less. An enemy not yet alerted (alertTimer 0 or less) dies at once.
     */
    private void applyDamage(int amount) {
        if (amount <= 0) {
            return;
        }
        if (typeId == 106 && amount != 99999 && amount != 201 && amount != 3000 && amount != 300 && amount != 90001 && Game.random(1, 10) > 5) {
            return;
        }
        if (typeId == 100 && amount != 99999 && amount != 201 && amount != 3000 && amount != 300 && amount != 90001 && aiState == 10 && Game.random(1, 11) > 1) {
            return;
        }
        if (health > 0) {
            if (alertTimer <= 0) {
                health = 0;
            } else {
                health -= amount;
                if (health < 0) {
                    health = 0;
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * Hunt cycle. aiData[4] counts ticks and aiData[6] holds bits: low nibble rounds, 0x10 firing,
     * 0x20 pause, 0x40 fire blind, 0x80 waiting at cover. Aiming lasts 10 ticks (20 for shooters,
     * 15 after a pause) and then firing starts. Firing lasts 30 ticks (1 for shooters). After two
     * rounds a non-shooter pauses. An enemy that loses the player while 262144 is set waits at
     * cover until the player returns or the alert ends.
     */
    private void updateHunt() {
        boolean finished = animationFinished();
        if ((aiData[6] & 0x80) == 0 && finished) {
            boolean seen;
            if (seen = hasPlayerInRange()) {
                direction = Game.directionBetween(localPlayer.position, position);
                applyHeading();
            }
            if (seen && isNearPlayer()) {
                aiData[6] &= ~0x40;
            } else {
                if (hasFlag(262144)) {
                    setHeading(56);
                    if (Game.pixelHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
                        flags = Game.setBits(flags, 16);
                    }
                    aiData[6] = 128;
                    return;
                }
                if (hasFlag(1048576)) {
                    if (alertTimer <= 0) {
                        setAction(8);
                    } else {
                        aiData[6] |= 0x40;
                    }
                }
            }
        }
        if ((aiData[6] & 0x20) != 0) {
            setAttackFlags(4);
        } else if (hasFlag(524288) && (aiData[6] & 0x10) != 0) {
            setAttackFlags(3);
        } else {
            setAttackFlags(32767);
        }
        aiData[4]++;
        if ((aiData[6] & 0x80) != 0) {
            if (hasPlayerInRange() && isNearPlayer()) {
                aiData[4] = 0;
                aiData[6] = aiData[6] & 0xf | 0x10;
                if (!hasFlag(524288)) {
                    setHeading(25);
                } else {
                    setHeading(5);
                }
                flags = Game.clearBits(flags, 16);
                return;
            }
            if (alertTimer <= 0) {
                flags = Game.clearBits(flags, 16);
                // aiData[0] and aiData[1] hold the position saved when the enemy left its post, so
                // the walk returns there.
                moveTarget = aiData;
                setAction(11);
                return;
            }
        } else if ((aiData[6] & 0x10) != 0) {
            if (finished) {
                if ((aiData[6] & 0x40) != 0) {
                    attackTarget(null);
                } else {
                    attackTarget(localPlayer);
                }
            }
            int threshold = 30;
            if (hasFlag(524288)) {
                threshold = 1;
            }
            if (aiData[4] >= threshold) {
                aiData[4] = 0;
                setHeading(50);
                aiData[6] &= ~0x10;
                if (!hasFlag(524288)) {
                    aiData[6]++;
                    if ((aiData[6] & 0xf) >= 2) {
                        aiData[6] |= 0x20;
                        aiData[6] &= ~0xf;
                        if (!hasFlag(262144)) {
                            setHeading(56);
                            return;
                        }
                        setHeading(56);
                        if (Game.pixelHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
                            flags = Game.setBits(flags, 16);
                            return;
                        }
                    }
                }
            }
        } else {
            int limit;
            if ((aiData[6] & 0x20) != 0) {
                limit = 15;
            } else {
                if (hasFlag(262144) && aiData[4] == 0) {
                    setHeading(56);
                    if (Game.pixelHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
                        flags = Game.setBits(flags, 16);
                    }
                }
                limit = 10;
                if (hasFlag(524288)) {
                    limit = 20;
                }
            }
            if (aiData[4] >= limit) {
                if (!hasFlag(524288)) {
                    setHeading(25);
                } else {
                    setHeading(5);
                }
                aiData[4] = 0;
                aiData[6] = aiData[6] & 0xf | 0x10;
                flags = Game.clearBits(flags, 16);
            }
        }
    }

    /**
     * Strike cycle. Below 32 ticks it attacks a near player in clear line, turning to face them
     * with the direction clamped to 3 to 5. A stationary enemy fires blind instead, and otherwise
     * the counter jumps to 32. Past 16 ticks, seeing the player again, or being stationary,
     * restarts the count.
     */
    private void updateStrike() {
        aiData[4]++;
        if (animationFinished()) {
            if (aiData[4] < 32) {
                if (isNearPlayer() && Game.traceLine(position[0] >> 8, position[1] >> 8, localPlayer.position[0] >> 8, localPlayer.position[1] >> 8, 4, scratchPos)) {
                    direction = Game.directionBetween(localPlayer.position, position);
                    if (direction < 3) {
                        direction = 3;
                    } else if (direction > 5) {
                        direction = 5;
                    }
                    attackTarget(localPlayer);
                } else {
                    direction = 4;
                    if (hasFlag(1048576)) {
                        attackTarget(null);
                    } else {
                        aiData[4] = 32;
                    }
                }
            } else if (aiData[4] > 16
                    && (isNearPlayer() && Game.traceLine(position[0] >> 8, position[1] >> 8, localPlayer.position[0] >> 8, localPlayer.position[1] >> 8, 4, scratchPos) || hasFlag(1048576))) {
                aiData[4] = 0;
            }
            if (alertTimer <= 0 && !hasFlag(1048576)) {
                setAction(12);
                return;
            }
            setAction(13);
        }
    }

    /**
     * Enemies more than reach plus 4096 units (16 pixels) from the player do nothing and return
     * false. Melee enemies strike at actor, or at their reach ahead when actor is null. Flag
     * 524288 fires a projectile at actor instead, or at the point of reach ahead when it is null.
     */
    private boolean attackTarget(Actor actor) {
        if (typeId != 1 && Game.length(localPlayer.position[0] - position[0], localPlayer.position[1] - position[1]) > statOf(speedProfile, 4) + 4096) {
            return false;
        }
        if (!hasFlag(524288)) {
            if (actor == null) {
                aimAt(shiftPosition(position[0], direction, statOf(speedProfile, 4)), unshiftPosition(position[1], direction, statOf(speedProfile, 4)));
            } else {
                strikeAt(actor, statOf(speedProfile, 1));
            }
            setFocus(this);
        } else if (actor == null) {
            spawnProjectile(position[0], bounds[1], shiftPosition(position[0], direction, statOf(speedProfile, 4)), unshiftPosition(position[1], direction, statOf(speedProfile, 4)), direction);
        } else {
            spawnProjectile(position[0], bounds[1], actor.position[0], actor.position[1], direction);
        }
        return true;
    }

    /**
     * Walks 768 units (3 pixels) per tick toward moveTarget with sliding. Velocity is cleared
     * afterwards so moveStep does not move it again. On arrival, state 11 turns back to post or
     * route, and state 10 hunts (262144) or searches.
     */
    private void updateWalkTo() {
        if (!hasFlag(262144) && hasPlayerInRange() && isNearPlayer()) {
            setAction(2);
            clearVelocity();
            return;
        }
        // defaultValue always gives 0, so only arrival chooses the branch.
        int[] box = moveTarget;
        int mode;
        // It has arrived once moveTarget lies inside its own hitbox.
        if ((mode = defaultValue()) != 1 && mode != -1 && !pointInBox(box[0], box[1], getHitBox())) {
            int[] dirBox = Game.subVec(box, position);
            direction = Game.dirOf(dirBox);
            setHeading(10);
            steerToward(position, dirBox, box, 768);
            velX = dirBox[0];
            velY = dirBox[1];
            moveWithSlide(true);
            clearVelocity();
        } else {
            clearVelocity();
            if (11 == aiState) {
                if (hasFlag(262144)) {
                    direction = aiData[5] & 0xff;
                    setAction(1);
                } else {
                    setAction(3);
                }
            } else if (hasFlag(262144)) {
                setAction(2);
            } else {
                setAction(9);
            }
        }
        // Restarts the walk animation with heading 20 on the way back and 10 otherwise.
        if (animationFinished()) {
            if (11 == aiState) {
                setHeading(20);
                return;
            }
            setHeading(10);
        }
    }

    /**
     * Every state change clears the attack mode first. State 4 is not kept: it becomes 1 by the
     * time aiState is stored. States 10 and 11 walk to moveTarget, which callers set first.
     */
    private void setAction(int state) {
        setAttackFlags(32767);
        switch (state) {
            case 1:
                setHeading(0);
                break;
            case 2:
                clearVelocity();
                aiData[7] = localPlayer.id;
                if (!hasFlag(1048576)) {
                    faceTarget();
                }
                // A paused hunter keeps its pause pose. A firing one keeps its attack heading.
                // Otherwise a new firing round starts at tick 0.
                if ((aiData[6] & 0x20) != 0) {
                    setHeading(56);
                    break;
                }
                if ((aiData[6] & 0x10) != 0) {
                    if (!hasFlag(524288)) {
                        setHeading(25);
                        break;
                    }
                    setHeading(5);
                    break;
                }
                aiData[4] = 0;
                aiData[6] |= 0x10;
                if (!hasFlag(524288)) {
                    setHeading(25);
                    break;
                }
                setHeading(5);
                break;
            case 3:
                direction = Game.directionBetween(waypointPosition(aiData[12]), position);
                setHeading(10);
                break;
            case 4:
                state = 1;
                break;
            case 5:
                setHeading(35);
                break;
            case 6:
                setAttackFlags(2);
                setHeading(40);
                break;
            case 7:
                aiState = 7;
                if (typeId == 106) {
                    setHeading(81);
                    break;
                }
                setHeading(30);
                break;
            case 8:
                clearVelocity();
                setHeading(0);
                aiData[14] = Game.time;
                break;
            case 9:
                clearVelocity();
                setHeading(0);
                aiData[14] = Game.time;
                break;
            case 10:
            case 11:
                break;
            case 12:
                setHeading(68);
                break;
            case 13:
                aiData[7] = localPlayer.id;
                // The frame shows whether the strike counter is still inside its 32-tick attack
                // window.
                if (aiData[4] < 32) {
                    setHeading(73);
                    break;
                }
                setHeading(68);
                break;
            default:
                break;
        }
        aiState = state;
    }

    /**
     * Draws the enemy frame, with a health readout in debug mode.
     */
    private void drawEnemy(Graphics g, int offX, int offY) {
        if (debugMode) {
            Game.fontRenderer.setPalette(1);
            Game.fontRenderer.drawText(g, "HP:" + health, (position[0] >> 8) - offX, (position[1] >> 8) - offY - 30, 0);
        }
        int drawX = (position[0] >> 8) - offX;
        int drawY = (position[1] >> 8) - offY;
        sprite.setPalette(paletteIndex);
        sprite.drawFrame(g, frame, animStep, drawX, drawY, flags, 0, 0);
    }

    private static boolean isReady() {
        return false;
    }

    /**
     * Writes into "to" a step of length "step" from "from" toward "ref", assuming Game.normalizeVec
     * gives unit length.
     */
    private static void steerToward(int[] from, int[] to, int[] ref, int step) {
        int[] dir;
        Game.normalizeVec(dir = Game.subVec(ref, from));
        Game.scaleVec(step, dir);
        Game.copyPoint(to, dir);
    }

    /**
     * params[3] packs two animTable rows, the high byte for slot 0 and the low byte for slot 1,
     * where 255 means none. For example, 0x03FF gives slots 3 and -1. The walk starts at slot 0,
     * entry 0, stepping forward.
     */
    public final void initBindings() {
        animSlots[0] = (short) (params[3] >> 8 & 255) == 255 ? (short) -1 : (short) (params[3] >> 8 & 255);
        animSlots[1] = (short) (params[3] & 255) == 255 ? (short) -1 : (short) (params[3] & 255);
        aiData[12] = 0;
        aiData[13] = 0;
        aiData[16] = 1;
        aiData[17] = 1;
        syncPoseFrom(aiData[12]);
        followWaypoint(aiData[13]);
    }

    /**
     * High byte of entry index, read as a signed byte. A code packs the direction in its low three
     * bits and a group above them, and negative means no entry. For example, 0x0A1E gives code 10:
     * direction 2, group 1.
     */
    private byte animByte(int slot, int index) {
        if (slot >= 0 && animSlots[slot] >= 0 && animTable[animSlots[slot]] != null && index >= 0) {
            return (byte) (animTable[animSlots[slot]][index + 2] >> 8 & 255);
        }
        return -1;
    }

    /**
     * Low byte of the entry, the wait in ticks. The byte cast makes values above 127 negative.
     */
    private int animInt(int slot, int index) {
        if (slot >= 0 && animSlots[slot] >= 0 && animTable[animSlots[slot]] != null && index >= 0) {
            return (byte) (animTable[animSlots[slot]][index + 2] >> 0 & 255);
        }
        return -1;
    }

    /**
     * Only slots above 0 move the actor, so slot 0 never teleports it.
     */
    private void syncPoseFrom(int slot) {
        if (slot > 0 && animSlots[slot] > -1 && animTable != null && animSlots[slot] < animTable.length && animTable[animSlots[slot]] != null) {
            setPositionXY(animTable[animSlots[slot]][0], animTable[animSlots[slot]][1]);
        }
        syncBounds();
    }

    /**
     * Applies a waypoint entry. typeId 100 stands on post for group 1 and idles otherwise. Turrets
     * always go to state 1. A missing entry idles the enemy.
     */
    private void followWaypoint(int index) {
        byte code;
        if ((code = animByte(aiData[12], index)) < 0) {
            setAction(1);
            return;
        }
        direction = code % 8;
        int group = code / 8;
        if (typeId == 100) {
            if (1 != group) {
                setAction(6);
                return;
            }
            setAction(1);
            return;
        }
        if (typeId == 104) {
            switch (group) {
                case 1:
                    setTurretState(1);
                    return;
                default:
                    setTurretState(1);
                    break;
            }
        }
    }

    private int[] waypointPosition(int slot) {
        return waypointInto(slot, Game.newVec());
    }

    /**
     * Falls back to the actor's own position when the slot has no row.
     */
    private int[] waypointInto(int slot, int[] out) {
        if (slot >= 0 && animSlots[slot] >= 0 && animSlots[slot] < animTable.length && animTable[animSlots[slot]] != null) {
            out[0] = animTable[animSlots[slot]][0];
            out[1] = animTable[animSlots[slot]][1];
            return out;
        }
        out[0] = position[0];
        out[1] = position[1];
        return out;
    }

    /**
     * A new entry at the same waypoint is applied at once. A new waypoint makes the enemy walk
     * there in state 3.
     */
    private void idleIfDone() {
        int nextSlot;
        if ((nextSlot = advanceWalk()) == 1) {
            followWaypoint(aiData[13]);
            return;
        }
        if (nextSlot == 2) {
            direction = Game.directionBetween(waypointPosition(aiData[12]), position);
            setAction(3);
        }
    }

    /**
     * After an entry's wait passes: with two slots it steps through up to four entries, then moves
     * to the other waypoint. For example, at slot 0 it goes to 1 and returns 2, and at slot 1 the
     * direction flips and it goes back to 0. With one slot the entries bounce back and forth. Flag
     * 65536 stays forever on a wait of 1 at slots past 0. Returns 0 for no change, 1 for a new
     * entry, 2 for a new waypoint.
     */
    private int advanceWalk() {
        int step = animInt(aiData[12], aiData[13]);
        if (hasFlag(65536) && aiData[12] > 0 && step == 1) {
            return 0;
        }
        if (step > 0 && Game.time - aiData[14] >= step) {
            if (animSlots[1] >= 0) {
                if (aiData[13] < 3 && animByte(aiData[12], aiData[13] + 1) >= 0) {
                    aiData[13]++;
                    return 1;
                }
                if (aiData[16] != 0) {
                    if (aiData[12] >= 1 || animSlots[aiData[12] + 1] < 0) {
                        aiData[16] = (aiData[16] + 1) % 2;
                    }
                } else if (aiData[12] <= 0 || animSlots[aiData[12] - 1] < 0) {
                    aiData[16] = (aiData[16] + 1) % 2;
                }
                aiData[12] += aiData[16] != 0 ? 1 : -1;
                return 2;
            }
            if (animByte(aiData[12], 1) < 0 && animByte(aiData[12], 0) > 0) {
                aiData[13] = 0;
            } else {
                if (aiData[17] != 0) {
                    if (aiData[13] >= 3 || animByte(aiData[12], aiData[13] + 1) < 0) {
                        aiData[17] = (aiData[17] + 1) % 2;
                    }
                } else if (aiData[13] <= 0 || animByte(aiData[12], aiData[13] - 1) < 0) {
                    aiData[17] = (aiData[17] + 1) % 2;
                }
                aiData[13] += aiData[17] != 0 ? 1 : -1;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Alerted typeId 100 hunting or searching ignores its facing in canSee.
     */
    private boolean isAlerted() {
        if (alertTimer > 50 && typeId == 100 && (aiState == 2 || aiState == 15 || aiState == 8)) {
            return true;
        }
        return false;
    }

    /**
     * Within the enemy's reach (column 4 of its stats).
     */
    private boolean isNearPlayer() {
        if (Game.length(localPlayer.position[0] - position[0], localPlayer.position[1] - position[1]) < statOf(speedProfile, 4)) {
            return true;
        }
        return false;
    }

    /**
     * The player must be alive and within 163840 units (640 pixels) before canSee runs.
     */
    private boolean hasPlayerInRange() {
        if (localPlayer != null && localPlayer.aiState != 1) {
            if (Game.length(localPlayer.position[0] - position[0], localPlayer.position[1] - position[1]) < 163840 && canSee(localPlayer)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sight test that records the id it looks at in aiData[15]. An enemy on screen skips the range
     * check, and an alerted one skips the facing check. Line of sight is required. Another typeId
     * 100 only counts while dying. Seeing the player sets alertTimer to 100.
     */
    private boolean canSee(Actor actor) {
        if (actor == null) {
            aiData[15] = -1;
            return false;
        }
        aiData[15] = actor.id;
        int[] box;
        (box = Game.newVec())[0] = actor.position[0];
        box[1] = actor.position[1];
        int range = sightRange();
        boolean onScreen = overlaps(this, Game.viewRect);
        if (!canReach(box, range, isAlerted(), onScreen)) {
            aiData[15] = -1;
            return false;
        }
        if (!Game.hasLineOfSight(position[0] >> 8, position[1] >> 8, box[0] >> 8, box[1] >> 8, 4)) {
            aiData[15] = -1;
            return false;
        }
        if (actor.typeId == 100) {
            if (actor.aiState == 7) {
                aiData[15] = actor.id;
                return true;
            }
            return false;
        }
        if (isHeldBy(actor) && alertTimer == 0) {
            aiData[15] = -1;
            return false;
        }
        if ((aiData[9] & ~0xffff) == 2147418112) {
            setAttackFlags(0);
        }
        aiData[15] = actor.id;
        alertTimer = 100;
        return true;
    }

    /**
     * With moveCounter nonzero, true when this enemy faces within one step of the side opposite
     * the player's wall direction.
     */
    private boolean isHeldBy(Actor actor) {
        if (moveCounter == 0) {
            return false;
        }
        if (sameDirection((lastDirection + 4) % 8, direction)) {
            return true;
        }
        return false;
    }

    /**
     * Responds to a noise at lastPosition. Post-keepers (262144) on screen walk home, flag 131072
     * walks to the noise, and stationary enemies start hunting. Others turn toward it and go
     * alert, unless already alert or walking, which returns false. Every other path sets
     * alertTimer to 100.
     */
    private boolean investigate() {
        if (hasFlag(262144)) {
            if (overlaps(this, Game.viewRect)) {
                clearVelocity();
                aiData[0] = position[0];
                aiData[1] = position[1];
                moveTarget = waypointPosition(aiData[12]);
                setAction(10);
                setAttackFlags(1);
            }
        } else if (hasFlag(131072) && overlaps(this, Game.viewRect)) {
            clearVelocity();
            moveTarget = lastPosition;
            setAction(10);
            setAttackFlags(1);
        } else if (hasFlag(1048576)) {
            setAction(2);
            clearVelocity();
        } else {
            direction = Game.directionBetween(lastPosition, position);
            if (aiState == 8 || aiState == 4 || aiState == 10 || aiState == 11) {
                return false;
            }
            clearVelocity();
            setAction(8);
            setHeading(50);
            setAttackFlags(1);
        }
        alertTimer = 100;
        return true;
    }

    // 32767 keeps the current mode and only refreshes the high bits.
    private void setAttackFlags(int mask) {
        aiData[9] &= 0xffff;
        if (mask != 32767 && (aiData[9] & 0xf0) != mask << 4) {
            aiData[9] = 0;
            aiData[9] |= mask << 4;
        }
        aiData[9] |= mask << 16;
    }

    private int sightRange() {
        return aiData[8];
    }

    private void faceTarget() {
        if (localPlayer != null) {
            direction = Game.directionBetween(localPlayer.position, position);
        }
    }

    private void setStateFrame(int state, int frameValue) {
        aiState = state;
        setFrame(frameValue);
    }

    /**
     * Walker setup. It faces 2 or 6, uses stats row 3 and has a 72-pixel sight range. params[0]
     * and params[1] become the right and left x limits in fixed point. A negative params[3] is
     * used as a positive range and sets aiData[10] to -1. Frame 3 starts it in the downed state.
     */
    private void initWalker() {
        if (direction < 6) {
            direction = 2;
        } else {
            direction = 6;
        }
        hasTarget = false;
        speedProfile = createStats(3);
        params[0] = params[0] << 8;
        params[1] = params[1] << 8;
        aiData[8] = 18432;
        if (frame == 3) {
            aiState = 3;
            setFrame(3);
        } else {
            setStateFrame(0, 0);
        }
        aiData[10] = statOf(speedProfile, 7);
        if (params[3] > 0) {
            params[3] = params[3] << 8;
            return;
        }
        if (params[3] < 0) {
            params[3] = -1 * params[3] << 8;
            aiData[10] = -1;
        }
    }

    /**
     * Walker states: 0 waits, 1 stands and fires, 2 patrols, 3 is down, 4 runs.
     */
    private void updateMove() {
        if (needsRedraw) {
            checkDeath();
        }
        switch (aiState) {
            case 0:
                moveIdle();
                break;
            case 1:
                moveCharge();
                break;
            case 2:
                movePatrol();
                break;
            case 3:
                if (animationFinished()) {
                    setFrame(3);
                }
                break;
            case 4:
                moveRun();
                break;
            default:
                break;
        }
        setAttackFlags(32767);
    }

    /**
     * Runs at params[4] (default 1152 units per tick) away from its facing side, never past the
     * player's x and within its limits. Touching the player deals 9999. Fire bursts pause once
     * aiData[19] reaches 15 and resume after 40.
     */
    private void moveRun() {
        int dirX;
        int limit;
        if (direction >= 5) {
            dirX = 1;
            limit = 6;
        } else {
            dirX = -1;
            limit = 2;
        }
        int speedVal = 1152;
        if (params[4] > 0) {
            speedVal = params[4];
        }
        position[0] -= dirX * speedVal;
        if (limit == 6) {
            if (position[0] < player.position[0]) {
                position[0] = player.position[0];
            }
        } else if (position[0] > player.position[0]) {
            position[0] = player.position[0];
        }
        if (position[0] >= params[0]) {
            position[0] = params[0];
        }
        if (position[0] <= params[1]) {
            position[0] = params[1];
        }
        if (boxesOverlap(getHitBox(), player.getHitBox())) {
            player.onHit(this, 9999);
        }
        if (aiData[19] >= 15) {
            if (aiData[19] < 40) {
                aiData[19]++;
                return;
            }
            aiData[19] = 0;
        }
        int evade = pickAimFrame();
        if (Game.inRange(position, player.position, statOf(speedProfile, 4))) {
            if (attackTarget(localPlayer)) {
                setFrame(evade);
                return;
            }
            setFrame(1);
            return;
        }
        if (strikeAhead()) {
            setFrame(evade);
            return;
        }
        setFrame(1);
    }

    /**
     * params[2] of 1 makes the walker a runner. Otherwise moveIdleDir chooses: 0 fires, 1 or -1
     * patrol, -2 waits.
     */
    private void moveIdle() {
        int dir = moveIdleDir();
        if (params[2] == 1) {
            setStateFrame(4, 1);
            return;
        }
        if (dir == 0) {
            setStateFrame(1, 0);
            return;
        }
        if (dir != 1 && dir != -1) {
            setStateFrame(0, 0);
            return;
        }
        setStateFrame(2, 1);
    }

    /**
     * While in range it fires on every tick the burst counter allows. If the player leaves, it
     * patrols.
     */
    private void moveCharge() {
        aiData[19]++;
        if (aiData[19] >= 15) {
            if (aiData[19] < 40) {
                setFrame(0);
                return;
            }
            aiData[19] = 0;
        }
        if (moveIdleDir() == 0) {
            int evade = pickAimFrame();
            if (attackTarget(localPlayer)) {
                setFrame(evade);
                return;
            }
            setFrame(0);
            return;
        }
        setStateFrame(2, 1);
    }

    /**
     * Steps toward its facing side when moveIdleDir returns 1. With -1 it backs off, unless that
     * would change which side of it the player is on.
     */
    private void movePatrol() {
        int dirIdx = moveIdleDir();
        int dirX;
        int limit;
        if (direction >= 5) {
            dirX = 1;
            limit = 6;
        } else {
            dirX = -1;
            limit = 2;
        }
        int moved = 0;
        int speedVal = 1152;
        if (params[4] > 0) {
            speedVal = params[4];
        }
        if (dirIdx == 1) {
            position[0] += dirX * speedVal;
        } else {
            if (dirIdx != -1) {
                setStateFrame(0, 0);
                return;
            }
            int[] probe;
            (probe = new int[2])[0] = position[0] - dirX * speedVal;
            probe[1] = position[1];
            if (Game.sideOf(player.position, probe) != limit) {
                setStateFrame(2, 0);
                return;
            }
            position[0] -= dirX * speedVal;
            moved = 1;
        }
        if (position[0] >= params[0]) {
            position[0] = params[0];
        }
        if (position[0] <= params[1]) {
            position[0] = params[1];
        }
        setStateFrame(2, 1);
        if (moved != 0) {
            if (aiData[19] >= 15) {
                if (aiData[19] < 40) {
                    aiData[19]++;
                    return;
                }
                aiData[19] = 0;
            }
            int evade2 = pickAimFrame();
            if (strikeAhead()) {
                setFrame(evade2);
            }
        }
    }

    /**
     * Returns -2 until any walker has seen the player. After that it returns 1 when the player is
     * not on the facing side (6 for directions 5 and up, 2 otherwise), 0 when in range, and -1
     * when out of range.
     */
    private int moveIdleDir() {
        if (canSee(player) && !hasTarget) {
            hasTarget = true;
        }
        if (!hasTarget) {
            return -2;
        }
        int side = Game.sideOf(player.position, position);
        int range;
        if (params[3] > 0) {
            range = params[3];
        } else {
            range = statOf(speedProfile, 4);
        }
        if (direction >= 5) {
            if (side != 6) {
                return 1;
            }
            if (Game.inRange(position, player.position, range)) {
                return 0;
            }
            return -1;
        }
        if (side != 2) {
            return 1;
        }
        if (Game.inRange(position, player.position, range)) {
            return 0;
        }
        return -1;
    }

    // Returns one of 32 compass steps from "to" towards "from".
    private static int compassIndex(int[] from, int[] to) {
        int dir = Game.directionBetween(from, to);
        int[] rel;
        Game.normalizeVec(rel = Game.subVec(from, to));
        int index = dir << 1;
        // A dot product of at least 254 out of 256 counts as exact and returns the 32-step index
        // directly. Otherwise the nearer neighbour wins, or the half step toward it. For example,
        // index 4 leaning toward 5 gives ((5 << 1) + 31) % 32 = 9.
        if (Game.dotVec(COMPASS_VECTORS[index], rel) >= 254) {
            return index << 1;
        }
        int left = (index + 15) % 16;
        int right = (index + 1) % 16;
        int leftDot = Game.dotVec(COMPASS_VECTORS[left], rel);
        int rightDot = Game.dotVec(COMPASS_VECTORS[right], rel);
        int bestDot;
        int best;
        if (leftDot > rightDot) {
            bestDot = leftDot;
            best = left;
        } else if (leftDot < rightDot) {
            bestDot = rightDot;
            best = right;
        } else {
            return index << 1;
        }
        if (bestDot >= 254) {
            return best << 1;
        }
        if (best == left) {
            return ((best << 1) + 1) % 32;
        }
        return ((best << 1) + 31) % 32;
    }

    /**
     * Aims at the player with the 32-step compass stored in aiData[20] and the direction rounded
     * to 8 steps. It picks frame 10, 11 or 12 by angle band. For example, compass 9 gives frame 11
     * and direction 2.
     */
    private int pickAimFrame() {
        int compass = compassIndex(player.position, position);
        direction = compass;
        aiData[20] = direction;
        if (direction >= 16) {
            direction = compassToDirection();
            if (compass >= 26) {
                return 10;
            }
            if (compass <= 20) {
                return 12;
            }
            return 11;
        }
        direction = compassToDirection();
        if (compass <= 6) {
            return 10;
        }
        if (compass >= 12) {
            return 12;
        }
        return 11;
    }

    private void checkDeath() {
        if (health > 0) {
            return;
        }
        if (aiState != 3) {
            setStateFrame(3, 2);
        }
    }

    /**
     * Rounds a 32-step index to 8 steps. For example, 6 gives 1 plus 1 for its remainder of 2,
     * which is 2.
     */
    private int compassToDirection() {
        int dir = direction >> 2;
        if (direction % 4 >= 2) {
            dir++;
        }
        return dir;
    }

    /**
     * Spends one use and fires at a point short of the reach by up to 40 pixels (10240). Walkers
     * aim along the stored compass step with up to 8 pixels of vertical jitter. A blocked line
     * moves the point to where the line stopped.
     */
    private boolean strikeAhead() {
        if (!spendUse(speedProfile)) {
            return false;
        }
        int reach = Game.random(-10240, 0) + statOf(speedProfile, 4);
        int x;
        int y;
        if (typeId == 103) {
            int jitter = Game.random(-2048, 2048);
            x = compassOffsetX(position[0], aiData[20], reach);
            y = compassOffsetY(position[1], aiData[20], reach) + jitter;
        } else {
            x = shiftPosition(position[0], direction, reach);
            y = unshiftPosition(position[1], direction, reach);
        }
        if (!Game.traceLine(position[0] >> 8, position[1] >> 8, x >> 8, y >> 8, 4, scratchPos)) {
            aimAt(scratchPos[0] << 8, scratchPos[1] << 8);
        } else {
            aimAt(x, y);
        }
        setFocus(this);
        return true;
    }

    /**
     * The multipliers are 1000 times sin of 11.25 degree steps: 195, 383, 556, 707, 831, 923, 981
     * and 1000. For example, index 4 (45 degrees) moves 707/1000 of distance.
     */
    private static int compassOffsetX(int value, int compass, int distance) {
        int sign;
        if (compass < 16) {
            sign = 1;
        } else {
            sign = -1;
        }
        if (compass == 1 || compass == 15 || compass == 31 || compass == 17) {
            value += (distance * 195) / 1000 * sign;
        } else if (compass == 2 || compass == 14 || compass == 30 || compass == 18) {
            value += (distance * 383) / 1000 * sign;
        } else if (compass == 3 || compass == 13 || compass == 29 || compass == 19) {
            value += (distance * 556) / 1000 * sign;
        } else if (compass == 4 || compass == 12 || compass == 28 || compass == 20) {
            value += (distance * 707) / 1000 * sign;
        } else if (compass == 5 || compass == 11 || compass == 27 || compass == 21) {
            value += (distance * 831) / 1000 * sign;
        } else if (compass == 6 || compass == 10 || compass == 26 || compass == 22) {
            value += (distance * 923) / 1000 * sign;
        } else if (compass == 7 || compass == 9 || compass == 25 || compass == 23) {
            value += (distance * 981) / 1000 * sign;
        } else if (compass == 8 || compass == 24) {
            value += (distance * 1000) / 1000 * sign;
        }
        return value;
    }

    /**
     * y counterpart: negative for compass steps in the upper half (below 8 or above 24). For
     * example, compass 4 with distance 2560 gives -1809.
     */
    private static int compassOffsetY(int value, int compass, int distance) {
        int sign;
        if (compass < 8 || compass > 24) {
            sign = -1;
        } else {
            sign = 1;
        }
        if (compass == 1 || compass == 15 || compass == 31 || compass == 17) {
            value += (distance * 981) / 1000 * sign;
        } else if (compass == 2 || compass == 14 || compass == 30 || compass == 18) {
            value += (distance * 924) / 1000 * sign;
        } else if (compass == 3 || compass == 13 || compass == 29 || compass == 19) {
            value += (distance * 831) / 1000 * sign;
        } else if (compass == 4 || compass == 12 || compass == 28 || compass == 20) {
            value += (distance * 707) / 1000 * sign;
        } else if (compass == 5 || compass == 11 || compass == 27 || compass == 21) {
            value += (distance * 556) / 1000 * sign;
        } else if (compass == 6 || compass == 10 || compass == 26 || compass == 22) {
            value += (distance * 383) / 1000 * sign;
        } else if (compass == 7 || compass == 9 || compass == 25 || compass == 23) {
            value += (distance * 195) / 1000 * sign;
        } else if (compass == 0 || compass == 16) {
            value += (distance * 1000) / 1000 * sign;
        }
        return value;
    }

    /**
     * Turret modes in params[1]: 0 stays untargetable, 1 and 2 become targets. It starts in state
     * 1.
     */
    private void initTurret() {
        if (params[1] != 0) {
            abilityBits |= 3;
        }
        setTurretState(1);
        applyTurretHeading();
    }

    /**
     * Base frame is 55 for mode 0 and 67 for modes 1 and 2. setTurretState sets the direction to 0
     * first.
     */
    private void applyTurretHeading() {
        if (params[1] == 0) {
            setHeading(55);
            return;
        }
        if (params[1] == 1) {
            setHeading(67);
            return;
        }
        if (params[1] == 2) {
            setHeading(67);
        }
    }

    /**
     * Turret tick. A turret linked by params[7] is updated right here with flag 4096 set. It sets
     * 2048 on itself, so its own next update in the same pass only clears 2048. The linked turret
     * therefore runs once per tick, straight after this one.
     */
    private void updateTurret() {
        if (Game.hasBits(flags, 2048)) {
            flags = Game.clearBits(flags, 2048);
            return;
        }
        if (health <= 0) {
            setTurretState(2);
        }
        switch (aiState) {
            case 1:
                turretIdle();
                break;
            case 2:
                turretExplode();
                break;
            case 3:
                turretReturn();
                break;
            case 8:
                turretChase();
                break;
            default:
                break;
        }
        if (Game.hasBits(flags, 4096)) {
            flags = Game.setBits(flags, 2048);
            return;
        }
        int slot;
        Actor target;
        if ((slot = params[7]) > 0 && (target = objects[slot]) != null) {
            target.flags = Game.setBits(target.flags, 4096);
            target.update();
            target.flags = Game.clearBits(target.flags, 4096);
        }
    }

    /**
     * Changing state also resets the direction and heading.
     */
    private void setTurretState(int state) {
        aiState = state;
        direction = 0;
        applyTurretHeading();
    }

    /**
     * Follows its route. A new entry whose waypoint is more than 1024 units (4 pixels) away sends
     * it back there first.
     */
    private void turretCheck() {
        int turretSt;
        if ((turretSt = advanceWalk()) == 1) {
            int[] pos = waypointPosition(aiData[12]);
            if (!Game.inRange(position, pos, 1024)) {
                setTurretState(3);
                return;
            }
            followWaypoint(aiData[13]);
            return;
        }
        if (turretSt == 2) {
            setTurretState(3);
        }
    }

    /**
     * Explodes for 300 at the mode's anchor offset and removes itself.
     */
    private void turretExplode() {
        clearVelocity();
        spawnAt(position[0] + ANCHOR_OFFSETS[params[1]][0], position[1] + ANCHOR_OFFSETS[params[1]][1], 0, 300);
        aiState = 0;
        kill();
    }

    /**
     * Stays on route until the player is within 12 pixels or a noise is active, then starts
     * chasing.
     */
    private void turretIdle() {
        if (!isPlayerClose() && !isStalled()) {
            turretCheck();
            return;
        }
        setTurretState(8);
        clearVelocity();
    }

    /**
     * Returns at 179 units (0.7 pixels) per tick. Within 4 pixels it resumes the route.
     */
    private void turretReturn() {
        if (!isPlayerClose() && !isStalled()) {
            int[] pos = waypointPosition(aiData[12]);
            if (Game.inRange(position, pos, 1024)) {
                clearVelocity();
                syncPoseFrom(aiData[12]);
                followWaypoint(aiData[13]);
                return;
            }
            int[] moveBox = new int[2];
            steerToward(position, moveBox, pos, 179);
            velX = moveBox[0];
            velY = moveBox[1];
            moveWithSlide(false);
            clearVelocity();
            return;
        }
        setTurretState(8);
        clearVelocity();
    }

    /**
     * Chase range is params[2] * 2048 (8 pixels per unit). Mode 2 measures it from itself, and
     * other modes from their first waypoint. In range it moves 4 pixels per tick toward the
     * player. Within 4 pixels mode 2 explodes and the others snap onto the player. Out of range it
     * drifts back to the route once alertTimer is below 50.
     */
    private void turretChase() {
        Actor target = localPlayer;
        int range = 2048 * params[2];
        if (target != null && Game.inRange(position, target.position, 3072)) {
            alertTimer = 100;
            setFocus(this);
        }
        boolean inRange = false;
        if (target != null && layer == target.layer) {
            if (params[1] == 2) {
                inRange = Game.inRange(position, target.position, range);
            } else {
                inRange = Game.inRange(animTable[animSlots[0]], target.position, range);
            }
        }
        if (!inRange) {
            clearVelocity();
            if (!isPlayerClose()) {
                if (isStalled()) {
                    return;
                }
                if (alertTimer < 50) {
                    turretCheck();
                }
            }
            return;
        }
        if (Game.inRange(position, target.position, 1024)) {
            if (params[1] == 2) {
                setTurretState(2);
            } else {
                setPositionXY(target.position[0], target.position[1]);
            }
        } else {
            int[] moveBox = new int[2];
            steerToward(position, moveBox, target.position, 1024);
            velX = moveBox[0];
            velY = moveBox[1];
            moveWithSlide(false);
        }
        applyTurretHeading();
    }

    /**
     * Mode 2 never counts the player as close. Other modes need the same layer and 3072 units (12
     * pixels).
     */
    private boolean isPlayerClose() {
        if (params[1] == 2) {
            return false;
        }
        Actor target;
        if ((target = localPlayer) != null && Game.inRange(position, target.position, 3072)) {
            if (layer != target.layer) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A noise recorded by setFocus holds turrets in their chase state.
     */
    private static boolean isStalled() {
        if (cooldown <= 0) {
            return false;
        }
        return true;
    }

}
