/*
 * Runs the game's canvas: the constructor loads slot, car, world and text data from resources,
 * restores settings and progress from two record stores and opens the first screen. The byte mode
 * names the screen shown, and screen ids group by value divided by 25: 0 is the race, 1 to 4 are
 * splash and result screens, 25 to 31 are menus, 50 and 51 are paged text, and 75 to 89 are
 * messages and confirmations. keyPressed and keyReleased queue signed key bits, processFrame
 * drains them once per tick, and handleInput acts on them, passing them to the SpriteAnimation
 * during a race and otherwise walking the screens. setScreen builds each screen's items, text and
 * soft keys, and paint draws the screen that mode names. While the overlay's needsRedraw flag is
 * set, the overlay takes over both input and drawing. Static 16.16 fixed-point helpers (mul, div,
 * pow, smoothStep, cos, sin) serve the car stat display and outside callers.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor is private, so the single instance is built by createInstance and reached
 * through getInstance.
 */
public final class FixedMath extends FullCanvas implements CodeTable, ConfigIdTable, SlotConstants {
    /**
     * Id of the screen on display; 0 is the race, where input and drawing go to the animator.
     * setScreen assigns it only at its very end.
     */
    private byte mode;
    /**
     * Highlighted row of the current list: a world index on screen 26, a level index on screen 27,
     * a language index on screens 30 and 31, and a row of menuItems elsewhere.
     */
    private int selection;
    /**
     * Row of the main menu (screen 25) kept while a submenu opened from it is shown; setScreen(25)
     * restores it and then sets it back to 0.
     */
    private int savedSelection = 0;
    private short titleTextId;
    private boolean showAnimation = true;
    /**
     * True from the start of a race until the results screen, screen 77 or a confirmed leave on
     * screen 88; it switches menus 25 and 29 to their in-race contents and gives paint smaller top
     * and larger bottom margins with no striped background.
     */
    private boolean inGame = false;
    private short[] menuItems;
    private TextBuffer[] resultLabels;
    private TextBuffer[] resultTimes;
    /**
     * Zero-based page of the paged text screens (50 and 51); pageCount is the number of seven-line
     * pages.
     */
    private byte page;
    private byte pageCount;
    /**
     * Race soft keys kept when setScreen leaves mode 0, so returning to the race through screen 0
     * puts them back; starting a new race zeroes both.
     */
    private int savedRightSoftKey = 0;
    private int savedLeftSoftKey = 0;
    /**
     * Top-left corner of the content area of the last panel drawn by drawPanel; paint reads it
     * right after each drawPanel call, so the call must come first.
     */
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Milliseconds left on splash screens 1 to 3; handleInput subtracts each frame's elapsed time
     * and moves on once it goes below 0.
     */
    private int splashTimer;
    private boolean raceWon;
    /**
     * True when the overlay's mgMode is non-zero; with inGame false it adds the products entry
     * (item 19) to the main menu.
     */
    private boolean productsAvailable = false;
    private ClearLayer overlay = null;
    /**
     * Number of id and mask pairs in imageResourceFlags before the -1 terminator, counted in the
     * constructor.
     */
    public final short imageResourceCount;
    // pairs of image id and load group mask, terminated by -1
    static final int[] imageResourceFlags;
    /**
     * Minimum first-gear speed and minimum power over the selectable cars, lowered to about 90
     * percent in computeStatRanges; the scale fields hold 1 over each range in 16.16 for the
     * percentage bars on screen 28.
     */
    private static int minGearSpeed;
    private static int gearSpeedScale;
    private static int minPower;
    private static int powerScale;
    private static int statPercent;
    private static int statMultiplier;
    private int textCapacity = 10;
    private TextBuffer numberText;
    /**
     * Bit set of keys down after the last processFrame; handleInput clears it at the end of every
     * menu frame but leaves it during the race.
     */
    private static int heldKeys;
    /**
     * Soft key command id still held; processFrame reports it as the action again on later frames
     * until its key is released.
     */
    private static int pressedSoftKey;
    /**
     * Events from keyPressed and keyReleased waiting for processFrame: a positive value is a
     * pressed key bit, a negative value a released one. At most eight wait at once; extra events
     * are dropped.
     */
    private int[] keyQueue;
    private int[] spareKeyQueue;
    private int keyQueueLength;
    /**
     * Position among the cars whose flag bit 1 is set, not a raw car index; getSelectedCarIndex
     * turns it into an index into the car tables.
     */
    private int carCursor;
    private int leftSoftKey;
    private int rightSoftKey;
    private MonkeyApp app;
    private boolean running;
    private SpriteAnimation animator;
    private Random random;
    private boolean paused;
    private boolean vibrationEnabled;
    public boolean effectsEnabled;
    private static int languageIndex;
    private static int languageCount;
    private boolean[] carUnlocked;
    /**
     * Index of the world being played through; worlds up to and including it are unlocked on
     * screen 26, and it reaching levelCompleted.length means every world is done.
     */
    private byte worldProgress;
    /**
     * Whether the chosen level was already done when its race started; screen 4 compares it with
     * the current flag to detect a first completion.
     */
    private boolean wasLevelCompleted = true;
    private byte[][] carRecords;
    /**
     * Set by advanceIfComplete when a world is finished for the first time; screen 78 consumes it
     * to show screen 79 once.
     */
    private boolean worldJustCompleted = false;
    private boolean[][] levelCompleted;
    private byte levelWorldIndex;
    private int selectedCar;
    /**
     * One finishing time per counted racer in result order, filled by setRaceResults and formatted
     * by setScreen(4).
     */
    private int[] raceTimes = null;
    /**
     * Index in raceTimes of the player's entry; 0 means first place.
     */
    private int playerPosition = 0;
    private short[] carNameIds;
    int[] carPower;
    int[] carGrip;
    int[] carBraking;
    int[] carWeight;
    private byte[] carGearCounts;
    int[][] carGearSpeeds;
    int[][] carGearLimits;
    int[][] carGearStarts;
    int[] carFlags;
    private int[] carIconIds;
    private int[] carImageIds;
    private int[] carWidths;
    private int[] carLengths;
    private int[][] carPartIds;
    private int[] carModelIds;
    private int[] carFrameIds;
    private int[] carExtraFrameIds;
    private int[] carSecondaryIds;
    /**
     * Snapshot of the chosen car's stats taken when a level is picked on screen 27; the gear
     * arrays are copies, so changes to them leave the car tables untouched.
     */
    private int selectedPower;
    private int selectedGrip;
    private int selectedBraking;
    private int selectedWeight;
    private int[] selectedGearSpeeds;
    private int[] selectedGearLimits;
    private int[] selectedGearStarts;
    private int selectedWorld;
    private int selectedLevel;
    private byte worldCount;
    private short[] worldNameIds;
    private short[] worldLevelCounts;
    private short[][] levelTypes;
    private short[][] levelWorldIndices;
    private short[][] levelNameIds;
    private short[][] levelConfigIds;
    private static TextBuffer pageText;
    public SpriteLoader resources = null;
    /**
     * Last eight frame times in milliseconds for the running average in handleInput; starting them
     * at 70 makes the first average 70.
     */
    private int[] frameTimes = {70, 70, 70, 70, 70, 70, 70, 70};
    private int frameTimeIndex = 0;
    /**
     * Slot ids and values from resource 73, parallel arrays of length slotCount.
     */
    private short[] slotIds;
    private short[] slotValues;
    private int levelConfigId;
    private int slotCount;
    private static FixedMath instance;
    private Timer timerInstance = null;
    /**
     * Cleared at the end of paint; set and read through the static helpers at the bottom.
     */
    private boolean repaintPending = false;
    /**
     * Line layout of the text in wrappedText: element 0 holds the line count and the line entries
     * start at index 1, as drawWrappedText shows.
     */
    private static short[] lineBreaks;
    private static TextBuffer wrappedText;
    private static short[][] lineTables;
    private Object font;
    private Image fontImage;
    /**
     * One buffer shared by every readResource call, which therefore returns at most 10000 bytes of
     * a resource.
     */
    private static final byte[] readBuffer;

    static {
        // Read in id and mask pairs by loadImages and releaseImages; a pair is used when its mask
        // shares a bit with the requested groups.
        imageResourceFlags = new int[]{60, 16777216, 56, 1, 57, 2, 20, 16384, 28, 16384, 38, 1024, 46, 1024, 2, 256, 10, 256, 29,
                65536, 37, 65536, 19, 524287, 11, 262144, 12, 262144, 13, 262144, 14, 262144, 15, 262144, 16, 262144,
                17, 262144, 18, 262144, 20, 32768, 21, 32768, 22, 32768, 23, 32768, 24, 32768, 25, 32768, 26, 32768, 27,
                32768, 38, 2048, 39, 2048, 40, 2048, 41, 2048, 42, 2048, 43, 2048, 44, 2048, 45, 2048, 2, 512, 3, 512,
                4, 512, 5, 512, 6, 512, 7, 512, 8, 512, 9, 512, 29, 131072, 30, 131072, 31, 131072, 32, 131072, 33,
                131072, 34, 131072, 35, 131072, 36, 131072, 53, 524287, 59, 524287, -1};
        // 100.0 in 16.16 fixed point, so mul of a 16.16 fraction by it gives a percentage in
        // 16.16.
        statPercent = 100 << 16;
        // Gear speeds and limits are multiplied by this at load time.
        statMultiplier = 30;
        heldKeys = 0;
        pressedSoftKey = 0;
        instance = null;
        // Allocated once here; readResource copies out of it, so callers receive their own arrays.
        readBuffer = new byte[10000];
    }

    /**
     * Marks selectedLevel done when it is in world worldProgress, the world being played through.
     * When every level of that world is done, the world counter advances, and worldJustCompleted
     * is set only if this level was not already done. Progress is saved in both cases. Nothing
     * happens for a level of an earlier world or once all worlds are complete.
     */
    private void advanceIfComplete() {
        if (selectedWorld == worldProgress) {
            boolean[] isDone = levelCompleted[worldProgress];
            boolean wasDone = isDone[selectedLevel];
            isDone[selectedLevel] = true;
            // Scans from the last level down; finding any level not done saves progress and
            // returns without moving on to the next world.
            for (int i = isDone.length - 1; i != -1; i--) {
                if (!isDone[i]) {
                    saveGameData();
                    return;
                }
            }
            worldProgress++;
            // wasDone comes from before the flag was set, so replaying a done level with the world
            // already complete leaves the flag false.
            worldJustCompleted = !wasDone;
            saveGameData();
        }
    }

    public final byte getWorldIndex() {
        return levelWorldIndex;
    }

    /**
     * Entries whose role is 5 are left out. playerPosition is the index among the kept
     * entries of the one whose role is 1, and it keeps its old value if none has 1. A null
     * argument clears raceTimes and leaves raceWon as it was.
     */
    public final void setRaceResults(Vehicle[] results, boolean raceWon) {
        if (results == null) {
            raceTimes = null;
            return;
        }
        this.raceWon = raceWon;
        // A first pass counts the entries that are kept so raceTimes gets exactly that length.
        int counter = 0;
        for (int i = 0; i < results.length; i++) {
            if (results[i].role != 5) {
                counter++;
            }
        }
        raceTimes = new int[counter];
        int pos = 0;
        for (int i = 0; i < results.length; i++) {
            if (results[i].role != 5) {
                if (results[i].role == 1) {
                    // Set while the kept entries are packed, so it indexes raceTimes and not the
                    // results array.
                    playerPosition = pos;
                }
                raceTimes[pos] = results[i].time;
                pos++;
            }
        }
    }

