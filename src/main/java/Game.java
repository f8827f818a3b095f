/*
 * Drives a 128x160 MIDP game canvas. A worker thread started in the constructor requests a repaint
 * about every 125 ms, and each paint samples the keys, advances the screen state machine keyed by
 * screenId through updateScreen, then draws that screen through renderScreen. Screens cover boot
 * loading of logos, sounds and font, the menus, a staged level loader that uses transitionProgress
 * as both step counter and progress bar, and the in-game loop that moves the camera, runs the
 * cutscene script and updates Actor objects. Level graphics come from packed resource files read
 * through one shared forward-only cursor, and sprite sheets become Image objects by encoding their
 * indexed pixels as in-memory PNG data. The world background is cached in a wrapping 144x160
 * offscreen image refreshed tile by tile as the camera moves, and progress, settings and best
 * scores persist in a single record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    /**
     * Becomes true on every saveGame and is stored as the first byte of the saved record.
     */
    public static boolean hasProgress;
    /**
     * Mission to resume from the main menu, or -1 when there is none; it is saved as one byte and
     * read back signed, so -1 survives the round trip, and setScreen(12) derives hasSavedGame from
     * it.
     */
    private static int savedLevel = -1;
    /**
     * Slot chosen for the saved mission, -1 when unset; updateMainMenu falls back to slot 0 in
     * that case.
     */
    private static int savedSlot = -1;
    /**
     * Persisted value that setScreen(14) sets to 1; while it is 0 and LicenseGate reports a
     * licence, the main menu shows the animated menuIcon.
     */
    public static int difficulty = 0;
    static BitmapFont[] fonts;
    static BitmapFont fontRenderer;
    public static Actor[] specialObjects;
    public static String[] texts;
    /**
     * Set by hideNotify and cleared by showNotify on the event thread while run polls it in a
     * tight loop, so it is volatile: otherwise the loop may never see it cleared and play stays
     * frozen after the game is shown again.
     */
    static volatile boolean paused;
    /**
     * Counts updateScreen calls and wraps to 0 after 10000; screen 11 uses it modulo 10 to blink
     * its prompt.
     */
    static int frameCounter;
    /**
     * Visible world rectangle as {left, top, right, bottom} in 8.8 fixed point (pixels shifted
     * left by 8), rebuilt by updateCameraMode every game frame.
     */
    static int[] cullBounds;
    /**
     * Handshake between the worker thread and paint: run sets it and polls until paint clears it,
     * so at most one frame is queued at a time.
     */
    public static boolean frameRequested;
    public static long lastNotifyTime;
    public static int resumeTrack;
    public static int elapsedTime;
    /**
     * Time the current frame began; run waits until 125 ms past it before measuring the frame
     * length.
     */
    public static long frameStart;
    public static int time;
    /**
     * Frames the overlay actor is drawn and updated by Actor; nothing sets it, so it stays 0.
     */
    static int overlayTimer;
    /**
     * Guards paint against re-entry; a nested call returns at once after clearing frameRequested.
     */
    private boolean painting;
    public static Graphics canvasGraphics;
    private static long messageStart;
    /**
     * Boot intro step: 0 and 1 show the two logo images, 2 and 3 show the wrapped texts[50] page,
     * and past 3 the sound prompt opens.
     */
    private static int introStep;
    /**
     * HUD caches: drawHudStats repaints a value only when it differs from the one last drawn, and
     * setting a cache to -1 forces the next repaint.
     */
    private static int lastHealthShown;
    /**
     * Set when entering screen 3 so the first game frame repaints the whole HUD panel through
     * drawHudPanel, which clears it again.
     */
    private static boolean hudDirty;
    private static int lastCoinsShown;
    private static int lastScoreShown;
    public static String toastText;
    public static int toastTimer;
    /**
     * Toast target bookkeeping: drawHudStats uses trackedTargetHp as an index into Actor.objects
     * and cuts the toast short when that object is gone or dead; both reset to -1 when toastTimer
     * reaches 0.
     */
    public static int trackedTargetId;
    public static int trackedTargetHp;
    private static final int[] deathMenuItems;
    /**
     * Current screen of the state machine read by updateScreen and renderScreen; -1 ends the run
     * loop. Change it through setScreen so setup, input clearing and previousScreen stay
     * consistent.
     */
    public static int screenId;
    public static int returnScreenId;
    /**
     * Boot counter for screen 0: -1 loads the logo images on the first frame, then the logo stays
     * up until the counter passes 21 and the font and sounds load.
     */
    static int loadStep;
    public static boolean cameraLocked;
    /**
     * Key state as bit masks built by keyToMask: keysDown collects key events between frames,
     * keysHeld is the snapshot taken at the last updateInput, and keysPressed holds the bits that
     * are new in that snapshot.
     */
    public static int keysHeld;
    public static int lastKeyCode;
    public static int keysPressed;
    public static int keysDown;
    public static int keysReleased;
    /**
     * Frames left during which keyPressed and keyReleased ignore events; updateInput counts it
     * down.
     */
    public static int inputLockTimer;
    /**
     * Bits that wasPressed and keyDown accept; the static block sets -1 so every key counts
     * until setKeyMask narrows it.
     */
    private static int keyMask;
    /**
     * Double-tap tracking for trackTap: the key last pressed, how many times in a row within 300
     * ms, and when.
     */
    private static int lastTapKey;
    private static int tapCount;
    private static long lastTapTime;
    /**
     * Mask of the latest pressed key and the frames since that press; updateInput advances the
     * timer once per frame so keyHeld can test how long it has been held.
     */
    public static int actionFlags;
    public static int actionTimer;
    /**
     * When set, paint empties keysDown after the frame and then resets the flag.
     */
    static boolean clearKeysPending;
    /**
     * Packed resource state: the file starts with a 16-bit little-endian count and that many
     * 32-bit little-endian offsets, and entry i spans offsets[i] to offsets[i+1], so a file with n
     * offsets holds n-1 entries.
     */
    static int resourceCount;
    /**
     * Index of the entry the open stream is positioned at; readResource only moves forward from
     * it.
     */
    static int resourceCursor;
    static int[] resourceOffsets;
    /**
     * Whole-file copy made when openResource is called with loadAll; readResource then serves
     * entries from memory in any order.
     */
    static byte[][] resourceChunks;
    static InputStream resourceStream;
    /**
     * Camera behaviour chosen by updateCameraMode: 0 follows the player with easing, 1 tracks the
     * script scroll target, 2 runs a slide from scrollCameraTo, 3 follows until within a pixel of its
     * target and then drops to mode 0.
     */
    public static int cameraMode;
    /**
     * Top-left of the 128x142 world view in pixels, clamped to the map after every move.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Last per-frame camera step computed by moveCamera.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Where the follow logic wants the camera's top-left corner; moveCamera steps cameraX and
     * cameraY toward it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Shake state for startShake and updateShake: current step, total steps, and whether shaking is
     * on.
     */
    private static int shakeStep;
    private static int shakeDuration;
    private static boolean shakeActive;
    /**
     * Camera rectangle grown by 30 px on every side in 8.8 fixed point; its bottom edge is based
     * on 160 rather than 142.
     */
    static int[] viewRect;
    /**
     * Slide position in 16.16 fixed point, advanced by updateSlide.
     */
    static int slideX;
    static int slideY;
    /**
     * Slide distance in pixels and per-step increment in 16.16 fixed point, set by scrollCameraTo.
     */
    private static int slideDeltaX;
    private static int slideDeltaY;
    private static int slideStepX;
    private static int slideStepY;
    /**
     * Remaining slide steps; updateSlide stops adding increments at 0.
     */
    public static int slideSteps;
    /**
     * Object records of the current level, read from the /b resource and parsed by
     * parseLevelObjects.
     */
    public static byte[] levelData;
    /**
     * Shared progress counter: on screen 2 it is both the loading step and the bar length out of
     * 104, in game it is the height of the opening black bars, and on screens 4 and 5 it drives
     * the split title animation.
     */
    public static int transitionProgress;
    /**
     * Cursors into loadOrder for the two sprite phases of loadStage: reading raw sprite data, then
     * building their images.
     */
    public static int loadIndex;
    public static int drawIndex;
    /**
     * Object sprite slots that loadStage fills, in the order they are read from /spr.
     */
    public static final int[] loadOrder;
    /**
     * Per entry of loadOrder: -1 builds a normal and a mirrored image, -2 only the normal image,
     * and a value of 0 or more names a /spr entry holding ready PNG data.
     */
    public static final int[] loadFlags;
    /**
     * Two entries per stage, indexed by stage * 2 + sheet: sheetSpriteIds gives the /c entry with a
     * sheet's graphics and sheetFlagIds the entry with its per-cell bytes.
     */
    static final int[] sheetSpriteIds;
    static final int[] sheetFlagIds;
    /**
     * Palette used for each stage and sheet.
     */
    static final int[][] sheetPalettes;
    /**
     * First /a1-/a3 entry of each stage; each sheet then takes three consecutive entries.
     */
    static final int[] loadBase;
    public static int spriteSheetCount;
    /**
     * Decoded tile sheets; drawTile reads their glyph offsets.
     */
    private static BitmapFont[] tileSheets;
    /**
     * Per sheet: before decodeSheetLookup the raw bytes, afterwards one flag byte per lookup
     * entry, which buildAlphaMask ORs into the collision mask.
     */
    public static byte[][] sheetFlags;
    /**
     * Per sheet, lookup entries read from the map header; a negative entry marks a cell value with
     * no glyph and no flags.
     */
    public static short[][] sheetLookup;
    /**
     * Per sheet, one byte per map cell; 0xff means empty, any other value indexes sheetLookup and
     * sheetFlags.
     */
    public static byte[][] sheetIndex;
    /**
     * Per sheet, the normal image and its mirrored twin built by buildSpriteImages.
     */
    public static Image[][] sheetImages;
    public static int[] sheetWidths;
    public static int[] sheetHeights;
    public static int[] sheetAreas;
    /**
     * Two bits per sheet per map cell, sheet i at bits 2*i and 2*i+1; a non-zero pair draws the
     * mirrored image.
     */
    public static byte[] alphaPlane;
    /**
     * One flag byte per map cell, sheet 0's flags ORed with sheet 1's; tileHasFlag tests it.
     */
    public static byte[] compositeMask;
    public static byte[] tempMask;
    /**
     * Map size in 8 px tiles, taken from sheet 0; the camera is clamped to width*8-128 and
     * height*8-142.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Pixel camera position for which the tile buffer was last brought up to date.
     */
    static int tileCacheX;
    static int tileCacheY;
    /**
     * Tile coordinates of that update; -1 makes updateTileWindow repaint the whole buffer.
     */
    static int lastTileX;
    static int lastTileY;
    /**
     * Buffer origin, moved in 8 px steps so the view stays inside a 144x160 window.
     */
    static int cacheOriginX;
    static int cacheOriginY;
    /**
     * Screen area the tile buffer may cover when copied by drawClippedImage: the 128x142 world
     * view.
     */
    static int bufferX;
    static int bufferY;
    static int bufferW;
    static int bufferH;
    /**
     * Wrapping 144x160 tile buffer: world pixel (x, y) lives at (x mod 144, y mod 160), so
     * scrolling repaints only the newly exposed rows and columns.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Object sprites by slot, 50 per level; getSprite maps ids into it.
     */
    public static BitmapFont[] objectSlots;
    /**
     * Cutscene script: byte 0 is skipped, then blocks each made of a 16-bit little-endian length
     * and that many bytes of opcodes.
     */
    static byte[] scriptBytes;
    static boolean scriptActive;
    /**
     * Index of the block being run, or -1 after runScript was given a negative target.
     */
    static int scriptBlock;
    /**
     * scriptScanPos is where the current block's body starts, scriptEnd where it stops, and
     * scriptReadPos the next opcode to read.
     */
    static int scriptScanPos;
    static int scriptEnd;
    static int scriptReadPos;
    /**
     * Count of executed opcodes; op 41 takes its count back when it has to wait.
     */
    static int scriptOps;
    /**
     * Frames the script still waits before reading more opcodes.
     */
    static int scriptWait;
    /**
     * Script scroll position in 8.8 fixed point, eased toward scrollDelta over scrollSteps frames;
     * camera mode 1 follows it.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollDeltaX;
    static int scrollDeltaY;
    static int scrollSteps;
    /**
     * Up to 150 script-owned actors and 32 variables, allocated per block by runScript.
     */
    static Actor[] scriptObjects;
    static int[] scriptVars;
    /**
     * Eight unit vectors in 8.8 fixed point, index 0 pointing up (negative y) and each next index
     * 45 degrees clockwise; 181 is the diagonal component.
     */
    public static final int[][] directionVectors;
    /**
     * Zero origin used by dirOf, so directionBetween measures the vector itself.
     */
    public static final int[] zeroVector;
    /**
     * Sine of 0, 9, 18, ... 90 degrees scaled by 256.
     */
    public static final int[] sinTable;
    public static Random random;
    public static Image logoImage;
    public static Image ubiImage;
    public static Image wbImage;
    /**
     * Checkpoint written by saveState: player position, two attack stats, flags, kills and hits in
     * the first ten ints, then two bits per object.
     */
    private static int[] saveBuffer;
    /**
     * Digit strings that handleCheat compares with cheatBuffer.
     */
    public static final String[] cheatCodes;
    public static String cheatBuffer;
    /**
     * Ring of the last 32 released keys as keyCode - 48, written by keyReleased; handleCheat turns
     * its filled part into a digit string.
     */
    public static int[] keyHistory;
    public static boolean cheatPending;
    public static int keyHistoryIndex;
    /**
     * Text indices drawn at the bottom-left and bottom-right corners by drawInfoLabels, -1 for
     * none.
     */
    static int leftLabel;
    static int rightLabel;
    public static int menuSelection;
    /**
     * Zero-based mission index used for the level data, the texts and the bestScores column.
     */
    public static int levelIndex;
    public static int previousScreen;
    /**
     * 0 for a campaign run, whose progress is saved, 1 after picking a mission from the level
     * list; -1 before either.
     */
    public static int gameMode;
    /**
     * Highest mission the level list offers; the list shows this many entries plus one.
     */
    public static int maxUnlockedLevel;
    /**
     * Top of the level list, (160 - 12 * 5) / 2 - 10 = 40; levelMenuItems is set by the static
     * block before any instance exists.
     */
    int levelMenuY = (160 - 12 * levelMenuItems.length) / 2 - 10;
    public static final int[] levelMenuItems;
    /**
     * Slot picked on screen 16; it scales kill and hit points, selects the player's maximum health
     * and the bestScores row.
     */
    public static int selectedSlot;
    public static final int[] slotMenuItems;
    /**
     * Best score per slot and mission, -9999 when none; replaced only by a higher computeScore on
     * mission completion.
     */
    public static int[][] bestScores;
    /**
     * Redraw state: 3 asks the screen to repaint its static parts, 0 means they are on screen, and
     * the intro uses 2 once its text page is drawn.
     */
    public static int screenDirty;
    private static BitmapFont titleSprite;
    private static BitmapFont menuIcon;
    private static String creditText;
    public static String infoTitle;
    private static String helpText;
    /**
     * Optional mask for drawMenuItems; null shows every entry.
     */
    static boolean[] enabledItems;
    /**
     * Marquee for the licensed menu entry: the label is clipped to an 85 px strip at sliderX and
     * its x moves one pixel per draw between 64 - sliderRange and 64 + sliderRange.
     */
    public static int sliderX;
    public static int sliderLabelX;
    public static int sliderRange;
    public static final int[] mainMenuItems;
    /**
     * Whether savedLevel is set; the main menu hides its resume entry otherwise.
     */
    public static boolean hasSavedGame;
    public static final int[] mainMenuOptions;
    /**
     * Sound entry label, rebuilt from texts[6] and the on or off text whenever soundOn changes.
     */
    public static String soundLabel;
    /**
     * Fixed layout rows: menuBottomY = (160 - 7 * 14) / 2 + 10 = 41, menuY = (160 - 8 * 14) / 2 +
     * 10 = 34, menuYAlt = 41 + 42 - 4 = 79 and menuYAlt2 = 34 + 28 + 3 = 65; the last two place
     * the animated icon.
     */
    public static final int menuBottomY;
    public static final int menuY;
    public static final int menuYAlt;
    public static final int menuYAlt2;
    static final int[] pauseMenuItems;
    /**
     * Top of the pause menu, (160 - 6 * 15) / 2 = 35.
     */
    int pauseMenuY = (160 - pauseMenuItems.length * 15) / 2;
    /**
     * Mission briefing wrapped to 114 px, shown on the loading screen.
     */
    private static String infoText;
    /**
     * Current text bank: raw bytes and the start offset of each string, filled by loadTextBank.
     */
    static byte[] textBytes;
    static short[] textOffsets;
    /**
     * Last clip set through setClipRect, recorded even when no Graphics is active.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * PNG work buffer (32768 bytes once allocated), its write position, and the start of the chunk
     * whose CRC is pending.
     */
    static byte[] pngBuffer;
    static int pngPosition;
    /**
     * CRC-32 lookup table, filled by buildCrcTable when run starts.
     */
    public static int[] crcTable;
    static int pngChunkStart;
    /**
     * Action the confirmation screen 21 carries out on the confirm key: 0 restart the mission, 1
     * quit to the main menu, 2 and 3 leave through exitGame, 4 start a new campaign.
     */
    private static int pendingAction;
    /**
     * Mission statistics: playTime counts milliseconds spent on screen 3; the others feed
     * computeScore and computeRank.
     */
    public static long playTime;
    public static int kills;
    public static int hits;
    public static int deaths;
    public static int rank;
    /**
     * When set, the next entry to the main menu starts track 0 and clears it.
     */
    public static boolean resumeFlag;
    static boolean soundOn;
    /**
     * Per-track MIDI data and lazily created players; currentTrack is the one last started, -1
     * when silent.
     */
    static Player[] players;
    static byte[][] soundData;
    static int currentTrack;
    /**
     * Track that was running when the canvas was hidden, replayed by resumeSound.
     */
    static int pausedTrack;
    static int currentVolume;
    static int trackCount;

    /**
     * Restores defaults before a record-store load: no saved mission, only the first mission
     * unlocked, and every best score at -9999.
     */
    private static void resetBestScores() {
        savedLevel = -1;
        savedSlot = -1;
        maxUnlockedLevel = 0;
        for (int index = 0; index < bestScores.length; index++)
            for (int j = 0; j < bestScores[index].length; j++)
                bestScores[index][j] = -9999;

    }

    /**
     * Reads or writes the single settings record in store "GR". The layout is six bytes
     * (hasProgress, soundOn, maxUnlockedLevel, savedSlot, savedLevel, difficulty) followed by the
     * 15 bestScores values as little-endian ints, 66 bytes of the 800-byte buffer. Reading resets
     * everything first, so an empty store leaves defaults; exceptions are only printed.
     */
    private static void syncRecordStore(boolean write) {
        int pos = 0;
        RecordStore rs = null;
        if (!write)
            resetBestScores();
        try {
            rs = RecordStore.openRecordStore("GR", true);
            if (write) {
                byte[] data = new byte[800];
                data[pos++] = (byte) (hasProgress ? 1 : 0);
                data[pos++] = (byte) (soundOn ? 1 : 0);
                data[pos++] = (byte) maxUnlockedLevel;
                data[pos++] = (byte) savedSlot;
                // Masked to one byte; -1 becomes 255 and reads back as the signed byte -1.
                data[pos++] = (byte) (savedLevel & 255);
                data[pos++] = (byte) difficulty;
                for (int index = 0; index < bestScores.length; index++)
                    for (int j = 0; j < bestScores[index].length; j++)
                        pos = writeInt(data, pos, bestScores[index][j]);

                // A fresh store gets its first record here, which later setRecord and getRecord
                // calls address as record 1.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, pos);
                else
                    rs.setRecord(1, data, 0, pos);
            } else if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                hasProgress = data[pos++] != 0;
                soundOn = data[pos++] != 0;
                // Bytes read back signed, so only values up to 127 round-trip.
                maxUnlockedLevel = data[pos++];
                savedSlot = data[pos++];
                savedLevel = data[pos++];
                difficulty = data[pos++];
                // Reads in the same row-major order as the write, four bytes per value.
                for (int index = 0; index < bestScores.length; index++)
                    for (int j = 0; j < bestScores[index].length; j++) {
                        bestScores[index][j] = readInt(data, pos);
                        pos += 4;
                    }

            }
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks progress as existing and writes every persisted field.
     */
    private static void saveGame() {
        hasProgress = true;
        syncRecordStore(true);
    }

    private static void loadGame()
            throws Exception {
        // Fills the persisted fields from the store after resetting them to defaults.
        syncRecordStore(false);
    }

    Game() {
        // Creates the key history used by keyReleased before starting the worker thread that runs
        // the frame loop.
        setFullScreenMode(true);
        keyHistory = new int[32];
        cheatPending = false;
        cheatBuffer = "";
        new Thread(this).start();
    }

    /**
     * Called when the canvas leaves the screen: freezes the frame loop, stops the player's current
     * action unless dead or in AI state 141 or 153, pauses music, and chooses what to replay on
     * return.
     */
    protected final void hideNotify() {
        paused = true;
        if (Actor.localPlayer != null && Actor.localPlayer.health > 0 && Actor.localPlayer.aiState != 141 && Actor.localPlayer.aiState != 153)
            Actor.localPlayer.settle();
        pauseSound();
        // Must come before stopSound, which resets currentTrack to -1.
        resumeTrack = pickResumeTrack(currentTrack);
        stopSound(currentTrack);
    }

    /**
     * Picks the track to replay after a hide from the time since lastNotifyTime. Track 1 within
     * 3200 ms gives 1; otherwise it falls into the track 0 test, so within 22500 ms it gives 0.
     * Anything else gives -1, meaning no replay.
     */
    private static int pickResumeTrack(int track) {
        switch (track) {
            case 1:
                if (System.currentTimeMillis() - lastNotifyTime < 3200L)
                    return 1;
            case 0:
                if (System.currentTimeMillis() - lastNotifyTime < 22500L)
                    return 0;
                break;
            default:
                break;
        }
        return -1;
    }

    protected final void showNotify() {
        // A hidden game is not resumed directly: the pause menu opens as if back had been pressed.
        if (screenId == 3) {
            maybeBack(true);
            menuSelection = 0;
        }
        // The whole screen is assumed lost, so static parts are repainted.
        screenDirty = 3;
        paused = false;
        resumeSound();
        if (resumeTrack != -1) {
            playTrackNow(resumeTrack);
            resumeTrack = -1;
        }
        // Makes updateTileWindow repaint the entire tile buffer on the next game frame.
        resetCameraTiles();
    }

    /**
     * Exit path: a campaign run saves its progress before GloftTER4.quit.
     */
    private static void exitGame() {
        if (gameMode == 0)
            saveGame();
        GloftTER4.quit();
    }

    /**
     * Worker loop: each pass asks for one paint and waits for it, then holds until 125 ms after
     * the frame began, about 8 frames per second. The measured frame length goes to elapsedTime
     * and, on screen 3, to playTime.
     */
    public final void run() {
        time = 0;
        frameStart = System.currentTimeMillis();
        // The CRC table has to exist before any sprite is encoded as PNG.
        buildCrcTable();
        // LicenseGate.start receives the MIDlet, this canvas and the 128x160 screen size before
        // the first frame.
        LicenseGate.start(GloftTER4.instance, this, 128, 160);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        do {
            // Screen -1 ends the loop; the save after it keeps campaign progress.
            if (screenId == -1)
                break;
            try {
                // While hidden, continue goes straight to the loop test, so no frame is requested
                // and no time is counted.
                if (paused)
                    continue;
                frameRequested = true;
                time++;
                repaint();
                // paint clears the flag; the loop polls it every millisecond.
                while (frameRequested)
                    Thread.sleep(1L);
                try {
                    Thread.sleep(1L);
                } catch (Exception exception) {
                }
                // Yields in a loop until the 125 ms frame budget is used up.
                while (frameStart + 125L > System.currentTimeMillis()) {
                    try {
                        Thread.yield();
                    } catch (Exception exception1) {
                    }
                }
                long now = System.currentTimeMillis();
                // dt covers the whole frame including the wait, so it is about 125 ms unless
                // update and drawing took longer.
                int dt = (int) (now - frameStart);
                elapsedTime += dt;
                frameStart = now;
                if (screenId == 3)
                    playTime += dt;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } while (true);
        if (gameMode == 0)
            saveGame();
    }

    /**
     * One frame: sample input, update the current screen, draw it. Input is sampled once here so
     * every wasPressed in the update sees the same edges.
     */
    public final void paint(Graphics g) {
        frameRequested = false;
        // A nested paint returns immediately; frameRequested was already cleared, so run does not
        // stall.
        if (painting)
            return;
        painting = true;
        canvasGraphics = g;
        updateInput();
        try {
            // Exceptions from the update are swallowed, so drawing still happens this frame.
            updateScreen();
        } catch (Exception exception) {
        }
        renderScreen();
        painting = false;
        canvasGraphics = null;
        if (clearKeysPending) {
            keysDown = 0;
            clearKeysPending = false;
        }
        // Checks the digit history after every frame; the string is rebuilt only after keyReleased
        // sets cheatPending.
        handleCheat();
    }

    /**
     * Boot intro: every 1500 ms introStep advances. Steps 1 and 2 also build palette 0 of the
     * title sprite, the second time releasing its raw data. Reaching step 1 frees the first logo
     * and wraps texts[50] to 122 px; step 2 frees the second logo. After step 3 the sound prompt
     * (screen 10) opens.
     */
    private static void updateIntro() {
        if (introStep == 1)
            loadTitleSprite(0, false);
        else if (introStep == 2)
            loadTitleSprite(0, true);
        if (messageStart + 1500L < System.currentTimeMillis()) {
            introStep++;
            messageStart = System.currentTimeMillis();
            if (introStep == 1) {
                texts[50] = fontRenderer.wrapText(texts[50], 122);
                BitmapFont.splitLines(texts[50], 11);
                ubiImage = null;
                screenDirty = 3;
            } else if (introStep == 2) {
                wbImage = null;
                screenDirty = 3;
            } else if (introStep == 3)
                screenDirty = 3;
        }
        if (introStep > 3)
            setScreen(10);
    }

    private static void drawBlackBar(Graphics g) {
        g.setColor(0);
        g.setClip(0, 144, 128, 16);
        g.fillRect(0, 144, 128, 16);
    }

    private static void drawCaption(Graphics g, String text) {
        fontRenderer.drawText(g, text, 64, 11, 17);
    }

    /**
     * Draws one row of 16 nested segments that brighten toward the middle: segment i is grey 15 +
     * 16 * i and spans x = 4 * i to 127 - 4 * i, so i = 0 covers the full width in grey 15 and i =
     * 15 only x 60..67 in grey 255.
     */
    private static void drawGradient(Graphics g, int y) {
        for (int index = 0; index < 16; index++) {
            int c = 15 + (index << 4);
            g.setColor(c, c, c);
            int x = 64 - ((index * 64) >> 4);
            g.drawLine(64 - x, y, 64 + x - 1, y);
        }
    }

    /**
     * Draws the current screen, then the soft-key labels on top. Screens that track screenDirty
     * repaint their static parts only when it is 3.
     */
    private void renderScreen() {
        switch (screenId) {
            case 0:
                fillScreen(16777215);
                if (logoImage != null)
                    canvasGraphics.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (160 - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 2: {
                // Loading screen: header, mission name and briefing are drawn once, the progress
                // bar every frame.
                if (screenDirty == 3) {
                    fillScreen(0);
                    drawLevelName(canvasGraphics);
                    fontRenderer.drawText(canvasGraphics, getText(levelIndex + 5), 64, 31, 17);
                    fontRenderer.setLineSpacing(2);
                    fontRenderer.drawMultiLine(canvasGraphics, infoText, 64, 50, 17);
                    screenDirty = 0;
                }
                canvasGraphics.setClip(0, 0, 128, 160);
                drawGradient(canvasGraphics, 40);
                int c = canvasGraphics.getColor();
                canvasGraphics.setClip(29, 150, 70, 6);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(29, 150, 70, 6);
                canvasGraphics.setColor(16711680);
                // Bar width is 68 * progress / 104, full when loading reaches 104; at 52 it is 34
                // px.
                canvasGraphics.fillRect(30, 151, 68 * transitionProgress / 104, 4);
                fontRenderer.drawText(canvasGraphics, texts[0], 64, 148, 17);
                canvasGraphics.setColor(c);
                break;
            }
            case 3:
                // Game screen: the world uses the top 142 rows, the HUD the remaining 18.
                canvasGraphics.setClip(0, 0, 128, 142);
                setClipRect(0, 0, 128, 142);
                // The tile buffer is copied first so actors draw over it.
                drawTileBuffer();
                canvasGraphics.setClip(0, 0, 128, 142);
                drawWorld();
                if (hudDirty)
                    drawHudPanel(canvasGraphics);
                drawHudStats(canvasGraphics);
                setClipRect(0, 142, 128, 170);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 142, 128, 170);
                objectSlots[5].drawFrame(canvasGraphics, 44, 0, 0, 142, 0, 0, 0);
                drawHudBar(canvasGraphics);
                if (lastHealthShown == Actor.player.health) {
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.setColor(4210728);
                    canvasGraphics.fillRect(14, 146, 33, 4);
                    if (Actor.player.health != 0) {
                        canvasGraphics.setColor(3014400);
                        canvasGraphics.fillRect(15, 147, 32 * Actor.player.health / Actor.MAX_HP_BY_SLOT[selectedSlot] - 1, 2);
                        canvasGraphics.setColor(1612292);
                        canvasGraphics.fillRect(15, 149, 32 * Actor.player.health / Actor.MAX_HP_BY_SLOT[selectedSlot] - 1, 1);
                    }
                    lastHealthShown = Actor.player.health;
                }
                if (lastScoreShown == Actor.localPlayer.attackStats[1]) {
                    canvasGraphics.setClip(61, 145, 7, 7);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(61, 145, 7, 7);
                    setClipRect(0, 0, 128, 160);
                    fontRenderer.drawText(canvasGraphics, Actor.localPlayer.attackStats[1] + "", 65, 151, 17);
                    lastScoreShown = Actor.localPlayer.attackStats[1];
                }
                if (lastCoinsShown == Actor.localPlayer.moveStats[1]) {
                    canvasGraphics.setClip(115, 145, 12, 7);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(115, 145, 12, 7);
                    setClipRect(0, 0, 128, 160);
                    fontRenderer.drawText(canvasGraphics, Actor.localPlayer.moveStats[1] + "", 121, 151, 17);
                    lastCoinsShown = Actor.localPlayer.moveStats[1];
                }
                setClipRect(0, 0, 128, 142);
                // Opening curtain: startLevel sets transitionProgress to 80 and updateWorld
                // lowers it by 5 per frame, so black bars of that height at top and bottom open
                // over about 16 frames; at 40 they leave rows 40 to 101 visible.
                if (transitionProgress > 0) {
                    canvasGraphics.setClip(0, 0, 128, 142);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 128, transitionProgress);
                    canvasGraphics.fillRect(0, 142 - transitionProgress, 128, transitionProgress);
                }
                Actor.localPlayer.renderStage();
                // Stage 3 masks the top 20 and bottom 20 rows in black.
                if (Actor.stage == 3) {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 128, 20);
                    canvasGraphics.fillRect(0, 140, 128, 20);
                }
                break;
            case 4:
                drawDeathMenu(canvasGraphics);
                break;
            case 5:
                drawResults(canvasGraphics);
                break;
            case 7:
                if (screenDirty == 3) {
                    drawBackground(canvasGraphics, 1);
                    screenDirty = 0;
                }
                // Only maxUnlockedLevel + 1 missions are listed.
                drawMenuItems(canvasGraphics, levelMenuItems, maxUnlockedLevel + 1, menuSelection, 64, levelMenuY, 15, 100);
                break;
            case 9:
                // The pause menu is drawn only when dirty, so its redraw relies on navigate
                // setting screenDirty to 3.
                if (screenDirty == 3) {
                    clearScreen();
                    screenDirty = 0;
                    drawMenuItems(canvasGraphics, pauseMenuItems, pauseMenuItems.length, menuSelection, 64, pauseMenuY, 15, 80);
                }
                break;
            case 10:
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(16777215);
                setClipRect(0, 0, 128, 160);
                fontRenderer.drawText(canvasGraphics, texts[1], 64, 80, 17);
                break;
            case 11:
                drawBackground(canvasGraphics, 0);
                screenDirty = 0;
                // Blinks the prompt: visible when frameCounter mod 10 is 6 to 9.
                if (frameCounter % 10 > 5)
                    fontRenderer.drawText(canvasGraphics, texts[2], 64, 140, 17);
                break;
            case 12:
                if (screenDirty == 3) {
                    drawBackground(canvasGraphics, 1);
                    screenDirty = 0;
                }
                drawMenuBar(canvasGraphics, menuSelection);
                // The icon alternates between groups 0 and 1, showing group 0 on every third
                // frame.
                if (difficulty == 0 && LicenseGate.isLicensed()) {
                    int y = hasSavedGame ? menuYAlt : menuYAlt2;
                    if (time % 3 == 0)
                        menuIcon.drawGroup(canvasGraphics, 0, 112, y, 0, 0, 4);
                    else
                        menuIcon.drawGroup(canvasGraphics, 1, 112, y, 0, 0, 4);
                }
                break;
            case 14:  /* license gate */
                LicenseGate.drawLicenseScreen(canvasGraphics);
                break;
            case 16:
                drawSlotMenu(canvasGraphics);
                break;
            case 17:
                drawHelpPage(canvasGraphics);
                break;
            case 18:
                drawCredits(canvasGraphics, true);
                break;
            case 19:
                // Intro: steps 0 and 1 show the two logo images centred on white; later steps draw
                // the current page of texts[50] once and set screenDirty to 2 so it is not drawn
                // again.
                if (screenDirty != 2)
                    fillScreen(0);
                setClipRect(0, 0, 128, 160);
                fontRenderer.setLineSpacing(4);
                if (introStep == 0) {
                    fillScreen(16777215);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.drawImage(ubiImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                } else if (introStep == 1) {
                    fillScreen(16777215);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.drawImage(wbImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                } else if (screenDirty != 2) {
                    fontRenderer.drawSplitLine(canvasGraphics, texts[50], BitmapFont.currentPage, 65, 85, 3);
                    screenDirty = 2;
                }
                break;
            case 20:
                drawCredits(canvasGraphics, false);
                break;
            case 21:
                // Confirmation dialog: from the main menu or screen 4 it repaints that background;
                // otherwise the pause menu is drawn behind it.
                if (previousScreen == 12 || previousScreen == 4) {
                    if (previousScreen == 12)
                        drawBackground(canvasGraphics, 1);
                    else
                        fillScreen(0);
                } else {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(5, 148, 118, 9);
                    drawBlackBar(canvasGraphics);
                    if (screenDirty == 3) {
                        clearScreen();
                        drawMenuItems(canvasGraphics, pauseMenuItems, pauseMenuItems.length, menuSelection, 64, pauseMenuY, 15, 80);
                        screenDirty = 0;
                    }
                }
                canvasGraphics.setColor(0);
                canvasGraphics.setClip(9, 60, 112, 42);
                canvasGraphics.fillRect(9, 60, 110, 40);
                canvasGraphics.setColor(12829635);
                canvasGraphics.drawRect(9, 60, 110, 40);
                fontRenderer.setPalette(0);
                // From the main menu, entry 7 uses texts[51] and every other entry texts[56]; from
                // other screens it is always texts[51].
                if (previousScreen == 12)
                    if (menuSelection == 7)
                        fontRenderer.drawMultiLine(canvasGraphics, texts[51], 64, 84, 3);
                    else
                        fontRenderer.drawMultiLine(canvasGraphics, texts[56], 64, 84, 3);
                else
                    fontRenderer.drawMultiLine(canvasGraphics, texts[51], 64, 84, 3);
                break;
            case 22:
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                fontRenderer.drawMultiLine(canvasGraphics, texts[52], 64, 84, 3);
                break;
            case 23:
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                fontRenderer.drawMultiLine(canvasGraphics, texts[60], 64, 84, 3);
                break;
            default:
                fillScreen(0);
                break;
        }
        // Soft-key labels go on last so no screen paints over them.
        drawInfoLabels(canvasGraphics);
    }

    private static void drawHudBar(Graphics g) {
        objectSlots[5].drawGroup(g, 32, 123, 160, 0, 0, 0);
    }

    /**
     * Full HUD repaint after entering the game: black panel, the frame graphic from sprite slot 5
     * and the bar group, then the three cached values reset so drawHudStats repaints them in the
     * same frame.
     */
    private static void drawHudPanel(Graphics g) {
        fillScreen(0);
        g.setClip(0, 142, 128, 12);
        g.setColor(0);
        g.fillRect(0, 142, 128, 12);
        setClipRect(0, 0, 128, 160);
        objectSlots[5].drawFrame(g, 44, 0, 0, 142, 0, 0, 0);
        drawHudBar(g);
        hudDirty = false;
        lastHealthShown = -1;
        lastCoinsShown = -1;
        lastScoreShown = -1;
        setClipRect(0, 0, 128, 142);
    }

    /**
     * Repaints only the HUD values that changed and runs the toast box over the top 30 rows.
     */
    private static void drawHudStats(Graphics g) {
        if (lastHealthShown != Actor.player.health) {
            g.setClip(0, 0, 128, 160);
            g.setColor(4210728);
            g.fillRect(14, 146, 33, 4);
            if (Actor.player.health != 0) {
                g.setColor(3014400);
                // Bar length is 31 * health / max - 1, with the maximum from Actor.MAX_HP_BY_SLOT
                // for the chosen slot; health 50 of 100 gives 14 px.
                g.fillRect(15, 146, 31 * Actor.player.health / Actor.MAX_HP_BY_SLOT[selectedSlot] - 1, 2);
                g.setColor(1612292);
                g.fillRect(15, 148, 31 * Actor.player.health / Actor.MAX_HP_BY_SLOT[selectedSlot] - 1, 2);
            }
            lastHealthShown = Actor.player.health;
        }

        if (lastScoreShown != Actor.localPlayer.attackStats[1]) {
            g.setClip(62, 146, 5, 5);
            g.setColor(5791848);
            g.fillRect(62, 146, 5, 5);
            setClipRect(0, 0, 128, 160);
            fontRenderer.drawText(g, Actor.localPlayer.attackStats[1] + "", 62, 151, 20);
            lastScoreShown = Actor.localPlayer.attackStats[1];
        }
        if (lastCoinsShown != Actor.localPlayer.moveStats[1]) {
            g.setClip(116, 146, 10, 5);
            g.setColor(5791848);
            g.fillRect(116, 146, 10, 5);
            setClipRect(0, 0, 128, 160);
            fontRenderer.drawText(g, Actor.localPlayer.moveStats[1] + "", 116, 151, 20);
            lastCoinsShown = Actor.localPlayer.moveStats[1];
        }
        // Counts the toast down once per game frame; the frame it reaches 0 also drops the tracked
        // target.
        toastTimer--;
        if (toastTimer == 0) {
            trackedTargetId = -1;
            trackedTargetHp = -1;
        }
        // A tracked object that is gone or dead cuts the toast to its last frame.
        if (trackedTargetHp > 0 && (Actor.objects[trackedTargetHp] == null || Actor.objects[trackedTargetHp].health <= 0))
            toastTimer = 1;
        if (toastTimer > 0) {
            g.setClip(0, 0, 128, 30);
            if (toastTimer <= 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 30);
                g.setColor(8713708);
                g.drawRect(0, 0, 127, 29);
            } else {
                g.setColor(255);
                g.fillRect(0, 0, 128, 30);
            }
            setClipRect(0, 0, 128, 30);
            if (toastText != null) {
                fontRenderer.setLineSpacing(3);
                int h = fontRenderer.getTextHeight(toastText);
                // Single-line text (height up to 10) is placed lower, at y 15.
                int y = 8;
                if (h <= 10)
                    y = 15;
                fontRenderer.drawMultiLine(g, toastText, 64, y, 17);
            }
        }
        setClipRect(0, 0, 128, 142);
    }

    /**
     * Shows a toast for duration game frames: a negative index picks text levelIndex of the loaded
     * bank, otherwise text 5 + textIndex.
     */
    public static void showToast(int textIndex, int duration) {
        if (textIndex < 0)
            toastText = getText(levelIndex);
        else
            toastText = getText(5 + textIndex);
        toastTimer = duration;
    }

    /**
     * Screen 4: runs the split title while transitionProgress is above 0, then shows the three
     * deathMenuItems entries.
     */
    private void drawDeathMenu(Graphics g) {
        if (transitionProgress > 0)
            drawSplitTitle(g, texts[44], texts[55]);
        else {
            setInfoLabels(22, -1);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            drawIndex = 0;
            drawMenuItems(g, deathMenuItems, deathMenuItems.length, menuSelection, 64, 55, 15, 90);
        }
    }

    /**
     * Input for screen 4, ignored while the title animation runs. Entry 0 restarts from the
     * checkpoint in saveBuffer and counts a death; entries 1 and 2 go through the confirmation
     * screen to restart or to quit.
     */
    private void updateDeathMenu() {
        if (transitionProgress > 0)
            clearInput();
        else
            switch (navigate(deathMenuItems.length)) {
                // 49184 is the bits of keys -6, -5 and 53 ('5') from keyToMask.
                case 49184:
                    switch (menuSelection) {
                        case 0:
                            stopAllSounds();
                            clearInput();
                            startLevel(saveBuffer);
                            deaths++;
                            break;
                        case 1:
                            clearInput();
                            requestAction(0);
                            break;
                        case 2:
                            requestAction(1);
                            break;
                    }
                    break;
            }
    }

    /**
     * Title animation driven by transitionProgress, which starts at 160 and drops by 5 per call.
     * Above 80, black panels of height 160 - progress close in from top and bottom with the two
     * strings on their inner edges; at 85 each panel is 75 px. From 80 down the screen is filled
     * and the top string ends at row 74, the bottom one starts at row 80.
     */
    private static void drawSplitTitle(Graphics g, String top, String bottom) {
        int second = 160 - transitionProgress;
        int textTopW = Font.getDefaultFont().stringWidth(top);
        int textBotW = Font.getDefaultFont().stringWidth(bottom);
        // Left offsets that centre each string on 128 px, since drawString is anchored left here.
        textTopW = (128 - textTopW) / 2;
        textBotW = (128 - textBotW) / 2;
        drawTileBuffer();
        if (transitionProgress > 80) {
            g.setClip(0, 0, 128, second);
            g.setColor(0);
            g.fillRect(0, 0, 128, second);
            g.setColor(16711680);
            g.drawString(top, textTopW, second - 5, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 160 - second, 128, second);
            g.setColor(0);
            g.fillRect(0, 160 - second, 128, second);
            g.setColor(16711680);
            g.drawString(bottom, textBotW, (160 - second) - 3 + 6, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(0, 0, 128, 160);
            g.fillRect(0, 0, 128, 160);
            g.setColor(16711680);
            g.drawString(top, textTopW, 74, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(bottom, textBotW, 80, Graphics.TOP | Graphics.LEFT);
        }
        transitionProgress -= 5;
    }

    /**
     * Screen 5 results: after the title animation it draws the header bars, caption and
     * statistics; the left label is hidden when the mission was picked from the list (gameMode 1).
     */
    private void drawResults(Graphics g) {
        if (transitionProgress > 0)
            drawSplitTitle(g, texts[53], texts[54]);
        else {
            if (gameMode == 1)
                setInfoLabels(-1, 21);
            else
                setInfoLabels(23, 21);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            drawGradient(g, 1);
            drawGradient(g, 15);
            g.setColor(3552822);
            g.fillRect(0, 2, 128, 13);
            drawCaption(g, texts[43]);
            drawStats(g);
        }
    }

    /**
     * Screen 5 input: select in campaign mode moves to the next mission, or to ending screen 22
     * after mission index 4; back unloads the level and returns to the main menu.
     */
    private static void updateResults() {
        if (transitionProgress > 0)
            clearInput();
        else if (wasPressed(49184) && gameMode != 1) {
            if (levelIndex < 4) {
                clearInput();
                advanceLevel();
            } else {
                resumeFlag = true;
                setScreen(22);
                unloadLevel();
            }
        } else if (wasPressed(65536)) {
            clearInput();
            unloadLevel();
            transitionProgress = 0;
            menuSelection = 0;
            resumeFlag = true;
            loadTitleSprite(0, true);
            setScreen(12);
        }
    }

    /**
     * Splits the line from (x2, y2) to (x1, y1) into 10 equal parts and draws the even ones,
     * giving five dashes; for a 100 px horizontal line they cover 0-10, 20-30, ... 80-90.
     */
    private static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        int dc = 10;
        int dx = x1 - x2;
        int dy = y1 - y2;
        for (int i = 0; i < dc; i++)
            if (i % 2 == 0)
                g.drawLine(x2 + ((dx * i) / dc), y2 + ((dy * i) / dc), x2 + ((dx * (i + 1)) / dc), y2 + ((dy * (i + 1)) / dc));

    }

    /**
     * Draws the aim line, all actors relative to the camera, then lets the cursors pull the
     * camera; actor positions are 8.8 fixed point, hence the shifts by 8.
     */
    private void drawWorld() {
        if (Actor.aimMode && Actor.usingAltCursor) {
            int x1 = (Actor.cursor.position[0] >> 8) - cameraX;
            int y1 = (Actor.cursor.position[1] >> 8) - cameraY;
            int x2 = (Actor.player.position[0] >> 8) - cameraX;
            int y2 = (Actor.player.position[1] >> 8) - cameraY;
            canvasGraphics.setClip(0, 0, 128, 142);
            canvasGraphics.setColor(0xff00);
            drawDashedLine(canvasGraphics, x1, y1, x2, y2);
        }
        Actor.renderAll(canvasGraphics, cameraX, cameraY);
        if (Actor.aimMode)
            Actor.cursor.renderAtCamera();
        if (Actor.cursorInView && Actor.localPlayer.attackStats[1] > 0)
            Actor.cursorAlt.renderAtCamera();
    }

    private static void fillScreen(int color) {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(color);
        canvasGraphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Per-frame logic for the current screen; runs after updateInput and before renderScreen.
     */
    private void updateScreen()
            throws Exception {
        frameCounter++;
        if (frameCounter > 10000)
            frameCounter = 0;
        switch (screenId) {
            case -1:
                exitGame();
                break;
            case 0:
                // Boot: the first frame loads the logos; the logo stays up until loadStep passes
                // 21, about 2.75 s at 125 ms per frame, then sounds and the font load and the
                // intro starts.
                if (loadStep == -1)
                    loadLogos();
                else if (loadStep > 21) {
                    loadSounds();
                    fontRenderer = loadFontSprite(0);
                    fontRenderer.images = new Image[fontRenderer.paletteCount][2];
                    // Only palette 0 of the font gets images; raw glyph data is released
                    // afterwards.
                    for (int index = 0; index < 1; index++) {
                        fontRenderer.setPalette(index);
                        buildSpriteImages(fontRenderer, fontRenderer.images[index], false);
                    }

                    fontRenderer.release();
                    logoImage = null;
                    setScreen(19);
                    System.gc();
                }
                loadStep++;
                break;
            case 1:
                clearInput();
                if (screenDirty != 0 && screenDirty != 3) {
                    if (wasPressed(16416))
                        setScreen(2);
                    resetStats();
                    if (wasPressed(15700)) {
                        if (wasPressed(5140))
                            BitmapFont.currentPage--;
                        if (wasPressed(10560))
                            BitmapFont.currentPage++;
                        if (BitmapFont.currentPage < 0)
                            BitmapFont.currentPage = 0;
                        else if (BitmapFont.currentPage >= BitmapFont.pageCount)
                            BitmapFont.currentPage = BitmapFont.pageCount - 1;
                        else
                            screenDirty = 1;
                    }
                } else if (wasPressed(-1))
                    screenDirty = 1;
                break;
            case 2:
                // Loading: loadStage does one step per frame until 100, then this counter rises by
                // 4. At 104 enterLevel starts the level and switches to screen 3 itself, and the
                // += 4 below then applies to the 80 set by startLevel, so the curtain opens from
                // 84.
                if (transitionProgress < 100) {
                    loadStage(levelIndex);
                    break;
                }
                if (transitionProgress == 104) {
                    resetStats();
                    enterLevel();
                } else if (transitionProgress == 108) {
                    setScreen(3);
                    transitionProgress = 71;
                }
                transitionProgress += 4;
                break;
            case 3:
                // Back opens the pause menu and skips this frame's world update.
                if (maybeBack(false))
                    break;
                // Camera first, then timers, then tiles, script and actors.
                updateCameraMode();
                advanceAlertTimers();
                updateWorld();
                break;
            case 4:
                updateDeathMenu();
                break;
            case 5:
                updateResults();
                break;
            case 7:
                updateMissionList();
                break;
            case 9:
                updatePauseMenu();
                break;
            case 10:
                // Sound prompt: key -6 loads the save and turns sound on, key -7 loads it with
                // sound off; soundOn is assigned after loadGame so the choice overrides the stored
                // value.
                if (wasPressed(32768)) {
                    loadGame();
                    soundOn = true;
                    playTrackNow(0);
                    setScreen(11);
                } else if (wasPressed(65536)) {
                    loadGame();
                    setScreen(11);
                    soundOn = false;
                }
                break;
            case 11:
                // Bits 32 and 16384 are keys 53 ('5') and -5.
                if (wasPressed(32) || wasPressed(16384))
                    setScreen(12);
                break;
            case 12:
                updateMainMenu();
                break;
            case 14:  /* license gate */
                updateLicenseGate();
                break;
            case 16:
                updateSlotMenu();
                break;
            case 17:
                updateHelp();
                break;
            case 18:
                updateAbout();
                break;
            case 19:
                updateIntro();
                break;
            case 20:
                updatePauseAbout();
                break;
            case 21:
                updateConfirm();
                break;
            case 22:
                // Ending screen: with a licence it goes on to screen 23, otherwise to the paged
                // text screen 17.
                if (wasPressed(49184))
                    if (LicenseGate.isLicensed())
                        setScreen(23);
                    else {
                        loadTitleSprite(0, true);
                        setScreen(17);
                    }
                break;
            case 23:
                if (wasPressed(49184))
                    setScreen(14);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the level from data loaded by loadStage; state is null for a fresh start or a
     * checkpoint from saveState. buildAlphaMask rebuilds the collision mask before objects are
     * parsed, and Actor lists are rebuilt only after restoreState fills Actor.objects. Camera mode
     * 3 makes the camera chase the player until it settles.
     */
    private static void startLevel(int[] state) {
        titleSprite = null;
        resetCameraTiles();
        stopScript();
        Actor.clearAll();
        Actor.reset();
        targetX = 0;
        targetX = 0;
        buildAlphaMask();
        restoreState(state);
        Actor.rebuildLists();
        // Clears any input left from the menu.
        setInputLock(0);
        transitionProgress = 80;
        setScreen(3);
        Actor.alertTimer = 0;
        setCameraMode(3);
        Actor.usingAltCursor = false;
        cameraLocked = false;
        Actor.clearStage();
    }

    /**
     * Brings the tile buffer up to the current camera, opens the curtain by 5 px while discarding
     * input, then steps the script before the actors.
     */
    private static void updateWorld() {
        setCameraTiles(cameraX, cameraY);
        if (transitionProgress > 0) {
            transitionProgress -= 5;
            setInputLock(0);
        }
        if (scriptActive)
            stepScript(false);
        Actor.updateAll();
    }

    /**
     * Counts repeated presses of the same key, each within 300 ms of the previous one; a different
     * key or a longer gap restarts at 1.
     */
    private static void trackTap(int key) {
        if (lastTapKey == key && System.currentTimeMillis() <= 300L + lastTapTime)
            tapCount++;
        else {
            lastTapKey = key;
            tapCount = 1;
        }
        lastTapTime = System.currentTimeMillis();
    }

    /**
     * True when the latest pressed key matches flag and at least time frames have passed since the
     * press; a key pressed three frames ago passes for time up to 3.
     */
    public static boolean keyHeld(int flag, long time) {
        if ((actionFlags & flag) != 0 && actionTimer >= time)
            return true;
        return false;
    }

    public static void clearActionTimer() {
        actionTimer = 0;
    }

    private static void setActions(int flags) {
        actionFlags = flags;
        actionTimer = 0;
    }

    /**
     * Any matching bit clears all action flags.
     */
    private static void clearAction(int flag) {
        if ((actionFlags & flag) != 0)
            actionFlags = 0;
    }

    public static void setKeyMask(int mask) {
        keyMask = mask;
    }

    /**
     * Turns the event bits gathered since the last frame into this frame's state. A key pressed
     * and released between two frames is still reported: keyReleased defers its bit into
     * keysReleased, so it shows as pressed for one frame and is removed here after the snapshot.
     */
    private static void updateInput() {
        if (inputLockTimer > 0)
            inputLockTimer--;

        // Edge detection: bits down now that were not held in the previous snapshot.
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
        keysDown &= ~keysReleased;
        keysReleased = 0;
        actionTimer++;
    }

    /**
     * Only new presses count, filtered by keyMask.
     */
    public static boolean wasPressed(int mask) {
        if ((keysPressed & keyMask & mask) != 0)
            return true;
        return false;
    }

    public static boolean keyDown(int mask) {
        if ((keysHeld & keyMask & mask) != 0)
            return true;
        return false;
    }

    /**
     * Ignores key events for ticks frames and drops state already collected.
     */
    private static void setInputLock(int ticks) {
        inputLockTimer = ticks;
        clearInput();
    }

    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        lastKeyCode = 0;
    }

    /**
     * 0x3fde covers every bit keyToMask yields below 16384 except 1 and 32, so '0', '5' and all
     * bits from 16384 up survive.
     */
    public static void clearNavKeys() {
        keysHeld &= ~0x3fde;
        keysPressed &= ~0x3fde;
        keysDown &= ~0x3fde;
        lastKeyCode &= ~0x3fde;
    }

    /**
     * A new press replaces keysDown instead of adding to it, so only the latest key counts as
     * down; it also feeds tap counting and restarts the action timer.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockTimer > 0)
            return;
        lastKeyCode = keyCode;
        int m = keyToMask(keyCode);
        keysDown = m;
        trackTap(m);
        setActions(m);
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        if (inputLockTimer > 0)
            return;
        int m = keyToMask(keyCode);
        lastKeyCode = 0;
        // If updateInput has already seen the key its bit goes now; otherwise it waits in
        // keysReleased so the press is still reported once.
        if ((keysHeld & m) != 0)
            keysDown &= ~m;
        else
            keysReleased |= m;
        clearAction(m);
        // Appends the key's digit value to the 32-entry ring; releasing '0' or '#' marks the
        // history for handleCheat.
        keyHistory[keyHistoryIndex] = digitValue(keyCode);
        if (keyCode == KEY_NUM0 || keyCode == KEY_POUND)
            cheatPending = true;
        keyHistoryIndex++;
        if (keyHistoryIndex >= keyHistory.length)
            keyHistoryIndex = 0;
    }

    // Maps a device key code to its input bit.
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            case -6:
                return 32768;
            case -7:
                return 65536;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case 23:
                return 131072;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
        }
        // Unlisted codes give 0, so pressing such a key leaves keysDown empty.
        return 0;
    }

    /**
     * Opens a packed resource and reads its offset table. With loadAll every entry is read into
     * memory and the stream closed; otherwise the stream stays open for forward-only reads by
     * readResource. Any previous resource is closed first, and read errors are swallowed, leaving
     * whatever was read.
     */
    private static void openResource(String path, boolean loadAll) {
        closeResource();
        try {
            // Resources load through the String class with an absolute path.
            resourceStream = "".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (loadAll) {
                resourceChunks = new byte[resourceCount][];
                // Entry i ends where entry i + 1 starts, so only count - 1 entries exist; empty
                // ones stay null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int len = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (len > 0) {
                        resourceChunks[i] = new byte[len];
                        new DataInputStream(resourceStream).readFully(resourceChunks[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else
                resourceCursor = 0;
        } catch (Exception exception) {
        }
        System.gc();
    }

    private static void closeResource() {
        if (resourceStream != null)
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception exception) {
            }
        resourceOffsets = null;
        resourceChunks = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index, or null when it is out of range or empty. From memory any order works;
     * from the stream the request must not be behind resourceCursor, so callers read entries in
     * ascending order. After reading entry 3 the cursor is 4, and asking for 6 first skips
     * offsets[6] - offsets[4] bytes.
     */
    private static byte[] readResource(int index) {
        byte[] data = null;
        long skip = 0L;
        if (index < 0 || index >= resourceCount - 1)
            return null;
        int len = resourceOffsets[index + 1] - resourceOffsets[index];
        if (len == 0)
            return null;
        if (resourceChunks == null) {
            try {
                if (index < resourceCursor)
                    return null;
                // The stream position at resourceCursor matches offsets[resourceCursor], so the
                // gap is the difference of the two offsets.
                skip = resourceOffsets[index] - resourceOffsets[resourceCursor];
                while (skip > 0L)
                    skip -= resourceStream.skip(skip);
                data = new byte[len];
                new DataInputStream(resourceStream).readFully(data);
                resourceCursor = index + 1;
            } catch (Exception exception) {
            }
            System.gc();
            return data;
        }
        data = resourceChunks[index];
        return data;
    }

    /**
     * Centres the camera on the local player at once, without easing.
     */
    private static void resetCamera() {
        updateCameraFollow(true);
        setCamera(targetX, targetY);
    }

    /**
     * Moves camera and target together and forces a full tile-buffer repaint.
     */
    private static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        targetX = x;
        targetY = y;
        lastTileX = -1;
        lastTileY = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    /**
     * Starts a camera shake lasting steps frames; -1 cancels it.
     */
    public static void startShake(int steps) {
        if (steps == -1)
            stopShake();
        else {
            shakeActive = true;
            shakeStep = 0;
            shakeDuration = steps;
        }
    }

    private static void stopShake() {
        shakeStep = 0;
        shakeDuration = 0;
        shakeActive = false;
    }

    /**
     * Camera shake: random horizontal jitter of up to 2 px (4 once Actor.hasWaited) plus a
     * decaying vertical bounce of (5 * steps left * value >> 8) / duration. sinDeg(90 * step)
     * cycles 0, 256, 0, -256, so with 4 steps the bounce is 0, +3, 0, -1, 0 px. The result is
     * clamped to the map.
     */
    private static void updateShake() {
        if (!shakeActive)
            return;
        int amp = 0;
        if (Actor.hasWaited())
            amp = 2;
        int v = sinDeg(90 * shakeStep);
        int dy = (((5 * (shakeDuration - shakeStep)) * v) >> 8) / shakeDuration;
        cameraX += random(-(2 + amp), 2 + amp);
        cameraY = dy + cameraY + random(-(0 + amp), 0 + amp);
        if (cameraX < 0)
            cameraX = 0;
        else if (cameraX > (mapWidthTiles * 8) - 128)
            cameraX = (mapWidthTiles * 8) - 128;
        if (cameraY < 0)
            cameraY = 0;
        else if (cameraY > (mapHeightTiles * 8) - 142)
            cameraY = (mapHeightTiles * 8) - 142;
        shakeStep++;
        if (shakeStep > shakeDuration)
            stopShake();
    }

    /**
     * Chooses the camera target. With living movable actors near the player (approximate distance
     * under 115 px, horizontal gap under 115, vertical under 127) it centres between the player
     * and their average, actors above the player counting 24 px higher. Otherwise it leads the
     * player by the Actor.CAMERA_LEADS offset for the facing direction, easing by (waitTicks + 1)
     * / 8 capped at 7/8. snap or hitStun 1 centres on the local player outright, and the target is
     * kept inside the map.
     */
    private static void updateCameraFollow(boolean snap) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int i = 0; i < Actor.objectCount; i++) {
            Actor a = Actor.liveObjects[i];
            if (a.health > 0 && a.isMovable()) {
                int[] v = subVec(Actor.player.position, a.position);
                int dist = lengthOfVec(v) >> 8;
                if (dist < 115 &&
                        Math.abs(v[0] >> 8) < 115 &&
                        Math.abs(v[1] >> 8) < 127) {
                    sumX += a.position[0] >> 8;
                    if (v[1] > 0)
                        sumY += (a.position[1] >> 8) - 24;
                    else
                        sumY += a.position[1] >> 8;
                    count++;
                }
            }
        }
        if (count > 0) {
            int px = Actor.player.position[0] >> 8;
            int py = Actor.player.position[1] >> 8;
            // The gap to the group average is cut to 90% and half of it applied: player x 200 and
            // average 160 give dx 36 and a desired left edge of 200 - 18 - 64 = 118.
            int dx = px - sumX / count;
            int dy = py - sumY / count;
            dx = (dx * 90) / 100;
            dy = (dy * 90) / 100;
            int desiredX = px - dx / 2 - 64;
            int desiredY = py - dy / 2 - 71;
            // More than a screen away jumps; otherwise the target eases a quarter of the way each
            // frame, so 100 toward 118 becomes 104.
            if (Math.abs(targetX - (Actor.player.position[0] >> 8)) > 128)
                targetX = desiredX;
            else
                targetX += ((desiredX - targetX) * 2) / 8;
            if (Math.abs(targetY - (Actor.player.position[1] >> 8)) > 142)
                targetY = desiredY;
            else
                targetY += ((desiredY - targetY) * 2) / 8;
            moveCamera(true, false);
        } else {
            int delay = Actor.waitTicks;
            delay++;
            if (delay >= 8)
                delay = 7;
            if (Actor.hitStun == 0) {
                int dir = Actor.player.direction;
                // Direction d uses the pair at index (d / 2) * 2 of Actor.CAMERA_LEADS as x and y
                // offsets.
                int desiredX = Actor.CAMERA_LEADS[(dir / 2) * 2];
                int desiredY = Actor.CAMERA_LEADS[((dir / 2) * 2) + 1];
                if (Actor.moveLocked) {
                    if (Actor.lastDirection == 4 || Actor.lastDirection == 0) {
                        desiredY = Actor.CAMERA_LEADS[((Actor.lastDirection / 2) * 2) + 1];
                        desiredX = Actor.CAMERA_LEADS[0];
                    } else {
                        desiredY = Actor.CAMERA_LEADS[3];
                        desiredX = Actor.CAMERA_LEADS[(Actor.lastDirection / 2) * 2];
                    }
                }
                if (Math.abs(targetX - (Actor.player.position[0] >> 8)) > 128)
                    targetX = desiredX + (Actor.player.position[0] >> 8);
                else if (Actor.hasWaited()) {
                    desiredX += Actor.player.position[0] >> 8;
                    targetX += ((desiredX - targetX) * delay) / 8;
                }
                if (Math.abs(targetY - (Actor.player.position[1] >> 8)) > 142)
                    targetY = desiredY + (Actor.player.position[1] >> 8);
                else if (Actor.hasWaited()) {
                    desiredY += Actor.player.position[1] >> 8;
                    targetY += ((desiredY - targetY) * delay) / 8;
                }
            }
        }
        // 64 and 71 are half the 128x142 view, so the local player ends up centred.
        if (Actor.hitStun == 1 || snap) {
            targetX = (Actor.localPlayer.position[0] >> 8) - 64;
            targetY = (Actor.localPlayer.position[1] >> 8) - 71;
        }
        if (targetX < 0)
            targetX = 0;
        else if (targetX + 128 > mapWidthTiles * 8)
            targetX = (mapWidthTiles * 8) - 128;
        if (targetY < 0)
            targetY = 0;
        else if (targetY + 142 > mapHeightTiles * 8)
            targetY = (mapHeightTiles * 8) - 142;
    }

    /**
     * snap true returns a zero step, so moveCamera leaves the camera where it is for that frame.
     */
    private static int cameraStep(int delta, boolean snap) {
        if (snap)
            return 0;
        return clampStep(delta);
    }

    /**
     * Camera speed curve by distance: 20 px or more moves 9, 5 to 19 moves a quarter plus 1 (12
     * gives 4), 2 to 4 moves 1, and 0 or 1 moves the whole gap.
     */
    private static int clampStep(int delta) {
        int sign = delta > 0 ? 1 : delta == 0 ? 0 : -1;
        int mag = delta * sign;
        if (mag >= 20)
            mag = 9;
        else if (mag >= 5)
            mag = ((mag * 25) / 100) + 1;
        else if (mag > 1)
            mag = 1;
        return mag * sign;
    }

    /**
     * Keeps the object Actor.targetId out of the view when it is active and overlaps the camera
     * rectangle (128 by 160 px, written as 32768 and 40960 in 8.8). A box wider than tall pushes
     * the camera vertically, a taller one horizontally, to the side chosen by where its top or
     * left edge lies in the view.
     */
    private static void clampToWall() {
        if (Actor.targetId <= 0 || Actor.objects[Actor.targetId] == null || !Actor.objects[Actor.targetId].active)
            return;
        Actor a = Actor.objects[Actor.targetId];
        if (a.bounds[0] < (cameraX << 8) + 32768 && a.bounds[2] > cameraX << 8 &&
                a.bounds[1] < (cameraY << 8) + 40960 && a.bounds[3] > cameraY << 8) {
            if (a.bounds[2] - a.bounds[0] > a.bounds[3] - a.bounds[1]) {
                if (a.bounds[1] < (cameraY << 8) + 20480)
                    cameraY = a.bounds[3] >> 8;
                else
                    cameraY = (a.bounds[1] - 40960) >> 8;
            } else if (a.bounds[0] < (cameraX << 8) + 10752)
                cameraX = a.bounds[2] >> 8;
            else
                cameraX = (a.bounds[0] - 32768) >> 8;
        }
    }

    /**
     * Moves the camera toward its target, either at once or by clampStep steps; the shorter axis
     * step is scaled by the axis ratio so the path stays straight, e.g. dx 40 and dy 10 give steps
     * 9 and 3 * 10 / 40 = 0. Afterwards it keeps clear of the target object and inside the map.
     */
    private static void moveCamera(boolean smooth, boolean snap) {
        if (!smooth) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            cameraStepX = cameraStep(dx, snap);
            cameraStepY = cameraStep(dy, snap);
            if (Math.abs(dx) > Math.abs(dy))
                cameraStepY = (cameraStepY * Math.abs(dy)) / Math.abs(dx);
            else if (dy != 0)
                cameraStepX = (cameraStepX * Math.abs(dx)) / Math.abs(dy);
            cameraX += cameraStepX;
            cameraY += cameraStepY;
        }
        clampToWall();
        if (cameraX < 0)
            cameraX = 0;
        else if (cameraX > (mapWidthTiles * 8) - 128)
            cameraX = (mapWidthTiles * 8) - 128;
        if (cameraY < 0)
            cameraY = 0;
        else if (cameraY > (mapHeightTiles * 8) - 142)
            cameraY = (mapHeightTiles * 8) - 142;
    }

    /**
     * Runs the current camera mode, applies the shake on top, then rebuilds the cull and view
     * rectangles from the final position.
     */
    private static void updateCameraMode() {
        switch (cameraMode) {
            case 0:
                updateCameraFollow(false);
                moveCamera(true, Actor.waitTicks == 0);
                break;
            case 1:
                targetX = fromFixed(scrollTargetX);
                targetY = fromFixed(scrollTargetY);
                moveCamera(false, false);
                break;
            case 2:
                updateSlide();
                break;
            case 3:
                updateCameraFollow(true);
                moveCamera(true, false);
                // Mode 3 hands over to normal following once within 1 px of the target.
                if (Math.abs(targetX - cameraX) <= 1 && Math.abs(targetY - cameraY) <= 1)
                    setCameraMode(0);
                break;
        }
        updateShake();
        cullBounds[0] = cameraX << 8;
        cullBounds[1] = cameraY << 8;
        cullBounds[2] = (cameraX + 128) << 8;
        cullBounds[3] = (cameraY + 142) << 8;
        viewRect[0] = (cameraX - 30) << 8;
        viewRect[1] = (cameraY - 30) << 8;
        viewRect[2] = (cameraX + 128 + 30) << 8;
        viewRect[3] = (cameraY + 160 + 30) << 8;
    }

    /**
     * Prepares a slide ending with (targetXArg, targetYArg) at the view centre (64, 71). The
     * per-step increment is 16.16 fixed point, halved and doubled to make it even: 100 px over 10
     * steps gives 655360, i.e. 10 px a step.
     */
    public static void scrollCameraTo(int targetXArg, int targetYArg, int steps) {
        if (steps > 0) {
            slideDeltaX = targetXArg - cameraX - 64;
            slideDeltaY = targetYArg - cameraY - 71;
            slideSteps = steps;
            slideStepX = (slideDeltaX << 16) / slideSteps / 2 << 1;
            slideStepY = (slideDeltaY << 16) / slideSteps / 2 << 1;
            slideX = cameraX << 16;
            slideY = cameraY << 16;
        }
    }

    /**
     * Adds one increment per step until slideSteps runs out, then keeps the camera at the last
     * position, clamped to the map.
     */
    private static void updateSlide() {
        if (slideSteps > 0) {
            slideX += slideStepX;
            slideY += slideStepY;
            slideSteps--;
        }
        cameraX = (short) (slideX >> 16);
        cameraY = (short) (slideY >> 16);
        cameraX = (short) Math.min((mapWidthTiles * 8) - 128, cameraX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraY = (short) Math.min((mapHeightTiles * 8) - 142, cameraY);
        cameraY = (short) Math.max(cameraY, 0);
        clampToWall();
    }

    /**
     * Loads one level piece per frame, using transitionProgress as both step and bar. 0: tile
     * sheet images and cell bytes from /c. 4: object records and script from /b. 8: map sizes,
     * lookups, cell indices and alpha bits from /a1-/a3. Then the seven object sprites from /spr
     * up to 60 and their images up to 90. 90 frees the PNG buffers and 95 loads text bank 1 and
     * decodes the lookups.
     */
    private static void loadStage(int stage) {
        System.gc();
        try {
            Thread.sleep(1L);
        } catch (Exception exception) {
        }
        // A campaign run records this mission and slot as saved before loading.
        if (transitionProgress == 0) {
            if (gameMode == 0) {
                savedLevel = levelIndex;
                savedSlot = selectedSlot;
                saveGame();
            }
            if (titleSprite != null)
                titleSprite.images = null;
            titleSprite = null;
            openResource("/c", false);
            spriteSheetCount = 2;
            tileSheets = new BitmapFont[spriteSheetCount];
            sheetFlags = new byte[spriteSheetCount][];
            sheetImages = new Image[spriteSheetCount][2];
            for (int i = 0; i < spriteSheetCount; i++) {
                tileSheets[i] = new BitmapFont();
                int paletteOffset = 0;
                if (i == 2)
                    paletteOffset = 192;
                // Sheet i of stage s uses /c entries sheetSpriteIds[2s + i] and
                // sheetFlagIds[2s + i]; for stage 0 they are 0, 1, 4, 5, ascending as the
                // forward-only reader needs.
                tileSheets[i].load(readResource(sheetSpriteIds[(stage * 2) + i]), 0, paletteOffset);
                tileSheets[i].setPalette(sheetPalettes[stage][i]);
                // keepRaw true also builds the mirrored image used by cells whose alpha bits are
                // set.
                buildSpriteImages(tileSheets[i], sheetImages[i], true);
                tileSheets[i].release();
                byte[] b = null;
                if ((b = readResource(sheetFlagIds[(stage * 2) + i])) != null) {
                    sheetFlags[i] = new byte[b.length];
                    for (int index = 0; index < sheetFlags[i].length; index++)
                        sheetFlags[i][index] = (byte) (b[index] & 0xff);

                }
            }

            closeResource();
            transitionProgress += 4;
        } else if (transitionProgress == 4) {
            openResource("/b", false);
            // Each stage owns two /b entries: object records at 2 * stage, the script at 2 * stage
            // + 1.
            levelData = readResource(stage * 2);
            scriptBytes = readResource(stage * 2 + 1);
            closeResource();
            transitionProgress += 4;
        } else if (transitionProgress == 8) {
            sheetIndex = new byte[spriteSheetCount][];
            sheetLookup = new short[spriteSheetCount][];
            sheetWidths = new int[spriteSheetCount];
            sheetHeights = new int[spriteSheetCount];
            sheetAreas = new int[spriteSheetCount];
            openResource("/a", false);
            for (int i = 0; i < spriteSheetCount; i++) {
                int resIndex = loadBase[stage] + (i * 3);
                // The map file is reopened per sheet, which resets the stream cursor; stages 0-1
                // use /a1, 2-3 /a2, the rest /a3.
                if (stage < 2)
                    openResource("/a1", false);
                else if (stage < 4)
                    openResource("/a2", false);
                else
                    openResource("/a3", false);
                // Header: width and height as 16-bit little-endian, then a count byte and that
                // many 16-bit lookup values starting at byte 5.
                byte[] b = readResource(resIndex);
                sheetIndex[i] = readResource(resIndex + 1);
                sheetWidths[i] = readShort(b, 0);
                sheetHeights[i] = readShort(b, 2);
                sheetAreas[i] = sheetWidths[i] * sheetHeights[i];
                int count = (b[4] & 0xff);
                sheetLookup[i] = new short[count];
                int index = 0;
                int off = 5;
                for (; index < count; index++) {
                    sheetLookup[i][index] = readShort(b, off);
                    off += 2;
                }
                if (i == 0)
                    alphaPlane = readResource(resIndex + 2);
                else {
                    byte[] tmp = readResource(resIndex + 2);
                    // Sheet 1's two bits are ORed into the sheet 0 array at bits 2-3; its alpha
                    // entry must be no longer than sheet 0's.
                    for (int index2 = 0; index2 < tmp.length; index2++)
                        alphaPlane[index2] |= tmp[index2] << (i * 2);
                }
            }
            closeResource();
            System.gc();
            mapWidthTiles = sheetWidths[0];
            mapHeightTiles = sheetHeights[0];
            // /spr stays open across the next frames; sprites are read in loadOrder, which is
            // ascending.
            objectSlots = new BitmapFont[50];
            openResource("/spr", false);
            transitionProgress += 4;
            loadIndex = 0;
            drawIndex = 0;
        } else if (transitionProgress < 60) {
            loadObjectSprite(loadOrder[loadIndex]);
            // Spreads the remaining distance to 60 over the sprites left, so the last division
            // lands exactly on 60: from 12 the steps are 6, 7, 7, 7, 7, 7, 7.
            transitionProgress += (60 - transitionProgress) / (loadOrder.length - loadIndex++);
        } else if (transitionProgress < 90) {
            // Only sprites with flag 2 get images built here.
            if ((objectSlots[loadOrder[drawIndex]].flags & 2) != 0) {
                if (loadFlags[drawIndex] < 0) {
                    objectSlots[loadOrder[drawIndex]].images = new Image[objectSlots[loadOrder[drawIndex]].paletteCount][2];
                    for (int index = 0; index < 1; index++) {
                        objectSlots[loadOrder[drawIndex]].setPalette(index);
                        buildSpriteImages(objectSlots[loadOrder[drawIndex]], objectSlots[loadOrder[drawIndex]].images[index], loadFlags[drawIndex] == -1);
                    }
                    objectSlots[loadOrder[drawIndex]].release();
                } else {
                    for (int index = 0; index < 1; index++) {
                        byte[] tmp = readResource(loadFlags[drawIndex] + index);
                        objectSlots[loadOrder[drawIndex]].images[index][0] = Image.createImage(tmp, 0, tmp.length);
                    }

                }
            }
            // Same spreading toward 90: from 60 the steps are 4, 4, 4, 4, 4, 5, 5.
            transitionProgress += (90 - transitionProgress) / (loadOrder.length - drawIndex++);
        } else if (transitionProgress == 90) {
            // PNG and decode buffers are no longer needed once all images exist.
            closeResource();
            pngBuffer = null;
            BitmapFont.decodeBuffer = null;
            transitionProgress += 5;
        } else if (transitionProgress == 95) {
            loadTextBank(1);
            decodeSheetLookup();
            transitionProgress += 5;
        }
    }

    private void enterLevel() {
        // The tile buffer is created before the level starts; setCameraTiles draws into it from
        // the first game frame.
        cameraX = 0;
        cameraY = 0;
        createOffscreen();
        startLevel(null);
        screenId = 3;
    }

    /**
     * Drops every level-sized structure so the next load has room.
     */
    private static void unloadLevel() {
        freeLevelArrays();
        freeLevelObjects();
        System.gc();
    }

    private static void freeLevelArrays() {
        tileSheets = null;
        sheetFlags = null;
        sheetLookup = null;
        sheetIndex = null;
        sheetImages = null;
        sheetWidths = null;
        sheetHeights = null;
        sheetAreas = null;
        alphaPlane = null;
        compositeMask = null;
        tempMask = null;
        mapWidthTiles = 0;
        mapHeightTiles = 0;
        drawIndex = 0;
        saveBuffer = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    private static void freeLevelObjects() {
        Actor.localPlayer = null;
        Actor.player = null;
        Actor.objects = null;
        Actor.clearAll();
        Actor.clearPlayer();
        // Releases each loaded sprite's first image before the slot array goes.
        for (int index = 0; index < loadOrder.length; index++)
            objectSlots[loadOrder[index]].images[0] = null;

        objectSlots = null;
        levelData = null;
        saveBuffer = null;
        Actor.cursor = null;
        Actor.cursorAlt = null;
        Actor.resetStatics();
    }

    /**
     * Turns levelData into actors. Each record is a count byte and count signed 16-bit
     * little-endian fields: type, id, x, y, then type-specific parameters, so count must be at
     * least 4 and ids below 400. Some types create other actor types (106 and 302 give 5, 107
     * gives 6, 103 gives 2 at frame 9), and type 100 stores spawn parameters in Actor.animTable
     * instead of creating an actor.
     */
    private static void parseLevelObjects() {
        int pos = 0;
        int[] fields = new int[44];
        byte[] data = levelData;
        Actor.objects = new Actor[400];
        if (Actor.animTable == null)
            Actor.animTable = new int[0xff][];
        while (pos < data.length) {
            for (int index = 0; index < 44; index++)
                fields[index] = 0;

            int count = data[pos++] & 0xff;
            for (int index = 0; index < count; index++)
                fields[index] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

            int typeId = fields[0];
            int id = fields[1];
            int x = fields[2];
            int y = fields[3];
            int[] levelParams = new int[count - 4];
            for (int index = 0; index < count - 4; index++)
                levelParams[index] = fields[index + 4];

            if (typeId == 0) {
                Actor.objects[id] = new Actor(typeId, x, y, levelParams);
                // A type 0 record whose actor reports typeId 1 is rebuilt as the player, updated
                // once, and the camera snapped to it.
                if (1 == Actor.objects[id].typeId) {
                    Actor.objects[id] = new Actor(typeId, x, y, levelParams);
                    Actor.player = Actor.objects[id];
                    Actor.objects[id].update();
                    resetCamera();
                }
            } else if (typeId == 1)
                Actor.objects[id] = new Actor(typeId, x, y, levelParams);
            else if (typeId == 202)
                Actor.objects[id] = new Actor(typeId, x, y, levelParams);
            else if (typeId == 106)
                Actor.objects[id] = new Actor(5, x, y, levelParams);
            else if (typeId == 302)
                Actor.objects[id] = new Actor(5, x, y, levelParams);
            else if (typeId == 107)
                Actor.objects[id] = new Actor(6, x, y, levelParams);
            else if (typeId == 100) {
                if (id < Actor.animTable.length)
                    Actor.animTable[id] = Actor.makeSpawnParams(x, y, levelParams);
            } else if (typeId == 103) {
                Actor.objects[id] = new Actor(2, x, y, levelParams);
                Actor.objects[id].frame = 9;
            } else
                Actor.objects[id] = new Actor(typeId, x, y, levelParams);
            if (Actor.objects[id] != null)
                Actor.objects[id].id = id;
        }

        // Bindings are set up only after every record is created, so they can refer to any id.
        if (Actor.objects != null) {
            for (int index = 0; index < Actor.objects.length; index++)
                if (Actor.objects[index] != null && (Actor.objects[index].typeId == 100 || Actor.objects[index].typeId == 104)) {
                    Actor.objects[index].initBindings();
                }

        }
        if (specialObjects != null) {
            // Three spare type-5 actors, all starting inactive.
            specialObjects[0] = new Actor(5, 0, 0, 0, 0, 33);
            specialObjects[1] = new Actor(5, 0, 0, 0, 0, 34);
            specialObjects[2] = new Actor(5, 0, 0, 0, 0, 35);
            for (int index = 0; index < 3; index++)
                specialObjects[index].active = false;

        }
        // A fresh overlay actor for each level.
        Actor.overlay = new Actor(5, 0, 0, 0, 0, 0);
    }

    /**
     * Maps a sprite id to a slot by id mod 100; ids 100 to 199 and slots past the array give null,
     * so 205 gives slot 5 while 150 gives null.
     */
    public static BitmapFont getSprite(int index) {
        if (index >= 0 && index % 100 < objectSlots.length && (index <= 99 || index >= 200)) {
            int slot = index % 100;
            return objectSlots[slot];
        }
        return null;
    }

    /**
     * Loaded from /font_spr once per index and cached in fonts.
     */
    private static BitmapFont loadFontSprite(int index) {
        if (fonts[index] == null) {
            openResource("/font_spr", false);
            fonts[index] = new BitmapFont(index);
            fonts[index].load(readResource(index), 0);
            closeResource();
        }
        return fonts[index];
    }

    /**
     * Reads from the currently open /spr stream; a slot already filled is kept and its entry not
     * read.
     */
    private static void loadObjectSprite(int index) {
        if (objectSlots[index] == null) {
            objectSlots[index] = new BitmapFont(index);
            objectSlots[index].load(readResource(index), 0);
        }
    }

    /**
     * Writes v little-endian at pos and returns the next position.
     */
    private static int writeInt(byte[] b, int pos, int v) {
        b[pos++] = (byte) (v & 0xff);
        b[pos++] = (byte) ((v >>> 8) & 0xff);
        b[pos++] = (byte) ((v >>> 16) & 0xff);
        b[pos++] = (byte) ((v >>> 24) & 0xff);
        return pos;
    }

    /**
     * Signed 16-bit little-endian read, so bytes ff ff give -1.
     */
    private static short readShort(byte[] b, int pos) {
        return (short) ((b[pos++] & 0xff) | ((b[pos] & 0xff) << 8));
    }

    /**
     * Little-endian 32-bit read.
     */
    private static int readInt(byte[] b, int pos) {
        return (b[pos++] & 0xff) | ((b[pos++] & 0xff) << 8) | ((b[pos++] & 0xff) << 16) | ((b[pos] & 0xff) << 24);
    }

    /**
     * Builds the per-cell collision mask: each map cell takes the flag byte of its sheet 0 cell
     * value when that value has a lookup, ORed with sheet 1's. Runs after decodeSheetLookup, which
     * made sheetFlags indexed by cell value.
     */
    private static void buildAlphaMask() {
        tempMask = new byte[sheetIndex[0].length];
        for (int index = 0; index < sheetIndex[0].length; index++)
            if (sheetLookup[0][sheetIndex[0][index] & 0xff] >= 0)
                tempMask[index] = sheetFlags[0][sheetIndex[0][index] & 0xff];
            else
                tempMask[index] = 0;

        for (int index = 0; index < sheetIndex[1].length; index++)
            if (sheetLookup[1][sheetIndex[1][index] & 0xff] >= 0)
                tempMask[index] |= sheetFlags[1][sheetIndex[1][index] & 0xff];

        commitMask();
    }

    private static void commitMask() {
        compositeMask = tempMask;
    }

    /**
     * Reorders each sheet's raw bytes into one byte per lookup entry: entry k becomes
     * raw[lookup[k]] when the lookup is not negative, else 0. For lookup {3, -1, 0} and raw {a, b,
     * c, d} the result is {d, 0, a}; indexes beyond raw also leave 0.
     */
    private static void decodeSheetLookup() {
        byte[] data = null;
        for (int i = 0; i < spriteSheetCount; i++) {
            data = sheetFlags[i];
            sheetFlags[i] = new byte[sheetLookup[i].length];
            for (int index = 0; index < sheetLookup[i].length; index++)
                if (sheetLookup[i][index] >= 0)
                    try {
                        sheetFlags[i][index] = data[sheetLookup[i][index]];
                    } catch (Exception exception) {
                    }

        }

        System.gc();
    }

    /**
     * Draws one 8x8 cell of one sheet at (x, y): the cell value picks a glyph through sheetLookup,
     * the clip limits drawing to the cell, and the whole sheet image is offset so that glyph lands
     * in it. Empty cells (0xff), cells whose flag byte equals 64 and cells without a lookup are
     * skipped; the cell's alpha bits choose the normal or mirrored image.
     */
    private static void drawTile(Graphics g, int tileIndex, int x, int y, int sheet) {
        if (tileIndex < 0)
            return;
        int tx = tileIndex % mapWidthTiles;
        int ty = tileIndex / mapWidthTiles;
        // The cell position uses the sheet's own width; tileIndex itself was built with
        // mapWidthTiles.
        int pos = ty * sheetWidths[sheet] + tx;
        if (pos < 0)
            return;
        int pixel = (sheetIndex[sheet][pos] & 0xff);
        if (pixel == 0xff || sheetFlags[sheet][pixel] == 64)
            return;
        if (sheetImages[sheet] == null)
            return;
        int lookup = sheetLookup[sheet][pixel];
        if (lookup < 0)
            return;
        g.setClip(x, y, 8, 8);
        int offX = (tileSheets[sheet].xOffsets[lookup] & 0xff);
        int offY = (tileSheets[sheet].yOffsets[lookup] & 0xff);
        int alphaIndex = (alphaPlane[pos] >> (sheet * 2)) & 3;
        if (alphaIndex == 0)
            g.drawImage(sheetImages[sheet][0], x - offX, y - offY, 0);
        else
            g.drawImage(sheetImages[sheet][1], x - offX, y - offY, 0);
    }

    private static void drawTileAllSheets(Graphics g, int tileIndex, int x, int y) {
        if (tileIndex < 0)
            return;
        for (int i = 0; i < spriteSheetCount; i++)
            drawTile(g, tileIndex, x, y, i);

    }

    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask) {
        return traceLine(x1, y1, x2, y2, mask, null);
    }

    /**
     * Walks from (x1, y1) toward (x2, y2) in 2 * steps + 1 samples, steps being the longer axis
     * span in 8 px tiles, with 20.12 fixed-point positions. The start is not sampled and the last
     * sample is the end point. Returns false at the first sample whose tile has a mask bit,
     * storing it in outHit; with no hit outHit keeps the start. 32 px to the right gives 9 samples
     * about 3.6 px apart.
     */
    public static boolean traceLine(int x1, int y1, int x2, int y2, int mask, int[] outHit) {
        if (outHit != null) {
            outHit[0] = x1;
            outHit[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8);
        int count = ((steps << 1)) + 1;
        int sx = (dx << 12) / count;
        int sy = (dy << 12) / count;
        int x = x1 << 12;
        int y = y1 << 12;
        for (int i = 0; i < count; ++i) {
            x += sx;
            y += sy;
            if (pixelHasFlag(x >> 12, y >> 12, mask)) {
                if (outHit != null) {
                    outHit[0] = x >> 12;
                    outHit[1] = y >> 12;
                }
                return false;
            }
        }
        return true;
    }

    // Outside the map, bits 4 and 8 count as set.
    public static boolean tileHasFlag(int tx, int ty, int mask) {
        // Inside the map the cell's collision byte is tested.
        if (tx >= 0 && tx < sheetWidths[0] && ty >= 0 && ty < sheetHeights[0]) {
            int pos = ty * sheetWidths[0] + tx;
            if ((compositeMask[pos] & mask) != 0)
                return true;
            return false;
        }
        if ((0xc & mask) != 0)
            return true;
        return false;
    }

    public static boolean pixelHasFlag(int x, int y, int mask) {
        // Pixel to tile by dividing by 8.
        return tileHasFlag(x / 8, y / 8, mask);
    }

    /**
     * Takes tile coordinates, passed to tileHasFlag unchanged; walkable means bit 8 is clear, so
     * cells outside the map never are.
     */
    public static boolean isWalkable(int px, int py) {
        if (!tileHasFlag(px, py, 8))
            return true;
        return false;
    }

    /**
     * -1 in lastTileX and lastTileY makes the next updateTileWindow repaint the whole buffer.
     */
    private static void resetCameraTiles() {
        lastTileX = -1;
        lastTileY = -1;
        tileCacheX = -1;
        tileCacheY = -1;
    }

    /**
     * The buffer is 144x160, 16 px wider and 18 px taller than the 128x142 view, i.e. 18 by 20
     * tiles.
     */
    private static void createOffscreen() {
        offscreenImage = Image.createImage(144, 160);
        offscreenGraphics = offscreenImage.getGraphics();
        bufferX = 0;
        bufferY = 0;
        bufferW = 128;
        bufferH = 142;
    }

    private static void setCameraTiles(int x, int y) {
        updateTileWindow(x, y, null);
    }

    /**
     * Keeps the wrapping tile buffer in step with a camera at (x, y). When the tile under the
     * top-left corner is unchanged only the pixel position is recorded; on the first call or a
     * jump of 18 columns or 20 rows the whole window is redrawn; otherwise only the newly exposed
     * columns and rows are drawn. With an actor, renderTiles draws only that actor into those
     * regions instead of tiles.
     */
    static void updateTileWindow(int x, int y, Actor actor) {
        int tx1 = x / 8;
        int ty1 = y / 8;
        // Moves the origin in 8 px steps until the view fits inside the 144x160 window.
        while (x + 128 > cacheOriginX + 144)
            cacheOriginX += 8;
        while (x < cacheOriginX && cacheOriginX > 0)
            cacheOriginX -= 8;
        while (y + 142 > cacheOriginY + 160)
            cacheOriginY += 8;
        while (y < cacheOriginY && cacheOriginY > 0)
            cacheOriginY -= 8;
        int tx2 = tileCacheX / 8;
        int ty2 = tileCacheY / 8;
        if (tx1 == lastTileX && ty1 == lastTileY) {
            tileCacheX = x;
            tileCacheY = y;
            return;
        }
        if ((lastTileX == -1 && lastTileY == -1) ||
            Math.abs(tx1 - tx2) >= 18 ||
            Math.abs(ty1 - ty2) >= 20)
            renderTiles(tx1, ty1, tx1 + 18, ty1 + 20, actor);
        else {
            int xx1 = x >= tileCacheX ? tx2 : tx1;
            int yy1 = y >= tileCacheY ? ty2 : ty1;
            int xx2 = (tx1 + tx2) - xx1;
            int yy2 = (ty1 + ty2) - yy1;
            int x0 = tileCacheX < x ? xx1 + 18 : xx1;
            int y0 = tileCacheY <= y ? yy2 : yy1;
            int x1 = x0 - xx1 + xx2;
            int y1 = y0 + 20;
            if (x1 == x0) {
                if (x > tileCacheX)
                    x0--;
                else if (x < tileCacheX)
                    x1++;
            }
            renderTiles(x0, y0, x1, y1, actor);
            x0 = xx2;
            y0 = xx1 + 18;
            x1 = tileCacheY < y ? yy1 + 20 : yy1;
            y1 = tileCacheY < y ? yy2 + 20 : yy2;
            if (x1 == y1) {
                if (y > tileCacheY)
                    x1--;
                else if (y < tileCacheY) y1++;
            }
            renderTiles(x0, x1, y0, y1, actor);
        }
        lastTileX = tx1;
        lastTileY = ty1;
        tileCacheX = x;
        tileCacheY = y;
    }

    /**
     * Paints tiles x1..x2-1 by y1..y2-1 into the buffer at wrapped positions ((x * 8) mod 144, (y
     * * 8) mod 160), then redraws over them the actors flagged needsRedraw that overlap the
     * region. The region is split where it crosses the buffer's right or bottom edge, giving up to
     * four clip rectangles, each drawn with the matching world offset.
     */
    static void renderTiles(int x1, int y1, int x2, int y2, Actor actor) {
        if (x2 > mapWidthTiles)
            x2 = mapWidthTiles;
        if (y2 > mapHeightTiles)
            y2 = mapHeightTiles;
        // Nothing to do for an empty range, including one clamped away at the map edge.
        if (x1 == x2 || y1 == y2)
            return;
        if (actor == null) {
            offscreenGraphics.setClip(0, 0, 144, 160);
            setClipRect(0, 0, 144, 160);
            for (int x = x1; x < x2; ++x) {
                // idx advances one map row (mapWidthTiles cells) per tile down.
                int idx = x + y1 * mapWidthTiles;
                int ox = (x * 8) % 144;
                for (int y = y1; y < y2; ++y) {
                    int oy = (y * 8) % 160;
                    drawTileAllSheets(offscreenGraphics, idx, ox, oy);
                    idx += mapWidthTiles;
                }
            }
        }
        int x = x1 * 8;
        int y = y1 * 8;
        int cx = x % 144;
        int cw = (x2 - x1) * 8;
        x -= cx;
        for (int ay = 0; ay < 2; ++ay) {
            int cy = y % 160;
            int ch = (y2 - y1) * 8;
            int oy = y - cy;
            for (int ax = 0; ax < 2; ++ax) {
                offscreenGraphics.setClip(cx, cy, cw, ch);
                setClipRect(cx, cy, cw, ch);
                int[] clipBounds = new int[4];
                clipBounds[0] = x1 * 8 << 8;
                clipBounds[2] = x2 * 8 << 8;
                clipBounds[1] = y1 * 8 << 8;
                clipBounds[3] = y2 * 8 << 8;
                if (actor == null) {
                    for (int i = 0; i < Actor.activeCount; ++i) {
                        Actor other = Actor.activeList[i];
                        if (other.needsRedraw && Actor.boxesOverlap(other.bounds, clipBounds))
                            other.render(offscreenGraphics, x, oy);

                    }
                } else
                    actor.render(offscreenGraphics, x, oy);

                // Stops when the piece does not run past the bottom edge; otherwise the rest
                // continues from buffer row 0 with the world offset moved by 160.
                if (cy + ch <= 160)
                    break;
                oy += 160;
                ch -= 160 - cy;
                cy = 0;
            }
            if (cx + cw <= 144)
                break;
            x += 144;
            cw -= 144 - cx;
            cx = 0;
        }
    }

    /**
     * Copies the wrapping buffer to the screen in four pieces around the wrap point. With cameraX
     * 150, ox is 6: buffer columns 6..143 go to screen x 0..137 and columns 0..5 to 138..143,
     * which drawClippedImage then trims to the 128 px view.
     */
    private static void drawTileBuffer() {
        int ox = cameraX % 144;
        int oy = cameraY % 160;
        int w2 = 144 - ox;
        int x2 = ox;
        int h2 = 160 - oy;
        int y2 = oy;
        drawBufferRegion(0, 0, w2, h2, 0 - ox, 0 - oy);
        drawBufferRegion(0 + w2, 0, x2, h2, 0 + w2, 0 - oy);
        drawBufferRegion(0, 0 + h2, w2, y2, 0 - ox, 0 + h2);
        drawBufferRegion(0 + w2, 0 + h2, x2, y2, 0 + w2, 0 + h2);
    }

    private static void drawBufferRegion(int x, int y, int w, int h, int imageX, int imageY) {
        drawClippedImage(canvasGraphics, offscreenImage, bufferX, bufferY, bufferW, bufferH, x, y, w, h, imageX, imageY);
    }

    /**
     * Intersects the piece (x, y, w, h) with the area and draws the whole image at (imageX,
     * imageY) under that clip; an empty intersection draws nothing.
     */
    private static void drawClippedImage(Graphics g, Image image, int areaX, int areaY, int areaW, int areaH, int x, int y, int w, int h, int imageX, int imageY) {
        if (x < areaX) {
            w = w - areaX + x;
            x = areaX;
        }
        if (y < areaY) {
            h = h - areaY + y;
            y = areaY;
        }
        if (x + w > areaX + areaW)
            w = (areaX + areaW) - x;
        if (y + h > areaY + areaH)
            h = (areaY + areaH) - y;
        if (w <= 0 || h <= 0)
            return;
        g.setClip(x, y, w, h);
        g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts script block target: walks the length-prefixed blocks from byte 1, skipping one per
     * count, so block 2 is reached after two skips. The read position lands after the block's
     * length, and the scroll position starts at the camera so mode 1 begins without a jump. A
     * negative target sets scriptBlock to -1 and returns false.
     */
    static boolean runScript(int target) {
        if (!scriptActive)
            scriptActive = true;
        if (target < 0) {
            scriptBlock = -1;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            scrollSteps = 0;
            return false;
        }
        scriptBlock = 0;
        scriptScanPos = 1;
        scriptEnd = readShort(scriptBytes, scriptScanPos);
        while (scriptBlock < target) {
            scriptBlock++;
            scriptScanPos += 2 + scriptEnd;
            scriptEnd = readShort(scriptBytes, scriptScanPos);
        }
        scriptScanPos += 2;
        scriptEnd += scriptScanPos;
        scriptReadPos = scriptScanPos;
        scriptOps = 0;
        scriptWait = 0;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        scrollSteps = 0;
        scriptObjects = new Actor[150];
        scriptVars = new int[32];
        scrollTargetX = toFixed(cameraX);
        scrollTargetY = toFixed(cameraY);
        return true;
    }

    static void stopScript() {
        if (!scriptActive)
            return;
        scriptActive = false;
        scriptObjects = null;
        scriptVars = null;
    }

    /**
     * Runs one frame of the active script: ends it when the block is done and no wait remains,
     * eases the scroll target, moves the script actors, then executes opcodes until one waits,
     * blocks or switches block. instantCheck cancels waits and lets op 41 pass.
     */
    private static void stepScript(boolean instantCheck) {
        if (scriptReadPos == scriptEnd && scriptWait == 0) {
            stopScript();
            return;
        }
        if (scrollSteps > 0) {
            // Linear ease: with n steps left the target moves 1/n of the remaining way, so from 0
            // toward 80 over 4 steps it goes 20, 40, 60, 80.
            scrollTargetX = ((scrollSteps - 1) * scrollTargetX + scrollDeltaX) / scrollSteps;
            scrollTargetY = ((scrollSteps - 1) * scrollTargetY + scrollDeltaY) / scrollSteps;
            scrollSteps--;
        }
        for (int index = 0; index < 150; index++) {
            Actor a = scriptObjects[index];
            // Actors with flag 0x20000000 are frozen.
            if (a == null || (a.flags & 0x20000000) != 0)
                continue;
            a.applyVelocity();
            a.advanceAnimation();
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                if (instantCheck)
                    scriptWait = 0;
                return;
            }
            if (scriptReadPos >= scriptEnd)
                return;
            int opStart = scriptReadPos;
            byte op = scriptBytes[scriptReadPos++];
            scriptOps++;
            switch (op) {
                // Scroll to (x, y) over customDuration frames; 0 moves the camera there now.
                case 11: {
                    short x = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    short y = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    int customDuration = scriptBytes[scriptReadPos++] & 0xff;
                    scrollDeltaX = toFixed(x);
                    scrollDeltaY = toFixed(y);
                    if (customDuration == 0) {
                        scrollTargetX = scrollDeltaX;
                        scrollTargetY = scrollDeltaY;
                    }
                    scrollSteps = customDuration;
                    if (customDuration == 0)
                        setCamera(fromFixed(scrollTargetX), fromFixed(scrollTargetY));
                    break;
                }
                // Creates actor index with type, position and one parameter; the byte after the
                // index is skipped.
                case 21: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    scriptReadPos++;
                    int typeId = scriptBytes[scriptReadPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    short y = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    int param = scriptBytes[scriptReadPos++] & 0xff;
                    scriptObjects[index] = new Actor(typeId, x, y, param);
                    break;
                }
                case 22: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    scriptObjects[index] = null;
                    break;
                }
                case 23: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    int mask = readInt(scriptBytes, scriptReadPos);
                    scriptReadPos += 4;
                    scriptObjects[index].flags |= mask;
                    break;
                }
                case 24: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    int mask = readInt(scriptBytes, scriptReadPos);
                    scriptReadPos += 4;
                    scriptObjects[index].flags &= ~mask;
                    break;
                }
                case 26: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    int value = scriptBytes[scriptReadPos++] & 0xff;
                    scriptObjects[index].setFrame(value);
                    break;
                }
                case 27: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    int value = scriptBytes[scriptReadPos++] & 0xff;
                    int variableIndex = scriptBytes[scriptReadPos++] & 0xff;
                    scriptObjects[index].setFrame(value + scriptVars[variableIndex]);
                    break;
                }
                case 29:
                    scriptReadPos++;
                    break;
                case 30: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    short y = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    scriptObjects[index].position[0] = x << 8;
                    scriptObjects[index].position[1] = y << 8;
                    break;
                }
                case 31: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    short y = readShort(scriptBytes, scriptReadPos);
                    scriptReadPos += 2;
                    scriptObjects[index].velX = x << 8;
                    scriptObjects[index].velY = y << 8;
                    break;
                }
                case 33: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    int state = scriptBytes[scriptReadPos++] & 0xff;
                    scriptObjects[index].layer = state;
                    break;
                }
                // Blocks until the actor reports done: the read position rewinds to this opcode so
                // it is retried next frame, and its count is taken back.
                case 41: {
                    int index = scriptBytes[scriptReadPos++] & 0xff;
                    if (!instantCheck && !scriptObjects[index].animationFinished()) {
                        scriptReadPos = opStart;
                        scriptOps--;
                        return;
                    }
                    break;
                }
                // Waits the given number of frames; the next loop pass already counts one frame of
                // it and returns.
                case 42:
                    scriptWait = scriptBytes[scriptReadPos++] & 0xff;
                    break;
                case 43:
                    scriptCommand(scriptBytes[scriptReadPos++] & 0xff, scriptBytes[scriptReadPos++] & 0xff);
                    break;
                // Switches to another block and stops this frame's execution.
                case 44:
                    runScript(scriptBytes[scriptReadPos++] & 0xff);
                    return;
                case 46: {
                    int variableIndex = scriptBytes[scriptReadPos++] & 0xff;
                    int value = scriptBytes[scriptReadPos++] & 0xff;
                    scriptVars[variableIndex] = value;
                    break;
                }
                // Other opcodes consume only their own byte.
                default:
                    break;
            }
        } while (scriptReadPos != scriptEnd);
    }

    /**
     * Runs script command type with argument arg: 5 starts another block, 0 switches Actor rules
     * or the player's 0x800000 flag, 2 sets camera mode 3, 1 or 0, 3 and 7 enable or disable actor
     * arg, 8 selects a target, 9 and 10 lock or unlock the camera, 11 and 13 play track arg; other
     * types do nothing.
     */
    private static void scriptCommand(int type, int arg) {
        if (type == -1)
            return;
        if (type == 5) {
            runScript(arg);
            return;
        }
        if (type == 0) {
            switch (arg) {
                case 0:
                    Actor.enableRules();
                    break;
                case 1:
                    Actor.disableRules();
                    break;
                case 2:
                    Actor.player.flags = clearBits(Actor.player.flags, 0x800000);
                    break;
                case 3:
                    Actor.player.flags = setBits(Actor.player.flags, 0x800000);
                    break;
            }
        } else if (type == 2) {
            switch (arg) {
                case 0:
                    setCameraMode(3);
                    break;
                case 1:
                    setCameraMode(1);
                    break;
                case 2:
                    setCameraMode(0);
                    break;
            }
        } else if (type == 3)
            Actor.enable(arg);
        else if (type == 7)
            Actor.disable(arg);
        else if (type == 8)
            Actor.selectTarget(arg);
        else if (type == 4) {}
        else if (type == 6) {}
        else if (type == 9)
            cameraLocked = true;
        else if (type == 10)
            cameraLocked = false;
        else if (type == 11)
            playTrackNow(arg);
        else if (type == 12) {}
        else if (type == 13)
            playTrackNow(arg);
    }

    /**
     * 8.8 fixed-point product: 384 * 512 >> 8 = 768, i.e. 1.5 times 2 is 3.
     */
    private static int mulFixed(int a, int b) {
        return (a * b) >> 8;
    }

    /**
     * 8.8 fixed-point quotient; b must not be 0.
     */
    private static int divFixed(int a, int b) {
        return (a << 8) / b;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    private static int shiftLeft16(int value) {
        return value << 16;
    }

    public static final int[] newVec() {
        return new int[2];
    }

    public static final int[] makeVec(int x, int y) {
        int[] v;
        setVec(v = newVec(), x, y);
        return v;
    }

    private static void setVec(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void copyPoint(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final int[] subVec(int[] a, int[] b) {
        // Returns a new vector a - b.
        int[] v;
        (v = newVec())[0] = a[0] - b[0];
        v[1] = a[1] - b[1];
        return v;
    }

    /**
     * Scales v in place by an 8.8 factor.
     */
    public static final void scaleVec(int scale, int[] v) {
        v[0] = mulFixed(scale, v[0]);
        v[1] = mulFixed(scale, v[1]);
    }

    public static final int dotVec(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    private static int lengthOfVec(int[] v) {
        return length(v[0], v[1]);
    }

    /**
     * Scales v to length 256 using length; vectors shorter than 4 are left unchanged, which
     * avoids a division by zero.
     */
    public static final void normalizeVec(int[] v) {
        int len;
        if ((len = length(v[0], v[1])) < 4)
            return;
        v[0] = divFixed(v[0], len);
        v[1] = divFixed(v[1], len);
    }

    /**
     * Octagonal length estimate: max + min * (1 - 1/2 - 1/4 + 1/16), about max + 0.31 * min. (300,
     * 400) gives 700 - 150 - 75 + 18 = 493 against the true 500.
     */
    public static int length(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int m = Math.min(ax, ay);
        return ax + ay - (m >> 1) - (m >> 2) + (m >> 4);
    }

    /**
     * Slab test of the box origin {x1, y1, x2, y2} swept along dir against box, with the parameter
     * kept in 16.16 fixed point and limited to 0..1. Returns -1 when the per-axis intervals do not
     * overlap, or when an axis with zero motion already finds the boxes apart; otherwise the start
     * of the overlap shifted to 8.8, 0 to 256.
     */
    public static int rayBoxHit(int[] origin, int[] box, int[] dir) {
        long t1 = shiftLeft16(0);
        long t2 = shiftLeft16(1);
        if (dir[0] == 0) {
            if (origin[0] >= box[2] || origin[2] <= box[0])
                return -1;
        } else {
            long tmp;
            long tmin = ((long) (origin[0] - box[2]) << 16) / dir[0];
            long tmax = ((long) (origin[2] - box[0]) << 16) / dir[0];
            if (tmin > tmax) {
                tmp = tmin;
                tmin = tmax;
                tmax = tmp;
            }
            if (tmin > t1)
                t1 = tmin;
            if (tmax < t2)
                t2 = tmax;
            if (t1 > t2)
                return -1;
        }
        if (dir[1] == 0) {
            if (origin[1] >= box[3] || origin[3] <= box[1])
                return -1;
        } else {
            long tmin = ((long) (origin[1] - box[3]) << 16) / dir[1];
            long tmax = ((long) (origin[3] - box[1]) << 16) / dir[1];
            if (tmin > tmax) {
                long tmp = tmin;
                tmin = tmax;
                tmax = tmp;
            }
            if (tmin > t1)
                t1 = tmin;
            if (tmax < t2)
                t2 = tmax;
            if (t1 > t2)
                return -1;
        }
        return (int) (t1 >> 8);
    }

    /**
     * Direction index of v itself, measured from zeroVector.
     */
    public static final int dirOf(int[] v) {
        return directionBetween(v, zeroVector);
    }

    /**
     * Eight-way direction from origin to v: a normalised dot product above 237 with an axis vector
     * picks that axis (2 right, 4 down, 6 left, 0 up); otherwise the signs against right and down
     * choose a diagonal, and an exact zero falls back to 2.
     */
    public static int directionBetween(int[] v, int[] origin) {
        int index = 0;
        int[] dv;
        normalizeVec(dv = subVec(v, origin));
        int d1 = dotVec(directionVectors[2], dv);
        int d2 = dotVec(directionVectors[4], dv);
        int d3 = dotVec(directionVectors[6], dv);
        int d4 = dotVec(directionVectors[0], dv);
        if (d1 > 237)
            index = 2;
        else if (d2 > 237)
            index = 4;
        else if (d3 > 237)
            index = 6;
        else if (d4 > 237)
            index = 0;
        else if (d1 > 0 && d2 > 0)
            index = 3;
        else if (d1 > 0 && d2 < 0)
            index = 1;
        else if (d1 < 0 && d2 > 0)
            index = 5;
        else if (d1 < 0 && d2 < 0)
            index = 7;
        else
            index = 2;
        return index;
    }

    /**
     * Four-way variant: a dot above 181, the diagonal component, picks the axis; exact diagonals
     * and very short vectors fall back to 2.
     */
    public static int sideOf(int[] v, int[] origin) {
        int index = 0;
        int[] dv;
        normalizeVec(dv = subVec(v, origin));
        int d1 = dotVec(directionVectors[2], dv);
        int d2 = dotVec(directionVectors[4], dv);
        int d3 = dotVec(directionVectors[6], dv);
        int d4 = dotVec(directionVectors[0], dv);
        if (d1 > 181)
            index = 2;
        else if (d2 > 181)
            index = 4;
        else if (d3 > 181)
            index = 6;
        else if (d4 > 181) index = 0;
        else index = 2;
        return index;
    }

    /**
     * True when the approximate distance is strictly below radius.
     */
    public static boolean inRange(int[] a, int[] b, int radius) {
        if (length(a[0] - b[0], a[1] - b[1]) < radius)
            return true;
        return false;
    }

    /**
     * Returns sin(angle) scaled by 256 for any integer angle by folding it into 0..90 degrees: 0
     * gives 0, 90 gives 256, 270 gives -256.
     */
    private static int sinDeg(int angle) {
        int a;
        if ((a = angle % 360) < 0)
            a += 360;
        if (a <= 90)
            return sinTableLookup(a);
        if (a <= 180)
            return sinTableLookup(180 - a);
        if (a <= 270)
            return -sinTableLookup(a - 180);
        else
            return -sinTableLookup(360 - a);
    }

    /**
     * Interpolates the 9-degree table: 50 degrees is entry 5 plus 5/9 of the next gap, 181 + 5 *
     * 26 / 9 = 195. 90 is answered directly because it would read past the table.
     */
    private static int sinTableLookup(int degrees) {
        if (degrees == 90)
            return sinTable[10];
        int i = degrees / 9;
        int r = degrees % 9;
        int d = sinTable[i + 1] - sinTable[i];
        return sinTable[i] + (r * d) / 9;
    }

    public static final boolean hasBits(int value, int mask) {
        if ((value & mask) != 0)
            return true;
        return false;
    }

    public static final int setBits(int value, int mask) {
        return value | mask;
    }

    public static final int clearBits(int value, int mask) {
        return value & ~mask;
    }

    /**
     * Uniform integer in min..max inclusive.
     */
    public static final int random(int min, int max) {
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    /**
     * Missing images stay null; the logo screen skips a null logo.
     */
    private static void loadLogos() {
        try {
            logoImage = Image.createImage("/logo.png");
            ubiImage = Image.createImage("/ubi.png");
            wbImage = Image.createImage("/wb.png");
        } catch (Exception exception) {
        }
    }

    /**
     * Inclusive on all four edges of {left, top, right, bottom}.
     */
    public static boolean rectContains(int[] box, int x, int y) {
        if (x < box[0])
            return false;
        if (x > box[2])
            return false;
        if (y < box[1])
            return false;
        if (y > box[3])
            return false;
        return true;
    }

    /**
     * Records a checkpoint: ints 0-1 hold the player position, 2-3 two attack stats (-1 without
     * stats), 4 the flags, 8-9 kills and hits, then two bits per object from int 10, 16 objects
     * per int. Bit 0 means health not 0 and bit 1 active; object 37 uses int 12 at shift 10.
     */
    public static void saveState() {
        saveBuffer = null;
        saveBuffer = new int[10 + (Actor.objects.length / 16) + 1];
        saveBuffer[0] = Actor.localPlayer.position[0];
        saveBuffer[1] = Actor.localPlayer.position[1];
        saveBuffer[2] = -1;
        saveBuffer[3] = -1;
        saveBuffer[4] = Actor.localPlayer.flags;
        if (Actor.localPlayer.attackStats != null) {
            saveBuffer[2] = Actor.localPlayer.attackStats[0];
            saveBuffer[3] = Actor.localPlayer.attackStats[2];
        }
        saveBuffer[8] = kills;
        saveBuffer[9] = hits;
        for (int index = 0; index < Actor.objects.length; index++) {
            int word = 10 + index / 16;
            int shift = (index * 2) % 32;
            Actor a = Actor.objects[index];
            if (a != null) {
                if (a.health != 0)
                    saveBuffer[word] |= 1 << shift;
                if (a.active)
                    saveBuffer[word] |= 2 << shift;
            }
        }
    }

    private static boolean isObjectFlagged(int index, int bits) {
        int word = 10 + index / 16;
        int shift = (index * 2) % 32;
        if (((saveBuffer[word] >> shift) & bits) != 0)
            return true;
        return false;
    }

    /**
     * Re-parses the level, then applies a checkpoint when state is given: restores position,
     * kills, hits and stats, snaps the camera, and for every slot not holding a type 0 actor
     * removes objects recorded as dead and restores the active bit of the rest. Finally active
     * actors reapply their type flags, errors ignored.
     */
    private static void restoreState(int[] state) {
        parseLevelObjects();
        if (state != null) {
            Actor.localPlayer.position[0] = state[0];
            Actor.localPlayer.position[1] = state[1];
            kills = state[8];
            hits = state[9];
            if (state[2] >= 0) {
                Actor.localPlayer.flags = saveBuffer[4];
                Actor.localPlayer.addStat(state[3], 2);
            }
            resetCamera();
            for (int index = 0; index < 400; index++)
                if (Actor.objects[index] == null || Actor.objects[index].typeId != 0) {
                    if (!isObjectFlagged(index, 1))
                        Actor.objects[index] = null;
                    else
                        Actor.objects[index].active = isObjectFlagged(index, 2);
                }
        }
        for (int index = 0; index < 400; index++)
            if (Actor.objects[index] != null)
                try {
                    if (Actor.objects[index].active)
                        Actor.objects[index].applyTypeFlags();
                } catch (Exception exception) {
                }
    }

    public static final void drawSpriteFrame(Graphics g, int slot, int frame, int flags, int x, int y, int palette, int transform) {
        objectSlots[slot].setPalette(palette);
        objectSlots[slot].drawFrame(g, frame, flags, x, y, transform, 0, 0);
    }

    /**
     * Counts Actor.alertTimer down to 0; when the cooldown runs out its owner and target are
     * forgotten too.
     */
    private static void advanceAlertTimers() {
        Actor.alertTimer = Actor.alertTimer > 0 ? --Actor.alertTimer : 0;
        if (--Actor.cooldown <= 0) {
            Actor.cooldown = 0;
            Actor.lastTarget = null;
            Actor.lastPosition = null;
        }
    }

    /**
     * When keyReleased has marked a finished entry, joins the history digits before the
     * terminating key into cheatBuffer and restarts the history. The buffer is compared with
     * cheatCodes entries 2, 7, 8 and 9; the first three clear it after acting, the last keeps it,
     * so it applies again every frame until the next entry.
     */
    private static void handleCheat() {
        if (cheatPending) {
            cheatBuffer = "";
            for (int index = 0; index < keyHistoryIndex - 1; index++)
                cheatBuffer += Integer.toString(keyHistory[index]);

            keyHistoryIndex = 0;
            cheatPending = false;
        }
        if (cheatBuffer.equals(cheatCodes[2])) {
            if (Actor.localPlayer != null)
                Actor.invulnerable = !Actor.invulnerable;
            cheatBuffer = "";
        }
        if (cheatBuffer.equals(cheatCodes[7])) {
            if (Actor.player != null)
                Actor.player.addStat(1, 2);
            cheatBuffer = "";
        }
        if (cheatBuffer.equals(cheatCodes[8])) {
            showResults();
            cheatBuffer = "";
        }
        if (cheatBuffer.equals(cheatCodes[9]))
            maxUnlockedLevel = 4;
    }

    /**
     * Opens screen 4 with its title animation starting from 160.
     */
    public static void showDeathMenu() {
        playTrackNow(1);
        transitionProgress = 160;
        setScreen(4);
    }

    /**
     * Opens the results screen 5 with its title animation starting from 160.
     */
    public static void showResults() {
        playTrackNow(0);
        transitionProgress = 160;
        setScreen(5);
    }

    /**
     * '0' to '9' give 0 to 9; other keys give negative values, e.g. '#' gives -13.
     */
    private static int digitValue(int keyCode) {
        return keyCode - KEY_NUM0;
    }

    private static void setInfoLabels(int labelA, int labelB) {
        if (leftLabel == labelA && rightLabel == labelB)
            return;
        leftLabel = labelA;
        rightLabel = labelB;
    }

    /**
     * Label A is anchored bottom-left at (1, 160), label B bottom-right at (127, 160).
     */
    private static void drawInfoLabels(Graphics g) {
        if (fontRenderer == null)
            return;
        fontRenderer.setPalette(0);
        if (leftLabel != -1)
            fontRenderer.drawText(g, texts[leftLabel], 1, 160, 36);
        if (rightLabel != -1)
            fontRenderer.drawText(g, texts[rightLabel], 127, 160, 40);
    }

    /**
     * Shared menu navigation; returns the mask that matched, or 0. Up (keys -1 and '2') and down
     * (-2 and '8') move and wrap menuSelection, on the main menu skipping the resume entry without
     * a save and entry 3 without a licence; left, right and select only mark the screen dirty, and
     * back just returns its mask. With 8 entries, up from 0 gives -1 and wraps to 7.
     */
    private static int navigate(int count) {
        if (wasPressed(1028)) {
            menuSelection--;
            if (!hasSavedGame && menuSelection == 0 && 12 == screenId) menuSelection--;
            if (!LicenseGate.isLicensed() && menuSelection == 3 && 12 == screenId) menuSelection--;
            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            screenDirty = 3;
            return 1028;
        }
        if (wasPressed(2304)) {
            menuSelection++;
            if (!hasSavedGame && menuSelection == 0) {
                menuSelection++;
            }
            if (!LicenseGate.isLicensed() && menuSelection == 3 && 12 == screenId) menuSelection++;
            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            if (!hasSavedGame && menuSelection == 0 && 12 == screenId) {
                menuSelection = menuSelection == 0 ? 1 : menuSelection;
            }
            screenDirty = 3;
            return 2304;
        }
        if (wasPressed(4112)) {
            screenDirty = 3;
            return 4112;
        }
        if (wasPressed(8256)) {
            screenDirty = 3;
            return 8256;
        }
        if (wasPressed(49184)) {
            screenDirty = 3;
            return 49184;
        }
        if (wasPressed(65536)) {
            return 65536;
        }
        return 0;
    }

    private static void updateMissionList() {
        // Level list: select goes on to slot choice for that mission, back returns to the main
        // menu.
        switch (navigate(maxUnlockedLevel + 1)) {
            case 49184:
                levelIndex = menuSelection;
                setScreen(16);
                break;
            case 65536:
                setScreen(12);
                break;
        }
    }

    /**
     * Moves to the next mission's loading screen, or to the ending screen after the last.
     */
    private static void advanceLevel() {
        unloadLevel();
        transitionProgress = 0;
        levelIndex++;
        if (levelIndex >= 5)
            setScreen(22);
        else
            setScreen(2);
    }

    /**
     * Central screen switch: runs next's setup, clears input so the key that caused the switch is
     * not seen again, and records the old screen in previousScreen.
     */
    private static void setScreen(int next) {
        switch (next) {
            case -1:
                setInfoLabels(-1, -1);
                break;
            case 0:
                setInfoLabels(-1, -1);
                break;
            case 1:
                screenDirty = 3;
                setInfoLabels(-1, -1);
                break;
            case 2:
                toastTimer = 0;
                screenDirty = 3;
                stopAllSounds();
                transitionProgress = 0;
                loadTextBank(2);
                // Loads the briefing bank and wraps this mission's text to 114 px for the loading
                // screen.
                infoText = fontRenderer.wrapText(getText(levelIndex), 114);
                setInfoLabels(-1, -1);
                break;
            case 3:
                hudDirty = true;
                lastHealthShown = -1;
                setInfoLabels(-1, -1);
                break;
            case 4:
                screenDirty = 3;
                menuSelection = 0;
                setInfoLabels(-1, -1);
                break;
            // Mission complete: in a campaign the next mission index is saved (capped at 4) with
            // the slot, the unlocked count rises to at least that mission, and a better
            // computeScore replaces the slot's best before saving. Finishing index 2 saves 3 and
            // unlocks up to 3.
            case 5: {
                int levelNumber = 0;
                if (gameMode == 0) {
                    int i = levelIndex;
                    switch (levelIndex) {
                        case 0:
                            levelNumber = 1;
                            levelIndex = 1;
                            break;
                        case 1:
                            levelNumber = 2;
                            levelIndex = 2;
                            break;
                        case 2:
                            levelNumber = 3;
                            levelIndex = 3;
                            break;
                        case 3:
                            levelNumber = 4;
                            levelIndex = 4;
                            break;
                        case 4:
                            levelNumber = 5;
                            levelIndex = 5;
                            break;
                    }
                    savedLevel = levelIndex > 4 ? 4 : levelIndex;
                    levelIndex = i;
                    savedSlot = selectedSlot;
                }
                levelNumber = levelNumber > 4 ? 4 : levelNumber;
                maxUnlockedLevel = maxUnlockedLevel > levelNumber ? maxUnlockedLevel : levelNumber;
                if (gameMode == 1) {
                    setInfoLabels(-1, -1);
                } else {
                    setInfoLabels(-1, -1);
                }
                if (bestScores[selectedSlot][levelIndex] < computeScore())
                    bestScores[selectedSlot][levelIndex] = (int) computeScore();
                saveGame();
                break;
            }
            case 6:
                break;
            case 7:
                gameMode = 1;
                screenDirty = 3;
                setInfoLabels(22, 21);
                menuSelection = 0;
                break;
            case 9:
                screenDirty = 3;
                setInfoLabels(22, 21);
                break;
            case 10:
                screenDirty = 3;
                setInfoLabels(16, 17);
                break;
            case 11:
                screenDirty = 3;
                setInfoLabels(-1, -1);
                break;
            // Main menu: the resume entry exists only with a saved mission, and the selection
            // starts on it or on entry 1.
            case 12:
                screenDirty = 3;
                setInfoLabels(22, -1);
                hasSavedGame = savedLevel != -1;
                if (difficulty == 0 && LicenseGate.isLicensed())
                    loadMenuIcon(true);
                menuSelection = hasSavedGame ? 0 : 1;
                soundLabel = texts[6] + ": " + (soundOn ? texts[19] : texts[20]);
                if (resumeFlag) {
                    playTrackNow(0);
                    resumeFlag = false;
                }
                if (gameMode == 0)
                    saveGame();
                break;
            // Licence gate: music stops, LicenseGate shows texts[0], and difficulty 1 is saved.
            case 14:  /* license gate */
                stopAllSounds();
                LicenseGate.showNotice(texts[0], 0);
                screenId = 14;
                setInfoLabels(-1, -1);
                difficulty = 1;
                saveGame();
                break;
            case 16:
                screenDirty = 3;
                setInfoLabels(22, 21);
                menuSelection = 0;
                break;
            case 17:
                helpText = fontRenderer.wrapText(helpText, 123);
                infoTitle = texts[8];
                setInfoLabels(-1, 21);
                BitmapFont.splitLines(helpText, 8);
                break;
            case 18:
            case 20:
                setInfoLabels(-1, 21);
                creditText = texts[32];
                infoTitle = texts[7];
                creditText = fontRenderer.wrapText(creditText, 123);
                BitmapFont.splitLines(creditText, 10);
                break;
            // Intro setup: joins texts 0 to 10 of bank 3 and replaces the first '^' with a space
            // and the MIDlet-Version property; without a '^' position 1 is used, and one at the
            // very end moves to length - 2. "Ab^cd" becomes "Ab " + version + "cd". Bank 0 then
            // supplies texts 0 to 60 for the rest of the game.
            case 19: {
                loadTextBank(3);
                texts = getTexts(0, 10);
                helpText = "";
                for (int index = 0; index < 11; index++)
                    helpText += texts[index];

                String version = GloftTER4.instance.getAppProperty("MIDlet-Version");
                int caret = helpText.indexOf("^");
                if (caret < 0)
                    caret = 1;
                if (caret >= helpText.length() - 1)
                    caret = helpText.length() - 2;
                helpText = helpText.substring(0, caret) + " " + version + helpText.substring(caret + 1);
                texts = null;
                loadTextBank(0);
                texts = getTexts(0, 60);
                messageStart = System.currentTimeMillis();
                break;
            }
            case 21:
                setInfoLabels(16, 17);
                break;
            case 22:
                setInfoLabels(23, -1);
                texts[52] = fontRenderer.wrapText(texts[52], 118);
                break;
            case 23:
                setInfoLabels(23, -1);
                texts[60] = fontRenderer.wrapText(texts[60], 123);
                break;
            default:
                setInfoLabels(-1, -1);
                break;
        }
        clearInput();
        previousScreen = screenId;
        screenId = next;
    }

    /**
     * Maps the key pressed this frame to a code for LicenseGate.isUnlocked; once it reports
     * unlocked, the title sprite is ensured and the main menu opens with music.
     */
    private static void updateLicenseGate() {
        int flags = 0;
        if (wasPressed(49184))
            flags = 25;
        else if (wasPressed(65536))
            flags = 26;
        else if (wasPressed(1028))
            flags = 21;
        else if (wasPressed(2304))
            flags = 32;
        else if (wasPressed(4112))
            flags = 23;
        else if (wasPressed(8256))
            flags = 24;
        boolean unlocked;
        if (unlocked = LicenseGate.isUnlocked(flags)) {
            if (titleSprite == null)
                loadTitleSprite(0, true);
            resumeFlag = true;
            setScreen(12);
        }
    }

    private void drawSlotMenu(Graphics g) {
        drawBackground(g, 0);
        drawMenuItems(g, slotMenuItems, 3, menuSelection, 64, 57, 15, 100);
    }

    /**
     * Slot choice: select starts loading the mission; back returns, with the confirmation screen
     * replaced by the main menu as the target.
     */
    private static void updateSlotMenu() {
        switch (navigate(3)) {
            case 49184:
                selectedSlot = menuSelection;
                setScreen(2);
                break;
            case 65536:
                if (21 == previousScreen)
                    previousScreen = 12;
                setScreen(previousScreen);
                break;
        }
    }

    /**
     * Variants 0 and 1 draw palette 0 of the title sprite, 2 and above a black screen; nothing is
     * drawn without a title sprite.
     */
    private void drawBackground(Graphics g, int variant) {
        if (variant == 1)
            variant = 0;
        drawBackdrop(g, variant, 0, 0, 128, 160);
    }

    private static void drawBackdrop(Graphics g, int variant, int x, int y, int w, int h) {
        if (titleSprite == null)
            return;
        setClipRect(x, y, w, h);
        if (variant > 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        } else {
            titleSprite.setPalette(variant);
            titleSprite.drawGroup(g, 0, 0, 64, 0, 0, 0);
        }
    }

    /**
     * Loads /mm entry 1 once and builds its palette 0 image.
     */
    private static void loadMenuIcon(boolean release) {
        if (menuIcon == null) {
            openResource("/mm", false);
            menuIcon = new BitmapFont();
            menuIcon.load(readResource(1), 0, 0);
            closeResource();
            menuIcon.images = new Image[menuIcon.paletteCount][1];
            buildSpriteImages(menuIcon, menuIcon.images[0], false);
            if (release)
                menuIcon.release();
        }
    }

    /**
     * Loads /mm entry 0 once, then builds the image for palette index on demand while its pixel
     * data is still present.
     */
    private static void loadTitleSprite(int index, boolean release) {
        if (titleSprite == null) {
            titleSprite = null;
            openResource("/mm", false);
            titleSprite = new BitmapFont();
            titleSprite.load(readResource(0), 0, 0);
            closeResource();
            titleSprite.images = new Image[titleSprite.paletteCount][1];
        }
        if (index >= titleSprite.paletteCount)
            return;
        titleSprite.setPalette(index);
        if (titleSprite.images[index][0] == null && titleSprite.pixelData != null) {
            buildSpriteImages(titleSprite, titleSprite.images[index], false);
            if (release)
                titleSprite.release();
        }
    }

    private void drawCredits(Graphics g, boolean withBackdrop) {
        if (withBackdrop)
            drawBackground(g, 2);
        else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }
        g.setClip(0, 0, 128, 160);
        drawCaption(g, infoTitle);
        fontRenderer.setPalette(0);
        fontRenderer.drawSplitLine(canvasGraphics, creditText, 0, 64, 80, 3);
    }

    /**
     * Paged text screen: the current page, a "page/count" line at the bottom, and arrows when an
     * earlier or later page exists.
     */
    private void drawHelpPage(Graphics g) {
        if (helpText == null)
            return;
        drawBackground(g, 2);
        drawCaption(g, infoTitle);
        fontRenderer.setLineSpacing(4);
        fontRenderer.setPalette(0);
        fontRenderer.drawSplitLine(g, helpText, BitmapFont.currentPage, 64, 25, 17);
        int page = BitmapFont.currentPage + 1;
        fontRenderer.drawText(g, "" + page + "/" + BitmapFont.pageCount, 64, 160, 33);
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        if (page != 1)
            g.fillTriangle(54, 147, 54, 153, 47, 150);
        if (page != BitmapFont.pageCount)
            g.fillTriangle(74, 147, 81, 150, 74, 153);
    }

    /**
     * Back resets paging for the next visit; left and right flip pages within range.
     */
    private static void updateHelp() {
        if (wasPressed(65536)) {
            setScreen(12);
            BitmapFont.currentPage = 0;
        }
        if (BitmapFont.currentPage != 0 && wasPressed(4112))
            BitmapFont.currentPage--;

        if (BitmapFont.currentPage != BitmapFont.pageCount - 1 && wasPressed(8256))
            BitmapFont.currentPage++;
    }

    private static void updateAbout() {
        if (wasPressed(65536))
            setScreen(12);
    }

    private static void updatePauseAbout() {
        if (wasPressed(65536))
            setScreen(9);
    }

    private void drawMenuBar(Graphics g, int selection) {
        drawMenuItems(g, mainMenuItems, mainMenuItems.length, selection, 64, menuY, 14, 95);
    }

    /**
     * Draws count entries spaced vertically, marking selected. On the main menu the resume entry
     * is skipped without a save and entry 3 without a licence by moving i on; skipped entries take
     * no row, so later ones close up. Entries equal to texts[6] show soundLabel and those equal to
     * texts[57] show the LicenseGate tier text.
     */
    private void drawMenuItems(Graphics g, int[] items, int count, int selected, int centerX, int startY, int spacing, int width) {
        int y = startY;
        boolean flagA = false;
        for (int i = 0; i < count; i++) {
            if (enabledItems != null && i < enabledItems.length && !enabledItems[i])
                continue;

            if (12 == screenId) {
                if (!hasSavedGame && i == 0) i++;
                flagA = false;
                if (i == 3) {
                    if (LicenseGate.isLicensed()) {
                        flagA = true;
                    } else {
                        i++;
                    }
                }
            }
            String label = texts[items[i]];
            if (texts[items[i]].equals(texts[6])) {
                label = soundLabel;
            } else if (texts[items[i]].equals(texts[57])) {
                switch (LicenseGate.getTier()) {
                    case 0:
                        label = texts[57];
                        break;
                    case 1:
                        label = texts[58];
                        break;
                    case 2:
                        label = texts[59];
                        break;
                }
            } else
                label = texts[items[i]];
            drawMenuEntry(g, label, centerX - (width >> 1), y, width, selected == i, flagA);
            y += spacing;
        }
    }

    /**
     * Draws the frame and label; the licensed entry scrolls its label through an 85 px strip, one
     * pixel per call, wrapping from 64 - 98 = -34 back to 162.
     */
    private void drawMenuEntry(Graphics g, String label, int x, int y, int w, boolean selected, boolean locked) {
        drawMenuFrame(g, x, y, w, selected, locked);
        if (selected) {
            fontRenderer.setPalette(1);
            g.setColor(16711680);
        } else {
            fontRenderer.setPalette(0);
            g.setColor(12829635);
        }
        setClipRect(0, 0, 128, 160);
        if (locked) {
            setClipRect(sliderX, y, 85, 50);
            fontRenderer.drawText(g, label, sliderLabelX, y + 9, 17);
            sliderLabelX--;
            if (sliderLabelX < 64 - sliderRange)
                sliderLabelX = 64 + sliderRange;
        } else
            fontRenderer.drawText(g, label, x + (w >> 1), y + 9, 17);
    }

    /**
     * Frame 12 px high drawn as four lines that leave out the corner pixels, plus a filled inside.
     */
    private static void drawMenuFrame(Graphics g, int x, int y, int w, boolean selected, boolean locked) {
        int border = 0;
        int fill = 0;
        if (selected)
            border = 16711680;
        else
            border = 12829635;
        if (selected)
            fill = 4657175;
        else
            fill = 3552822;
        if (LicenseGate.isLicensed() && locked) {
            if (selected)
                border = 16711680;
            else
                border = 12829635;
            if (selected)
                fill = 4657175;
            else
                fill = 255;
        }
        g.setColor(border);
        g.setClip(x - 1, y - 1, w + 2, 12 + 2);
        g.drawLine(x, y + 1, x, (y + 12) - 2);
        g.drawLine(x + 1, y, (x + w) - 2, y);
        g.drawLine(x + 1, (y + 12) - 1, (x + w) - 2, (y + 12) - 1);
        g.drawLine((x + w) - 1, y + 1, (x + w) - 1, (y + 12) - 2);
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, w - 2, 12 - 2);
    }

    /**
     * Main menu actions: 0 resumes the saved mission or opens the level list, 1 starts a campaign
     * (asking first if a save exists), 2 opens the level list, 3 the licence gate, 4 toggles
     * sound, 5 opens screen 18, 6 screen 17, 7 asks before exiting.
     */
    private static void updateMainMenu() {
        switch (navigate(mainMenuItems.length)) {
            case 49184:
                switch (menuSelection) {
                    case 0:
                        gameMode = 0;
                        if (savedLevel >= 0) {
                            levelIndex = savedLevel;
                            selectedSlot = savedSlot >= 0 ? savedSlot : 0;
                            setScreen(2);
                            break;
                        }
                        setScreen(7);
                        break;
                    case 1:
                        if (savedLevel >= 0) {
                            requestAction(4);
                            break;
                        }
                        gameMode = 0;
                        setScreen(16);
                        break;
                    case 2:
                        setScreen(7);
                        break;
                    case 3:
                        setScreen(14);
                        break;
                    case 4:
                        clearInput();
                        soundOn = !soundOn;
                        if (!soundOn)
                            stopSound(currentTrack);
                        else
                            playTrackNow(0);
                        soundLabel = texts[6] + ": " + (soundOn ? texts[19] : texts[20]);
                        break;
                    case 5:
                        setScreen(18);
                        break;
                    case 6:
                        setScreen(17);
                        break;
                    case 7:
                        requestAction(3);
                        break;
                }
                break;
        }
    }

    /**
     * Pause menu: 0 and back return to the screen it came from, 1 asks to restart, 2 toggles
     * sound, 3 opens screen 20, 4 and 5 ask before quitting to the menu or exiting.
     */
    private static void updatePauseMenu() {
        switch (navigate(6)) {
            case 49184:
                switch (menuSelection) {
                    case 0:
                        resumeFromPause();
                        break;
                    case 1:
                        requestAction(0);
                        break;
                    case 2:
                        clearInput();
                        soundOn = !soundOn;
                        if (!soundOn)
                            stopSound(currentTrack);
                        else
                            playTrackNow(2);
                        soundLabel = texts[6] + ": " + (soundOn ? texts[19] : texts[20]);
                        break;

                    case 3:
                        setScreen(20);
                        break;
                    case 4:
                        requestAction(1);
                        break;
                    case 5:
                        requestAction(2);
                        break;
                }
                break;
            case 65536:
                resumeFromPause();
                break;
        }
    }

    private static void drawLevelName(Graphics g) {
        // Mission name in the device font at the top.
        g.setColor(16711680);
        g.drawString(texts[levelMenuItems[levelIndex]], 64, 8, Graphics.TOP | Graphics.HCENTER);
    }

    private static void clearScreen() {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
    }

    private static void resumeFromPause() {
        // Returns to the screen maybeBack left.
        menuSelection = 0;
        setScreen(returnScreenId);
    }

    /**
     * Opens the pause menu when back is pressed or force is set, remembering the current screen
     * for the return.
     */
    private static boolean maybeBack(boolean force) {
        if (wasPressed(65536) || force) {
            menuSelection = 0;
            returnScreenId = screenId;
            setScreen(9);
            return true;
        }
        return false;
    }

    /**
     * Reads text bank bank from /Game_text: a 32-bit little-endian count, count 32-bit end offsets
     * relative to the string area, then UTF-8 bytes. textOffsets[i] is where string i starts; with
     * count 2 and ends 5 and 9 they are 12, 17 and 21.
     */
    private static void loadTextBank(int bank) {
        textOffsets = null;
        textBytes = null;
        openResource("/Game_text", false);
        textBytes = readResource(bank);
        int count = ((textBytes[3] & 0xff) << 24) | ((textBytes[2] & 0xff) << 16) | ((textBytes[1] & 0xff) << 8) | (textBytes[0] & 0xff);
        if (textOffsets != null)
            textOffsets = null;
        textOffsets = new short[count + 1];
        int cursor = 4;
        int base = 4 + count * 4;
        textOffsets[0] = (short) base;
        for (int i = 0; i < count; i++) {
            textOffsets[i + 1] = (short) (base + (((textBytes[cursor + 3] & 0xff) << 24) | ((textBytes[cursor + 2] & 0xff) << 16) | ((textBytes[cursor + 1] & 0xff) << 8) | (textBytes[cursor] & 0xff)));
            cursor += 4;
        }
        closeResource();
    }

    /**
     * Empty string for no bank, a bad index or an empty entry; null only if decoding fails.
     */
    private static String getText(int index) {
        int length;
        if (textBytes == null)
            return "";
        if (index < 0 || index >= textOffsets.length)
            return "";
        length = ((textOffsets[index + 1] & 0xffff)) - ((textOffsets[index] & 0xffff));
        if (length == 0)
            return "";
        try {
            return new String(textBytes, textOffsets[index], length, "UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Inclusive range; getTexts(0, 60) returns 61 strings.
     */
    private static String[] getTexts(int from, int to) {
        int count = (to - from) + 1;
        String[] result = new String[count];
        for (int i = from; i <= to; ++i)
            result[i - from] = getText(i);
        return result;
    }

    /**
     * Sets the canvas clip while painting and records it either way.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        if (canvasGraphics != null)
            canvasGraphics.setClip(x, y, w, h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Composites every glyph into one indexed atlas as wide and tall as the furthest glyph edge,
     * encodes it with the current palette and decodes it into images[0]. Each glyph sits at its
     * own offsets, which drawTile later subtracts to line a glyph up with its cell.
     */
    private static void buildSpriteImages(BitmapFont font, Image[] images, boolean keepRaw) {
        int index = 0;
        int w = 0;
        int h = 0;
        for (index = 0; index < font.glyphCount; index++) {
            int right = (font.xOffsets[index] & 0xff) + (font.widths[index] & 0xff);
            int bottom = (font.yOffsets[index] & 0xff) + (font.heights[index] & 0xff);
            w = right > w ? right : w;
            h = bottom > h ? bottom : h;
        }
        byte[] canvas = new byte[w * h];
        for (index = 0; index < font.glyphCount; index++) {
            byte[] glyph = font.decodePixels(index);
            copyRect(canvas, glyph,
                    font.xOffsets[index] & 0xff,
                    font.yOffsets[index] & 0xff,
                    w,
                    0, 0,
                    font.widths[index] & 0xff,
                    font.heights[index] & 0xff);
        }
        pngPosition = 0;
        writePng(font.palettes[font.currentPalette], false, canvas, w, h, 0);
        images[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);

        if (!keepRaw)
            return;
        // Second image holds each glyph mirrored horizontally.
        for (index = 0; index < font.glyphCount; index++)
            flipRows(canvas,
                    font.xOffsets[index] & 0xff,
                    font.yOffsets[index] & 0xff,
                    w,
                    font.widths[index] & 0xff,
                    font.heights[index] & 0xff);

        pngPosition = 0;
        writePng(font.palettes[font.currentPalette], false, canvas, w, h, 0);
        images[1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    /**
     * Copies a srcW by srcH block row by row into dst at (dstX, dstY), dst rows being dstW long
     * and source rows srcW long.
     */
    private static void copyRect(byte[] dst, byte[] src, int dstX, int dstY, int dstW, int srcX, int srcY, int srcW, int srcH) {
        for (int y = 0; y < srcH; y++)
            System.arraycopy(src, srcX + ((y + srcY) * srcW), dst, ((dstY + y) * dstW) + dstX, srcW);

    }

    /**
     * Reverses each row of the rw by rh rectangle at (x, y); with an odd width the middle column
     * stays put.
     */
    private static void flipRows(byte[] data, int x, int y, int w, int rw, int rh) {
        for (int row = 0; row < rh; row++) {
            int start = ((y + row) * w) + x;
            for (int col = 0; col < (rw >> 1); col++) {
                byte t = data[start + col];
                data[start + col] = data[start + (rw - col - 1)];
                data[start + (rw - col - 1)] = t;
            }
        }
    }

    // Encodes indexed pixels as an uncompressed PNG into pngBuffer.
    private static void writePng(int[] palette, boolean noAlpha, byte[] pixels, int w, int h, int mode) {
        // Writes the signature, a 13-byte header, a palette chunk, a transparency chunk from each
        // colour's top byte, one data chunk and the end chunk. The data is a zlib stream with one
        // stored block, so (width + 1) times height must stay below 65536 and the whole result
        // within the 32768-byte buffer. Each row starts with a 0 filter byte; mode bit 1 doubles
        // the width by appending each row reversed. 40x20 gives 820 data bytes.
        int index = 0;
        int offset = pngPosition;
        pngPosition = 0;
        if (pngBuffer == null)
            pngBuffer = new byte[32768];
        writeBE32(-1991225785);
        writeBE32(218765834);

        beginChunk(1229472850, 13);
        writeBE32(((mode & 1) != 0) ? w << 1 : w);
        writeBE32(h);
        writeBE32(134414336);
        pngBuffer[pngPosition++] = 0;
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPosition - pngChunkStart, 0));

        beginChunk(1347179589, palette.length * 3);
        for (index = 0; index < palette.length; index++) {
            int color = palette[index];
            pngBuffer[pngPosition++] = (byte) ((color & 0xff0000) >>> 16);
            pngBuffer[pngPosition++] = (byte) ((color & 0xff00) >>> 8);
            pngBuffer[pngPosition++] = (byte) (color & 0xff);
        }

        writeBE32(crc32(pngBuffer, pngChunkStart, pngPosition - pngChunkStart, 0));
        if (noAlpha) {
            pngPosition = offset;
            return;
        }
        beginChunk(1951551059, palette.length);
        for (index = 0; index < palette.length; index++)
            pngBuffer[pngPosition++] = (byte) ((palette[index] & ~0xffffff) >> 24);

        writeBE32(crc32(pngBuffer, pngChunkStart, pngPosition - pngChunkStart, 0));

        int dataLen = ((mode & 1) != 0 ? w << 1 : w) * h + h;
        // The chunk length covers the 2 zlib header bytes, the 5-byte stored block header, the
        // data and the 4-byte checksum: dataLen + 11.
        beginChunk(1229209940, dataLen + 11);
        pngBuffer[pngPosition++] = 120;
        pngBuffer[pngPosition++] = -38;
        pngBuffer[pngPosition++] = 1;
        pngBuffer[pngPosition++] = (byte) dataLen;
        pngBuffer[pngPosition++] = (byte) (dataLen >>> 8);
        pngBuffer[pngPosition++] = (byte) (~dataLen);
        pngBuffer[pngPosition++] = (byte) (~dataLen >>> 8);
        int savePos = pngPosition;
        for (int row = 0; row < h; row++) {
            pngBuffer[pngPosition++] = 0;
            System.arraycopy(pixels, row * w, pngBuffer, pngPosition, w);
            pngPosition += w;
            if ((mode & 1) != 0) {
                int src = (row + 1) * w;
                for (int col = 0; col < w; col++)
                    pngBuffer[pngPosition++] = pixels[--src];
            }
        }

        // The zlib checksum covers only the row bytes, starting after the block header.
        writeBE32((int) adler32(1L, pngBuffer, savePos, dataLen));
        writeBE32(crc32(pngBuffer, pngChunkStart, pngPosition - pngChunkStart, 0));
        // End chunk: zero length, its type, and its fixed CRC.
        writeBE32(0);
        writeBE32(1229278788);
        writeBE32(-1371381630);
    }

    /**
     * Table-driven CRC-32; crc 0 starts a new value. Chunk CRCs begin at pngChunkStart, after the
     * length, so they cover type and data.
     */
    private static int crc32(byte[] data, int offset, int len, int crc) {
        int c = ~crc;
        while (len-- != 0)
            c = crcTable[(c ^ data[offset++]) & 0xff] ^ (c >>> 8);
        return ~c;
    }

    /**
     * Adler-32 over len bytes; zlib starts it from 1.
     */
    private static long adler32(long adler, byte[] data, int offset, int len) {
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        while (len-- > 0) {
            s1 += data[offset++] & 0xff;
            s2 += s1;
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16) | s1;
    }

    /**
     * Reflected CRC-32 table with polynomial 0xedb88320; the conditional expressions clear the
     * sign bit after >> 1, acting as an unsigned shift.
     */
    private static void buildCrcTable() {
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k)
                if ((c & 1) != 0)
                    c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                else
                    c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
            crcTable[n] = c;
        }
    }

    private static void writeBE32(int v) {
        pngBuffer[pngPosition++] = (byte) ((v >> 24) & 0xff);
        pngBuffer[pngPosition++] = (byte) ((v >> 16) & 0xff);
        pngBuffer[pngPosition++] = (byte) ((v >> 8) & 0xff);
        pngBuffer[pngPosition++] = (byte) (v & 0xff);
    }

    /**
     * Writes the length and marks the type's position as the CRC start.
     */
    private static void beginChunk(int type, int length) {
        writeBE32(length);
        pngChunkStart = pngPosition;
        writeBE32(type);
    }

    /**
     * Shows the confirmation screen; the action runs only if confirmed there.
     */
    private static void requestAction(int action) {
        setScreen(21);
        pendingAction = action;
    }

    /**
     * Confirmation: back returns to the previous screen (with selection 1 for actions 3 and 4);
     * key -6 runs pendingAction.
     */
    private void updateConfirm() {
        if (wasPressed(65536)) {
            clearInput();
            switch (pendingAction) {
                case 3:
                    menuSelection = 1;
                    break;
                case 4:
                    menuSelection = 1;
                    break;
            }
            setScreen(previousScreen);
        } else if (wasPressed(32768)) {
            clearInput();
            switch (pendingAction) {
                case 0:
                    // Restart: discards checkpoint data and score, then rebuilds the mission from
                    // scratch.
                    stopAllSounds();
                    Actor.animTable = null;
                    startLevel(null);
                    saveBuffer = null;
                    resetScore();
                    break;
                case 1:
                    unloadLevel();
                    transitionProgress = 0;
                    menuSelection = 0;
                    resumeFlag = true;
                    loadTitleSprite(0, true);
                    setScreen(12);
                    break;
                case 2:
                    exitGame();
                    break;
                case 3:
                    exitGame();
                    break;
                case 4:
                    // New campaign: forgets the save and unlocks, then asks for a slot.
                    gameMode = 0;
                    levelIndex = 0;
                    savedLevel = -1;
                    maxUnlockedLevel = 0;
                    loadTitleSprite(0, true);
                    setScreen(16);
                    break;
            }
        }
    }

    /**
     * Clears all mission statistics.
     */
    private static void resetStats() {
        playTime = 0L;
        kills = 0;
        hits = 0;
        deaths = 0;
        rank = 0;
    }

    private static void resetScore() {
        kills = 0;
        hits = 0;
    }

    /**
     * Formats playTime as mm:ss, capped at 59:59; 125000 ms gives "02:05".
     */
    private static String formatTime() {
        long total = playTime < 0L ? -playTime : playTime;
        long seconds = (total / 1000L) % 60L;
        long minutes = total / 60000L;
        if (minutes > 59L) {
            minutes = 59L;
            seconds = 59L;
        }
        return ((minutes < 10L ? ("0" + minutes) : ("" + minutes)) + ":" + (seconds < 10L ? ("0" + seconds) : ("" + seconds)));
    }

    /**
     * Score: 50 per kill and 100 per hit, both times the slot number, plus a time bonus of 5000
     * minus 10 per second (0 after 500 s) and a death bonus of 500 minus 50 per death (0 from 10
     * deaths). 120 s, 4 kills, 2 hits, slot 1 and one death give 200 + 200 + 3800 + 450 = 4650.
     */
    private static long computeScore() {
        long timeBonus = 10L * (playTime / 1000L) > 5000L ? 0L : 5000L - 10L * (playTime / 1000L);
        return (long) (50 * kills * selectedSlot) + 100 * hits * selectedSlot +
                (timeBonus + (50 * deaths > 500 ? 0 : 500 - 50 * deaths));
    }

    /**
     * Rank 5 needs under 200 s, no deaths and more than 3 hits; 4 under 250 s, fewer than 3 deaths
     * and more than 1 hit; 3 under 250 s and fewer than 5 deaths; other results give 1 or 2.
     */
    private static int computeRank() {
        if (playTime < 200000L && deaths == 0 && hits > 3)
            return 5;
        if (playTime < 250000L && deaths < 3 && hits > 1)
            return 4;
        if (playTime < 250000L && deaths < 5)
            return 3;
        if (playTime <= 300000L && deaths <= 10) {
            if (playTime > 300000L && deaths > 10)
                return 1;
            return 1;
        }
        return 2;
    }

    /**
     * Results table: labels at x 10, values right-aligned at x 118, and one star per rank point
     * from sprite slot 5 frame 43, placed 8 px apart leftwards from x 114.
     */
    private static void drawStats(Graphics g) {
        setClipRect(0, 0, 128, 160);
        drawGradient(g, 85);
        rank = computeRank();
        fontRenderer.drawText(g, texts[34], 64, 25, 17);
        fontRenderer.drawText(g, texts[38], 10, 50, 20);
        fontRenderer.drawText(g, texts[39], 10, 60, 20);
        fontRenderer.drawText(g, texts[40], 10, 70, 20);
        fontRenderer.drawText(g, texts[45], 10, 80, 20);
        fontRenderer.drawText(g, formatTime(), 118, 50, 24);
        fontRenderer.drawText(g, "" + kills, 118, 60, 24);
        fontRenderer.drawText(g, "" + hits, 118, 70, 24);
        fontRenderer.drawText(g, "" + deaths, 118, 80, 24);
        fontRenderer.drawText(g, texts[41], 10, 95, 20);
        fontRenderer.drawText(g, "" + computeScore(), 118, 95, 24);
        fontRenderer.drawText(g, texts[42], 10, 105, 20);
        for (int index = 0; index < rank; index++)
            objectSlots[5].drawFrame(g, 43, 0, 118 - (8 * index) - 4, 103, 0, 0, 0);

    }

    /**
     * Reads the four MIDI tracks from /sound once; players are made only when a track first plays.
     */
    private static void loadSounds() {
        if (players != null)
            return;
        trackCount = 4;
        soundData = new byte[trackCount][];
        players = new Player[trackCount];
        openResource("/sound", false);
        for (int i = 0; i < trackCount; ++i) {
            byte[] data = readResource(i);
            soundData[i] = data;
            players[i] = null;
        }
        System.gc();
        currentTrack = -1;
        pausedTrack = -1;
        currentVolume = -1;
        soundOn = true;
    }

    /**
     * Creates and realises a MIDI player for track index when sound is on and none exists yet.
     */
    private static void startPlayer(byte[] data, int index) {
        if (!soundOn)
            return;
        if (index >= trackCount || index < 0) return;
        if (players[index] != null) return;
        try {
            InputStream stream = new ByteArrayInputStream(data);
            players[index] = Manager.createPlayer(stream, "audio/midi");
            players[index].realize();
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void closePlayer(int index) {
        if (index < 0 || index >= trackCount) return;
        if (players == null) return;
        try {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts track unless sound is off or it is already running.
     * Switching tracks stops and closes the old one and builds a new player; volume is only
     * recorded.
     */
    private static void playSound(int track, int volume) {
        try {
            if (!soundOn)
                return;
            if (!(players[track] == null || players[track].getState() != Player.STARTED)) {
                return;
            }
            if (currentTrack != track) {
                stopSound(currentTrack);
                startPlayer(soundData[track], track);
            }
            players[track].start();
            currentTrack = track;
            currentVolume = volume;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void playTrackNow(int track) {
        playSound(track, 0);
    }

    /**
     * Stops and closes the player, so the next play rebuilds it, and marks nothing as playing.
     */
    private static void stopSound(int track) {
        try {
            if (track < 0 || track >= trackCount || players[track] == null) return;
            players[track].stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A player that cannot stop (the host closes one at its end) is dropped all the same.
        closePlayer(track);
        currentVolume = -1;
        currentTrack = -1;
    }

    private static void stopAllSounds() {
        for (int index = 0; index < trackCount; index++)
            if (players[index] != null)
                stopSound(index);

    }

    /**
     * Remembers the current track only if it was running, then stops it.
     */
    private static void pauseSound() {
        if (currentTrack == -1)
            return;
        if (players[currentTrack] == null)
            return;
        if (players[currentTrack].getState() == Player.STARTED) {
            pausedTrack = currentTrack;
            stopSound(currentTrack);
        } else
            pausedTrack = -1;
    }

    private static void resumeSound() {
        // Only tracks 0 and 1 are resumed.
        if (pausedTrack >= 0 && pausedTrack <= 1) {
            playSound(pausedTrack, currentVolume);
            pausedTrack = -1;
        }
    }

    static {
        fonts = new BitmapFont[2];
        specialObjects = new Actor[3];
        cullBounds = new int[4];
        lastNotifyTime = 0L;
        resumeTrack = -1;
        lastHealthShown = -1;
        lastCoinsShown = -1;
        lastScoreShown = -1;
        trackedTargetId = -1;
        trackedTargetHp = -1;
        deathMenuItems = new int[]{14, 11, 12};
        loadStep = -1;
        keyMask = -1;
        clearKeysPending = false;
        viewRect = new int[4];
        // Sprite slots 0 to 6 load in order; slots 0 and 1 also get mirrored images.
        loadOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        loadFlags = new int[]{-1, -1, -2, -2, -2, -2, -2};
        sheetSpriteIds = new int[]{0, 4, 0, 4, 2, 6, 0, 4, 2, 6};
        sheetFlagIds = new int[]{1, 5, 1, 5, 3, 7, 1, 5, 3, 7};
        sheetPalettes = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        loadBase = new int[]{0, 6, 0, 6, 0};
        directionVectors = new int[][]{{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
        zeroVector = new int[]{0, 0};
        sinTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        random = new Random(System.currentTimeMillis());
        cheatCodes = new String[]{"11", "12", "13", "14", "15", "16", "17", "18", "19", "21"};
        leftLabel = -1;
        rightLabel = -1;
        gameMode = -1;
        levelMenuItems = new int[]{27, 28, 29, 30, 31};
        slotMenuItems = new int[]{46, 47, 48};
        // Three slots by five missions.
        bestScores = new int[3][5];
        screenDirty = 2;
        enabledItems = null;
        sliderX = 21;
        sliderLabelX = 64;
        sliderRange = 98;
        mainMenuItems = new int[]{4, 3, 5, 57, 6, 7, 8, 9};
        hasSavedGame = false;
        mainMenuOptions = new int[]{3, 5, 57, 6, 7, 8, 9};
        soundLabel = "";
        menuBottomY = (160 - (mainMenuOptions.length * 14)) / 2 + 10;
        menuY = ((160 - (mainMenuItems.length * 14)) / 2) + 10;
        menuYAlt = (menuBottomY + 42) - 4;
        menuYAlt2 = ((menuY) + 28) + 3;
        pauseMenuItems = new int[]{10, 11, 6, 7, 12, 13};
        Font.getDefaultFont().stringWidth("MISSION 5");
        pngPosition = 0;
        crcTable = new int[256];
        resumeFlag = false;
        currentTrack = -1;
        pausedTrack = -1;
        currentVolume = -1;
    }
}