    public final int getCarModelId(int car) {
        return carModelIds[car];
    }

    public final int[] getCarPartIds(int car) {
        return carPartIds[car];
    }

    public final int getCarLength(int car) {
        // Stored widths and lengths are multiplied by 4 on the way out, e.g. a stored 12 is
        // returned as 48.
        return carLengths[car] << 2;
    }

    public final int getCarWidth(int car) {
        return carWidths[car] << 2;
    }

    public final int getCarFrameId(int car) {
        return carFrameIds[car];
    }

    public final int getCarExtraFrameId(int car) {
        return carExtraFrameIds[car];
    }

    public final int getLevelConfigId() {
        return levelConfigId;
    }

    public final int getSlotId(int index) {
        return slotIds[index];
    }

    public final int getSlotValue(int index) {
        return slotValues[index];
    }

    public final int getSelectedWorld() {
        return selectedWorld;
    }

    public final int getSelectedLevel() {
        return selectedLevel;
    }

    public static void createInstance(MonkeyApp monkeyApp) {
        // Replaces any earlier instance; getInstance returns null until this has run once.
        instance = new FixedMath(monkeyApp);
    }

    public static FixedMath getInstance() {
        return instance;
    }

    /**
     * Order matters: loadCars and loadWorlds fill the tables that computeStatRanges and
     * resetLevelState size from, resetLevelState allocates the rows loadGameData reads into, and
     * initTables and the font must exist before setScreen(75) wraps text.
     */
    private FixedMath(MonkeyApp app) {
        this.app = app;
        running = false;
        raceWon = false;
        keyQueue = new int[8];
        spareKeyQueue = new int[8];
        keyQueueLength = 0;
        // The loader must exist before any resource, sound, palette or frame read below.
        SpriteLoader loader = new SpriteLoader("");
        resources = loader;
        SpriteLoader.initSounds();
        random = new Random();
        pageText = new TextBuffer(textCapacity);
        numberText = new TextBuffer(textCapacity);
        resources.loadPalette();
        resources.loadImageRegions();
        resources.loadFrames();
        SpriteLoader.loadSound(3, loader);
        SpriteLoader.loadSound(0, loader);
        short count;
        // Counts pairs until an even slot holds -1, so the count is half the array length without
        // the terminator.
        for (count = 0; imageResourceFlags[count << 1] != -1; count++) {
        }
        imageResourceCount = count;
        loadSlots();
        loadCars();
        computeStatRanges();
        loadWorlds();
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            // Opening with false does not create the store; a missing store throws
            // RecordStoreNotFoundException and the defaults are used without being written.
            store = RecordStore.openRecordStore("gamesett", false);
            byte[] record = store.getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);
            int version = dataStream.readInt();
            // 166 marks the layout written by saveSettings: version int, vibration and effects
            // booleans, then the language byte; any other version is replaced by defaults and
            // rewritten at once.
            if (version == 166) {
                vibrationEnabled = dataStream.readBoolean();
                effectsEnabled = dataStream.readBoolean();
                languageIndex = dataStream.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        try {
            // Each close has its own try, so a null stream left by a failed open, or a failing
            // close, does not skip the rest.
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            byteStream.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        resetLevelState();
        loadGameData();
        initTables();
        // The language count from /hdr sets how many rows the language screens list.
        languageCount = GraphicsUtil.parseLanguageHeader(readResource("/hdr"));
        byte language;
        // resolved keeps a possibly negative result for languageIndex below, while language is
        // clamped to 0 to pick the font folder and text banks.
        byte resolved = language = (byte) GraphicsUtil.resolveLanguage(languageIndex);
        if (language < 0) {
            language = 0;
        }
        // Per-language resources live under a folder named by GraphicsUtil, e.g. folder plus
        // small_white.png for the font image.
        String folder = new StringBuffer().append("/").append(GraphicsUtil.getLanguageFolder(language)).toString();
        try {
            fontImage = Image.createImage(new StringBuffer().append(folder).append("small_white.png").toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        byte[] fontData = readResource(new StringBuffer().append(folder).append("small_white.rff").toString());
        setLanguage(language);
        font = GraphicsUtil.createFont(fontImage, fontData);
        GraphicsUtil.setFont(font);
        // setLanguage stores the clamped index, so this must stay after it: a -1 kept here
        // makes resumeGame open the language screen (30).
        languageIndex = resolved;

        // The overlay covers the whole canvas and draws with the same font in all five slots.
        ClearLayer clearLayer = new ClearLayer(getWidth(), getHeight());
        clearLayer.fonts = new Object[]{font,
            font,
            font,
            font,
            font};
        clearLayer.parseItems(resources.readResource(54));
        overlay = clearLayer;
        System.gc();
        // The overlay may have read its product list from resource 54; when it did not,
        // initMgConfig sets it up so mgMode can be read below.
        if (clearLayer.productIndex == null) {
            clearLayer.initMgConfig();
        }
        // The products entry on the main menu is offered only when mgMode is non-zero.
        productsAvailable = clearLayer.mgMode != 0;
        // The first screen is 75, whose answer sets sound on or off and then leads to the splash
        // chain 1, 2, 3 and the main menu.
        setScreen(75);
        // Loads the image group with mask 16777216 and blocks until every image in it is acquired.
        loadImages(16777216);
    }

    public final SpriteLoader getResources() {
        return resources;
    }

    public final synchronized void resumeGame() {
        // A languageIndex of -1 means no language was resolved, so the language screen 30 is shown
        // before anything else.
        if (languageIndex == -1) {
            setScreen(30);
        }
        paused = false;
    }

    public final void shutdown() {
        // Clearing running first stops the frame loop from starting new work while resources are
        // released.
        running = false;

        if (animator != null) {
            // Waits in 20 ms steps until the animator reports completed; an exception during the
            // sleep ends the wait early.
            boolean notLoaded = !animator.completed();
            while (notLoaded) {
                try {
                    Thread.sleep(20L);
                    notLoaded = !animator.completed();
                } catch (Exception e) {
                    notLoaded = false;
                }
            }
            animator.cleanUp();
        }

        // Releases the frame images from the last id down to the first.
        for (int idx = FrameIdTable.frameIds.length - 1; idx >= 0; idx--) {
            resources.releaseImage(FrameIdTable.frameIds[idx]);
        }

        System.gc();
        SpriteLoader.stopSound();
    }

    private void resetSettings() {
        // Defaults for a missing or outdated settings record; -1 makes the constructor resolve a
        // language and resumeGame open screen 30.
        vibrationEnabled = true;
        effectsEnabled = true;
        languageIndex = -1;
    }

    private void resetLevelState() {
        // Only car 0 starts unlocked.
        carUnlocked = new boolean[carNameIds.length];
        carUnlocked[0] = true;
        for (int i = 1; i < carUnlocked.length; i++) {
            carUnlocked[i] = false;
        }

        worldProgress = 0;
        // Rows are allocated only once and cleared afterwards, so the arrays loadGameData reads
        // into stay the same objects after a reset from screen 76.
        if (levelCompleted == null) {
            levelCompleted = new boolean[worldCount][];
        }

        for (byte world = 0; world < levelCompleted.length; world++) {
            if (levelCompleted[world] == null) {
                levelCompleted[world] = new boolean[worldLevelCounts[world]];
            }
            for (byte level = 0; level < worldLevelCounts[world]; level++) {
                levelCompleted[world][level] = false;
            }
        }

        // carRecords is sized to the car count with four entries per car and zeroed on every
        // reset.
        if (carRecords == null) {
            carRecords = new byte[carNameIds.length][4];
        }
        for (int i = 0; i < carNameIds.length; i++) {
            for (int j = 0; j < 4; j++) {
                carRecords[i][j] = 0;
            }
        }
    }

    /**
     * Needs the rows made by resetLevelState, because it writes into them instead of allocating.
     */
    private void loadGameData() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("gamedata", false);
            byte[] record = store.getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);

            int version = dataStream.readInt();
            // The record holds version 166, worldProgress, then one boolean per level world by
            // world, using the counts in worldLevelCounts; a different version resets progress and
            // writes a fresh record.
            if (version == 166) {
                worldProgress = dataStream.readByte();
                for (byte world = 0; world < levelCompleted.length; world++) {
                    short levelCount = worldLevelCounts[world];
                    boolean[] completed = levelCompleted[world];
                    for (byte level = 0; level != levelCount; level++) {
                        completed[level] = dataStream.readBoolean();
                    }
                }
            } else {
                resetLevelState();
                saveGameData();
            }
        } catch (RecordStoreNotFoundException e) {
            // A missing store resets progress without writing; the next setScreen(25) saves it.
            resetLevelState();
        } catch (Exception ignored) {
        }

        try {
            dataStream.close();
        } catch (Exception ignored) {
        }
        try {
            byteStream.close();
        } catch (Exception ignored) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true only when writing and every close succeeded.
     */
    private boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeInt(166);
            dataStream.writeBoolean(vibrationEnabled);
            dataStream.writeBoolean(effectsEnabled);
            dataStream.writeByte(languageIndex);

            byte[] bytes = byteStream.toByteArray();

            // create first record if non existing
            store = RecordStore.openRecordStore("gamesett", true);
            // The first record added to an empty store gets id 1, which later calls overwrite with
            // setRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            dataStream.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        if (!failed) {
            return true;
        }

        return false;
    }

    /**
     * Writes the layout loadGameData reads back: version 166, worldProgress, then every level flag
     * in world order; carUnlocked and carRecords are not part of it.
     */
    private boolean saveGameData() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(166);
            dataStream.writeByte(worldProgress);
            for (byte world = 0; world < levelCompleted.length; world++) {
                for (byte level = 0; level < levelCompleted[world].length; level++) {
                    dataStream.writeBoolean(levelCompleted[world][level]);
                }
            }

            byte[] bytes = byteStream.toByteArray();

            // create first record if non existing
            store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            dataStream.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        if (!failed) {
            return true;
        }

        return false;
    }

    public final void showNotify() {
        // paused is set by hideNotify through pauseGame, so only a hide followed by a show
        // restarts the timer.
        if (paused) {
            unpauseGame();
            startTimer();
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void startTimer() {
        // running is set before the task starts, as the frame loop reads it.
        running = true;

        // stop and free existing timer
        if (timerInstance != null) {
            // Cancelling the old timer first keeps a single timer scheduling frames.
            timerInstance.cancel();
            timerInstance = null;
            System.gc();
        }

        timerInstance = new Timer();
        // Schedules the task at once and then every 10 ms.
        timerInstance.schedule(new FrameTimerTask(this), 0L, 10L);
    }

    public final void processFrame(int elapsed) {
        // swap the key queues so that key events can keep arriving while this one is processed
        int[] queue;
        int length;
        synchronized (this) {
            queue = keyQueue;
            length = keyQueueLength;
            keyQueue = spareKeyQueue;
            keyQueueLength = 0;
            spareKeyQueue = queue;
        }
        int held = heldKeys;
        int softKey = pressedSoftKey;
        // pressed starts with keys still held from earlier frames, so a key kept down counts as
        // pressed again; action starts with the soft key still held, which repeats its command.
        int pressed = held;
        int action = softKey;
        for (int i = 0; i != length; i++) {
            int key = queue[i];
            // A negative entry is a release: its bit is cleared from held, and releasing a soft
            // key bit (131072, 262144 or 524288) also ends the held soft key.
            if (key < 0) {
                held &= ~-key;
                if (-key == 131072 || -key == 262144 || -key == 524288) {
                    softKey = 0;
                }
            } else {
                held |= key;
                pressed |= key;
                // A press of 262144 reports the right soft key's command and 131072 the left
                // one's; e.g. with rightSoftKey 3 the action is 3, the back command.
                if (key == 262144) {
                    action = softKey = rightSoftKey;
                } else if (key == 131072) {
                    action = softKey = leftSoftKey;
                }
            }
        }
        heldKeys = held;
        pressedSoftKey = softKey;
        // Runs outside the lock above, so new key events can be queued meanwhile; handleInput
        // takes the canvas lock itself.
        handleInput(elapsed, pressed, action);
    }

    public final void pauseGame() {
        // Clears the held soft key, the 524288 bit and then every held key, so nothing stays down
        // across the pause.
        resetKeys();
        heldKeys = 0;
        SpriteLoader.stopSound();
        paused = true;
    }

    public final void unpauseGame() {
        // When the animator reports completed, it is resumed and, if the race was on screen, the
        // screen it names for the pause is opened.
        if (animator != null && animator.completed()) {
            animator.resume();
            if (mode == 0) {
                setScreen(animator.getPauseScreen());
            }
        }
        resetKeys();
        heldKeys = 0;
        // Events queued while paused are dropped.
        keyQueueLength = 0;
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final int randomInt(int min, int max) {
        // Masking off the sign bit keeps the remainder non-negative; e.g. min 3 and max 5 give 3
        // plus a value from 0 to 2.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public final void vibrate(int duration) {
        if (vibrationEnabled) {
            // Vibration errors are swallowed, so a device without vibration just stays still.
            try {
                DeviceControl.startVibra(100, duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts on one frame of input: the overlay first, then the splash timer, the frame-time
     * average, the race, and finally the current screen; pressed holds key bits and action the
     * soft key command id.
     */
    private final synchronized void handleInput(int elapsed, int pressed, int action) {
        // While the overlay is active, input goes only to it. Bits 0x20 and 0x40 move the
        // selection with wrap-around, 8 and 16 flip buttonMode, 2 closes the overlay, and 1 or 4
        // opens the detail screen type 1 or 2. Pending bits are cleared after one step.
        if (overlay.needsRedraw) {
            ClearLayer layer = overlay;
            switch (layer.screenType) {
                case 0:
                    // 0x20 moves up the product list and wraps from 0 to the last entry, e.g. with
                    // three products 0 becomes 2.
                    if ((layer.pressedKeys & 0x20) != 0 && layer.productIndex.length > 0) {
                        layer.selectedIndex--;
                        if (layer.selectedIndex < 0) {
                            layer.selectedIndex = layer.productIndex.length - 1;
                        }
                        layer.selectedItem = layer.productIndex[layer.selectedIndex];
                        layer.selectItem(layer.selectedIndex);
                        break;
                    }
                    if ((layer.pressedKeys & 0x40) != 0 && layer.productIndex.length > 0) {
                        layer.selectedIndex++;
                        layer.selectedIndex %= layer.productIndex.length;
                        layer.selectedItem = layer.productIndex[layer.selectedIndex];
                        layer.selectItem(layer.selectedIndex);
                        break;
                    }
                    // Unless 8 or 16 is set with a non-empty list and both buttons shown, this
                    // handles close and select; otherwise buttonMode flips below between its two
                    // buttons.
                    if ((layer.pressedKeys & 8) == 0 && (layer.pressedKeys & 0x10) == 0 || layer.productIndex.length <= 0
                            || !layer.showBuyButton || !layer.showCatalogButton) {
                        if ((layer.pressedKeys & 2) != 0) {
                            layer.needsRedraw = false;
                            break;
                        }
                        if ((layer.pressedKeys & 1) == 0 && (layer.pressedKeys & 4) == 0) {
                            break;
                        }
                        if (layer.buttonMode == 0) {
                            layer.leftSoftKey = layer.texts[7];
                            layer.rightSoftKey = layer.texts[8];
                            layer.screenType = 1;
                            break;
                        }
                        if (layer.buttonMode == 1) {
                            // Screen 1 opens unless mgMode is 1, or mgMode is 3 and the item has
                            // no catalog URI (null or empty); those cases open screen 2 with only
                            // a right key.
                            if (layer.mgMode != 1 && (layer.mgMode != 3
                                    || layer.catUris[layer.selectedIndex] != null
                                    && layer.catUris[layer.selectedIndex].compareTo("") != 0)) {
                                layer.leftSoftKey = layer.texts[7];
                                layer.rightSoftKey = layer.texts[8];
                                layer.screenType = 1;
                                break;
                            }
                            layer.leftSoftKey = null;
                            layer.rightSoftKey = layer.texts[6];
                            layer.screenType = 2;
                        }
                        break;
                    }
                    if (layer.buttonMode == 1) {
                        layer.buttonMode = 0;
                        break;
                    }
                    layer.buttonMode = 1;
                    break;
                case 1:
                    if ((layer.pressedKeys & 2) != 0) {
                        layer.leftSoftKey = layer.texts[5];
                        layer.rightSoftKey = layer.texts[6];
                        layer.screenType = 0;
                    }
                    break;
                case 2:
                    if ((layer.pressedKeys & 2) != 0) {
                        layer.leftSoftKey = layer.texts[5];
                        layer.rightSoftKey = layer.texts[6];
                        layer.screenType = 0;
                    }
                    break;
                default:
                    break;
            }
            // Pending overlay keys are cleared after one step so a press acts once.
            layer.pressedKeys = 0;
            return;
        }
        byte current = mode;
        if (current == 1 || current == 2 || current == 3) {
            // Splash timers run on elapsed time: 1 goes to 2, 2 to 3, and 3 saves settings and
            // goes to main menu 25.
            splashTimer -= elapsed;
            if (splashTimer < 0) {
                int next = 25;
                if (current == 1) {
                    next = 2;
                } else if (current == 2) {
                    next = 3;
                } else if (current == 3) {
                    saveSettings();
                }
                setScreen(next);
            }
        }
        // Clamping to 250 ms keeps one long stall from dominating the average.
        if (elapsed > 250) {
            elapsed = 250;
        }
        // running average over the last eight frame times
        frameTimes[frameTimeIndex] = elapsed;
        if (++frameTimeIndex > 7) {
            frameTimeIndex = 0;
        }
        int total = frameTimes[0] + frameTimes[1] + frameTimes[2] + frameTimes[3] + frameTimes[4] + frameTimes[5]
                + frameTimes[6] + frameTimes[7];
        // Sum of the last eight times divided by 8, e.g. seven frames of 70 and one of 150 give
        // 710 >> 3 = 88.
        int average = total >> 3;
        // During the race the animator gets the raw input and the average, and held keys are kept.
        if (mode == 0) {
            animator.handleKeys(pressed, action);
            animator.update(average);
            return;
        }
        byte screen = mode;
        // Integer division groups the screens: e.g. 27 / 25 = 1 for menus and 76 / 25 = 3 for
        // confirmations.
        int group = screen / 25;
        // Action 3 is the back command: 25 returns to the race, 26 goes to car select 28, 27 to
        // world list 26, 28 to main menu 25, 31 to options 29, and anything else to 25.
        if (action == 3) {
            SpriteLoader.playSound(0);
            int back;
            switch (screen) {
                case 25:
                    back = 0;
                    break;
                case 26:
                    back = 28;
                    break;
                case 27:
                    back = 26;
                    break;
                case 28:
                    back = 25;
                    break;
                case 31:
                    back = 29;
                    break;
                default:
                    back = 25;
                    break;
            }
            setScreen(back);
        } else if (action == 7) {
            SpriteLoader.playSound(0);
            setScreen(89);
        } else if (screen == 28) {
            // 0x8010 is left or 4, 0x10040 right or 6; the cursor wraps over the selectable cars
            // and the newly shown car's image is acquired.
            if ((pressed & 0x8010) != 0) {
                carCursor--;
                if (carCursor < 0) {
                    carCursor = countSelectableCars() - 1;
                }
                resources.acquireImage(resources, carImageIds[getSelectedCarIndex()]);
            } else if ((pressed & 0x10040) != 0) {
                carCursor++;
                if (carCursor >= countSelectableCars()) {
                    carCursor = 0;
                }
                resources.acquireImage(resources, carImageIds[getSelectedCarIndex()]);
            } else if ((pressed & 0x1020) != 0 || action == 6) {
                selectedCar = getSelectedCarIndex();
                setScreen(26);
            }
        } else if (screen != 30 && screen != 31) {
            if (group == 1) {
                int menuItemCount = menuItems.length;
                short item = menuItems[selection];
                // 0x2004 is up or 2 and 0x4100 down or 8; moves wrap, e.g. with 5 items up from 0
                // gives (0 + 4) % 5 = 4.
                if ((pressed & 0x2004) != 0) {
                    SpriteLoader.playSound(0);
                    selection = (selection + menuItemCount - 1) % menuItemCount;
                    // A row holding item 2 is stepped over once, so it cannot stay selected unless
                    // two such rows sit next to each other.
                    if (menuItems[selection] == 2) {
                        selection = (selection + menuItemCount - 1) % menuItemCount;
                    }
                } else if ((pressed & 0x4100) != 0) {
                    SpriteLoader.playSound(0);
                    selection = (selection + 1) % menuItemCount;
                    if (menuItems[selection] == 2) {
                        selection = (selection + 1) % menuItemCount;
                    }
                } else if ((pressed & 0x1020) != 0 || action == 6) {
                    int menuScreenToSwitch = -1;

                    // The click is left out for the sound and vibration toggles, which give their
                    // own feedback, and for locked worlds.
                    if ((screen != 29 || item != 22 && item != 23) && (screen != 26 || selection <= worldProgress)) {
                        SpriteLoader.playSound(0);
                    }

                    // Worlds past worldProgress are locked, so confirming one does nothing.
                    if (screen == 26 && selection <= worldProgress) {
                        selectedWorld = selection;
                        menuScreenToSwitch = 27;
                    } else if (screen == 27) {
                        int world = selectedWorld;
                        int level = selection;
                        selectedLevel = level;
                        levelConfigId = levelConfigIds[world][level];
                        levelWorldIndex = (byte) levelWorldIndices[world][level];
                        selectedPower = carPower[selectedCar];
                        selectedGrip = carGrip[selectedCar];
                        selectedBraking = carBraking[selectedCar];
                        selectedWeight = carWeight[selectedCar];

                        int[] speeds = new int[carGearSpeeds[selectedCar].length];
                        // The gear arrays are copied so later changes to the selected arrays leave
                        // the car tables as loaded.
                        System.arraycopy(carGearSpeeds[selectedCar], 0, speeds, 0, speeds.length);
                        selectedGearSpeeds = speeds;

                        int[] starts = new int[carGearStarts[selectedCar].length];
                        System.arraycopy(carGearStarts[selectedCar], 0, starts, 0, starts.length);
                        selectedGearStarts = starts;

                        int[] limits = new int[carGearLimits[selectedCar].length];
                        System.arraycopy(carGearLimits[selectedCar], 0, limits, 0, limits.length);
                        selectedGearLimits = limits;

                        // One animator is reused across races and reset before each new one.
                        if (animator == null) {
                            animator = new SpriteAnimation();
                        } else {
                            animator.reset();
                        }

                        // Recorded before the race so screen 4 can tell a first completion from a
                        // replay.
                        wasLevelCompleted = levelCompleted[selectedWorld][selectedLevel];
                        savedRightSoftKey = 0;
                        savedLeftSoftKey = 0;
                        menuScreenToSwitch = 0;
                        inGame = true;
                    } else if (item == 5) {
                        menuScreenToSwitch = 25;
                    } else if (item == 11) {
                        menuScreenToSwitch = 89;
                    } else if (item == 43) {
                        menuScreenToSwitch = 28;
                    } else if (item == 6) {
                        menuScreenToSwitch = 0;
                    } else if (item == 7) {
                        menuScreenToSwitch = 81;
                    } else if (item == 14) {
                        menuScreenToSwitch = 29;
                    } else if (item == 18) {
                        menuScreenToSwitch = 50;
                    } else if (item == 16) {
                        menuScreenToSwitch = 51;
                    } else if (item == 19) {
                        ClearLayer layer = overlay;
                        if (layer.productIndex == null) {
                            layer.initMgConfig();
                        }

                        for (int i = 0; i < layer.texts.length; i++) {
                            layer.texts[i] = GraphicsUtil.getText(layer.textIds[i], null);
                        }
                        layer.selectedIndex = 0;
                        layer.needsRedraw = true;
                        layer.screenType = 0;
                        layer.selectItem(0);

                        GraphicsUtil.setFont(layer.fonts[0]);
                        layer.messageLines = GraphicsUtil.wrapText(layer.texts[0], null, layer.screenWidth - 10, (short) 124);
                        layer.confirmLines = GraphicsUtil.wrapText(layer.texts[4], null, layer.screenWidth - 10, (short) 124);
                    } else if (item == 8) {
                        menuScreenToSwitch = 88;
                    } else if (item == 22) {
                        // Toggles sound and plays sound 3, so the click is heard only when sound
                        // is now on.
                        SpriteLoader.setSoundEnabled(!SpriteLoader.isSoundEnabled());
                        SpriteLoader.playSound(3);
                    } else if (item == 23) {
                        // Toggles vibration, vibrates for 500 ms when now on, and saves settings
                        // at once.
                        vibrationEnabled = !vibrationEnabled;
                        vibrate(500);
                        saveSettings();
                    } else if (item == 24) {
                        effectsEnabled = !effectsEnabled;
                        saveSettings();
                    } else if (item == 37) {
                        menuScreenToSwitch = 76;
                    } else if (item == 1) {
                        menuScreenToSwitch = 31;
                    }

                    if (menuScreenToSwitch != -1) {
                        setScreen(menuScreenToSwitch);
                    }
                }
            } else if (group == 2) {
                byte oldPage = page;

                // Left or 4 goes back a page and right, 6 or action 12 goes forward, both within
                // the range 0 to pageCount - 1.
                if ((pressed & 0x8010) != 0 && oldPage > 0) {
                    page--;
                }
                // Action 12 is the left soft key that the paged screens show only while a later
                // page exists.
                if (((pressed & 0x10040) != 0 || action == 12) && oldPage < pageCount - 1) {
                    page++;
                }

                if (oldPage != page) {
                    SpriteLoader.playSound(0);
                    // setPage takes a one-based number, and the left soft key 12 is dropped on the
                    // last page.
                    setPage(page + 1);
                    showSoftKeys(3, page == pageCount - 1 ? 0 : 12);
                }
            } else if (group == 3 && (action != 0 || pressed != 0)) {
                // When rightSoftKey is 0 (screens 77 to 80), an action of 0 matches it, so any key
                // press takes the false branch; those screens ignore the flag.
                if (action == rightSoftKey) {
                    handleAction(screen, false);
                } else if ((pressed & 0x1020) != 0 || action == leftSoftKey) {
                    handleAction(screen, true);
                }
            } else if (screen == 4 && (action == 4 || (pressed & 0x1020) != 0)) {
                SpriteLoader.playSound(0);
                int nextMode = 82;
                if (!wasLevelCompleted && levelCompleted[selectedWorld][selectedLevel]) {
                    nextMode = 78;
                }
                setScreen(nextMode);
            }
        } else {
            // Language screens 30 and 31: the list wraps over languageCount entries, and
            // confirming applies and saves the language, then goes to screen 75 on first run or
            // back to options 29.
            int count = languageCount;
            if ((pressed & 0x2004) != 0) {
                SpriteLoader.playSound(0);
                selection = (selection + count - 1) % count;
            } else if ((pressed & 0x4100) != 0) {
                SpriteLoader.playSound(0);
                selection = (selection + 1) % count;
            } else if ((pressed & 0x1020) != 0 || action == 6) {
                setLanguage(selection);
                saveSettings();
                if (screen == 30) {
                    setScreen(75);
                } else {
                    setScreen(29);
                }
            }
        }
        // Menus consume input once per frame. Clearing held keys here stops a held key from
        // repeating. The race branch returns before this point, so held keys persist there.
        heldKeys = 0;
        // Also drops the held soft key, so a soft key acts once per press in menus.
        resetKeys();
    }

    public final synchronized void paint(Graphics graphics) {
        // While the overlay is active it draws the whole canvas alone.
        if (overlay.needsRedraw) {
            overlay.paint(graphics);
            repaintPending = false;
            return;
        }
        GraphicsUtil.setGraphics(graphics);
        if (mode != 0) {
            // A race in progress is drawn first, so menus and messages opened from it appear over
            // it.
            if (showAnimation && animator != null) {
                animator.paint(graphics);
            }
            int fontHeight = GraphicsUtil.getFontHeight();
            int width = getWidth();
            int height = getHeight();
            int centerX = width >> 1;
            int centerY = height >> 1;
            int innerWidth = width - 12;
            byte screen = mode;
            int group = screen / 25;
            // Outside a race the screen gets a filled background, a header frame at the top centre
            // and 4 px stripes every 5 px below y 31.
            if (!inGame) {
                graphics.setClip(0, 0, width, height);
                resources.setPaletteColor(graphics, 34);
                graphics.fillRect(0, 0, width, height);
                resources.drawFrame(graphics, 46, 0, centerX, 6);
                graphics.setClip(6, 31, innerWidth, height - 31 - 4);
                resources.setPaletteColor(graphics, 34);
                for (int y = 31; y < height; y += 5) {
                    graphics.fillRect(6, y, innerWidth, 4);
                }
            }
            // Content margins: 26 px top and 9 px bottom outside a race, 9 px top and 39 px bottom
            // over it.
            int top = 26;
            int bottom = 9;
            if (inGame) {
                top = 9;
                bottom += 30;
            }
            int areaHeight = height - top - bottom;
            int areaCenterY = top + (areaHeight >> 1);
            graphics.setClip(0, top, width, areaHeight);
            if (group == 1) {
                if (screen == 26) {
                    int rowWidth = resources.getFrameWidth(66, 0);
                    int rowHeight = resources.getFrameHeight(66, 0);
                    int rowX = centerX - (rowWidth >> 1);
                    int nameX = rowX + resources.getAnchorX(66, 0);
                    int nameY = resources.getAnchorY(66, 0);
                    int lockX = rowX + resources.getAnchorX(66, 1);
                    int lockY = resources.getAnchorY(66, 1);
                    int length = menuItems.length;
                    // Worlds up to worldProgress show text 65, later ones text 66.
                    int unlocked = worldProgress + 1;
                    int y = top + 5;
                    resources.setPaletteColor(graphics, 3);
                    drawBox(graphics, rowX, y - 2, rowWidth, 9);
                    drawTextAt(44, rowX + 2, y, Graphics.TOP | Graphics.LEFT);
                    y += 10;
                    for (int i = 0; i != length; i++) {
                        resources.drawFrame(graphics, 66, 0, rowX, y);
                        if (i == selection) {
                            resources.drawFrame(graphics, 66, 1, rowX, y);
                        }
                        drawTextAt(menuItems[i], nameX, y + nameY, Graphics.TOP | Graphics.LEFT);
                        drawTextAt(i < unlocked ? 65 : 66, lockX, y + lockY, Graphics.TOP | Graphics.LEFT);
                        y += rowHeight + 5;
                    }
                } else if (screen == 28) {
                    int arrowCenter = width >> 1;
                    // Arrows sit a quarter of the half width in from each edge, e.g. width 176
                    // gives a half width of 88, an offset of 66 and arrows at 22 and 154.
                    int arrowOffset = arrowCenter - (arrowCenter >> 2);
                    int iconX = width - 26;
                    int car = getSelectedCarIndex();
                    int barWidth = width - 20;
                    graphics.setColor(0);
                    graphics.fillRect(10, 29, barWidth, 10);
                    drawTextAt(81, width >> 1, 31, Graphics.HCENTER | Graphics.TOP);
                    int nameWidth = width - 20;
                    int nameX = width - nameWidth >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(nameX, 48, nameWidth, 9);
                    drawTextAt(carNameIds[car], width >> 1, 50, Graphics.HCENTER | Graphics.TOP);
                    resources.drawFrame(graphics, 69, 0, arrowCenter - arrowOffset, 50);
                    resources.drawFrame(graphics, 69, 1, arrowCenter + arrowOffset, 50);
                    graphics.setColor(0);
                    graphics.fillRect(10, 59, 72, 33);
                    byte lastGear = (byte) (carGearCounts[car] - 1);
                    // The top-gear limit shifted right by 17, e.g. 16777216 shows as 128.
                    appendNumber(carGearLimits[car][lastGear] >> 17, false, numberText);
                    drawTextAt(82, 13, 61, Graphics.TOP | Graphics.LEFT);
                    drawTextBlock(numberText, 79, 61, Graphics.TOP | Graphics.RIGHT);
                    // Power as a percentage of the range: with minPower 900 and max 2000,
                    // powerScale is 1/1100 in 16.16 and a car with 1450 gives 550/1100 = 0.5,
                    // times 100 = 50.
                    appendNumber(mul(mul(carPower[car] - minPower, powerScale), statPercent) >> 16, false, numberText);
                    drawTextAt(83, 13, 69, Graphics.TOP | Graphics.LEFT);
                    drawTextBlock(numberText, 79, 69, Graphics.TOP | Graphics.RIGHT);
                    appendNumber(mul(mul(carGearSpeeds[car][0] - minGearSpeed, gearSpeedScale), statPercent) >> 16, false,
                            numberText);
                    drawTextAt(84, 13, 77, Graphics.TOP | Graphics.LEFT);
                    drawTextBlock(numberText, 79, 77, Graphics.TOP | Graphics.RIGHT);
                    resources.drawFrame(graphics, carIconIds[car], 0, iconX, 80);
                } else if (screen != 30 && screen != 31) {
                    int textX = resources.getAnchorX(68, 0);
                    int textY = resources.getAnchorY(68, 0);
                    int valueX = resources.getAnchorX(67, 0);
                    int valueY = resources.getAnchorY(67, 0);
                    int length = menuItems.length;
                    // When the list is the carNameIds array itself, its last entry is not drawn.
                    if (menuItems == carNameIds) {
                        length--;
                    }
                    int rowHeight = resources.getFrameHeight(68, 0) - 1;
                    int panelHeight = length * rowHeight + 1;
                    if (screen == 27) {
                        // Screen 27 takes two rows per level, the name and then the done or not
                        // done text.
                        panelHeight <<= 1;
                    }
                    drawPanel(graphics, 90, panelHeight, centerX, areaCenterY);
                    int x = panelX;
                    int y = panelY;
                    for (int i = 0; i != length; i++) {
                        short item = menuItems[i];
                        int valueText = -1;
                        // Items 22, 23 and 24 show an on/off value (text 25 or 26) and use the
                        // wider highlight frame 1.
                        if (item == 22) {
                            valueText = SpriteLoader.isSoundEnabled() ? 25 : 26;
                        } else if (item == 23) {
                            valueText = vibrationEnabled ? 25 : 26;
                        } else if (item == 24) {
                            valueText = effectsEnabled ? 25 : 26;
                        }
                        if (i == selection) {
                            resources.drawFrame(graphics, 68, valueText == -1 ? 0 : 1, x, y);
                        }
                        drawTextAt(item, x + textX, y + textY, Graphics.TOP | Graphics.LEFT);
                        if (valueText != -1) {
                            resources.drawFrame(graphics, 67, 0, x, y);
                            drawTextAt(valueText, x + valueX, y + valueY, Graphics.TOP | Graphics.RIGHT);
                        }
                        y += rowHeight;
                        if (screen == 27) {
                            // Text 71 for a done level, 61 otherwise, right-aligned on the level's
                            // second row.
                            drawTextAt(levelCompleted[selectedWorld][i] ? 71 : 61, x + 90 - textX, y + textY,
                                    Graphics.TOP | Graphics.RIGHT);
                            y += rowHeight;
                        }
                    }
                } else {
                    // language selection
                    int langTop = 26;
                    int langBottom = 9;
                    if (inGame) {
                        langTop = 9;
                        langBottom += 30;
                    }
                    int langCenterY = langTop + (getHeight() - langTop - langBottom >> 1);
                    int textX = resources.getAnchorX(68, 0);
                    int textY = resources.getAnchorY(68, 0);
                    int count = languageCount;
                    int rowHeight = resources.getFrameHeight(68, 0) - 1;
                    drawPanel(graphics, 90, count * rowHeight + 1, getWidth() >> 1, langCenterY);
                    int x = panelX;
                    int y = panelY;
                    for (int i = 0; i != count; i++) {
                        // Language names come from each language's own table at entry 0.
                        TextBuffer name = GraphicsUtil.getText(i, 0, null);
                        if (i == selection) {
                            resources.drawFrame(graphics, 68, 0, x, y);
                        }
                        drawTextBlock(name, x + textX, y + textY, Graphics.TOP | Graphics.LEFT);
                        y += rowHeight;
                    }
                }
            } else if (group == 2) {
                // Eight rows of font height plus 2, plus 6 px: seven text lines and the footer
                // row.
                int boxHeight = 8 * (fontHeight + 2) + 2 + 4;
                drawPanel(graphics, 100, boxHeight, centerX, areaCenterY);
                int textX = panelX + 5;
                int textY = panelY + 2;
                int firstLine = page * 7;
                int lines = Math.min(lineBreaks[0] - firstLine, 7);
                GraphicsUtil.drawLines(wrappedText, lineBreaks, firstLine + 1, lines, textX, textY,
                        Graphics.TOP | Graphics.LEFT);
                int rightArrowX = panelX + 100 - 5;
                int footerY = panelY + boxHeight - 2 - fontHeight;
                int arrowWidth = resources.getFrameWidth(69, 0);
                // The footer is laid out from the right: right arrow, then the page text 4 px
                // before the arrow's width, then the left arrow and the label right-aligned
                // against it.
                int pageX = rightArrowX - arrowWidth - 4 - GraphicsUtil.getTextWidth(pageText);
                int leftArrowX = pageX - 2 - arrowWidth;
                int labelX = leftArrowX - 2;
                TextBuffer label = GraphicsUtil.getText(52, null);
                drawTextAt(52, labelX - GraphicsUtil.getTextWidth(label), footerY, Graphics.TOP | Graphics.LEFT);
                // Each arrow is drawn only when a page exists in its direction.
                if (page != 0) {
                    resources.drawFrame(graphics, 69, 0, leftArrowX, footerY);
                }
                drawTextBlock(pageText, pageX, footerY, Graphics.TOP | Graphics.LEFT);
                if (page < pageCount - 1) {
                    resources.drawFrame(graphics, 69, 1, rightArrowX, footerY);
                }
            } else if (group == 3) {
                // The panel fits all wrapped lines, and the text is centred on the canvas.
                drawPanel(graphics, 95, lineBreaks[0] * (fontHeight + 2) - 2 + 4, centerX, areaCenterY);
                drawWrappedText(centerX, panelY + 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                // Splash screens 1 and 2 clear to black, draw frame 45 or 47 centred and return
                // without soft keys.
                if (screen == 1) {
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    resources.drawFrame(graphics, 45, 0, centerX, centerY);
                    repaintPending = false;
                    return;
                }
                if (screen == 2) {
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    resources.drawFrame(graphics, 47, 0, centerX, centerY);
                    repaintPending = false;
                    return;
                }
                if (screen == 3) {
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    drawWrappedText(centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (screen == 4) {
                    short levelType = getLevelType((byte) selectedWorld, (byte) selectedLevel);
                    int length = raceTimes.length;
                    drawPanel(graphics, 90, length * (fontHeight + 2) - 2 + 8, centerX, areaCenterY);
                    int x = panelX;
                    int y = panelY;
                    y += 2;
                    // Level type 1 shows just a win or lose text; other types list every time with
                    // the player's row highlighted and the animator's result text above the panel.
                    if (levelType == 1) {
                        if (raceWon) {
                            drawTextAt(34, x + 5, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawTextAt(35, x + 5, y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawTextBlock(animator.getResultText(), x + 90, y - 10, Graphics.TOP | Graphics.RIGHT);
                        for (int i = 0; i != length; i++) {
                            if (i == playerPosition) {
                                resources.drawFrame(graphics, 68, 0, x, y);
                            }
                            drawTextBlock(resultLabels[i], x + 5, y, Graphics.TOP | Graphics.LEFT);
                            drawTextBlock(resultTimes[i], x + 90 - 14, y, Graphics.TOP | Graphics.RIGHT);
                            y += fontHeight + 2;
                        }
                    }
                }
            }
            // The soft key strip is the bottom 9 px, with the left key drawn from x 0 and the
            // right key from the right edge.
            graphics.setClip(0, height - 9, width, 9);
            drawSoftKey(graphics, leftSoftKey, 70, 0, height, Graphics.TOP | Graphics.LEFT, false);
            drawSoftKey(graphics, rightSoftKey, 71, width, height, Graphics.TOP | Graphics.RIGHT, false);
        } else {
            animator.paint(graphics);
        }
        repaintPending = false;
    }

    public final synchronized void keyPressed(int key) {
        // While the overlay is active, keys become its own bits: soft key codes -1 to -7 and
        // number keys 2, 4, 5, 6 and 8 each set one bit, and other keys set none.
        if (overlay.needsRedraw) {
            ClearLayer layer = overlay;

            if (layer.needsRedraw) {
                byte keys = layer.pressedKeys;
                int keyBit;
                if (key == -1) {
                    keyBit = 8;
                } else if (key == -2) {
                    keyBit = 16;
                } else if (key == -3) {
                    keyBit = 32;
                } else if (key == -4) {
                    keyBit = 64;
                } else if (key == -5) {
                    keyBit = 4;
                } else if (key == -6) {
                    keyBit = 1;
                } else if (key == -7) {
                    keyBit = 2;
                } else {
                    byte mappedKey = key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9
                            ? (byte) (key - Canvas.KEY_NUM0) : (byte) -1;

                    if (mappedKey != -1) {
                        if (mappedKey == 5) {
                            keyBit = 4;
                        } else if (mappedKey == 2) {
                            keyBit = 8;
                        } else if (mappedKey == 8) {
                            keyBit = 16;
                        } else if (mappedKey == 4) {
                            keyBit = 32;
                        } else if (mappedKey == 6) {
                            keyBit = 64;
                        } else {
                            keyBit = 0;
                        }
                    } else {
                        keyBit = 0;
                    }
                }

                layer.pressedKeys = (byte) (keys | keyBit);
            }
            return;
        }
        int mapped = mapKeyCode(key);

        // Unmapped keys are ignored and presses beyond eight queued events are dropped.
        if (mapped != -1 && keyQueueLength < keyQueue.length) {
            keyQueue[keyQueueLength++] = mapped;
        }
    }

    public final synchronized void keyReleased(int key) {
        // Releases are queued even while the overlay holds input, so held bits are cleared when it
        // closes.
        int mapped = mapKeyCode(key);

        if (mapped != -1 && keyQueueLength < keyQueue.length) {
            keyQueue[keyQueueLength++] = -mapped;
        }
    }

    /**
     * Turns a key code into one bit: -6, -7 and -8 become the soft key bits 131072, 262144 and
     * 524288, number keys, star and pound get their own bits, and other keys fall back to the game
     * action.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                // getGameAction is asked only for codes not matched above, so a number key keeps
                // its number bit rather than its game action.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 8192;
                    case Canvas.LEFT:
                        return 32768;
                    case Canvas.RIGHT:
                        return 65536;
                    case Canvas.DOWN:
                        return 16384;
                    case Canvas.FIRE:
                        return 4096;
                    default:
                        return -1;
                }
        }
    }

    public static void clearKeyFlags(int flags) {
        // Clears the given bits from the held keys, e.g. 524288 drops the third soft key.
        heldKeys &= ~flags;
    }

    private static void resetKeys() {
        // Used after every menu frame and on pause and resume, so a soft key does not carry over.
        pressedSoftKey = 0;
        clearKeyFlags(524288);
    }

    /**
     * The right key comes first. The values are command ids that drawSoftKey turns into labels, and
     * the same ids come back as the action in processFrame.
     */
    public final void showSoftKeys(int rightSoftKey, int leftSoftKey) {
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
    }

    private static void initTables() {
        // 255 entries leave 254 line slots after the count in element 0.
        lineBreaks = new short[255];
        lineBreaks[0] = 0;
        lineTables = new short[10][5];
        for (int i = 0; i < 10; i++) {
            lineTables[i][0] = 0;
        }
    }

    private int buildText(int textId, int wrapWidth) {
        // Ids of 0 or below build nothing and keep the previous lines.
        if (textId <= 0) {
            return 0;
        }

        wrappedText = getText(textId);

        // text 17 gets the application version filled into its placeholder
        if (textId == 17) {
            String version = app.getAppProperty("MIDlet-Version");
            TextBuffer template = wrappedText;
            TextBuffer[] args = {new TextBuffer(version)};

            // 0 = two bytes per character, otherwise one byte
            byte encoding = (byte) (template.mode & 0x7F);

            TextBuffer result = new TextBuffer();
            result.mode = encoding;
            result.offset = 0;

            // Each placeholder is two characters replaced by its argument, so the output grows by
            // the argument length less 2, e.g. a 3-character argument for one placeholder adds 1.
            int extraLength = 0;
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    extraLength += args[i].length - 2;
                    byte argEncoding = (byte) (args[i].mode & 0x7F);
                    // The output stays in the template's encoding unless an argument uses another
                    // one that is not the one-byte 1, in which case it switches to two bytes per
                    // character.
                    if (argEncoding != result.mode && argEncoding != 1) {
                        result.mode = 0;
                    }
                }
            }
            int outShift = result.mode == 0 ? 1 : 0;
            if (extraLength < 0) {
                extraLength = 0;
            }
            // The buffer is sized in bytes: characters shifted by 1 for two-byte text.
            result.data = new byte[(extraLength + template.length) << outShift];

            int writeIndex = 0;
            int fromIndex = 0;
            int inShift = encoding == 0 ? 1 : 0;

            for (int i = 0; i < template.length; i++) {
                int pos = (template.offset + i) << inShift;
                short ch;
                if (encoding == 0) {
                    ch = (short) ((template.data[pos] & 0xff) << 8 | template.data[pos + 1] & 0xff);
                } else {
                    ch = (short) (template.data[pos] & 0xff);
                }
                // 92 is the backslash: the text since the last copy point is copied, then the
                // character after it decides what follows.
                if (ch == 92) {
                    short chunkLength = (short) (i - fromIndex);
                    // The buffer grows when a copy would pass its end, keeping what has been
                    // written.
                    if (writeIndex + (chunkLength << outShift) > result.data.length) {
                        byte[] newData = new byte[writeIndex + (chunkLength << outShift)];
                        System.arraycopy(result.data, 0, newData, 0, writeIndex);
                        result.data = newData;
                    }

                    writeIndex += TextBuffer.copyConverted(template.data, template.offset + (fromIndex << inShift),
                            result.data, writeIndex, chunkLength, encoding, result.mode);
                    // fromIndex points at the backslash, so an unknown escape is later copied as
                    // is, backslash included.
                    fromIndex = i++;
                    if (i < template.length) {
                        int nextPos = pos + (1 << inShift);
                        short next;
                        if (encoding == 0) {
                            next = (short) ((template.data[nextPos] & 0xff) << 8 | template.data[nextPos + 1] & 0xff);
                        } else {
                            next = (short) (template.data[nextPos] & 0xff);
                        }

                        // For a double backslash the copy point moves to the second one, which is
                        // copied as a literal with the next chunk.
                        if (next == 92) {
                            fromIndex = i;
                        } else if (next >= 48 && next <= 90) {
                            // e.g. the character 0 (48) picks args[0], the version string; the
                            // copy point moves past the digit.
                            int argIndex = next - 48;
                            if (writeIndex + (args[argIndex].length << outShift) > result.data.length) {
                                byte[] newData = new byte[writeIndex + (args[argIndex].length << outShift)];
                                System.arraycopy(result.data, 0, newData, 0, writeIndex);
                                result.data = newData;
                            }

                            writeIndex += TextBuffer.copyConverted(args[argIndex].data, args[argIndex].offset, result.data,
                                    writeIndex, args[argIndex].length, (byte) (args[argIndex].mode & 0x7F),
                                    result.mode);
                            fromIndex = i + 1;
                        }
                    }
                }
            }

            // Copies the tail after the last placeholder, e.g. "v\0" with "1.0" gives "v" then
            // "1.0" and an empty tail, 4 characters in all.
            short restLength = (short) (template.length - fromIndex);
            if (writeIndex + (restLength << outShift) > result.data.length) {
                byte[] newData = new byte[writeIndex + (restLength << outShift)];
                System.arraycopy(result.data, 0, newData, 0, writeIndex);
                result.data = newData;
            }

            int total = writeIndex + TextBuffer.copyConverted(template.data, template.offset + (fromIndex << inShift),
                    result.data, writeIndex, restLength, encoding, result.mode);
            // The buffer is trimmed to the bytes written, and length is set back in characters.
            if (total < result.data.length) {
                byte[] trimmed = new byte[total];
                System.arraycopy(result.data, 0, trimmed, 0, total);
                result.data = trimmed;
            }

            result.length = (short) (total >> outShift);
            wrappedText = result;
        }

        // Wraps at the given width with 124, the code of the '|' that screens 78 and 79 put
        // between their parts, and returns the line count.
        GraphicsUtil.wrapText(wrappedText, lineBreaks, wrapWidth, (short) 124);
        return lineBreaks[0];
    }

    private static int setWrappedText(TextBuffer text) {
        // A null text returns 0 and keeps the previous wrapped text.
        if (text == null) {
            return 0;
        }
        wrappedText = text;
        GraphicsUtil.wrapText(text, lineBreaks, 85, (short) 124);
        return lineBreaks[0];
    }

    private static void drawWrappedText(int x, int y, int anchor) {
        // Draws every wrapped line from the first slot; buildText or setWrappedText must have
        // filled the shared tables first.
        GraphicsUtil.drawLines(wrappedText, lineBreaks, 1, lineBreaks[0], x, y, anchor);
    }

    /**
     * Negative ids draw nothing, which drawSoftKey relies on for unknown commands.
     */
    public static void drawTextAt(int textId, int x, int y, int anchor) {
        if (textId >= 0) {
            drawTextBlock(getText(textId), x, y, anchor);
        }
    }

    public static void drawTextBlock(TextBuffer text, int x, int y, int anchor) {
        if (text != null) {
            // VCENTER becomes an upward shift of half a character height before drawing.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= GraphicsUtil.getCharHeight() >> 1;
            }
            GraphicsUtil.drawText(text, x, y, anchor);
        }
    }

    private static void setLanguage(int index) {
        // Stores the index and reloads text banks 1 and 2 in that language.
        languageIndex = index;
        GraphicsUtil.setLanguage(index);
        GraphicsUtil.loadTextBank(1);
        GraphicsUtil.loadTextBank(2);
    }

    static byte[] readResource(String path) {
        byte[] result = null;
        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            if (is != null) {
                int bytesRead = is.read(readBuffer);
                int offset = 0;
                int maxLength = readBuffer.length;
                // Reads until the stream ends or the buffer is full; a read of zero length then
                // returns 0 and stops, so longer resources are cut at 10000 bytes.
                while (bytesRead > 0) {
                    offset += bytesRead;
                    maxLength -= bytesRead;
                    bytesRead = is.read(readBuffer, offset, maxLength);
                }
                is.close();
                result = new byte[offset];
                // Returns a fresh copy of the bytes read; a missing resource or an IOException
                // gives null.
                System.arraycopy(readBuffer, 0, result, 0, offset);
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Writes the decimal digits into str from index 0 and sets str's length only when it is
     * mutable.
     */
    public final void appendNumber(int value, boolean padded, TextBuffer str) {
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            str.setCharAt(0, '0');
            length = 1;
        } else {
            boolean started = false;
            // Divisors go from 10^9 down to 1 and leading zeros are skipped, e.g. 305 writes 3,
            // then 0, then 5; a minus sign goes before the first digit of a negative value.
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit = value / divisor;
                if (digit != 0 || started) {
                    if (negative && !started) {
                        str.setCharAt(0, '-');
                        length++;
                    }
                    started = true;
                    str.setCharAt(length, (char) (digit + '0'));
                    length++;
                }
                value -= digit * divisor;
            }
        }

        if (str.isMutable()) {
            str.length = (short) length;
        }
    }

    public static TextBuffer getText(int id) {
        // Ids 0 and 1 read the active language's own table, others the loaded text banks.
        if (id <= 1) {
            // ids 0 and 1 come from the active language table
            return GraphicsUtil.getText(GraphicsUtil.getLanguage(), id, null);
        }
        return GraphicsUtil.getText(id, null);
    }

    /**
     * Leading zeros for a time field: seconds pad to two digits and milliseconds to three, e.g. 5
     * seconds gives "0" and 7 ms gives "00".
     */
    private static String pad(int number, boolean seconds) {
        String result;
        if (number < 10) {
            if (seconds) {
                result = "0";
            } else {
                result = "00";
            }
        } else if (number < 100 && !seconds) {
            result = "0";
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Divides the time by 64 and reads it as milliseconds, e.g. 4160000 gives 65000, shown as
     * 1:05.000.
     */
    public final TextBuffer formatTime(long time, boolean padded) {
        long scaled = time >> 6;
        int totalSeconds = (int) (scaled / 1000L);
        int millis = (int) scaled - totalSeconds * 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        String secondsPad = pad(seconds, true);
        String millisPad = pad(millis, false);
        String text = new StringBuffer().append(Integer.toString(minutes)).append(":").append(secondsPad)
                .append(Integer.toString(seconds)).append(".").append(millisPad).append(Integer.toString(millis))
                .toString();
        return new TextBuffer(text);
    }

    /**
     * Command 0 draws nothing. Commands 1 to 12 are soft key command ids mapped to text ids, and
     * any other value draws only the background.
     */
    public final void drawSoftKey(Graphics g, int command, int frame, int x, int y, int anchor, boolean noBackground) {
        // Command 0 draws nothing, not even the background frame.
        if (command != 0) {
            int textId;
            switch (command) {
                case 0:
                    textId = -1;
                    break;
                case 1:
                    textId = 3;
                    break;
                case 2:
                    textId = 4;
                    break;
                case 3:
                    textId = 5;
                    break;
                case 4:
                    textId = 9;
                    break;
                case 5:
                    textId = 63;
                    break;
                case 6:
                    textId = 10;
                    break;
                case 7:
                    textId = 11;
                    break;
                case 8:
                    textId = 62;
                    break;
                case 9:
                    textId = 12;
                    break;
                case 10:
                    textId = 13;
                    break;
                case 11:
                    textId = 69;
                    break;
                case 12:
                    textId = 68;
                    break;
                default:
                    textId = -1;
                    break;
            }

            if (!noBackground) {
                resources.drawFrame(g, frame, 0, x, y);
            }

            // Text goes at the frame's anchor point 0 offset from the given corner; the
            // unknown-command id -1 draws no text.
            drawTextAt(textId, x + resources.getAnchorX(frame, 0), y + resources.getAnchorY(frame, 0), anchor);
        }
    }

    /**
     * Draws a loading screen: text 20 between two 2 px bars whose left part (colour 8) grows with
     * progress from 0 to 100 over the rest (colour 14).
     */
    public final void drawLoading(Graphics g, int progress) {
        int width = getWidth();
        int height = getHeight();
        int areaHeight = 8 + GraphicsUtil.getFontHeight();
        // The bars sit just above and below a block of font height plus 8 centred on the screen,
        // e.g. height 208 and font height 10 give bars at 93 and 113.
        int topBarY = (height - areaHeight >> 1) - 2;
        int bottomBarY = height + areaHeight >> 1;
        int textY = topBarY + 2 + 4;
        // e.g. progress 50 on a 176 px screen fills 88 px.
        int progWidth = progress * width / 100;

        g.setColor(0);
        g.fillRect(0, 0, width, height);

        drawTextAt(20, width >> 1, textY, Graphics.HCENTER | Graphics.TOP);

        resources.setPaletteColor(g, 8);
        g.fillRect(0, topBarY, progWidth, 2);
        g.fillRect(0, bottomBarY, progWidth, 2);
        resources.setPaletteColor(g, 14);
        g.fillRect(progWidth, topBarY, width - progWidth, 2);
        g.fillRect(progWidth, bottomBarY, width - progWidth, 2);
    }

    /**
     * Resource 73 holds a count byte then one pair of bytes per slot: an index into
     * SlotConstants.slotIndices and the value. An IOException keeps the slots read so far.
     */
    private void loadSlots() {
        try {
            InputStream fin = resources.openResource(73);
            DataInputStream dis = new DataInputStream(fin);

            slotCount = dis.readByte();
            slotIds = new short[slotCount];
            slotValues = new short[slotCount];

            for (int i = 0; i < slotCount; i++) {
                slotIds[i] = (short) SlotConstants.slotIndices[dis.readByte()];
                slotValues[i] = dis.readByte();
            }
            dis.close();
        } catch (IOException ignore) {
        }
    }

    public static void gcPause() {
        // Collects garbage and then sleeps 20 ms; an interrupted sleep is ignored.
        System.gc();

        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }
    }

    /**
     * The car resource is opened twice: once to size the arrays, then again from the start,
     * re-reading the count. Every id byte indexes CodeTable.codeTable. Any exception leaves the
     * remaining cars at zero.
     */
    private void loadCars() {
        try {
            InputStream countStream = resources.openResource(1);
            DataInputStream countData = new DataInputStream(countStream);
            byte carCount = countData.readByte();
            countData.close();
            System.gc();
            carNameIds = new short[carCount];
            carPower = new int[carCount];
            carGrip = new int[carCount];
            carBraking = new int[carCount];
            carWeight = new int[carCount];
            carGearCounts = new byte[carCount];
            carGearSpeeds = new int[carCount][];
            carGearStarts = new int[carCount][];
            carGearLimits = new int[carCount][];
            carFlags = new int[carCount];
            carIconIds = new int[carCount];
            carImageIds = new int[carCount];
            carModelIds = new int[carCount];
            carLengths = new int[carCount];
            carPartIds = new int[carCount][];
            carFrameIds = new int[carCount];
            carExtraFrameIds = new int[carCount];
            carWidths = new int[carCount];
            carSecondaryIds = new int[carCount];
            InputStream stream = resources.openResource(1);
            DataInputStream data = new DataInputStream(stream);
            byte count = data.readByte();
            for (int i = 0; i < count; i++) {
                byte nameIndex = data.readByte();
                // The second byte of each car record is read and discarded.
                data.readByte();
                carNameIds[i] = CodeTable.codeTable[nameIndex];
                carWidths[i] = data.readInt();
                carLengths[i] = data.readInt();
                carModelIds[i] = CodeTable.codeTable[data.readByte()];
                carSecondaryIds[i] = CodeTable.codeTable[data.readByte()];
                carIconIds[i] = CodeTable.codeTable[data.readByte()];
                carImageIds[i] = CodeTable.codeTable[data.readByte()];
                carPartIds[i] = new int[5];
                for (int j = 0; j < 5; j++) {
                    carPartIds[i][j] = CodeTable.codeTable[data.readByte()];
                }
                carFrameIds[i] = CodeTable.codeTable[data.readByte()];
                carExtraFrameIds[i] = CodeTable.codeTable[data.readByte()];
                carFlags[i] = data.readInt();
                carPower[i] = data.readInt();
                carGrip[i] = data.readInt();
                carBraking[i] = data.readInt();
                carWeight[i] = data.readInt();
                byte gears = data.readByte();
                carGearCounts[i] = gears;
                int[] speeds = new int[gears];
                carGearSpeeds[i] = speeds;
                int[] starts = new int[gears];
                carGearStarts[i] = starts;
                int[] limits = new int[gears];
                carGearLimits[i] = limits;
                for (int j = 0; j < carGearCounts[i]; j++) {
                    // Speeds and limits are multiplied by statMultiplier (30) as they are read.
                    speeds[j] = data.readInt() * statMultiplier;
                    limits[j] = data.readInt() * statMultiplier;
                    if (j == 0) {
                        starts[j] = 0;
                    } else {
                        // The first gear starts at 0 and each later gear at about 0.83 of the
                        // previous gear's limit, e.g. a limit of 1000 gives mul(1000, 54591) =
                        // 832.
                        starts[j] = mul(limits[j - 1], 54591);
                    }
                }
            }
            data.close();
        } catch (Exception e) {
        }
    }

    /**
     * Only cars with flag bit 1 count, the same cars the car select screen offers.
     */
    private void computeStatRanges() {
        int length = carNameIds.length;
        int maxSpeed = 0;
        int maxPower = 0;
        minGearSpeed = Integer.MAX_VALUE;
        minPower = Integer.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            if ((carFlags[i] & 1) != 0) {
                maxSpeed = Math.max(maxSpeed, carGearSpeeds[i][0]);
                minGearSpeed = Math.min(minGearSpeed, carGearSpeeds[i][0]);
                maxPower = Math.max(maxPower, carPower[i]);
                minPower = Math.min(minPower, carPower[i]);
            }
        }
        // Mins are cut to about 90 percent (mul by 58982), e.g. 1000 becomes 899, so the weakest
        // car still shows a small non-zero bar.
        minGearSpeed = mul(minGearSpeed, 58982);
        minPower = mul(minPower, 58982);
        // div(65536, range) is 1 over the range in 16.16, so mul of a value above the minimum by
        // it gives its fraction of the range.
        gearSpeedScale = div(65536, maxSpeed - minGearSpeed);
        powerScale = div(65536, maxPower - minPower);
    }

    final void loadImages(int groups) {
        SpriteLoader loader = resources;
        for (int i = 0; imageResourceFlags[i << 1] != -1; i++) {
            if ((imageResourceFlags[(i << 1) + 1] & groups) != 0) {
                // Each matching image is retried every 16 ms, with a collection between tries,
                // until acquired, so this blocks until the whole group is loaded.
                while (!loader.acquireImage(loader, imageResourceFlags[i << 1])) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        System.gc();
        try {
            Thread.sleep(16L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Releases the image of each pair whose mask shares a bit with groups, then collects garbage
     * and sleeps 16 ms.
     */
    final void releaseImages(int groups) {
        SpriteLoader loader = resources;
        for (int i = 0; imageResourceFlags[i << 1] != -1; i++) {
            if ((imageResourceFlags[(i << 1) + 1] & groups) != 0) {
                loader.releaseImage(imageResourceFlags[i << 1]);
            }
        }
        System.gc();
        try {
            Thread.sleep(16L);
        } catch (InterruptedException e) {
        }
    }

    private int countSelectableCars() {
        int count = 0;
        for (int i = 0; i < carFlags.length; i++) {
            if ((carFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    public final byte getSelectedCarGearCount() {
        return carGearCounts[selectedCar];
    }

    public final int getSelectedCar() {
        return selectedCar;
    }

    /**
     * Resource 49 is opened twice: once for the world count to size the tables, then from the
     * start with the count read again and skipped.
     */
    private void loadWorlds() {
        try {
            InputStream countStream = resources.openResource(49);
            DataInputStream countData = new DataInputStream(countStream);
            worldCount = countData.readByte();
            countData.close();
            System.gc();
            worldNameIds = new short[worldCount];
            worldLevelCounts = new short[worldCount];
            levelTypes = new short[worldCount][];
            levelWorldIndices = new short[worldCount][];
            levelNameIds = new short[worldCount][];
            levelConfigIds = new short[worldCount][];
            InputStream stream = resources.openResource(49);
            DataInputStream data = new DataInputStream(stream);
            data.readByte();
            for (int world = 0; world < worldCount; world++) {
                worldNameIds[world] = (short) ConfigIdTable.textIds[data.readByte()];
                byte levels = data.readByte();
                worldLevelCounts[world] = levels;
                levelTypes[world] = new short[levels];
                levelWorldIndices[world] = new short[levels];
                levelNameIds[world] = new short[levels];
                levelConfigIds[world] = new short[levels];
                for (int level = 0; level < levels; level++) {
                    // Per level: type int, world index byte, and name and config indices into
                    // ConfigIdTable; type, name and config values are narrowed through byte, so
                    // they keep only -128 to 127.
                    levelTypes[world][level] = (byte) data.readInt();
                    levelWorldIndices[world][level] = data.readByte();
                    levelNameIds[world][level] = (byte) ConfigIdTable.textIds[data.readByte()];
                    levelConfigIds[world][level] = (byte) ConfigIdTable.indexSequence[data.readByte()];
                }
            }
            data.close();
        } catch (Exception e) {
        }
    }

    public final short getLevelType(byte world, byte level) {
        return levelTypes[world][level];
    }

    /**
     * Level type 2 maps to text 39, 0 to 38, 1 to 40; other types give -1, which draws nothing.
     */
    private int getLevelTypeTextId(byte world, byte level) {
        if (levelTypes[world][level] == 2) {
            return 39;
        }
        if (levelTypes[world][level] == 0) {
            return 38;
        }
        if (levelTypes[world][level] == 1) {
            return 40;
        }
        return -1;
    }

    public final int getCarPower() {
        return selectedPower;
    }

    public final int getCarGrip() {
        return selectedGrip;
    }

    public final int getCarBraking() {
        return selectedBraking;
    }

    public final int getCarWeight() {
        return selectedWeight;
    }

    public final int[] getGearSpeeds() {
        return selectedGearSpeeds;
    }

    public final int[] getGearStarts() {
        return selectedGearStarts;
    }

    public final int[] getGearLimits() {
        return selectedGearLimits;
    }

    public final void setScreen(int screen) {
        // Prepares the screen id: rebuilds its items, texts and soft keys, and runs side effects
        // such as saving progress for 25 or applying results for 4, before mode changes at the
        // end.
        showAnimation = true;
        if (animator != null) {
            animator.onScreenChange();
        }
        int group = screen / 25;
        // Leaving the race keeps its soft keys so returning to screen 0 can restore them.
        if (mode == 0) {
            savedRightSoftKey = rightSoftKey;
            savedLeftSoftKey = leftSoftKey;
        }
        if (screen == 0) {
            if (inGame) {
                showSoftKeys(savedRightSoftKey, savedLeftSoftKey);
            }
            // Entering screen 0 resumes the animator, both when continuing a race and after a new
            // one starts.
            animator.resume();
        } else if (group == 1) {
            boolean wasInGame = inGame;
            boolean showProducts = productsAvailable && !wasInGame;
            short title = 0;
            short[] items = null;
            int rightKey = 3;
            if (screen == 25) {
                // Opening the main menu saves progress each time.
                saveGameData();
                selection = savedSelection;
                savedSelection = 0;
                // Five items plus one in a race plus one for products outside a race, e.g. outside
                // a race with products: 43, 14, 18, 16, 19, 11; in a race: 6, 14, 18, 16, 7, 8.
                int count = 5;
                if (wasInGame) {
                    count++;
                    title = 15;
                } else {
                    title = 67;
                }
                if (showProducts) {
                    count++;
                }
                items = new short[count];
                int pos = 0;
                if (wasInGame) {
                    items[0] = 6;
                } else {
                    items[0] = 43;
                }
                pos++;
                items[1] = 14;
                pos++;
                items[2] = 18;
                pos++;
                items[3] = 16;
                if (showProducts) {
                    pos++;
                    items[4] = 19;
                }
                if (!wasInGame) {
                    pos++;
                    items[pos] = 11;
                    // Outside a race the right key is exit (7); in a race it is back (3), which
                    // returns to the race.
                    rightKey = 7;
                } else {
                    pos++;
                    items[pos] = 7;
                    pos++;
                    items[pos] = 8;
                    rightKey = 3;
                }
            } else {
                // Leaving the main menu for a submenu keeps its row in savedSelection.
                if (mode == 25) {
                    savedSelection = selection;
                }
                selection = 0;
                if (screen == 26) {
                    title = 44;
                    items = worldNameIds;
                    selection = selectedWorld;
                } else if (screen == 27) {
                    title = worldNameIds[selectedWorld];
                    // items is the levelNameIds row itself, so this loop overwrites that row in
                    // place with level type text ids.
                    items = levelNameIds[selectedWorld];
                    for (byte level = 0; level < items.length; level++) {
                        items[level] = (short) getLevelTypeTextId((byte) selectedWorld, level);
                    }
                } else if (screen == 28) {
                    // The car cursor starts at the first selectable car, whose image is acquired
                    // now.
                    carCursor = 0;
                    resources.acquireImage(resources, carImageIds[getSelectedCarIndex()]);
                } else if (screen == 29) {
                    title = 14;
                    // Options: sound, vibration, effects, language, reset (37) outside a race
                    // only, and back (5).
                    int count = 5;
                    if (!wasInGame) {
                        count++;
                    }
                    items = new short[count];
                    int pos = 0;
                    items[0] = 22;
                    pos++;
                    items[1] = 23;
                    pos++;
                    items[2] = 24;
                    pos++;
                    items[3] = 1;
                    if (!wasInGame) {
                        pos++;
                        items[4] = 37;
                    }
                    pos++;
                    items[pos] = 5;
                } else if (screen == 30 || screen == 31) {
                    title = 1;
                    if (screen == 30) {
                        // The first-run language screen 30 has no back key; 31 from options has
                        // one.
                        rightKey = 0;
                    } else {
                        rightKey = 3;
                    }
                }
            }
            titleTextId = title;
            // Menus use command 6 on the left and rightKey on the right.
            menuItems = items;
            showSoftKeys(rightKey, 6);
        } else if (screen == 50) {
            titleTextId = 18;
            buildText(64, 90);
        } else if (screen == 51) {
            titleTextId = 16;
            buildText(17, 90);
        } else if (group == 3) {
            int title = -1;
            int rightKey = 10;
            int leftKey = 9;
            // Screens 78 and 79 join texts with '|' so each part can break into its own line; 78
            // adds the world and level type, 79 only the world.
            if (screen == 78) {
                TextBuffer text = getText(70);
                setWrappedText(text.concatString("|").concat(getText(worldNameIds[selectedWorld])).concatString("|")
                        .concat(getText(getLevelTypeTextId((byte) selectedWorld, (byte) selectedLevel))));
                title = 59;
                rightKey = 0;
                leftKey = 4;
            } else if (screen == 79) {
                TextBuffer text = getText(60);
                setWrappedText(text.concatString("|").concat(getText(worldNameIds[selectedWorld])));
                title = 59;
                rightKey = 0;
                leftKey = 4;
            } else if (screen == 80) {
                buildText(57, 85);
                title = 59;
                rightKey = 0;
                leftKey = 4;
            } else {
                int textId = -1;
                if (screen == 75) {
                    title = 58;
                    textId = 45;
                } else if (screen == 76) {
                    title = 37;
                    textId = 46;
                } else if (screen == 77) {
                    title = 58;
                    textId = 47;
                    rightKey = 0;
                    leftKey = 4;
                    inGame = false;
                } else if (screen == 81) {
                    title = 58;
                    textId = 48;
                } else if (screen == 82) {
                    title = 58;
                    textId = 49;
                } else if (screen == 88) {
                    title = 58;
                    textId = 50;
                } else if (screen == 89) {
                    title = 11;
                    textId = 51;
                }
                // Message screens use width 85, and an id left at -1 keeps the previous text.
                buildText(textId, 85);
            }
            titleTextId = (short) title;
            showSoftKeys(rightKey, leftKey);
        } else if (screen == 1) {
            resources.acquireImage(resources, 48);
            // Splash screens last 3000 ms each, with each releasing the image the previous one
            // acquired.
            splashTimer = 3000;
            showSoftKeys(0, 0);
        } else if (screen == 2) {
            resources.releaseImage(48);
            resources.acquireImage(resources, 50);
            splashTimer = 3000;
            showSoftKeys(0, 0);
        } else if (screen == 3) {
            resources.releaseImage(50);
            splashTimer = 3000;
            buildText(36, getWidth() - 20);
            showSoftKeys(0, 0);
        } else if (screen == 4) {
            int[] times = raceTimes;
            int length = times.length;
            TextBuffer[] labels = new TextBuffer[length];
            TextBuffer[] values = new TextBuffer[length];
            resultLabels = labels;
            resultTimes = values;
            for (int i = 0; i != length; i++) {
                TextBuffer label = getText(56);
                // Each row label is text 56 followed by the one-based place.
                labels[i] = label.concatInt(i + 1);
                values[i] = formatTime(times[i], true);
            }
            // Type 1 levels count as done when the race was won; other types when the player came
            // first (position 0).
            if (getLevelType((byte) selectedWorld, (byte) selectedLevel) == 1) {
                if (raceWon) {
                    advanceIfComplete();
                }
            } else if (playerPosition < 1) {
                advanceIfComplete();
            }
            titleTextId = 42;
            inGame = false;
            showSoftKeys(0, 4);
        }
        if (group == 2) {
            page = 0;
            // Seven lines per page, rounded up, e.g. 15 lines give 14 / 7 + 1 = 3 pages and 0
            // lines give 1.
            pageCount = (byte) ((lineBreaks[0] - 1) / 7 + 1);
            setPage(1);
            showSoftKeys(3, pageCount == 1 ? 0 : 12);
        }
        // mode is assigned last, so every test of `mode` above still sees the previous screen. The
        // race's soft key capture and the savedSelection of screen 25 depend on this; moving the
        // assignment up breaks both.
        mode = (byte) screen;
    }

    /**
     * Fills with palette colour 36 and outlines with 35; the outline is one pixel wider and taller
     * than the fill.
     */
    private final void drawBox(Graphics graphics, int x, int y, int width, int height) {
        resources.setPaletteColor(graphics, 36);
        graphics.fillRect(x, y, width, height);
        resources.setPaletteColor(graphics, 35);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x + width, y + height, x, y + height);
        graphics.drawLine(x, y + height, x, y);
    }

    /**
     * Maps carCursor to a car index by counting cars with flag bit 1, e.g. flags 1, 0, 1 and
     * cursor 1 give index 2; a cursor past them gives -1.
     */
    private int getSelectedCarIndex() {
        int remaining = carCursor;
        for (int i = 0; i < carFlags.length; i++) {
            if ((carFlags[i] & 1) != 0) {
                if (remaining == 0) {
                    return i;
                }
                remaining--;
            }
        }
        return -1;
    }

    /**
     * Draws a titled panel centred on the point: the width grows by 10 and the height by 15, with
     * an 8 px title bar, e.g. width 90 and height 50 at (88, 100) put the content at (43, 78).
     */
    private void drawPanel(Graphics graphics, int width, int height, int centerX, int centerY) {
        width += 10;
        int boxHeight = height + 10 + 5;
        int x = centerX - (width >> 1);
        int y = centerY - (boxHeight >> 1);
        drawBox(graphics, x, y, width, boxHeight);
        drawBox(graphics, x, y, width, 8);
        resources.setPaletteColor(graphics, 5);
        graphics.fillRect(x + 5, y + 10 - 1, width - 10, boxHeight - 13);
        drawTextAt(titleTextId, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
        panelX = x + 5;
        panelY = y + 10;
    }

    private void setPage(int number) {
        // Builds text like "2" plus text 29 plus "3", reassigning pageText because append and
        // appendInt return the buffer to use.
        appendNumber(number, false, pageText);
        pageText = pageText.append(getText(29));
        pageText = pageText.appendInt(pageCount);
    }

    /**
     * Resolves a confirmation screen: 75 sets sound from the answer and starts the splash chain,
     * 76 resets progress when confirmed, 78 to 80 step through the completion messages, 81 and 82
     * restart the race or return to the menu, 88 leaves the race, and 89 stops sound and clears
     * running when confirmed.
     */
    private final void handleAction(int screen, boolean confirmed) {
        SpriteLoader.playSound(0);
        int next = -1;
        if (screen == 75) {
            SpriteLoader.setSoundEnabled(confirmed);
            next = 1;
        } else if (screen == 76) {
            if (confirmed) {
                resetLevelState();
                saveGameData();
            }
            next = 29;
        } else if (screen == 77) {
            next = 82;
        } else if (screen == 78) {
            if (worldJustCompleted) {
                next = 79;
                worldJustCompleted = false;
            } else {
                next = 27;
            }
        } else if (screen == 79) {
            // All worlds done shows the final message 80, otherwise the world list.
            next = worldProgress >= levelCompleted.length ? 80 : 26;
        } else if (screen != 80) {
            if (screen == 81 || screen == 82) {
                if (confirmed) {
                    // A restart reuses the animator and zeroes the saved race keys so the race
                    // sets its own.
                    animator.reset();
                    inGame = true;
                    next = 0;
                    savedRightSoftKey = 0;
                    savedLeftSoftKey = 0;
                } else {
                    next = 25;
                }
            } else if (screen == 88) {
                if (confirmed) {
                    inGame = false;
                }
                next = 25;
            } else if (screen == 89) {
                if (confirmed) {
                    SpriteLoader.stopSound();
                    running = false;
                } else {
                    next = 25;
                }
            }
        } else {
            next = 25;
        }
        setScreen(next);
    }

    // 16.16 fixed-point multiplication
    public static final int mul(int a, int b) {
        // The product is taken in 64 bits before the shift, e.g. mul(196608, 32768), 3.0 times
        // 0.5, gives 98304, 1.5.
        return (int) ((long) a * b >> 16);
    }

    // 16.16 fixed-point division
    public static final int div(int a, int b) {
        // Shifting the numerator first keeps the fraction, e.g. div(65536, 262144), 1.0 / 4.0,
        // gives 16384, 0.25.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Returns 3t² - 2t³ in 16.16 with t = value / range, clamped to 0 and 1.0 outside the range;
     * e.g. value = range / 2 gives t = 32768 and a result of 32768.
     */
    public static final int smoothStep(int start, int range, int value) {
        if (value < 0) {
            return 0;
        }
        if (value >= range) {
            return 65536;
        }
        int t = div(value, range);
        int t2 = mul(t, t);
        return -2 * mul(t2, t) + t2 * 3;
    }

    public static final int pow(int base, int exponent) {
        // Multiplies 1.0 by base exponent times, so an exponent of 0 or less gives 1.0, e.g.
        // pow(131072, 3) = 524288, 2.0³ = 8.0.
        int result = 65536;
        for (int i = 1; i <= exponent; i++) {
            result = mul(result, base);
        }
        return result;
    }

    // fixed-point cosine: folds the angle into one quadrant and evaluates a Taylor series
    public static final int cos(int angle) {
        // Uses the absolute value of the angle, since cosine is even; masking to 18 bits keeps
        // four quadrants, whose number is in bits 16 and 17 and whose position is in the low 16
        // bits.
        int turns = mul((angle >= 0 ? 1 : -1) * angle << 1, 20861) & 0x3ffff;
        int quadrant = turns >> 16;
        int fraction = turns & 0xffff;
        int sign = 1;
        int q = quadrant & 3;
        // Odd quadrants mirror the position and flip the sign, and quadrants 2 and 3 flip the sign
        // again.
        if ((q & 1) != 0) {
            sign = -1;
            fraction = 65536 - fraction;
        }
        if ((q & 2) != 0) {
            sign = -sign;
        }
        int x = mul(fraction >> 1, 205887);
        int x2 = mul(x, x);
        // The series starts at 1 - x²/2; each later term is the previous one times x² times a
        // fixed 16.16 fraction, added with alternating sign.
        int term = x2 >> 1;
        int sum = 65536 - term;
        term = mul(mul(x2, term), 5461);
        sum += term;
        term = mul(mul(x2, term), 2185);
        sum -= term;
        term = mul(mul(x2, term), 1170);
        return (sum + term - mul(mul(x2, term), 728)) * sign;
    }

    // sine as cosine shifted by a quarter turn
    public static final int sin(int angle) {
        return cos(angle - 102944);
    }

    /**
     * Static accessors for the private running, app, paused and repaintPending fields;
     * markRepaintPending sets the flag and returns true.
     */
    static boolean runningState(FixedMath canvas) {
        return canvas.running;
    }

    static MonkeyApp appOf(FixedMath canvas) {
        return canvas.app;
    }

    static boolean pausedState(FixedMath canvas) {
        return canvas.paused;
    }

    static boolean repaintPendingState(FixedMath canvas) {
        return canvas.repaintPending;
    }

    static boolean markRepaintPending(FixedMath canvas) {
        canvas.repaintPending = true;
        return true;
    }
}
