/*
 * Runs a whole racing game for a 128 by 128 Nokia full-screen canvas, with all state in static
 * fields shared by the UI callback thread and one game thread. run() first loads the packed tables
 * from the resource "i", because every later step indexes dataTable and intTable. It then loops:
 * it advances a smoothed clock, drains the key queue that keyPressed and keyReleased fill under a
 * lock on keyQueue, steps either the menu or the race, and requests a repaint, yielding until
 * paint() has drawn it. Palettes, image frames, sounds, strings and level blocks are read from jar
 * resources in numbered groups and dropped again when a screen no longer needs them. Options and
 * high-score tables persist in record stores, and the race keeps seven racers in one flat int
 * array that fixed 30 ms physics steps update.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * One colour table per palette, indexed by pixel byte; filled by loadPalettes and dropped by
     * unloadPalettes once the frames are built.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * 68 frame slots. Each frame is its colour shorts followed by width, height and a transparency
     * flag, and a frame group owns a run of consecutive slots.
     */
    public static short[][] frameData = new short[68][];
    public static boolean[] soundGroupLoaded;
    /**
     * Nine Sound slots, indexed by dataTable[56 + sound id]; soundGroupLoaded tracks the two sound
     * groups.
     */
    public static Sound[] sounds;
    /**
     * Id of the sound now playing, or -1 when none is.
     */
    public static int currentSound;
    public static boolean soundsInitialized = false;
    public static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textColor;
    /**
     * The font key last set, together with cachedFrame and cachedGraphics, lets applyFont skip
     * repeated setFont calls within one frame.
     */
    public static int cachedFontKey = -1;
    public static int cachedFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 128;
    public static int clipH = 128;
    public static int frameCount;
    /**
     * Smoothed milliseconds since startMs. frameDelta is its step in the last update, and
     * accumTime is the race clock, which stops while frozen.
     */
    public static int timeNow;
    public static int accumTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int blinkStart;
    public static boolean timerFrozen;
    public static int elapsedMs;
    public static int prevTime;
    public static int frameSamples;
    public static int avgFrameMs;
    public static int startMs;
    /**
     * The last four values of elapsedMs, oldest first.
     */
    public static int[] frameHistory = new int[4];
    /**
     * Eighteen persisted bytes: 0 to 2 sound, vibration and lights; 5 to 7 per-selection flags; 8
     * to 10 best totals; 11 current hint; 12 challenge level + 1; 13 selection; 14 to 17 the
     * challenge time stamp, each byte minus 128.
     */
    public static byte[] options;
    /**
     * Sound type per sound id: 0 is silent and 2 is stored as a Sound; only type 2 is ever played.
     */
    public static byte[] soundTypes;
    /**
     * 243 shorts from resource "i": frame and sound group ranges, string group bounds from 27,
     * menu starts from 127, menu definitions from 66, four-short menu entries from 139, and the
     * key code sets that packed key ids point into.
     */
    public static short[] dataTable;
    /**
     * 24 ints: 0 to 3 are string group offsets in "l", 4 onward sound offsets in "s", and 14
     * onward sound lengths.
     */
    public static int[] intTable;
    /**
     * Set by initGame; until then, progress reports draw nothing.
     */
    public static boolean gameReady;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream dataStream;
    public static boolean lightsEnabled = true;
    public static long lastLightUpdateMs = 0L;
    /**
     * All text, by id. Group g holds ids dataTable[27 + g] up to but not including dataTable[28 +
     * g].
     */
    public static String[] strings = new String[119];
    /**
     * Pending key events as shifted codes, with keyQueuePressed telling a press from a release;
     * guarded by synchronizing on this array.
     */
    public static byte[] keyQueue = new byte[20];
    public static boolean[] keyDown = new boolean[80];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    /**
     * paintRequested lets paint draw only frames the game thread asked for; painted tells that
     * thread the frame is done.
     */
    public static boolean paintRequested = false;
    public static boolean painted;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    public static boolean titleShown;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean repaintRequested;
    public static MainMidlet host;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean screenChangePending;
    public static boolean mainMenuActive;
    public static boolean dialogOpen;
    public static boolean menuTransitionDone;
    public static boolean menuInitialized;
    public static int dialogId;
    public static String dialogText;
    /**
     * Menu ids and saved cursors for up to five nested menus; menuDepth is -1 when the stack is
     * empty.
     */
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int[] menuItemIndices = new int[8];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuItemCount;
    public static int menuType;
    public static int titleIndex;
    public static int menuScroll;
    public static int pendingSubmenu;
    public static int resumeSubmenu;
    public static int scrollPos;
    public static int visibleItems;
    public static int dialogPage;
    public static int recordSlot;
    /**
     * Five columns of ten ints at offsets 0, 10, 20, 30 and 40: score, rank, level, time and id.
     * scoreNames holds two columns of ten: name and second text.
     */
    public static int[] scoreValues;
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    /**
     * Laid-out text lines: the anchor (or -65535 for a split line), the left text and the right
     * text.
     */
    public static int[] lineFlags = new int[100];
    public static String[] lineLeft = new String[100];
    public static String[] lineRight = new String[100];
    public static boolean textLaidOut;
    public static int textWidth;
    public static int messageFont;
    public static int messageX;
    public static int messageY;
    public static String messageText;
    public static int secondsOfDay;
    public static int dayOfMonth;
    public static int month;
    public static int year;
    public static String formattedDate;
    public static int timezoneOffset;
    public static boolean restartRequested;
    public static int physicsAccumulator;
    public static int gamePhase;
    public static int lastPhase;
    public static int phaseStartTime;
    public static int sessionStartTime;
    public static byte nextRank;
    public static int level;
    public static int stageIndex;
    public static int savedTimestamp;
    /**
     * Four rows of 7 values: stages 0 to 2 at offsets 0, 7 and 14, and the totals at 21.
     */
    public static int[] stageRanks;
    public static int[] stageScores;
    /**
     * Racer index for each stage place; rankOrderAlt holds the same for each overall place.
     */
    public static int[] rankOrder;
    public static int[] rankOrderAlt;
    public static int viewShiftX;
    public static int viewShiftY;
    public static int lastRankCount;
    public static int challengeMode;
    public static int selectedIndex;
    public static int difficulty;
    public static boolean messageVisible;
    public static boolean messageBlocking;
    public static int messageTicks;
    public static int messageStartTime;
    public static int messageTop;
    public static int messageHeight;
    public static int nextAction;
    public static int messageTimeout;
    public static int leaderIndex;
    /**
     * 1024 values in 0..4, no two neighbours equal, built on the title screen.
     */
    public static byte[] randomSequence;
    public static boolean introDone;
    public static boolean useSavedSeed;
    public static int titleStartTime;
    public static String scoreText;
    public static int secretStep;
    public static boolean secretUnlocked;
    public static Random random;
    public static byte[] spriteIndices;
    public static byte[] spriteAnchors;
    /**
     * 140 by 20 tile maps. A holds tile values used for drawing and physics; B holds steering
     * codes for the computer racers.
     */
    public static byte[] terrainMapA;
    public static byte[] terrainMapB;
    public static int cameraX;
    public static int cameraY;
    public static int tileBase;
    public static short[] spawnX;
    public static short[] spawnY;
    public static int variant;
    /**
     * The seven racers' data in 18 blocks of 7 ints, laid out as listed above initEntities.
     */
    public static int[] entities;
    public static boolean[] entityContact;
    public static boolean[] wasColliding;
    public static boolean entitiesInitialized;
    public static int lastCollisionTime;
    public static byte[] spriteOffsets;
    public static int listOffset;
    public static int visibleRows;
    public static boolean altPalette;
    public static short[] nodeCoords;
    public static int lastSelectedItem;
    public static int selectionStartTime;
    public static int lastTimerBucket;
    public static boolean blinkActive;
    /**
     * Physics class for each map value: class 1 caps speed, and class 3 makes racers bounce or
     * fall.
     */
    public static int[] tileTypes;
    public static int lastButtonTime;
    public static int lastHintTime;
    public static int hintIndex;
    public static int hintStep;

    /**
     * Reads the resource "p": an unsigned count byte, then for each palette an unsigned size byte
     * and size - 1 colour shorts stored from slot 1. Slot 0 stays 0, matching readFrame, which
     * turns pixel index 0 into colour 0 without a lookup. The flag is set only after all palettes
     * were read, so a failed read leaves palettesLoaded false and the next call tries again.
     */
    private static void loadPalettes()
    {
    if(palettesLoaded)
        return;
    try
    {
    openResource("p", 0L);
    int count;
    // readByte is signed, so adding 256 maps a negative value back into 0..255; a stored 200
    // arrives as -56 and becomes 200 again.
    if((count = dataStream.readByte()) < 0)
        count += 256;
    palettes = new short[count][];
    for(int j = 0; j < count; j++)
    {
        int size;
        if((size = dataStream.readByte()) < 0)
            size += 256;
        palettes[j] = new short[size];
        for(int l = 1; l < size; l++)
            palettes[j][l] = dataStream.readShort();

    }

    palettesLoaded = true;
    }
    catch(Exception _ex) { }
    }

    /**
     * Frees the colour tables. Built frames keep their resolved colours, and loadFrameGroup
     * reloads the palettes when it needs them.
     */
    private static void unloadPalettes()
    {
    palettes = null;
    palettesLoaded = false;
    }

    private static void loadFrameGroup(int group)
    {
        // readFrame resolves pixel indexes through the palettes, so they are made present before
        // any frame is read, even after startGame has dropped them.
        loadPalettes();
        // The group holds dataTable[32 + group] frames stored in consecutive slots from
        // dataTable[38 + group]. It counts as loaded when its first slot is filled.
        short count = dataTable[32 + group];
        int slot = dataTable[38 + group];
        if(frameData[slot] != null)
            return;
        try
        {
           openResource(new StringBuffer().append("g")
                .append(group).toString(), 0L);
            for(int k = 0; k < count; k++)
            {
                // Each frame read reports progress; once the game is ready, this ticks the timer
                // and may repaint the loading screen.
                reportProgress(2, slot);
                readFrame(slot);
                slot++;
            }

            closeStream();
        } 
        catch(Exception _ex) 
        {
        }
    }

    /**
     * Nulls every slot of the group so its frames can be collected, and so loadFrameGroup, which
     * tests the first slot, reads them again next time.
     */
    private static void unloadFrameGroup(int group)
    {
    short count = dataTable[32 + group];
    int slot = dataTable[38 + group];
    for(int k = 0; k < count; k++)
    {
        frameData[slot] = null;
        slot++;
    }

    System.gc();
 }

    /**
     * In the stream, each frame is a width short, a height short, a palette byte, width * height
     * pixel index bytes and one trailing byte that is read and dropped. The result is width *
     * height colour shorts followed by width, height and a flag for whether any pixel is not fully
     * opaque; a 2 by 3 frame becomes 9 shorts with [6] = 2, [7] = 3 and [8] = the flag. A read
     * error returns quietly with whatever had been assigned.
     */
    private static void readFrame(int slot)
    {
    try
    {
    short width = dataStream.readShort();
    short height = dataStream.readShort();
    int size = width * height;
    int palette = dataStream.readUnsignedByte();
    frameData[slot] = new short[size + 3];
    int alpha = 0;
    for(int i1 = 0; i1 < size; i1++)
    {
        int index = dataStream.readUnsignedByte();
        short color = 0;
        if(index < 0)
            index += 256;
        if(index != 0)
            color = palettes[palette][index];
        // 61440 is 0xF000, the full alpha nibble of a 4444 colour. Any pixel with lower alpha,
        // including index 0, which gives colour 0, marks the frame as needing transparent drawing.
        if((color & 0xf000) != 61440)
            alpha = 1;
        frameData[slot][i1] = color;
   }

    frameData[slot][size] = width;
    frameData[slot][size + 1] = height;
    frameData[slot][size + 2] = (short)alpha;
    dataStream.readUnsignedByte();
    }
    catch(Exception _ex)
    {
        return;
    }
    }

    /**
     * Width, height and the flag sit in the last three shorts, so both getters index from length -
     * 3.
     */
    private static int getFrameHeight(int frame)
    {
    int end = frameData[frame].length - 3;
    return frameData[frame][end + 1];
    }

    private static int getFrameWidth(int frame)
    {
    int end = frameData[frame].length - 3;
    return frameData[frame][end];
    }

    /**
     * Draws a stored frame with DirectGraphics.drawPixels, using width as the scan length.
     * transform selects the manipulation value dataTable[44 + transform]. alignX and alignY
     * resolve the anchor, so anchor 3 centres the frame on (x, y) and anchor 36 puts its
     * bottom-left corner there. Frames whose flag is set use format 4444, the ARGB short type with
     * alpha; the others use 444.
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform)
    {

    short manipulation = dataTable[44 + transform];
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    int end = frameData[frame].length - 3;
    int width = getFrameWidth(frame);
    int height = getFrameHeight(frame);
    boolean transparent = false;
    int left = x - alignX(anchor, width);
    int top = y - alignY(anchor, height);
    int format = 444;
    if(frameData[frame][end + 2] != 0)
    {
        transparent = true;
        format = 4444;
    }
    directGraphics.drawPixels(frameData[frame], transparent, 0, width, left, top, width, height, manipulation, format);
    }

    /**
     * Called lazily by loadSoundGroup: it sets up two groups, nine Sound slots, and -1 for no
     * current sound.
     */
    private static void initSounds()
    {
    soundGroupLoaded = new boolean[2];
    sounds = new Sound[9];
    currentSound = -1;
    for(int i = 0; i < 2; i++)
        soundGroupLoaded[i] = false;

    soundsInitialized = true;
    }

    private static void loadSoundGroup(int group)
    {
    if(!soundsInitialized)
        initSounds();
    if(soundGroupLoaded[group])
        return;
    // The group is dataTable[52 + group] sounds from id dataTable[54 + group]. Their data lie
    // back to back in "s", from byte offset intTable[4 + first id].
    short first = dataTable[54 + group];
    short count = dataTable[52 + group];
    openResource("s", intTable[4 + first]);
    // Every sound's bytes are read whatever its type, so the stream stays positioned at the start
    // of the next sound. Only type 2 is turned into a Sound, with format 1, in slot dataTable[56 +
    // id].
    for(int id = first; id < first + count; id++)
    {
        reportProgress(3, id);
        byte type = soundTypes[id];
        int length = intTable[14 + id];
        short slot = dataTable[56 + id];
        byte data[] = new byte[length];
        try
        {
            readFully(0, length, data);
            switch(type)
            {
            case 0: // '\0'
            default:
                break;

            case 2: // '\002'
                sounds[slot] = new Sound(data, 1);
                break;
            }
        }
        catch(Exception _ex) { }
    }
    // The group is marked loaded even if a sound failed to read or build, so the load is not
    // retried and that slot may stay null.
    soundGroupLoaded[group] = true;
    }

    /**
     * Stops the group's sounds before dropping them, then clears only the type-2 slots; groups
     * that were never loaded are left alone.
     */
    private static void unloadSoundGroup(int group){
    if(!soundsInitialized)
        return;
    stopSoundGroup(group);
    if(!soundGroupLoaded[group])
        return;
    short first = dataTable[54 + group];
    short count = dataTable[52 + group];
    for(int id = first; id < first + count; id++)
    {
        if(soundTypes[id] == 2){
        short slot = dataTable[56 + id];
        sounds[slot] = null;
        }
    }
    soundGroupLoaded[group] = false;
    }

    /**
     * Plays sound id with the given loop count unless options[0] is 0 or the id has type 0. All
     * groups are stopped first, so at most one sound plays, and currentSound records the new id so
     * stopSound can find it. Exceptions from the slot or the device are swallowed, and
     * currentSound is set anyway.
     */
    private static void playSound(int id, int loops)
    {
    byte type = soundTypes[id];
    if(options[0] == 0 || type == 0)
        return;
    stopAllSounds();
    short slot = dataTable[56 + id];
    switch(type)
    {
    case 2: // '\002'
        if(currentSound != -1)
            stopSound(currentSound);
        try
        {
            sounds[slot].play(loops);
        }
        catch(Exception _ex) { }
        currentSound = id;
        break;
    }
    }

    /**
     * Only the sound recorded as current is stopped, so stopping a whole group costs at most one
     * Sound.stop.
     */
    private static void stopSound(int id)
    {
    short slot = dataTable[56 + id];
    if(soundTypes[id] == 2 && id == currentSound)
    {
        currentSound = -1;
        try
        {
            sounds[slot].stop();
        }
        catch(Exception _ex) { }
    }
    }

    private static void stopSoundGroup(int group)
    {
    if(!soundGroupLoaded[group])
        return;
    short first = dataTable[54 + group];
    short count = dataTable[52 + group];
    for(int id = first; id < first + count; id++)
        stopSound(id);

    }

    /**
     * Returns at once before initSounds has run, since the group flags do not exist yet.
     */
    private static void stopAllSounds()
    {
    if(!soundsInitialized)
        return;
    for(int i = 0; i < 2; i++)
        stopSoundGroup(i);

    }

    /**
     * Anchor bits follow the Graphics constants: 1 is HCENTER and 8 is RIGHT, giving an offset of
     * width / 2 or width; any other anchor, such as LEFT, gives 0. For anchor 24 and width 30, the
     * frame starts 30 px left of x.
     */
    private static int alignX(int anchor, int width)
    {
    if((anchor & 1) != 0)
        return width >> 1;
    if((anchor & 8) != 0)
        return width;
    else
        return 0;
    }

    /**
     * Bit 2 is VCENTER and 32 is BOTTOM; for anchor 36 and height 20, the frame's top is 20 px
     * above y.
     */
    private static int alignY(int anchor, int height)
    {
    if((anchor & 2) != 0)
        return height >> 1;
    if((anchor & 32) != 0)
        return height;
    else
        return 0;
    }

    /**
     * The low seven bits of style pick the font. Bit 0x200 adds a shadow one pixel left and down,
     * and bit 0x400 adds an outline in the four neighbouring pixels, both drawn in textColor. The
     * text itself is drawn last in the colour the caller set, so callers set the Graphics colour
     * to the text colour and textColor to the edge colour. Style 1024 is font 0 with an outline,
     * and 1025 is font 1 with an outline.
     */
    private static void drawStyledText(int style, String text, int x, int y, int anchor)
    {
        applyFont(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(textColor);
        if((style & 0x200) != 0)
        graphics.drawString(text, x - 1, y + 1, anchor);
        if((style & 0x400) != 0)
        {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int measureText(int style, String text)
    {
    return fontForStyle(style).stringWidth(text);
    }

    /**
     * Maps font keys 0, 1, 2 and 16 to the four fonts; any other key returns null.
     */
    private static Font fontForStyle(int style)
    {
    switch(style & 0x7f)
    {
    case 0: // '\0'
        return fontSmallBold;

    case 1: // '\001'
        return fontMediumBold;

    case 2: // '\002'
        return fontLarge;

    case 16: // '\020'
        return fontSmall;
    }
    return null;
    }

    /**
     * Skips setFont when the same Graphics already received this font in the same frame.
     * frameCount changes every loop and paint resets cachedFontKey to -1, so the first text of
     * each paint always sets its font.
     */
    private static void applyFont(Graphics g, int style){
    int font = style & 0x7f;
    if(cachedGraphics == g && cachedFrame == frameCount && cachedFontKey == font)
        return;
    cachedGraphics = g;
    cachedFrame = frameCount;
    cachedFontKey = font;
    g.setFont(fontForStyle(font));
    }

    /**
     * Returns heights for the same four keys as fontForStyle and -1 for others; callers pass 1024
     * or 1025, whose low seven bits give font 0 or 1.
     */
    private static int getFontHeight(int style)
    {
    switch(style & 0x7f)
    {
    case 0: // '\0'
        return fontSmallBold.getHeight();

    case 1: // '\001'
        return fontMediumBold.getHeight();

    case 2: // '\002'
        return fontLarge.getHeight();

    case 16: // '\020'
        return fontSmall.getHeight();
    }
    return -1;
    }

    /**
     * Stores the clip so that applyClip can set it again on a Graphics later.
     */
    private static void setClipRect(int x, int y, int width, int height)
    {
    clipX = x;
    clipY = y;
    clipW = width;
    clipH = height;
    applyClip();
    }

    private static void applyClip()
    {
    graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Takes the current millisecond clock, truncated to an int, as the zero point of all game
     * time. Differences between truncated values stay correct for spans shorter than about 24
     * days.
     */
    private static void resetTimer()
    {
    startMs = (int)System.currentTimeMillis();
    timeNow = 0;
    elapsedMs = 0;
    prevTime = 0;
    resetTimerState();
    }

    /**
     * Restarts frame counting and the smoothing history without moving startMs, so timeNow keeps
     * its origin while accumTime and the blink restart.
     */
    private static void resetTimerState()
    {
    frameCount = 0;
    frameSamples = 0;
    frameDelta = 0;
    accumTime = 0;
    timerFrozen = false;
    timeNow = (int)System.currentTimeMillis() - startMs;
    for(int i = 0; i < 4; i++)
        frameHistory[i] = 0;

    lastLightUpdateMs = 0L;
    blinkOn = true;
    blinkStart = 0;
    }

    /**
     * Advances game time once per loop. avgFrameMs is the span from the oldest kept stamp to now,
     * divided by the sample count. timeNow advances by that average and then closes a quarter of
     * its gap to the real clock. Example: timeNow 1090, average 30 and real time 1128 give 1120,
     * then 1120 + (8 >> 2) = 1122, so frameDelta is 32.
     */
    private static void updateFrameTimer()
    {
    frameCount++;
    prevTime = timeNow;
    elapsedMs = (int)System.currentTimeMillis() - startMs;
    // Raw jump since the previous smoothed time; a jump of more than one second in either
    // direction makes this frame count as a flat 10 ms instead.
    int i = elapsedMs - prevTime;
    for(int j = 0; j < 3; j++)
        frameHistory[j] = frameHistory[j + 1];

    frameHistory[3] = elapsedMs;
    if(frameSamples < 4)
        frameSamples++;
    // With fewer than four samples, the oldest filled slot is used; on the second frame that is
    // frameHistory[2], one frame back.
    avgFrameMs = (elapsedMs - frameHistory[4 - frameSamples]) / frameSamples;
    frameDelta = timeNow;
    timeNow += avgFrameMs;
    // Shift binds more loosely than minus, so this adds (elapsedMs - timeNow) >> 2.
    timeNow += elapsedMs - timeNow >> 2;
    frameDelta = timeNow - frameDelta;
    if(i < -1000 || i > 1000)
        frameDelta = 10;
    if(frameDelta < 0)
        frameDelta = 0;
    // accumTime, the clock the race runs on, moves only while a race is running and is not frozen
    // by a blocking message, the intro or a results screen.
    if(inGame && !timerFrozen)
        accumTime += frameDelta;
    // blinkOn flips every 300 ms of smoothed time; menus reset blinkStart so that a freshly moved
    // cursor shows at once.
    if(timeNow - blinkStart > 300)
    {
        blinkOn = !blinkOn;
        blinkStart = timeNow;
    }
    }

    /**
     * A missing "ropt" record, or one of any length other than 18, is replaced by defaults: all
     * zero except options 0, 1 and 2, which sound, vibration and lights read as on.
     */
    private static void loadOptions()
    {
        options = readRecord("ropt");
        if(options == null || options.length != 18)
        {
            options = new byte[18];
            for(int i = 0; i < 18; i++)
                options[i] = 0;

            options[0] = 1;
            options[1] = 1;
            options[2] = 1;
        }

    }

    private static void saveOptions()
    {
    writeRecord("ropt", options);
    }

    /**
     * Reads resource "i" in this order: ten sound type bytes, 243 dataTable shorts and 24 intTable
     * ints. Everything else indexes these tables, so run calls this first; an IOException leaves
     * the tables partly filled.
     */
    private static void loadLevelData()
    {
        try
        {
         openResource("i", 0L);
         soundTypes = new byte[10];
         readFully(0, 10, soundTypes);
         dataTable = new short[243];
         for(int i = 0; i < 243; i++)
            dataTable[i] = dataStream.readShort();

        intTable = new int[24];
        for(int j = 0; j < 24; j++)
            intTable[j] = dataStream.readInt();

        closeStream();
        }
        catch(IOException _ex){
        return;
        }
    }

    /**
     * While drawingLoading is set, paints either the boxed loading caption (once per
     * showLoadingScreen call) or the animated loading screen; otherwise it paints the menu or the
     * race.
     */
    private static void renderFrame()
    {
    if(drawingLoading)
    {
        if(showLoading)
        {
            String s = strings[46];
            // Appends one to three dots, cycling with each draw of the caption; the fourth draw
            // shows one dot again.
            for(int n = 0; n < 1 + loadingDots % 3; n++)
                s = new StringBuffer().append(s).append('.').toString();
            loadingDots++;
            int i;
            // The box is sized from the caption with three dots, so its width does not change as
            // the dots cycle, plus a quarter as margin; a 40 px caption gives a 50 px box from x
            // 39 to 89.
            int j = (i = measureText(0, new StringBuffer().append(strings[46]).append("...").toString())) + (i >> 2);
            int k = fontSmallBold.getHeight();
            int i1 = 64 - (k >> 1) - k;
            graphics.setColor(0);
            graphics.fillRect(64 - (j >> 1) - 1, i1 + 2, j, k << 1);
            graphics.setColor(10485760);
            graphics.fillRect(64 - (j >> 1), i1, j, k << 1);
            graphics.setColor(16777215);
            graphics.drawRect(64 - (j >> 1), i1, j, k << 1);
            graphics.setColor(16777215);
            drawStyledText(0, s, 64 - (measureText(0, new StringBuffer().append(strings[46]).append("...").toString()) >> 1), 64, 36);
            showLoading = false;
            return;
        } else
        {
            drawLoadingAnimation();
            return;
        }
    }
    if(!inGame)
    {
        drawMenu();
        return;
    } else
    {
        renderGame();
        return;
    }
    }

    /**
     * The arguments are ignored. Before gameReady this does nothing; afterwards every resource
     * open and every frame or sound read ticks the clock and runs updateHints, which repaints the
     * loading screen at most every 200 ms, so long loads keep animating.
     */
    private static void reportProgress(int i, int j)
    {
    if(!gameReady)
        return;
    updateFrameTimer();
    updateHints();
    }

    /**
     * Requests one paint of the small loading box; renderFrame clears showLoading after drawing
     * it.
     */
    private static void showLoadingScreen()
    {
    showLoading = true;
    waitForPaint();
    }

    /**
     * When the canvas is hidden on the title screen with no dialog open, this queues the key with
     * internal code dataTable[4] as if it were pressed; keyPressed adds back the 20 subtracted
     * here. Sounds stop, and a running race leaves for the menu through exitGame, which keeps the
     * session so it can be resumed.
     */
    public final void hideNotify()
    {
    if(mainMenuActive && !dialogOpen)
        instance.keyPressed(dataTable[4] - 20);
    stopAllSounds();
    if(inGame)
        exitGame();
    }

    /**
     * Clears held keys, since releases while hidden were not seen, and requests a repaint; on the
     * title screen it queues the same key as hideNotify.
     */
    public final void showNotify()
    {
    resetKeys();
    repaintRequested = true;
    if(mainMenuActive && !dialogOpen)
        instance.keyPressed(dataTable[4] - 20);
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist or cannot be read.
     * The store is opened without being created and is closed in every case.
     */
    private static byte[] readRecord(String name){
    RecordStore store = null;
    byte data[] = null;
    try
    {
       store = RecordStore.openRecordStore(name, false);
       data = store.getRecord(1);
    } 
    catch(Exception _ex){ }
    try
    {
        if(store != null)
        store.closeRecordStore();
    }
    catch(Exception _ex) { }
    return data;
    }

    /**
     * Creates the store if needed, adds the first record when it is empty and otherwise overwrites
     * record 1, so each store holds one record. Returns false if any step failed.
     */
    private static boolean writeRecord(String name, byte data[])
    {
    RecordStore store = null;
    boolean saved = true;
    try
    {
        store = RecordStore.openRecordStore(name, true);
        if(store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
    }
    catch(Exception _ex){
    saved = false;
    }
    try
    {
        if(store != null)
         store.closeRecordStore();
    }
    catch(Exception _ex) { }
    return saved;
    }

    private static void closeStream()
    {
    if(dataStream != null)
    {
        try
        {
        dataStream.close();
        }
        catch(Exception _ex) { }
        dataStream = null;
    }
    }

    /**
     * Opens "/" + name from the jar relative to this class and skips offset bytes. skip may skip
     * fewer bytes than asked, so the loop repeats until the offset is used up. Any open stream is
     * closed first, so only one resource is read at a time; on failure, dataStream stays null.
     */
    private static void openResource(String name, long offset)
    {
    try
    {
        reportProgress(4, (int)offset);
        closeStream();
        DataInputStream stream = new DataInputStream(instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        for(; offset > 0L; offset -= stream.skip(offset));
        dataStream = stream;
    }
    catch(Exception _ex){ }
    }

    private static void readFully(int offset, int length, byte buffer[])
    throws IOException
       {
       int count;
       // read may return fewer bytes than asked, so it continues until length bytes have arrived.
       for(; length > 0; length -= count)
       {
        count = dataStream.read(buffer, offset, length);
        offset += count;
       }
       }

    /**
     * Reads size bytes of resource "b" + file from offset, reusing buffer when it is large enough;
     * loadLevelTiles passes its 2800-byte maps back in, so a new level does not allocate. On a
     * read error, the buffer is returned filled as far as the read got.
     */
    private static byte[] loadByteBlock(int file, int offset, int size, byte buffer[]){
    if(buffer == null || buffer.length < size)
        buffer = new byte[size];
    try
    {
        openResource(new StringBuffer().append("b").append(file).toString(), offset);
        readFully(0, size, buffer);
        closeStream();
    }
    catch(IOException _ex) { }
    return buffer;
    }

    private static short[] loadShortBlock(int file, int offset, int size, short buffer[]){
    // size is a byte count, so size >> 1 shorts are read, e.g. 20 bytes gives 10 shorts.
    if(buffer == null || buffer.length < size >> 1)
        buffer = new short[size >> 1];
    try
    {
        openResource(new StringBuffer().append("b").append(file).toString(), offset);
        for(int l = 0; l < size >> 1; l++)
        buffer[l] = dataStream.readShort();

    closeStream();
    }
   catch(Exception _ex) { }
    return buffer;
    }  

    /**
     * Vibrates for duration ms at strength 50 unless options[1] is 0; stopping first makes a new
     * pulse replace one that is still running.
     */
    private static void vibrate(int duration){
    if(options[1] == 0){
      return;
    }
    try
    {
    DeviceControl.stopVibra();  
       
    DeviceControl.startVibra(50, duration);
    }
    catch(Exception _ex) { }
        
    }  

    /**
     * Sets the backlight to 100 when lightsEnabled and options[2] are both on, and to 0 otherwise.
     * run calls this every 3000 ms, and toggling option 2 calls it at once.
     */
    private static void updateLights(){
    boolean on = false;
    if(lightsEnabled)
        on = true;
    if(options[2] == 0)
        on = false;
    int brightness = 0;
    if(on)
        brightness = 100;
    try
    {
        DeviceControl.setLights(0, brightness);
    }
    catch(Exception _ex) { }
    }  

    /**
     * Nulls the strings of group i, ids dataTable[27 + i] up to but not including dataTable[28 +
     * i], so loadStringGroup will read them again.
     */
    private static void clearStringGroup(int i)
    {
    for(int j = dataTable[27 + i]; j < dataTable[27 + (i + 1)]; j++)
        strings[j] = null;

    }

    /**
     * A group counts as loaded when its first string is non-null. Its strings are read as UTF
     * values, one per id, from resource "l" at byte offset intTable[i].
     */
    private static void loadStringGroup(int i)
    {
        if(strings[dataTable[27 + i]] != null)
        return;  
      
        try
        {
            openResource("l", intTable[i]);
            for(int j = dataTable[27 + i]; j < dataTable[27 + (i + 1)]; j++)
                strings[j] = dataStream.readUTF();

             closeStream();
         }

        catch(Exception _ex){
           return;
          }    
       
    }  

    private static String replacePlaceholder(String text, String value, int index){
    int at;
    // Only the first "%index" is replaced, and the token is taken as two characters, so index
    // works only for 1..9.
    if((at = text.indexOf(new StringBuffer().append("%").append(index).toString())) == -1)
        return text;
    return new StringBuffer().append(text.substring(0, at)).append(value)
            .append(text.substring(at + 2, text.length())).toString();
    }

    /**
     * values[0] fills %1, values[1] fills %2 and so on; "%1 of %2" with {"3", "7"} gives "3 of 7".
     */
    private static String replacePlaceholders(String text, String values[])
    {
    for(int i = 0; i < values.length; i++)
        text = replacePlaceholder(text, values[i], i + 1);

    return text;
    }

    /**
     * Empties the queue and releases all keys under the queue lock, so no press from before a
     * screen change survives it.
     */
    private static void resetKeys(){
    synchronized(keyQueue){
    keyQueueSize = 0;
    for(int i = 0; i < 80; i++)
        keyDown[i] = false;
    }
    }

    /**
     * Runs on the UI thread. Codes are shifted by 20 so that negative platform codes become
     * non-negative indexes into keyDown, which covers shifted codes 0..79. When 19 events are
     * queued, the queue and held keys are cleared before this event is added, so the 20-slot
     * arrays never overflow. keyEventPending lets run keep yielding while keys keep arriving.
     */
    public final void keyPressed(int keyCode){
    synchronized(keyQueue){
    keyEventPending = true;
    if(keyQueueSize >= 19)
        resetKeys();
    keyCode += 20;  
    keyQueue[keyQueueSize] = (byte)keyCode;
    keyQueuePressed[keyQueueSize] = true;
    keyQueueSize++;
    }
    }

    /**
     * Same as keyPressed, but records the event as a release.
     */
    public final void keyReleased(int keyCode){
    synchronized(keyQueue){
    keyEventPending = true;
    if(keyQueueSize >= 19)
        resetKeys();
    keyCode += 20;  
    keyQueue[keyQueueSize] = (byte)keyCode;
    keyQueuePressed[keyQueueSize] = false;
    keyQueueSize++;
    }
    }

    private static void processKeys()
    {
    // The queue is filled from UI callbacks and drained here on the game thread. Presses are
    // routed to the menu or the game, and releases only clear keyDown. The queue is emptied in
    // the same lock as its last check, so a key added in between is not lost.
    for(int i = 0; ; i++)
    {
        synchronized(keyQueue){
        if(i >= keyQueueSize){
            keyQueueSize = 0;
            return;
        }
        }
        // Stored keys are already shifted codes, so they index keyDown directly.
        byte key = keyQueue[i];
        if(keyQueuePressed[i]){
        keyDown[key] = true;
        if(!inGame)
            handleKeyInput(key);
        else
            handleGameInput(key);
        } 
        else if(keyDown[key])
        keyDown[key] = false;
    }
    }

    // Key ids of 65536 and above pack a count (high half) and a dataTable offset (low half)
    private static boolean isKeyDown(int i)
    {
    if(i < 65536)
        return keyDown[i];
    // Example: 131095 is 2 << 16 | 23, so it counts as down if keyDown[dataTable[23]] or
    // keyDown[dataTable[24]] is set.
    for(int j = 0; j < i >> 16; j++)
        if(keyDown[dataTable[(i & 0xffff) + j]])
            return true;

    return false;
    }

    /**
     * Compares a shifted key code with a key id packed as in isKeyDown: a plain id must equal the
     * code, and a packed id matches any of its listed codes. 262148 is 4 << 16 | 4, so it matches
     * any of dataTable[4] to dataTable[7]; 13 matches only code 13.
     */
    private static boolean keyMatches(int i, int j)
    {
    if(j < 65536)
        return i == j;
    for(int k = 0; k < j >> 16; k++)
        if(dataTable[(j & 0xffff) + k] == i)
        return true;

    return false;
    }

    /**
     * Called from the game thread. Clearing painted and setting paintRequested makes the next
     * paint draw a frame, and serviceRepaints waits until pending repaints are processed.
     */
    private void requestPaint()
        {
        painted = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
        }

    /**
     * Paints that the game thread did not request draw nothing. Resetting cachedFontKey forces
     * applyFont to set the font again on this Graphics, and painted tells the waiting game thread
     * that the frame is done.
     */
    public final void paint(Graphics g){
    cachedFontKey = -1;
    if(!paintRequested)
        return;
    paintRequested = false;
    DirectUtils.getDirectGraphics(g);
    graphics = g;
    renderFrame();
    painted = true;
    }

    /**
     * Used while loading. If an earlier paint is still pending, it returns at once; otherwise it
     * sets drawingLoading so renderFrame draws the loading view, requests a paint, and yields
     * until paint() sets painted before clearing the flag.
     */
    private static void waitForPaint()
    {
    if(!painted)
        return;
    repaintRequested = false;
    drawingLoading = true;
    instance.requestPaint();
    do
    {
        try
        {
            Thread.yield();
        }
        catch(Exception _ex) { }
    } while(!painted);
    drawingLoading = false;
    System.gc();
    }

    /**
     * One-time start-up after loadLevelData. String group 1 is read before gameReady is set, so
     * its load reports no progress; the frame and sound loads after it do, and so can repaint the
     * loading screen.
     */
    private static void initGame()
    {
    if(gameReady)
        return;
    resetTimer();
    loadOptions();
    timezoneOffset = -1;
    loadStringGroup(1);
    gameReady = true;
    loadFrameGroup(1);
    loadSoundGroup(0);
    resetMenu();
    initGameData();
    }

    /**
     * Game-thread body; painted starts true so the first waitForPaint goes ahead. Each pass ticks
     * the clock, refreshes the lights every 3 s, drains keys and then steps the race or the menu.
     * updateGame returning false frees the race's resources and returns to the menu;
     * updateMenuScroll returning false switches to the race. The loop ends after stopGame clears
     * gameThread.
     */
    public final void run()
    {
    gameReady = false;
    recordSlot = -1;
    painted = true;
    loadLevelData();
    initGame();
    titleShown = false;
    inGame = false;
    drawingLoading = false;
    repaintRequested = false;
    showLoading = false;
    refreshMenu();
    resetKeys();
    while(gameThread != null) 
    {
        updateFrameTimer();
        if(elapsedMs - lastLightUpdateMs >= 3000L)
        {
           updateLights();
           lastLightUpdateMs = elapsedMs;
        }
        processKeys();
        if(inGame)
        {
            if(!updateGame())
            {
            clearLevelResources();
            resetTimerState();
            titleShown = false;
            inGame = false;
            repaintRequested = false;
            refreshMenu();
            resetKeys();
            }
        }
        else
            if(!updateMenuScroll())
            {
            repaintRequested = false;
            inGame = true;
            // A new session (titleShown false, at start-up or after updateGame ended one) resets
            // and starts the race. Resuming instead re-lays out the last message given to
            // layoutText with flag true, because menu screens reuse the shared line arrays.
            if(!titleShown)
            {
                resetGame();
                resetTimerState();
                titleShown = true;
                startGame();
            } else
            if(messageText != null)
                layoutText(messageFont, messageText, messageX, messageY, false);
            resetKeys();
            }
        // Waits until the frame is painted, and keeps yielding as long as a key event arrived
        // during the last yield; the continue then skips the idle yield at the end of the loop.
        if(repaintRequested)
        {
            instance.requestPaint();
            do
            {
                keyEventPending = false;
                try
                {
                    Thread.yield();
                }
                catch(Exception _ex) { }
                if(!painted || keyEventPending)
                    continue;
                break;
            } while(true);
            repaintRequested = false;
            continue;
        }
       try
        {
            Thread.yield();
        }
        catch(Exception _ex) { }
    } 
    }

    /**
     * Clearing gameThread ends run's loop after its current pass; sounds stop and options are
     * saved right away.
     */
    public static void stopGame()
    {
    gameThread = null;
    stopAllSounds();
    saveOptions();
    }

    private static void notifyHost()
    {
    host.quit();
    }  
    
    /**
     * Leaves the race without clearing titleShown, so refreshMenu opens the in-session menu and
     * resuming returns to the same race.
     */
    private static void exitGame()
    {
    stopAllSounds();
    inGame = false;
    refreshMenu();
    } 


    /**
     * Menu entries are records of four shorts at dataTable[139 + 4 * entry]: type, action, state
     * and label string id. This rewrites type and action; for entry 18 these are dataTable[211]
     * and [212].
     */
    private static void setMenuEntry(int entry, int type, int action)
    {
    dataTable[139 + entry * 4] = (short)type;
    dataTable[139 + (entry * 4 + 1)] = (short)action;
    }

    /**
     * Puts the menu system on the title screen, with no dialog, no pending submenu and settings
     * not yet applied.
     */
    private static void resetMenu()
    {
    mainMenuActive = true;
    menuTransitionDone = false;
    menuInitialized = false;
    pendingSubmenu = -1;
    resumeSubmenu = -1;
    dialogOpen = false;
    }

    private static void setPendingSubmenu(int i)
    {
    pendingSubmenu = i;
    }

    /**
     * Rebuilds the menu for the current mode. On the title screen it loads frame group 3 and
     * string group 2, sets options[0] to 0 so playSound stays silent, and opens entry 9's dialog
     * if that entry asks for confirmation; confirming runs command 9, which sets options[0] back
     * to 1. Inside a session, the stack restarts at resumeSubmenu or menu 2. Otherwise menu 0
     * opens, settings are applied once, and any pending submenu is pushed on top.
     */
    private static void refreshMenu()
    {
    if(mainMenuActive)
    {
        loadFrameGroup(3);
        loadStringGroup(2);
        options[0] = 0;
        tryOpenDialog(9);
        return;
    }
    // Rows that fit between the 36 px header and the soft-key row; with both fonts 12 px high,
    // (127 - 12 - 36) / 12 gives 6.
    visibleItems = (127 - getFontHeight(0) - 36) / getFontHeight(1024);
    screenChangePending = false;
    clearMenuStack();
    if(titleShown)
    {
        if(resumeSubmenu != -1)
        {
            pushMenu(resumeSubmenu);
            resumeSubmenu = -1;
        } else
        {
            pushMenu(2);
        }
        stopAllSounds();
        return;
    }
    loadFrameGroup(0);
    loadStringGroup(0);
    if(!menuInitialized)
    {
        initSettings();
        menuInitialized = true;
    }
    pushMenu(0);
    if(pendingSubmenu != -1)
    {
        pushMenu(pendingSubmenu);
        pendingSubmenu = -1;
    }
    }

    /**
     * Frees the race's sounds, frames and strings; run calls this when updateGame ends a session.
     */
    private static void clearLevelResources()
    {
    unloadSoundGroup(1);
    unloadFrameGroup(4);
    unloadFrameGroup(2);
    unloadFrameGroup(5);
    clearStringGroup(3);
    }

    /**
     * Frees the menu frames and strings used outside a session before a race starts, and drops the
     * dialog text.
     */
    private static void resetGame()
    {
    unloadFrameGroup(0);
    clearStringGroup(0);
    dialogText = null;
    }

    /**
     * Returns false only when a screen change is pending, which run takes as the signal to enter
     * the race. On the title screen it builds the random tile sequence once, as soon as no dialog
     * is open, and stays on that screen. Otherwise menuScroll moves just far enough to keep the
     * cursor visible: cursor 7 with 6 visible rows and scroll 0 becomes scroll 2.
     */
    private static boolean updateMenuScroll()
    {
    if(mainMenuActive)
    {
        if(!menuTransitionDone && !dialogOpen)
        {
            generateRandomSequence();
            menuTransitionDone = true;
        }
        repaintRequested = true;
        return true;
    }
    if(screenChangePending)
        return false;
    for(; menuScroll > menuCursor; menuScroll--);
    for(; menuScroll + visibleItems <= menuCursor; menuScroll++);
    if(menuType == 0)
        getFontHeight(1024);
    repaintRequested = true;
    return true;
    }

    /**
     * Entries whose action field is 1 need confirmation. If such an entry is chosen with no dialog
     * open, the dialog opens with getSpecialTitle's text, or strings[31] with %1 set to the
     * entry's label, and returning false stops the action. Later, confirming runs command 15 if
     * entry 15 is a command; that calls handleMenuAction(dialogId, 1), and because dialogOpen is
     * now set this returns true, so the original action runs before the dialog closes.
     */
    private static boolean tryOpenDialog(int entry)
    {
    short confirm = dataTable[139 + (entry * 4 + 1)];
    if(dialogOpen || confirm != 1)
    {
        return true;
    } else
    {
        dialogOpen = true;
        dialogId = entry;
        dialogText = getSpecialTitle(entry);
        if(dialogText == null)
            dialogText = replacePlaceholder(strings[31], strings[dataTable[139 + (entry * 4 + 3)]], 1);
        layoutText(1024, dialogText, 120, 127 - getFontHeight(0) - 36, false);
        dialogPage = 0;
        return false;
    }
    }

    /**
     * Only key 1 acts. Type 1 pushes submenu action. Type 4 flips options[action] between 0 and 1
     * and saves it. Type 2 runs a command and type 3 an option handler, each only after
     * tryOpenDialog allows it. Flipping option 0 stops sounds, option 1 gives a test vibration
     * when switched on, and option 2 updates the lights at once.
     */
    private static void handleMenuAction(int entry, int key)
    {
    short type = dataTable[139 + entry * 4];
    short action = dataTable[139 + (entry * 4 + 1)];
    if(type == 1 && key == 1)
        pushMenu(action);
    if(type == 4 && key == 1)
    {
        options[action] = (byte)(1 - options[action]);
        saveOptions();
        if(action == 0)
            stopAllSounds();
    if(action == 1 && options[1] != 0)
            vibrate(300);
        if(action == 2)
            updateLights();
    }
    if(type == 2 && key == 1 && tryOpenDialog(entry))
        handleMenuCommand(entry);
    if(type == 3 && key == 1 && tryOpenDialog(entry))
        handleOptionKey(entry);
    }

    /**
     * Command ids: 12 leaves the menu for the race, 5 asks the host to quit, 14 goes back one
     * menu, 15 confirms and 16 cancels the open dialog, 7 resets slot 0's scores and the best
     * totals, and 9 turns sound back on.
     */
    private static void handleMenuCommand(int i)
    {
    if(i == 12)
        screenChangePending = true;
    if(i == 5)
        notifyHost();
    if(i == 14)
        popMenu();
    if(i == 15)
    {
        handleMenuAction(dialogId, 1);
        dialogOpen = false;
    }
    if(i == 16)
        dialogOpen = false;
    if(i == 7)
    {
    resetDefaultScores();
        resetScoreOptions();
    }
    if(i == 9)
        options[0] = 1;
    }

    /**
     * Menu key handling. An open dialog takes every key: confirm, cancel, or paging between 0 and
     * pageCount - 1. On the title screen, only keys of packed id 327690 (five codes from
     * dataTable[10]) act, and only once the intro sequence exists; they leave for the main menu.
     * Below, menu type 0 is a list, type 1 is scrolling text, and type 2 is the level selection.
     */
    private static void handleKeyInput(int i)
    {
    if(dialogOpen)
    {
        if(keyMatches(i, 262148))
            handleMenuAction(15, 1);
        if(keyMatches(i, 13))
            handleMenuAction(16, 1);
        if(keyMatches(i, 131072) && --dialogPage < 0)
            dialogPage = 0;
        if(keyMatches(i, 131074) && ++dialogPage >= pageCount - 1)
            dialogPage = pageCount - 1;
        return;
    }
    if(mainMenuActive)
    {
        if(menuTransitionDone && keyMatches(i, 327690))
        {
            mainMenuActive = false;
            unloadFrameGroup(3);
            clearStringGroup(2);
            refreshMenu();
            resetKeys();
        }
        return;
    }
    
    switch(menuType)
    {
    case 0: // '\0'
        int j = 0;
        if(keyMatches(i, 131072))
            j = -1;
        if(keyMatches(i, 131074))
            j = 1;
        // Steps the cursor with wrap-around, repeating while it lands on an entry whose state
        // field is not 0, so greyed entries are skipped; stepping back from row 0 of 5 reaches row
        // 4.
        do
        {
            if(j == 0)
                break;
            blinkOn = true;
            blinkStart = timeNow;
            menuCursor += j;
            if(menuCursor < 0)
                menuCursor = menuItemCount - 1;
            if(menuCursor >= menuItemCount)
                menuCursor = 0;
            if(dataTable[139 + (menuItemIndices[menuCursor] * 4 + 2)] == 0)
                j = 0;
        } while(true);
        int k = menuItemIndices[menuCursor];
        // Keys 262148, 131087 and 131089 pass 1, 2 and 3 to handleMenuAction; only 1 triggers
        // anything there.
        if(keyMatches(i, 262148) || keyMatches(i, 131087) || keyMatches(i, 131089))
        {
            int l = 1;
            if(keyMatches(i, 262148));
            else
            if(keyMatches(i, 131087))
                l = 2;
            else
            if(keyMatches(i, 131089))
                l = 3;
            handleMenuAction(k, l);
        }
        break;

    case 1: // '\001'
        if(keyMatches(i, 131074))
            scrollPos++;
        if(keyMatches(i, 131072))
            scrollPos--;
        if(scrollPos > maxScroll)
            scrollPos = maxScroll;
        if(scrollPos < 0)
            scrollPos = 0;
        break;

    // The level selection handles its own back key in handleTitleInput, so this case returns
    // before the shared back handling below.
    case 2: // '\002'
        handleTitleInput(i);
        if(keyMatches(i, 131072) || keyMatches(i, 131074))
        {
            blinkOn = true;
            blinkStart = timeNow;
        }
        return;
    }
    // Code 13 is back: at the top level it resumes the session or, if there is none, quits, either
    // possibly through a confirmation dialog; at deeper levels it pops one menu.
    if(keyMatches(i, 13))
    {
        if(menuDepth == 0)
        {
            if(titleShown)
                handleMenuAction(12, 1);
            else
                handleMenuAction(5, 1);
        } else
        {
            handleMenuAction(14, 1);
        }
    }
    }

    private static void clearMenuStack()
    {
    menuDepth = -1;
    }

    /**
     * Menu definitions sit at dataTable[66 + dataTable[127 + menu]], starting with type and title
     * string id. A list (type 0) continues with a count and that many entry ids, leaving out -1
     * slots and entries with state 2. A text screen (type 1) has a kind and an id: kind 1 is a
     * string (with strings[2] appended for menu 3), kind 2 a score table and kind 3 the stats; it
     * is laid out 120 px wide and counts as one item.
     */
    private static void loadMenuLevel()
    {
    int menu = menuStack[menuDepth];
    short start = dataTable[127 + menu];
    menuType = dataTable[66 + start];
    titleIndex = dataTable[66 + (start + 1)];
    menuItemCount = 0;
    menuScroll = 0;
    if(menuType == 0)
    {
        for(int j = 3; j < dataTable[66 + (start + 2)] + 3; j++)
        {
            short entry;
            if((entry = dataTable[66 + (start + j)]) != -1 && dataTable[139 + (entry * 4 + 2)] != 2)
            {
                menuItemIndices[menuItemCount] = entry;
                menuItemCount++;
            }
        }

        return;
    }
    if(menuType == 1){
        String s = "";
        short textKind = dataTable[66 + (start + 2)];
        short textId = dataTable[66 + (start + 3)];
        switch(textKind)
        {
        case 1: // '\001'
            s = strings[textId];
            if(menu == 3)
               s = new StringBuffer().append(s).append("\n\n").append(strings[2])
                        .toString();
            break;

        case 2: // '\002'
            if(textId < 256)
                s = buildScoreText(textId);
            break;

        case 3: // '\003'
            if(textId < 256)
                s = buildStatsText();
            break;
        }
        layoutText(1024, s, 120, 127 - getFontHeight(0) - 36, false);
        scrollPos = 0;
        menuItemCount++;
        return;
    }
     if(menuType == 2)
        restoreSelection();
    }

    /**
     * Saves the cursor of the level being left so popMenu can restore it, then opens menu i with
     * the cursor at the top. The stacks hold five levels, depths 0 to 4.
     */
    private static void pushMenu(int i)
    {
    if(menuDepth >= 0)
        menuSelectionStack[menuDepth] = menuCursor;
    menuDepth++;
    menuStack[menuDepth] = i;
    menuCursor = 0;
    loadMenuLevel();
    }

    private static void popMenu()
    {
    menuDepth--;
    menuCursor = menuSelectionStack[menuDepth];
    loadMenuLevel();
    }

    /**
     * Draws up and down triangles centred at x 64 in the soft-key row: first in black as a shadow,
     * then in white one pixel right and up. fillTriangle takes ARGB, so OR-ing in -0x1000000
     * (0xFF000000) adds a full alpha byte. Skipped while the loading box is shown.
     */
    private static void drawScrollArrows(boolean up, boolean down)
    {
    if(showLoading)
        return;
    int i = 127 - getFontHeight(1024) + (getFontHeight(1024) >> 1);
    int j = getFontHeight(1024) >> 1;
    int k = j;
    graphics.setColor(0);
    if(up)
        DirectUtils.getDirectGraphics(graphics).fillTriangle(64 - j, i - 1, 64, i - k - 1, 64 + j, i - 1, 
                graphics.getColor() & 0xffffff | -0x1000000);
    if(down)
        DirectUtils.getDirectGraphics(graphics).fillTriangle(64 - j, i + 1, 64, i + k + 1, 64 + j, i + 1, 
                graphics.getColor() & 0xffffff | -0x1000000);
    i--;
    graphics.setColor(16777215);
    if(up)
        DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - j, i - 1, 65, i - k - 1, 65 + j, i - 1, 
                graphics.getColor() & 0xffffff | -0x1000000);
    if(down)
        DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - j, i + 1, 65, i + k + 1, 65 + j, i + 1, 
                graphics.getColor() & 0xffffff | -0x1000000);
    }

    /**
     * Draws the left label at x 2 anchored top-left and the right label at x 126 anchored
     * top-right, both on the bottom text row; -1 leaves that side empty.
     */
    private static void drawSoftKeys(int left, int right)
    {
    if(showLoading)
        return;
    textColor = 0;
    graphics.setColor(16752640);
    if(left != -1)
        drawStyledText(1024, strings[left], 2, 127 - getFontHeight(1024), 20);
    if(right != -1)
        drawStyledText(1024, strings[right], 126, 127 - getFontHeight(1024), 24);
    }

/**
 * Draws the dialog page, the title animation or the current menu, always with a full-screen clip.
 */
private static void drawMenu()
{
    setClipRect(0, 0, 128, 128);
    if(dialogOpen)
    {
        drawHeader();
        textColor = 0;
        graphics.setColor(16777215);
        drawTextLines(1024, 4, 36, dialogPage * linesPerPage);
        boolean up = false;
        if(dialogPage > 0)
            up = true;
        boolean down = false;
        if(dialogPage < pageCount - 1)
            down = true;
        drawScrollArrows(up, down);
        drawSoftKeys(29, 30);
        return;
    }
    if(mainMenuActive)
    {
        drawTitleAnimation();
        drawSoftKeys(76, -1);
        return;
    }
    drawHeader();
    int y = 36;
    int softLeft = -1;
    boolean up = false, down = false;
    
    int softRight;
    // Right soft-key label: 33 inside a submenu, 36 at the top of the in-session menu, 35 at the
    // top outside a session.
    if(menuDepth > 0)
        softRight = 33;
    else
    if(titleShown)
        softRight = 36;
    else
        softRight = 35;
    switch(menuType)
    {
    case 0: // '\0'
        // Draws at most visibleItems rows, starting at menuScroll. Toggle entries (type 4) show
        // their label, " : " and strings[37] or strings[38] for on or off. An entry in state 1 is
        // drawn grey; the selected entry is white and sets the left soft key, 34 for types 4 and 5
        // and 32 otherwise.
        for(int i = menuScroll; i < menuItemCount && i - menuScroll < visibleItems; i++)
        {
            int base = menuItemIndices[i] * 4;
            short type = dataTable[139 + base];
            short action = dataTable[139 + (base + 1)];
            short flag = dataTable[139 + (base + 2)];
            short labelIndex = dataTable[139 + (base + 3)];
            String label = strings[labelIndex];
            int color = 16752640;
            if(type == 4)
            {
                String prefix = new StringBuffer().append(label).append(" : ").toString();
                if(options[action] == 1)
                    label = new StringBuffer().append(prefix).append(strings[37]).toString();
                else
                    label = new StringBuffer().append(prefix).append(strings[38]).toString();
            }
            if(flag == 1)
                color = 6316128;
            else
            if(i == menuCursor)
            {
                color = 16777215;
                if(type == 4 || type == 5)
                    softLeft = 34;
                else
                    softLeft = 32;
            }
            textColor = 0;
            graphics.setColor(color);
            drawStyledText(1024, label, 64, y, 17);
            y += getFontHeight(1024);
        }

     if(menuScroll > 0)
         up = true;
     if(menuScroll < menuItemCount - visibleItems)
         down = true;
     drawScrollArrows(up, down);
     drawSoftKeys(softLeft, softRight);
     return;

    case 1: // '\001'
        graphics.setColor(16752640);
        drawTextLines(1024, 4, 36, scrollPos);
        if(scrollPos > 0)
            up = true;
        if(scrollPos < maxScroll)
            down = true;
        drawScrollArrows(up, down);
        drawSoftKeys(-1, softRight);
        return;

    case 2: // '\002'
       drawLevelSelect();
       break;
    }
}

    /**
     * Inserts a score into the ten-row table of slot i and returns its row, or -1 if it did not
     * qualify. Rows stay in descending order, and an equal score goes below existing ones. With id
     * l of 0, every score is a new row and row 9 drops off. A non-zero id keeps one row per id: a
     * better score replaces that id's old row, and one that is not better is refused.
     */
    private static int insertScore(int i, String s, int j, int k, int l, String s1)
    {
    if(recordSlot != i || scoreValues == null)
        loadScores(i);
    int i1 = -1;
    for(int j1 = 0; j1 < 10; j1++)
    {
        if(j <= scoreValues[j1])
            continue;
        if(l == 0)
        {
            // Shifts rows j1..8 down one place in all five int columns and both name columns,
            // dropping row 9.
            for(int k1 = 8; k1 >= j1; k1--)
            {
                for(int l1 = 0; l1 < 5; l1++)
                    scoreValues[k1 + 1 + 10 * l1] = scoreValues[k1 + 10 * l1];

                for(int i2 = 0; i2 < 2; i2++)
                    scoreNames[k1 + 1 + 10 * i2] = scoreNames[k1 + 10 * i2];

            }

        } else
        {
            int i2 = -1;
            for(int l2 = 0; l2 < 10; l2++)
                if(scoreValues[l2 + 40] == l)
                    i2 = l2;

            if(i2 == -1)
            {
                for(int i3 = 8; i3 >= j1; i3--)
                {
                    for(int l3 = 0; l3 < 5; l3++)
                        scoreValues[i3 + 1 + 10 * l3] = scoreValues[i3 + 10 * l3];

                    for(int k4 = 0; k4 < 2; k4++)
                        scoreNames[i3 + 1 + 10 * k4] = scoreNames[i3 + 10 * k4];

                }

            } else
            if(i2 >= j1)
            {
                // The id's old row i2 is overwritten by moving rows j1..i2 - 1 down one place; if
                // i2 equals j1, that row is simply replaced.
                if(i2 > j1)
                {
                    for(int j3 = i2 - 1; j3 >= j1; j3--)
                    {
                        for(int i4 = 0; i4 < 5; i4++)
                            scoreValues[j3 + 1 + 10 * i4] = scoreValues[j3 + 10 * i4];

                        for(int l4 = 0; l4 < 2; l4++)
                            scoreNames[j3 + 1 + 10 * l4] = scoreNames[j3 + 10 * l4];

                    }

                }
            } else
            {
                // an existing entry for this id already ranks higher
                break;
            }
        }
        // Without a name, the current local date and time become the name. The clock is decoded
        // once to get the date, the time zone offset is fetched once per run and cached in
        // timezoneOffset, and the shifted time is decoded again and formatted with strings[28].
        if(s == null)
        {
            int k3;
            decodeDate(k3 = currentSeconds());
            if(timezoneOffset == -1)
            {
                TimeZone timezone = TimeZone.getDefault();
                timezoneOffset = timezone.getOffset(1, year, month - 1, dayOfMonth, 1, secondsOfDay * 1000) / 1000;
            }
            decodeDate(k3 + timezoneOffset);
            s = formatDate(strings[28]);
        }
        scoreValues[j1] = j;
        scoreValues[j1 + 10] = j1;
        scoreValues[j1 + 20] = k;
        scoreValues[j1 + 30] = currentSeconds();
        scoreValues[j1 + 40] = l;
        scoreNames[j1] = s;
        scoreNames[j1 + 10] = s1 != null ? s1 : "";
        i1 = j1;
        break;
    }

    if(i1 < 0)
        return -1;
    // Renumbers ranks: a row with the same score as the one before shares its rank when its id is
    // non-zero, so scores 5000, 5000 and 4000 with ids get ranks 1, 1 and 3.
    int j2 = 1;
    int k2 = -1;
    for(int l2 = 0; l2 < 10; l2++)
        if(scoreValues[l2] == k2 && scoreValues[l2 + 40] != 0)
        {
            scoreValues[l2 + 10] = j2;
        } else
        {
            scoreValues[l2 + 10] = l2 + 1;
            j2 = l2 + 1;
            k2 = scoreValues[l2];
        }

    saveScores();
    return i1;
    }

    /**
     * Record store "420" + slot ("4200" for slot 0) holds 50 ints and then 20 UTF names. A missing
     * record installs and saves the defaults and returns false; a failed read keeps whatever was
     * read and still returns true.
     */
    private static boolean loadScores(int i)
    {
    if(scoreValues == null)
    {
        scoreValues = new int[50];
        scoreNames = new String[20];
    }
    recordSlot = i;
    byte abyte0[] = readRecord(new StringBuffer().append("420").append(recordSlot).toString());
    if(abyte0 == null)
    {
        initDefaultScores(i);
        return false;
    }
    try
    {
        loadBuffer = new ByteArrayInputStream(abyte0);
        loadStream = new DataInputStream(loadBuffer);
        for(int j = 0; j < scoreValues.length; j++)
            scoreValues[j] = loadStream.readInt();

        for(int k = 0; k < scoreNames.length; k++)
            scoreNames[k] = loadStream.readUTF();

        loadBuffer = null;
        loadStream = null;
    }
    catch(Exception _ex) { }
    return true;
    }

    /**
     * Writes the current slot's table back; returns false if no slot was ever loaded or the write
     * failed.
     */
    private static boolean saveScores(){
    if(recordSlot < 0)
        return false;
    boolean flag = false;
    try
    {
         saveBuffer = new ByteArrayOutputStream();
         saveStream = new DataOutputStream(saveBuffer);
         for(int i = 0; i < scoreValues.length; i++)
               saveStream.writeInt(scoreValues[i]);

        for(int j = 0; j < scoreNames.length; j++)
           saveStream.writeUTF(scoreNames[j]);

        byte abyte0[] = saveBuffer.toByteArray();
        saveBuffer = null;
        saveStream = null;
        flag = writeRecord(new StringBuffer().append("420").append(recordSlot).toString(), abyte0);
     }
    catch(Exception _ex) { }
    return flag;
    }

    /**
     * Rewrites the defaults of slot 0, the only slot the loop covers, and restores recordSlot
     * afterwards.
     */
    private static void resetDefaultScores()
    {
    int i = recordSlot;
    for(int j = 0; j < 1; j++)
        initDefaultScores(j);

    recordSlot = i;
    }

    /**
     * Defaults: scores from 10000 down to 1000 in steps of 1000, ranks 1 to 10, level -1, id 0,
     * the current time and names from strings. The table is saved at once.
     */
    private static void initDefaultScores(int i)
    {
    if(scoreValues == null)
    {
        scoreValues = new int[50];
        scoreNames = new String[20];
    }
    recordSlot = i;
    for(int j = 0; j < 10; j++)
    {
        scoreValues[j + 10] = j + 1;
        scoreValues[j] = initialScore(j);
        scoreValues[j + 20] = defaultScoreLevel();
        scoreNames[j] = defaultScoreName(j);
        scoreValues[j + 40] = 0;
        scoreValues[j + 30] = currentSeconds();
        scoreNames[j + 10] = "";
    }

    saveScores();
    }

    private static int currentSeconds()
    {
    return (int)(System.currentTimeMillis() / 1000L);
    }

    /**
     * Builds one line per row: '\024' starts a left-aligned line with rank and name, and '\025'
     * splits off the score, which layoutText places at the right edge, as in "\0241
     * NAME\02510000".
     */
    private static String buildScoreText(int slot)
    {
    if(recordSlot != slot)
        loadScores(slot);
    StringBuffer text = new StringBuffer();
    for(int j = 0; j < 10; j++)
    {
        text.append('\024');
        text.append(scoreValues[j + 10]);
        text.append(' ');
        text.append(scoreNames[j]);
        text.append('\025');
        text.append(scoreValues[j]);
    }

    return text.toString();
    }

    // Wraps text into lines; '\024' left-aligns, '\026' centres, '\025' splits a line into left and right parts
    private static void layoutText(int i, String s, int j, int k, boolean flag)
    {
    // Splits s into lines at most j px wide in font style i, filling lineLeft, lineRight and
    // lineFlags and deriving linesPerPage from height k. With flag set, the arguments are kept so
    // run can lay the text out again. Working state: k1 is the index before the current line, j1
    // the last space, l1 the current line's anchor (starting at 17, centred), j2 the split point
    // and s1 the left part of a split line.
    int j1 = -1;
    int k1 = -1;
    int l1 = 17;
    if(flag)
    {
        messageFont = i;
        messageText = s;
        messageX = j;
        messageY = k;
    }
    for(int i1 = 0; i1 < 100; i1++)
    {
        lineLeft[i1] = null;
        lineRight[i1] = null;
    }

    System.gc();
    textWidth = j;
    linesPerPage = k / getFontHeight(i);
    if(linesPerPage < 1)
        linesPerPage = 1;
    lineCount = 0;
    String s1 = null;
    int j2 = -1;
    boolean flag1 = false;
    int l2 = (int)System.currentTimeMillis();
    textLaidOut = false;
    for(int i3 = 0; i3 < s.length(); i3++)
    {
        // Before any session has started, a long layout paints the loading box every 250 ms.
        if(!titleShown && (int)(System.currentTimeMillis() - l2) > 250)
        {
            showLoadingScreen();
            l2 = (int)System.currentTimeMillis();
        }
        boolean endLine = true;
        boolean flag2 = false;
        int i4 = i3;
        int j4 = -1;
        char c = s.charAt(i3);
        // A newline leaves endLine true and ends the line. The three control characters select
        // anchors 20 (left), 17 (centred) and 24 (right). On a left-aligned line with no split
        // yet, '\025' becomes the split point instead: the text so far is saved as the left part,
        // and the character is measured as a space.
        if(c != '\n')
        {
            if(c == '\024')
                j4 = 20;
            else
            if(c == '\026')
                j4 = 17;
            else
            if(c == '\025')
            {
                if(l1 == 20 && j2 < 0)
                {
                    s1 = s.substring(k1 + 1, i3);
                    j2 = i3;
                    endLine = false;
                    c = ' ';
                } else
                {
                    j4 = 24;
                }
            } else
            {
                flag1 = true;
                endLine = false;
            }
        }
        // A control character before any printable one on the line only sets that line's anchor
        // and is skipped by moving k1 past it; later on the line, it ends the line and its anchor
        // applies to the next one.
        if(!flag1 && j4 != -1)
        {
            l1 = j4;
            endLine = false;
            j4 = -1;
            k1++;
        } else
        if(!endLine && measureText(i, s.substring(k1 + 1, i3 + 1)) >= textWidth)
        {
            // Once the line reaches textWidth, it breaks at the split point, sending the right
            // part to its own right-aligned line; failing that, at the last space; failing that,
            // inside the word, where the last character that still fitted starts the next line.
            endLine = true;
            if(j2 >= 0)
            {
                i4 = j2;
                j2 = -1;
                j4 = 24;
            } else
            if(j1 != -1)
                i4 = j1;
            else
            {
                i4 = i3 - 1;
                flag2 = true;
            }
        }
        if(c == ' ')
            j1 = i3;
        if(!endLine && i3 == s.length() - 1)
        {
            endLine = true;
            i4 = s.length();
        }
        if(endLine)
        {
            if(j2 >= 0)
            {
                lineLeft[lineCount] = s1;
                lineRight[lineCount] = s.substring(j2 + 1, i4);
                lineFlags[lineCount] = -65535;
                j2 = -1;
            } else
            {
                lineLeft[lineCount] = s.substring(k1 + 1, i4);
                lineFlags[lineCount] = l1;
            }
            // The break character at i4 (a space, newline or control character) is skipped by the
            // loop's i3++. After a mid-word break, k1 is moved back one so that character starts
            // the next line instead.
            k1 = i4;
            i3 = i4;
            if(flag2)
                k1--;
            lineCount++;
            j1 = -1;
            flag1 = false;
            if(j4 != -1)
                l1 = j4;
        }
    }

    // pageCount is lineCount / linesPerPage rounded up, and maxScroll is the first line of the
    // last full screen: 14 lines at 6 per page give 3 pages and maxScroll 8. With fewer lines than
    // a page, maxScroll is negative, and scroll clamping turns it into 0.
    pageCount = 0;
    for(; pageCount * linesPerPage < lineCount; pageCount++);
    maxScroll = lineCount - linesPerPage;
    textLaidOut = true;
    System.gc();
    }

    /**
     * Draws linesPerPage lines from line l, starting at y k and moving down one font height each,
     * in a box that starts at x j and is textWidth wide. Anchor bit 1 moves x to the middle of the
     * box and bit 8 to its right edge. Split lines, flagged -65535, draw the left part
     * left-aligned at j and the right part right-aligned at j + textWidth.
     */
    private static void drawTextLines(int i, int j, int k, int l)
    {
    if(!textLaidOut)
        return;
    for(int i1 = l; i1 < l + linesPerPage && i1 < lineCount; i1++)
    {
        if(i1 < 0 || i1 >= 100)
            continue;
        int j1 = lineFlags[i1];
        int k1 = j;
        boolean flag = false;
        if(j1 == -65535)
        {
            flag = true;
            j1 = 20;
        }
        if((j1 & 1) != 0)
            k1 = j + (textWidth >> 1);
        if((j1 & 8) != 0)
            k1 = j + textWidth;
        drawStyledText(i, lineLeft[i1], k1, k, j1);
        if(flag)
            drawStyledText(i, lineRight[i1], k1 + textWidth, k, 24);
        k += getFontHeight(i);
    }
    }

    /**
     * Turns seconds since 1970 into dayOfMonth, month, year and secondsOfDay. The day count is
     * moved into a calendar whose years start in March, so the leap day ends a year. It is split
     * into 1461-day four-year blocks and 153-day five-month blocks, and months 10 and 11 of such a
     * year become January and February of the next. For day 306 of a year, month is (5 * 306 + 2)
     * / 153 = 10 and the day is 1, giving 1 January.
     */
    private static void decodeDate(int i){
    dayOfMonth = i / 86400 + 718812 + 730 - 28 - 31;
    secondsOfDay = i % 86400;
    year = (4 * dayOfMonth + 3) / 1461;
    dayOfMonth -= 1461 * year / 4;
    month = (5 * dayOfMonth + 2) / 153;
    dayOfMonth += 1 - (153 * month + 2) / 5;
    int j = month / 10;
    month += 3 - 12 * j;
    year += j;
    }

    private static void replaceDatePart(int i, int j){
    formattedDate = replacePlaceholder(formattedDate, new StringBuffer().append(j).toString(), i);
    }

    /**
     * Fills %1 to %6 of pattern s with year, month, day, hour, minute and second, unpadded, so 9
     * minutes past 7 shows as 7 and 9.
     */
    private static String formatDate(String s){
    formattedDate = s;
    replaceDatePart(1, year);
    replaceDatePart(2, month);
    replaceDatePart(3, dayOfMonth);
    replaceDatePart(4, secondsOfDay / 3600);
    replaceDatePart(5, secondsOfDay / 60 % 60);
    replaceDatePart(6, secondsOfDay % 60);
    return formattedDate;
    }  

    /**
     * Writes menu entry fields from options. dataTable[233], [237] and [241] are the state fields
     * of entries 23, 24 and 25: entry 23 is always enabled, and 24 and 25 only when options[5] or
     * options[6] is 1. dataTable[209] greys entry 17, and dataTable[141] shows entry 0 only while
     * options[12] holds a challenge level. Entry 18 is submenu 11 by default, becomes a type-3
     * entry when options[7] is 1, and gets action 1, which tryOpenDialog treats as needing
     * confirmation, while a challenge level is stored.
     */
    private static void applySettings()
    {
    dataTable[237] = (short)(1 - options[5]);
    dataTable[241] = (short)(1 - options[6]);
    if(options[7] == 1)
       setMenuEntry(18, 3, 0);
    else
       setMenuEntry(18, 1, 11);
    dataTable[233] = 0;
    dataTable[209] = 1;
    int i = 2;
    if(options[12] > 0)
        i = 0;
    dataTable[141] = (short)i;
    if(options[12] > 0)
       setMenuEntry(18, 3, 1);
    else
    if(options[7] == 1)
       setMenuEntry(18, 3, 0);
    }

    /**
     * Entry 18's confirmation uses its own text, strings[24]; every other entry gets the generic
     * template.
     */
    private static String getSpecialTitle(int i)
    {
    if(i == 18)
        return strings[24];
    else
        return null;
    }

    /**
     * Drops the title sequence and applies settings; refreshMenu runs this once, when the outer
     * menu is first built.
     */
    private static void initSettings()
    {
    randomSequence = null;
    stopAllSounds();
    applySettings();   
    }

    /**
     * Stores the difficulty and flags the screen change that makes run start the race.
     */
    private static void selectDifficulty(int i)
    {
    setDifficulty(i);
    screenChangePending = true;
    }

    private static void resetScoreOptions(){
    options[8] = 0;
    options[9] = 0;
    options[10] = 0;
    }

    /**
     * Handles type-3 entries by id. 19 and 20 start with difficulty 0 or 1, and 13 asks updateGame
     * to end the session. 23 to 25 choose selection i - 23 and open menu 10 if its flag options[5
     * + j] is set, else start at once. 18 starts a challenge at level 0 with a fresh time stamp,
     * and 0 resumes one at the stored level with the stored stamp. 12 leaves for the race, first
     * showing strings[100] as a blocking message during a countdown or race. Every id sets
     * introDone.
     */
    private static void handleOptionKey(int i)
    {
    introDone = true;
    if(i == 19 || i == 20)
        selectDifficulty(i - 19);
    if(i == 13)
    {
         screenChangePending = true;
         requestRestart();
    }
    if(i >= 23 && i <= 25)
    {
        int j = i - 23;
        options[13] = (byte)j;
        setModeAndSelection(0, j);
        if(options[5 + j] == 1)
        {
            pushMenu(10);
        } else
        {
            selectDifficulty(0);
        }
    }
    if(i == 18)
    {
        useSavedSeed = false;
        setModeAndSelection(1, 0);
        setDifficulty(0);
        screenChangePending = true;
    }
    if(i == 0)
    {
        useSavedSeed = true;
        setModeAndSelection(1, options[12] - 1);
        setDifficulty(0);
        screenChangePending = true;
    }
    if(i == 12)
    {
        if(!messageVisible && (gamePhase == 2 || gamePhase == 3))
        {
            showMessage(strings[100], true, -1, -1);
        }
        screenChangePending = true;
    }
    }

    /**
     * Fills 1024 values in 0..4, redrawing each value until it differs from the one before. The
     * title rows index it with a running cell number modulo 1024, and sound 0 starts once the
     * sequence is ready.
     */
    private static void generateRandomSequence()
    {
    randomSequence = new byte[1024];
    int i = -1;
    for(int j = 0; j < 1024; j++)
    {
        int k;
        for(k = i; k == i; k = nextRandom() % 5);
        randomSequence[j] = (byte)k;
        i = k;
    }
    playSound(0, 1);
    }

/**
 * Draws the title sequence from the time spent on this screen, in steps of 2000 ms. Frame 38
 * slides in from the right during step 2, holds, and slides out left in step 5, while strings[79]
 * appears halfway through step 5 and stays through step 6. Frame 37 does the same in steps 7 to
 * 12, and step 14 queues the key that leaves the title screen. Behind them, two rows of 37 px
 * tiles scroll in opposite directions and three lines grow in from the sides.
 */
private static void drawTitleAnimation()
{
  // start time is taken on the first frame
    if(titleStartTime == -1)
     titleStartTime = timeNow;

    int elapsed = timeNow - titleStartTime;

    int rowTopA = 20;   // y of the upper scrolling row
    int rowTopB = 108;  // y of the lower scrolling row
    int offsetX = 0;
    int sprite = -1;
    int showText = 0;

    int phase = elapsed / 2000;
   int within = elapsed - 2000 * phase;

    switch(phase)
    {
    case 0:
    case 1:
        sprite = -1;
        break;

    case 2:
        sprite = 38;
        // The slide offset falls from 250 px at the start of the step to 0 at its end: (2000 -
        // within) * 128 >> 10 gives 125 at within 1000.
        offsetX = (2000 - within) * 128 >> 10;
        if(offsetX < 0)
            offsetX = 0;
        break;

    case 3:
    case 4:
        sprite = 38;
        offsetX = 0;
        break;

    case 5:
        sprite = 38;
        offsetX = -(within * 128 >> 10);
        if(within > 1000)
            showText = 1;
        break;

    case 6:
        showText = 1;
        break;

    case 7:
        sprite = 37;
        offsetX = (2000 - within) * 128 >> 10;
        break;

    case 8:
        sprite = 37;
        offsetX = 0;
        break;

    case 9:
   sprite = 37;
        offsetX = 0;
        break;

    case 10:
    case 11:
        sprite = 37;
        offsetX = 0;
        break;

    case 12:
        sprite = 37;
        offsetX = -(within * 128 >> 10);
        break;

    case 14:
        instance.keyPressed(dataTable[4] - 20);
        return;
      }
    // Fifteen 8 px bands blend from one colour to the other by band * 16 / 256; from step 2 on,
    // only bands touching y 20 to 108 are redrawn.
    for(int band = 0; band < 15; band++)
    {
        int y0 = band * 128 >> 4;
        int y1 = (band + 1) * 128 >> 4;
        if(phase >= 2 && (y1 < 20 || y0 > 108))
            continue;
        int bandColor = blendColor(16121856, 10485760, band << 4);
        graphics.setColor(bandColor);
        graphics.fillRect(0, y0, 128, y1);
    }

    // scrolling rows
  int layer = 3;
    // rowTopB starts at 108 and grows by 24, so this loop runs once, with layer 3.
    while(rowTopB < 128)
    {
        // Row A moves left by elapsed * 3 / 32 px; row B uses Integer.MAX_VALUE - elapsed * layer,
        // so it moves the other way. Example: elapsed 3200 gives 300 px, xA = -(300 % 37) = -4,
        // and a first cell 8 past centerA.
        int xA = -((elapsed * layer >> 5) % 37);
        int xB = -((Integer.MAX_VALUE - elapsed * layer >> 5) % 37);

        int centerA = 100 + layer * 51;
        int centerB = 100 + layer * 171;
        int cellA = (elapsed * layer >> 5) / 37 + centerA;
        int cellB = (Integer.MAX_VALUE - elapsed * layer >> 5) / 37 + centerB;
        // baseB is cellB's value at elapsed 0, since (Integer.MAX_VALUE >> 5) / 37 is 1813753, so
        // cellB - baseB counts down as row B scrolls.
        int baseB = centerB + 1813753;
        while(xA < 128 || xB < 128)
        {
            // Cells appear as the rows scroll. Row A stays empty for its first 7 cells, shows
            // frame 36 for the next 7, and then frames 32 to 36 from randomSequence. Row B does
            // the same as its count drops below -5 and then below -11.
            byte spriteA = 4;
            if(cellA - centerA > 13)
                spriteA = randomSequence[cellA % 1024];
            if(cellA - centerA > 6)
                drawFrame(32 + spriteA, xA, rowTopA, 36, 0);

            byte spriteB = 4;
            if(cellB - baseB < -11)
                spriteB = randomSequence[cellB % 1024];
            if(cellB - baseB < -5)
                drawFrame(32 + spriteB, xB, rowTopB, 20, 0);
        
            xA += 37;
            xB += 37;
            cellA++;
            cellB++;
        }

        rowTopB += 24;
    rowTopA -= 24;
        layer++;    
        }

    // separators
    graphics.setColor(16732192);
    for(int i = 0; i < 3; i++)
    {
        int draw = 1000 * (i + 2) - elapsed >> 3;
        if(draw < 0)
            draw = 0;
        graphics.fillRect(0, 22 + (i + 1) * 3, 128 - draw, 1);
        graphics.fillRect(draw, 108 - (i + 1) * 3, 128 - draw, 1);
    }

    if(sprite != -1)
        drawFrame(sprite, 64 + offsetX, 64, 3, 0);

    graphics.setColor(16777215);
    int textY = 64 - (getFontHeight(1024) >> 1);
    if(showText != 0)
        drawStyledText(1024, strings[79], 64, textY, 17);

}

    /**
     * Draws the background and, within a session, the current menu title in font 1 with an
     * outline; outside a session, frame 0 is drawn at the top centre unless a dialog is open.
     */
    private static void drawHeader()
{
    drawBackground();

    if(titleShown)
    {
        graphics.setColor(16777215);
        drawStyledText(1025, strings[titleIndex], 64, 8, 17);
        return;
    }
    if(!dialogOpen)
        drawFrame(0, 64, 1, 17, 0);
}


    /**
     * Sets scoreText to strings[12 + i] with %1 replaced by best total options[8 + i].
     */
    private static void updateSelectedLabel(int i)
    {
    int j = options[8 + i];
    String s = new StringBuffer().append(j).toString();
    scoreText = replacePlaceholder(strings[12 + i], s, 1);
    }

    /**
     * Fills strings[11] with the three best totals and their sum.
     */
    private static String buildStatsText()
    {
    String values[] = {
        new StringBuffer().append(options[8]).toString(), 
        new StringBuffer().append(options[9]).toString(), 
        new StringBuffer().append(options[10]).toString(), 
        new StringBuffer().append(options[8] + options[9] + options[10]).toString()
    };
    return replacePlaceholders(strings[11], values);
    }  

    /**
     * Level selection screen: the node map with the cursor's group of three nodes highlighted, the
     * heading, and either scoreText or strings[16], depending on whether entry 23 + cursor is
     * enabled. The left soft key appears only for an enabled choice.
     */
    private static void drawLevelSelect()
    {
    drawNodeMap(menuCursor, -1);
    int i = 23 + menuCursor;
    short state = dataTable[139 + (i * 4 + 2)];
    graphics.setColor(16777215);
    drawStyledText(1025, strings[15], 64, 8, 17);
    String s;
    if(state == 0)
        s = scoreText;
    else
        s = strings[16];
    int j;
    // Text y is the average of the soft-key row top and the screen bottom, but no lower than two
    // rows above the bottom; with 12 px fonts, (255 - 24) >> 1 = 115 is clamped to 103.
    if((j = 127 - getFontHeight(1024) + 128 - getFontHeight(1024) >> 1) > 127 - getFontHeight(1024) - getFontHeight(1024))
        j = 127 - getFontHeight(1024) - getFontHeight(1024);
    graphics.setColor(16752640);
    textColor = 0;
    drawStyledText(1024, s, 64, j, 17);
    drawScrollArrows(true, true);
    if(state == 0)
    {
        drawSoftKeys(3, 33);
        return;
    } else
    {
        drawSoftKeys(-1, 33);
        return;
    }
    }
    
    /**
     * Input for the level selection. Entering the six listed codes in order flips secretUnlocked
     * and sets options 5 to 7, enabling every choice; any other code restarts the count. Keys
     * 131072 and 131074 move the cursor by 1 and -1 among three choices, with wrap-around, and
     * refresh scoreText. Key 262148 chooses entry 23 + cursor if it is enabled, and 13 runs entry
     * 14.
     */
    private static void handleTitleInput(int i)
{
    int[] seq = {62, 55, 74, 75, 72, 55};
    if(i == seq[secretStep])
    {
    secretStep++;
    if(secretStep == seq.length)
    {
        options[5] = 1;
        options[6] = 1;
        options[7] = 1;
        applySettings();
        secretStep = 0;
        secretUnlocked = !secretUnlocked;
        saveOptions();
    }
    } else
    {
    secretStep = 0;
    }
    int delta = 0;
    if(keyMatches(i, 131072))
    delta = 1;
    if(keyMatches(i, 131074))
    delta = -1;
    if(delta != 0)
    {
    menuCursor += delta;
    if(menuCursor < 0)
        menuCursor = 2;
    if(menuCursor >= 3)
        menuCursor = 0;
    updateSelectedLabel(menuCursor);
    }
    if(keyMatches(i, 262148))
    {
    int entry = 23 + menuCursor;
    if(dataTable[139 + (entry * 4 + 2)] == 0)
        handleMenuAction(entry, 1);
    }
    if(keyMatches(i, 13))
    handleMenuAction(14, 1);
}

    /**
     * Puts the cursor back on the selection stored in options[13].
     */
    private static void restoreSelection()
    {
    menuCursor = options[13];
    updateSelectedLabel(menuCursor);
    }

    private static int absValue(int i)
    {
    if(i < 0)
        return -i;
    else
        return i;
    }

    /**
     * Absolute value of Random.nextInt from one lazily created Random; callers reduce it with %.
     */
    private static int nextRandom()
    {
    if(random == null)
        random = new Random();
    return absValue(random.nextInt());
    }

    /**
     * Loads the two 140 by 20 maps for level % 9. Files 4, 3 and 2 each hold three levels of 5600
     * bytes, map A followed by map B, so level 4 reads file 3 at offsets 5600 and 8400. The tile
     * frames of group 5 are then loaded, and tileBase is the frame drawn for map value 1.
     */
    private static void loadLevelTiles()
    {
    if(variant != 1)
        unloadFrameGroup(5);
    if(variant != 2)
        unloadFrameGroup(5);
    switch(level % 9)
    {
    default:
        break;

    case 0: // '\0'
        terrainMapA = loadByteBlock(4, 0, 2800, terrainMapA);
        terrainMapB = loadByteBlock(4, 2800, 2800, terrainMapB);
        break;

    case 1: // '\001'
        terrainMapA = loadByteBlock(4, 5600, 2800, terrainMapA);
        terrainMapB = loadByteBlock(4, 8400, 2800, terrainMapB);
        break;

    case 2: // '\002'
        terrainMapA = loadByteBlock(4, 11200, 2800, terrainMapA);
        terrainMapB = loadByteBlock(4, 14000, 2800, terrainMapB);
        break;

    case 3: // '\003'
        terrainMapA = loadByteBlock(3, 0, 2800, terrainMapA);
        terrainMapB = loadByteBlock(3, 2800, 2800, terrainMapB);
        break;

    case 4: // '\004'
        terrainMapA = loadByteBlock(3, 5600, 2800, terrainMapA);
        terrainMapB = loadByteBlock(3, 8400, 2800, terrainMapB);
        break;

    case 5: // '\005'
        terrainMapA = loadByteBlock(3, 11200, 2800, terrainMapA);
        terrainMapB = loadByteBlock(3, 14000, 2800, terrainMapB);
        break;

    case 6: // '\006'
        terrainMapA = loadByteBlock(2, 0, 2800, terrainMapA);
        terrainMapB = loadByteBlock(2, 2800, 2800, terrainMapB);
        break;

    case 7: // '\007'
        terrainMapA = loadByteBlock(2, 5600, 2800, terrainMapA);
        terrainMapB = loadByteBlock(2, 8400, 2800, terrainMapB);
        break;

    case 8: // '\b'
        terrainMapA = loadByteBlock(2, 11200, 2800, terrainMapA);
        terrainMapB = loadByteBlock(2, 14000, 2800, terrainMapB);
        break;
    }
    loadFrameGroup(5);
    tileBase = 44;
    }

    /**
     * Clamps coordinates to the 140 by 20 map, so positions beyond an edge read the edge tile.
     */
    private static int getTerrainTileA(int i, int j)
    {
    if(i < 0)
        i = 0;
    if(j < 0)
        j = 0;
    if(i >= 140)
        i = 139;
    if(j >= 20)
        j = 19;
    return terrainMapA[i + j * 140];
    }

    private static int getTerrainTileB(int i, int j)
    {
    if(i < 0)
        i = 0;
    if(j < 0)
        j = 0;
    if(i >= 140)
        i = 139;
    if(j >= 20)
        j = 19;
    return terrainMapB[i + j * 140];
    }

    /**
     * Draws map A with 24 px tiles. Camera coordinates are in 1/256 of a tile, so cameraX >> 8 is
     * the first column and (cameraX * 24 >> 8) % 24 the pixel offset into it; 1572864 is 24 *
     * 65536, added to keep the modulo non-negative when the camera is left of the map. Example:
     * cameraX 640 gives column 2 and offset 60 % 24 = 12, so drawing starts at x -12.
     */
    private static void drawTerrain()
    {
    int i = -(((cameraX * 24 >> 8) + 1572864) % 24);
    int j = -(((cameraY * 24 >> 8) + 1572864) % 24);
    int k = cameraX >> 8;
    int l = cameraY >> 8;
    for(int i1 = j, j1 = l; i1 <= 128; i1 += 24)
    {
        int k1 = k;
        for(int l1 = i; l1 <= 128; l1 += 24)
        {
            // Map values start at 1, which draws frame tileBase.
            int i2 = getTerrainTileA(k1, j1) - 1;
            drawFrame(tileBase + i2, l1, i1, 20, 0);
            k1++;
        }

        j1++;
    }
    }

    // entities holds seven racers in blocks of 7: draw offset x (0), draw offset y (7), fall depth (14),
    // velocity x (21), velocity y (28), position x (35), position y (42), draw order (49), animation timer (56),
    // tile x (63), tile y (70), last safe x (77), last safe y (84), state (91), index (105),
    // finish place (98), previous velocity x (112) and speed (119)
    private static void initEntities()
    {
    if(!entitiesInitialized)
    {
        entities = new int[126];
        wasColliding = new boolean[7];
        entityContact = new boolean[7];
        entitiesInitialized = true;
    }
    for(int i = 0; i < 7; i++)
    {
        entities[49 + i] = i;
        entities[21 + i] = 0;
        entities[112 + i] = 0;
        entities[28 + i] = 0;
        // Spawn offsets are added to 4 tiles in x and 8 in y, in 1/256-tile units. The start also
        // becomes the last safe position and sets the tile coordinates.
        entities[35 + i] = 1024 + spawnX[i];
        entities[42 + i] = 2048 + spawnY[i];
        entities[77 + i] = entities[35 + i];
        entities[84 + i] = entities[42 + i];
        entities[63 + i] = entities[35 + i] >> 8;
        entities[70 + i] = entities[42 + i] >> 8;
        entities[56 + i] = i << 8;
        entities[i] = 0;
        entities[7 + i] = 0;
        entities[14 + i] = 0;
        entities[91 + i] = 4;
        entities[105 + i] = i;
        entities[98 + i] = -1;
        entityContact[i] = false;
        wasColliding[i] = false;
       // Speed drops by 5 for each index below 6, by 6 more at difficulty 0, and by 1.5 for each
       // level below 8: racer 1 at difficulty 0 and level 0 gets 110 - 25 - 6 - 12 - 5 = 62. Racer
       // 0, the one driven by keys, is then set to 110.
       entities[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - level) * 3 >> 1) - 5;
    }

    entities[105] = 0;
    entities[119] = 110;
    lastCollisionTime = 0;
    spriteOffsets = loadByteBlock(1, 0, 34, null);
    }

    /**
     * Reads held keys into an x and a y input, eases the view shift toward its target, and runs
     * fixed 30 ms steps for the accumulated time; a frameDelta of 75 gives two steps and carries
     * 15 ms over. Each step moves every racer through terrain contact, steering and velocity, then
     * pushes overlapping pairs apart. Finishers, falls and animation poses are updated once per
     * call, after the steps.
     */
    private static void updatePhysics()
    {
    int inputX = 0;
    int inputY = 0;
    if(isKeyDown(131095) || isKeyDown(71) || isKeyDown(69))
        inputY--;
    if(isKeyDown(131097) || isKeyDown(77) || isKeyDown(75))
        inputY++;
    if(isKeyDown(131091) || isKeyDown(71) || isKeyDown(77))
        inputX++;
    if(isKeyDown(131093) || isKeyDown(69) || isKeyDown(75))
        inputX--;
    // Keeps each racer's x velocity from before this call's steps.
    for(int i = 0; i < 7; i++)
    entities[112 + i] = entities[21 + i];
    // Target view shift: an x input of -1, 0 or 1 gives -256, -128 or 0, and the y input gives
    // -128, 0 or 128. Each call moves an eighth of the way, so 0 heading for -128 becomes -16.
    int i1 = (inputX - 1) * 128;
    int j1 = inputY * 128;
    viewShiftX = viewShiftX * 7 + i1 >> 3;
    viewShiftY = viewShiftY * 7 + j1 >> 3;
    physicsAccumulator += frameDelta;
    while(physicsAccumulator > 30)
    {
    physicsAccumulator -= 30;
    for(int k1 = 0; k1 < 7; k1++)
    {
        // Falling racers (state 5) take no steps until they respawn.
        if(entities[91 + k1] == 5)
            continue;
        int l1 = entities[42 + k1] >> 8;
        int i2 = entities[35 + k1] >> 8;
        int offsetX = 0;
        int offsetY = 0;
        // Beyond 8192 in either direction, the look-ahead tile used for steering is one tile
        // further along that axis.
        if(entities[21 + k1] > 8192)
            offsetX = 1;
        if(entities[21 + k1] < -8192)
            offsetX = -1;
        if(entities[28 + k1] > 8192)
            offsetY = 1;
        if(entities[28 + k1] < -8192)
            offsetY = -1;
        int j2 = i2 + offsetX;
        int k2 = l1 + offsetY;
        // tileTypes gives the class of the map value under the racer. Moving diagonally into a new
        // tile makes the racer fall (state 5) if either tile passed at the corner is class 3.
        // Entering class 3 across one edge bounces the racer back to 20 or 235 units into its
        // previous tile when its speed on that axis is under 10000, and makes it fall otherwise.
        // Class 1 caps both velocities at 4096. On other tiles, the last safe position is moved up
        // whenever the racer is more than 512 units away in x plus y.
        int l2 = tileTypes[getTerrainTileA(i2, l1)];
        if(i2 != entities[63 + k1] && l1 != entities[70 + k1])
        {
            int i3 = tileTypes[getTerrainTileA(i2, entities[70 + k1])];
            int j3 = tileTypes[getTerrainTileA(entities[63 + k1], l1)];
            if(i3 == 3 || j3 == 3)
            {
                entities[91 + k1] = 5;
                entities[56 + k1] = accumTime;
            }
        }
        else if(l2 == 3)
        {
            int k3 = 0;
            int l3 = 1;
            // k3 is the crossed axis (0 for x, 1 for y), and l3 is 1 when the racer moved toward
            // larger coordinates, which puts it back at the far side (235) of its previous tile
            // rather than the near side (20).
            if(l1 > entities[70 + k1])
            {
                k3 = 1;
                l3 = 1;
            } else
            if(l1 < entities[70 + k1])
            {
                k3 = 1;
                l3 = 0;
            } else
            if(i2 > entities[63 + k1])
            {
                k3 = 0;
                l3 = 1;
            } else
            if(i2 < entities[63 + k1])
            {
                k3 = 0;
                l3 = 0;
            }
            if(k3 == 0 && absValue(entities[21 + k1]) < 10000)
            {
                if(k1 == 0)
                    vibrate(150);
                entities[35 + k1] = (entities[63 + k1] << 8) + 20 + l3 * 215;
                entities[21 + k1] = 0;
                i2 = entities[63 + k1];
            } else
            if(k3 == 1 && absValue(entities[28 + k1]) < 10000)
            {
                if(k1 == 0)
                    vibrate(150);
                entities[42 + k1] = (entities[70 + k1] << 8) + 20 + l3 * 215;
                entities[28 + k1] = 0;
                l1 = entities[70 + k1];
            } else
            {
                entities[91 + k1] = 5;
                entities[56 + k1] = accumTime;
                if(k1 == 0)
                {
                    vibrate(300);
                    playSound(9, 1);
                }
            }
        } else if(l2 == 1)
        {
            if(entities[21 + k1] > 4096)
                entities[21 + k1] = 4096;
            if(entities[21 + k1] < -4096)
                entities[21 + k1] = -4096;
            if(entities[28 + k1] > 4096)
                entities[28 + k1] = 4096;
            if(entities[28 + k1] < -4096)
                entities[28 + k1] = -4096;
        } else
        {
            if(absValue(entities[77 + k1] - entities[35 + k1]) + absValue(entities[84 + k1] - entities[42 + k1]) > 512)
            {
                entities[77 + k1] = entities[35 + k1];
                entities[84 + k1] = entities[42 + k1];
            }
        }
        entities[63 + k1] = i2;
        entities[70 + k1] = l1;
        int dirX;
        int dirY;
        if(k1 == 0)
        {
            dirX = inputX;
            dirY = inputY;
        } else
        {
            // Other racers steer by map B: value % 4 gives x and value >> 2 gives y, with 2
            // meaning -1, so value 9 gives x 1 and y -1. The tile ahead is used unless its value
            // is below 1 or its class is 3 or 1, in which case the current tile is used. Without y
            // guidance, a y speed beyond 2048 is steered back toward 0, and racers that already
            // have a place stop pushing.
            int l3 = getTerrainTileB(j2, k2);
            int j4 = tileTypes[getTerrainTileA(j2, k2)];
            if(l3 < 1 || j4 == 3 || j4 == 1)
                l3 = getTerrainTileB(i2, l1);
            if((dirX = l3 % 4) == 2)
                dirX = -1;
            if((dirY = l3 >> 2) == 2)
                dirY = -1;
            if(dirY == 0)
                if(entities[28 + k1] > 2048)
                    dirY = -1;
                else
                if(entities[28 + k1] < -2048)
                    dirY = 1;
            if(entities[98 + k1] != -1)
            {
                dirX = 0;
                dirY = 0;
            }
        }
        // Signs of the current velocities, used both to reduce acceleration and to stop friction
        // from reversing the direction of motion.
        int signX = 0;
        if(entities[21 + k1] > 0)
            signX = 1;
        else
        if(entities[21 + k1] < 0)
            signX = -1;
        int signY = 0;
        if(entities[28 + k1] > 0)
            signY = 1;
        else
        if(entities[28 + k1] < 0)
            signY = -1;
        // Acceleration comes from the speed stat: (speed - 6) * 2 on x and * 4 on y, e.g. speed
        // 110 gives 208 and 416. It shrinks by |v >> 9| of its own axis when already moving the
        // pushed way and is floored at 0.
        int accel = entities[119 + k1] - 6 << 1;
        if(signX == dirX)
            accel -= absValue(entities[21 + k1] >> 9);
        if(accel < 0)
            accel = 0;
        int accelY = entities[119 + k1] - 6 << 2;
        if(signY == dirY)
            accelY -= absValue(entities[28 + k1] >> 9);
        if(accelY < 0)
            accelY = 0;
        if(k1 == 0)
        {
            // The player's x velocity changes only while an x input is held; without one, it keeps
            // its value.
            if(dirX != 0)
            {
                entities[21] += dirX * accel;
                // Friction is 16 plus 1/64 of the velocity. If it would carry the velocity past
                // zero, the velocity stops at 0, and both axes are capped at ±16384.
                entities[21] -= (signX << 4) + (entities[21] >> 6);
                if(signX == -1 && entities[21] > 0)
                    entities[21] = 0;
                if(signX == 1 && entities[21] < 0)
                    entities[21] = 0;
                if(entities[21] > 16384)
                    entities[21] = 16384;
                if(entities[21] < -16384)
                    entities[21] = -16384;
            }
        } else
        {
            entities[21 + k1] += dirX * accel;
            entities[21 + k1] -= (signX << 4) + (entities[21 + k1] >> 6);
            if(signX == -1 && entities[21 + k1] > 0)
                entities[21 + k1] = 0;
            if(signX == 1 && entities[21 + k1] < 0)
                entities[21 + k1] = 0;
            if(entities[21 + k1] > 16384)
                entities[21 + k1] = 16384;
            if(entities[21 + k1] < -16384)
                entities[21 + k1] = -16384;
        }
        entities[28 + k1] += dirY * accelY;
        entities[28 + k1] -= (signY << 4) + (entities[28 + k1] >> 6);
        if(signY == -1 && entities[28 + k1] > 0)
            entities[28 + k1] = 0;
        if(signY == 1 && entities[28 + k1] < 0)
            entities[28 + k1] = 0;
        if(entities[28 + k1] > 16384)
            entities[28 + k1] = 16384;
        if(entities[28 + k1] < -16384)
            entities[28 + k1] = -16384;
        // Positions move by velocity / 512 per step, so the cap of 16384 is 32 units, an eighth of
        // a tile, every 30 ms.
        entities[35 + k1] += entities[21 + k1] >> 9;
        entities[42 + k1] += entities[28 + k1] >> 9;
    }

    // Pairs of racers that are not falling and are within 160 units in x and 96 in y are pushed 16
    // units apart on both axes in every step they overlap. Velocities are exchanged only when
    // neither racer was colliding in the previous call.
    for(int l1 = 0; l1 < 7; l1++)
        for(int i2 = l1 + 1; i2 < 7; i2++)
            if(entities[91 + l1] < 5 && entities[91 + i2] < 5 && absValue(entities[35 + l1] - entities[35 + i2]) < 160 && absValue(entities[42 + l1] - entities[42 + i2]) < 96)
            {
                entityContact[l1] = true;
                entityContact[i2] = true;
                int j2 = entities[35 + l1];
                int k2 = entities[42 + l1];
                int l2 = entities[35 + i2];
                int i3 = entities[42 + i2];
                if(j2 < l2)
                {
                    entities[35 + l1] -= 16;
                    entities[35 + i2] += 16;
                } else
                {
                    entities[35 + l1] += 16;
                    entities[35 + i2] -= 16;
                }
                if(k2 < i3)
                {
                    entities[42 + l1] -= 16;
                    entities[42 + i2] += 16;
                } else
                {
                    entities[42 + l1] += 16;
                    entities[42 + i2] -= 16;
                }
                if(!wasColliding[l1] && !wasColliding[i2])
                {
                    // Collision sound and vibration for the player happen at most once per 300 ms.
                    if((l1 == 0 || i2 == 0) && timeNow - lastCollisionTime > 300)
                    {
                        lastCollisionTime = timeNow;
                        playSound(4, 1);
                        vibrate(100);
                    }
                    int j3 = entities[21 + l1];
                    int k3 = entities[28 + l1];
                    int l3 = entities[21 + i2];
                    int i4 = entities[28 + i2];
                    // Each racer gains twice the velocity difference, scaled by 64 minus its speed
                    // advantage (at least 8) and divided by 64. With equal speeds and x velocities
                    // of 1000 and 3000, the first becomes 5000 and the second -1000.
                    int j4 = (l3 << 1) - j3 - entities[21 + l1];
                    int k4 = (i4 << 1) - k3 - entities[28 + l1];
                    int l4 = (j3 << 1) - l3 - entities[21 + i2];
                    int i5 = (k3 << 1) - i4 - entities[28 + i2];
                    int j5;
                    int k5 = -(j5 = entities[119 + l1] - entities[119 + i2]);
                    k5 += 64;
                    j5 += 64;
                    if(k5 < 8)
                        k5 = 8;
                    if(j5 < 8)
                        j5 = 8;
                    entities[21 + l1] += j4 * k5 >> 6;
                    entities[28 + l1] += k4 * k5 >> 6;
                    entities[21 + i2] += l4 * j5 >> 6;
                    entities[28 + i2] += i5 * j5 >> 6;
                }
            }
    }

    // A racer passing x 34560 (column 135) gets the next finishing place; in challenge mode, the
    // stored level in options[12] is cleared once places 1 and 2 have been given.
    for(int i3 = 0; i3 < 7; i3++)
        if(entities[98 + i3] == -1 && entities[35 + i3] > 34560)
        {
         entities[98 + i3] = nextRank;
            nextRank++;
            if(challengeMode != 0 && nextRank == 3)
                options[12] = 0;
        }

    // Per-call state: contact flags move into wasColliding, falling racers sink and respawn, and
    // all others take a pose from their speed.
    for(int j1b = 0; j1b < 7; j1b++)
    {
        wasColliding[j1b] = entityContact[j1b];
        entityContact[j1b] = false;
        int i2 = absValue(entities[21 + j1b]) + absValue(entities[28 + j1b] >> 1);
        if(entities[91 + j1b] == 5)
        {
            // Fall depth follows (t * t >> 14) - (t >> 4) for t ms since the fall, lifting first
            // and then sinking: -13 at 300 ms and 22 at 1300 ms. Once the depth passes 18 the
            // timer restarts, and 1000 ms later the racer reappears at its last safe position,
            // standing still.
            int j2 = accumTime - entities[56 + j1b];
            if(entities[14 + j1b] > 18)
            {
                if(accumTime - entities[56 + j1b] > 1000)
                {
                    entities[35 + j1b] = entities[77 + j1b];
                    entities[42 + j1b] = entities[84 + j1b];
                    entities[63 + j1b] = entities[35 + j1b] >> 8;
                    entities[70 + j1b] = entities[42 + j1b] >> 8;
                    entities[91 + j1b] = 4;
                    entities[21 + j1b] = 0;
                    entities[28 + j1b] = 0;
                }
            } else
            {
                entities[14 + j1b] = (j2 * j2 >> 14) - (j2 >> 4);
                entities[j1b] = (entities[21 + j1b] * j2 * 3) >> 16;
                entities[7 + j1b] = (entities[28 + j1b] * j2 * 3) >> 16;
                if(entities[14 + j1b] > 18)
                    entities[56 + j1b] = accumTime;
            }
        } else
        {
            entities[j1b] = 0;
            entities[7 + j1b] = 0;
            entities[14 + j1b] = 0;
            // A speed under 256 means standing: pose 0 for the first second after stopping, 3
            // until 1.5 s, then 4. A moving racer in pose 4 passes through pose 3 first; otherwise
            // it takes pose 2 at 10000 or more with non-negative x velocity, and pose 1 otherwise.
            // The timer restarts on each change.
            if(i2 < 256)
            {
                if(entities[91 + j1b] == 1 || entities[91 + j1b] == 2)
                    entities[56 + j1b] = accumTime;
                if(accumTime - entities[56 + j1b] < 1000)
                    entities[91 + j1b] = 0;
                else
                if(accumTime - entities[56 + j1b] < 1500)
                    entities[91 + j1b] = 3;
                else
                    entities[91 + j1b] = 4;
            } else
            if(entities[91 + j1b] == 4)
                entities[91 + j1b] = 3;
            else
            if(i2 >= 10000 && entities[21 + j1b] >= 0)
            {
                if(entities[91 + j1b] != 2)
                    entities[56 + j1b] = 0;
                entities[91 + j1b] = 2;
                i2 -= 5000;
            } else
            {
                if(entities[91 + j1b] != 1)
                    entities[56 + j1b] = 0;
                entities[91 + j1b] = 1;
            }
            // The animation timer advances with speed: frameDelta 30 at speed 5000 adds 27.
            entities[56 + j1b] += (frameDelta * i2 * 3) >> 14;
        }
        // Past x 35840, the end of the map's 140 columns, a racer wraps to x 0.
        if(entities[35 + j1b] > 35840)
            entities[35 + j1b] = 0;
    }

    }

    /**
     * Selection sort of the draw order by y, smallest first, so racers lower on the map are drawn
     * later and overlap those above them.
     */
    private static void sortEntitiesByY()
    {
    for(int i = 0; i < 7; i++)
        entities[49 + i] = i;

    for(int j = 0; j < 7; j++)
    {
        int k = entities[42 + entities[49 + j]];
        int l = j;
        for(int i1 = j + 1; i1 < 7; i1++)
            if(entities[42 + entities[49 + i1]] < k)
            {
                k = entities[42 + entities[49 + i1]];
                l = i1;
            }

        if(l != j)
        {
            int j1 = entities[49 + j];
            entities[49 + j] = entities[49 + l];
            entities[49 + l] = j1;
        }
    }

    }

    /**
     * Draws racers in sorted order. The pose picks an entry s of spriteIndices, which selects
     * frame 15 + s and offsets spriteAnchors[2s] and [2s + 1]; running poses cycle through 7
     * entries every 128 timer units, offset by racer index. Screen position is (position - camera)
     * * 24 >> 8, with y moved down 6. Non-player racers with speed 95 or more draw frame 41 or 42
     * in place of frames 15 + s and 39. Frame 43 is added for a falling racer, frame 7 + index
     * follows the fall offsets (14 when deep in a fall), and frame 40 marks the overall leader.
     */
    private static void drawEntities()
    {
    for(int i = 0; i < 7; i++)
    {
        int j = entities[49 + i];
        int k = 0;
        switch(entities[91 + j])
        {
        case 0: // '\0'
            k = 0;
            break;

        case 1: // '\001'
            k = ((entities[56 + j] >> 7) + j) % 7 + 3;
            break;

        case 2: // '\002'
            k = ((entities[56 + j] >> 7) + j) % 7 + 10;
            break;

        case 3: // '\003'
            k = 1;
            break;

        case 4: // '\004'
            k = 2;
            break;

        case 5: // '\005'
            k = 0;
            break;
        }
        int l = (entities[35 + j] - cameraX) * 24 >> 8;
        int i1 = ((entities[42 + j] - cameraY) * 24 >> 8) + 6;
        byte byte2;
        int l1 = (byte2 = spriteIndices[k]) * 2;
        byte byte0 = spriteAnchors[l1];
        byte byte1 = spriteAnchors[l1 + 1];
        int i2 = j;
        if(j > 6)
            i2 = 6;
        if(entities[91 + j] == 5)
            drawFrame(43, l + (entities[j] * 24 >> 8), ((i1 - byte1) + 2) + (entities[7 + j] * 24 >> 8) + 23, 33, 0);
        if(entities[119 + i2] >= 95 && i2 != 0)
        {
            byte1 = 21;
            drawFrame(41 + byte2 % 2, l - 13, i1, 36, 0);
        } else
        {
            drawFrame(15 + byte2, l - byte0, i1, 36, 0);
            drawFrame(39, (l - byte0) + spriteOffsets[l1], (i1 - getFrameHeight(15 + byte2)) + spriteOffsets[l1 + 1], 36, 0);
        }
        if(entities[14 + j] > 18)
            i2 = 7;
        drawFrame(7 + i2, l + (entities[j] * 24 >> 8), ((i1 - byte1) + 2) + (entities[7 + j] * 24 >> 8) + entities[14 + j], 33, 0);
        if(i2 == leaderIndex)
            drawFrame(40, l + (entities[j] * 24 >> 8), (((i1 - byte1) + 2) + (entities[7 + j] * 24 >> 8) + entities[14 + j]) - 26 - 2, 33, 0);
    }

    }

    /**
     * Counts the 29 px list rows that fit from y 36 to above the soft-key area, then scrolls so
     * racer 0's row is the last visible one. With a 12 px font, rows start at 36 and 65, so 2 fit,
     * and a player in position 6 gives listOffset 4.
     */
    private static void updateVisibleRange(int i)
    {
    int j = 36;
    int k = 0;
    for(; j < 127 - getFontHeight(0) - 26; k++)
        j += 29;

    int l = 0;
    for(int i1 = 0; i1 < 7; i1++)
    {
        int j1;
        if(i == 0)
            j1 = rankOrder[i1];
        else
            j1 = rankOrderAlt[i1];
        if(j1 == 0)
            l = i1;
    }

    visibleRows = k;
    listOffset = l - visibleRows + 1;
    if(listOffset < 0)
        listOffset = 0;
    }

    /**
     * Keeps listOffset between 0 and 7 - visibleRows.
     */
    private static void scrollList(int i)
    {
    listOffset += i;
    if(listOffset < 0)
        listOffset = 0;
    if(listOffset >= 7 - visibleRows)
        listOffset = 7 - visibleRows;
    }

    /**
     * Mixes each 8-bit channel as (i * (256 - k) + j * k) >> 8, so k = 0 gives i, 128 the
     * midpoint, and 256 gives j.
     */
    private static int blendColor(int i, int j, int k)
    {
    int l = 256 - k;
    return ((i & 0xff) * l + (j & 0xff) * k >> 8) + ((i >> 8 & 0xff) * l + (j >> 8 & 0xff) * k >> 8 << 8) + ((i >> 16 & 0xff) * l + (j >> 16 & 0xff) * k >> 8 << 16);
    }

    /**
     * Draws the gradient and three lines at y 25, 28 and 31, in white instead of the usual colour
     * when altPalette is set. The flag is cleared here, so it only affects the draw it was set
     * for.
     */
    private static void drawBackground()
    {
    int i = 16121856;
    int j = 10485760;
    if(altPalette)
    {
        i = 16121856;
        j = 10485760;
    }
    for(int i1 = 0; i1 < 15; i1++)
    {
        int k1 = i1 * 128 >> 4;
        int l1 = ((i1 + 1) * 128) >> 4;
        int i2 = blendColor(i, j, i1 << 4);
        graphics.setColor(i2);
        graphics.fillRect(0, k1, 128, l1);
    }

    int k = 25;
    if(altPalette)
        graphics.setColor(16777215);
    else
        graphics.setColor(16732192);
    for(int j1 = 0; j1 < 3; j1++)
    {
        graphics.fillRect(0, k, 128, 1);
        k += 3;
    }

    altPalette = false;
    }

    /**
     * Results list. Mode 0 shows the stage order from rankOrder with each racer's stage score;
     * mode 1 shows the overall order from rankOrderAlt with totals from stageScores[21..27]. Rows
     * are 29 px high, the player's row flashes with blinkOn, and frame 40 marks the top row of the
     * overall list when it is visible.
     */
    private static void drawListScreen(int i)
    {
    if(i == 1)
    altPalette = true;
    drawBackground();
    graphics.setColor(16777215);
    String s;
    if(i == 1)
    s = strings[50 + selectedIndex];
    else
    s = strings[101 + level % 9];
    drawStyledText(1025, s, 64, 8, 17);
    int j = listOffset;
    int k = 36;
    int l = getFontHeight(1024);
    if(i == 1 && j == 0)
        drawFrame(40, 26, 33, 33, 0);
    while(k < 127 - getFontHeight(0) - 26 && j < 7)
    {
        int i1;
        if(i == 0)
            i1 = rankOrder[j];
        else
            i1 = rankOrderAlt[j];
        String s2 = new StringBuffer().append(j + 1).append('.').toString();
        int k1 = k + 26 - getFontHeight(1024);
        if(i1 == 0 && blinkOn)
        {
            graphics.setColor(16715792);
            graphics.fillRect(0, k - 1, 128, 29);
        }
        graphics.setColor(16752640);
        textColor = 0;
        drawStyledText(1024, s2, 2, k1, 20);
        drawFrame(7 + i1, 15, k, 20, 0);
        int j2 = 16752640;
        if(i == 1)
            j2 = 16777215;
        graphics.setColor(j2);
        textColor = 0;
        drawStyledText(1024, strings[59 + i1], 42, k1, 20);
        int k2 = 128 - l;
        int l2;
        if(i == 0)
            l2 = stageScores[stageIndex * 7 + i1];
        else
            l2 = stageScores[21 + i1];
        String s3 = new StringBuffer().append(l2).toString();
        graphics.setColor(16777215);
        textColor = 0;
        drawStyledText(1024, s3, k2, k1, 17);
        j++;
        k += 29;
        graphics.setColor(16121856);
        if(i == 1)
            graphics.setColor(14737632);
        graphics.fillRect(0, k - 2, 128, 1);
    }
    boolean up = false;
    boolean down = false;
    if(listOffset > 0)
        up = true;
    if(listOffset < 7 - visibleRows)
        down = true;
    drawScrollArrows(up, down);
    }

    /**
     * Draws nine nodes in three groups of three, with lines joining neighbours within a group and
     * group i highlighted. Node frames are 1 normal, 2 highlighted, 3 for node j when it is the
     * group's first node, and 5 for a highlighted group whose flag options[4 + i] is 0. When j is
     * past the group's first node, a marker slides from node j - 1 to node j over 2048 ms,
     * alternating frames 3 and 4 every 256 ms, then rests on frame 3.
     */
    private static void drawNodeMap(int i, int j)
    {
    drawBackground();
    int k = 0;
    int l = 0;
    int i1 = j - i * 3;
    for(int j1 = 0; j1 < 9; j1++)
    {
        int k1 = nodeCoords[j1 * 2] + 8;
        int l1 = nodeCoords[j1 * 2 + 1] + 32;
        if(j1 < i * 3 + 3 && j1 >= i * 3)
            graphics.setColor(16776960);
        else
            graphics.setColor(8939110);
        if(j1 % 3 != 0)
            graphics.drawLine(k1, l1, k, l);
        k = k1;
        l = l1;
    }

    for(int k1 = 0; k1 < 9; k1++)
    {
    int l1 = 0;
        short word0 = nodeCoords[k1 * 2];
        short word1 = nodeCoords[k1 * 2 + 1];
        if(k1 < i * 3 + 3 && k1 >= i * 3)
            l1 = 1;
        if(j == k1 && i1 == 0)
            l1 = 2;
        if(i > 0 && options[5 + i - 1] == 0 && l1 == 1)
            l1 = 4;
        drawFrame(1 + l1, 8 + word0, 32 + word1, 3, 0);
    }
    if(i1 > 0)
    {
        if(j != lastSelectedItem)
            selectionStartTime = timeNow;
        int l1 = timeNow - selectionStartTime;
    int i2 = (timeNow >> 8) % 2;
        if(l1 > 2048)
        {
          l1 = 2048;
            i2 = 0;
        }
        int j2 = 2048 - l1;
        // Linear blend of the two nodes in 1/2048 steps; at l1 = 1024 the marker sits midway
        // between them.
        drawFrame(3 + i2, 8 + ((nodeCoords[j * 2] * l1 + nodeCoords[j * 2 - 2] * j2) >> 11), 32 + ((nodeCoords[j * 2 + 1] * l1 + nodeCoords[j * 2 - 1] * j2) >> 11), 3, 0);
        lastSelectedItem = j;
        return;
    } else
    {
    lastSelectedItem = -1;
    return;
    }
    }

    private static int initialScore(int i)
    {
    return 10000 - 1000 * i;
    }

    /**
     * Default names: strings[65] down to strings[59] for rows 0 to 6, and strings[56] to [58] for
     * rows 7 to 9.
     */
    private static String defaultScoreName(int i)
    {
    if(i < 7)
        return strings[65 - i];
    else
        return strings[56 + i - 7];
    }

    private static int defaultScoreLevel()
    {
    return -1;
    }

    private static void setModeAndSelection(int i, int j){
    challengeMode = i;
    selectedIndex = j;
    }

    private static void setDifficulty(int i){
    difficulty = i;
    }

/**
 * Per-run game data. tileTypes gives the physics class of map values 0 to 24. Resource "b0"
 * supplies spawn offsets (10 shorts each for x and y), 17 sprite index bytes, 34 anchor bytes and
 * 18 node coordinate shorts, at byte offsets 0, 20, 40, 57 and 91.
 */
private static void initGameData()
{

   int types[] = {
        3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 
        1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 
        2, 3, 3, 3, 3
    };

    tileTypes = types;
    messageBlocking = false;
    entitiesInitialized = false;
    lastButtonTime = 0;
    lastHintTime = 0;
    hintIndex = 0;
    hintStep = -1;
    secretStep = 0;
    secretUnlocked = false;
    lastSelectedItem = -1;
    selectionStartTime = 0;
    altPalette = false;
    titleStartTime = -1;
    introDone = false;
    stageRanks = new int[28];
    stageScores = new int[28];
    rankOrder = new int[7];
    rankOrderAlt = new int[7];
    spawnX = loadShortBlock(0, 0, 20, null);
    spawnY = loadShortBlock(0, 20, 20, null);
    nodeCoords = loadShortBlock(0, 91, 36, null);
    spriteIndices = loadByteBlock(0, 40, 17, null);
   spriteAnchors = loadByteBlock(0, 57, 34, null);
    terrainMapA = null;
    terrainMapB = null;
}

    /**
     * Starts a session: loads the race's sounds, frames and strings, then drops the palettes,
     * since frames hold resolved colours. Selection mode plays three stages, starting at level
     * selection * 3. Challenge mode takes its time stamp from options 14 to 17 when resuming and
     * from the clock otherwise, starts at the chosen level with a variant derived from level / 9,
     * and opens with a blocking message.
     */
    private static void startGame()
    {
    lastTimerBucket = -1;
    restartRequested = false;
    loadSoundGroup(1);
    loadFrameGroup(4);
    loadFrameGroup(2);
    unloadPalettes();
    loadStringGroup(3);
    for(int i = 0; i < stageScores.length; i++)
    {
        stageRanks[i] = 0;
        stageScores[i] = 0;
    }
    leaderIndex = -1;
    if(challengeMode == 0)
    {
        variant = selectedIndex + 1;
        stageIndex = 0;
        level = selectedIndex * 3;
        setupLevel();
    } else
    {
        if(useSavedSeed)
        {
            // Each stored byte is the stamp byte minus 128, so adding 128 restores it: a stamp
            // byte of 5 is stored as -123 and read back as 5.
            savedTimestamp = options[14] + 128 << 24 | options[15] + 128 << 16 | options[16] + 128 << 8 | options[17] + 128;
        } else
        {
        savedTimestamp = currentSeconds();
        }
        level = selectedIndex;
        variant = (1 + level / 9) % 3;
        variant++;
        selectedIndex = 0;
    setupLevel();
        if(useSavedSeed)
            showMessage(strings[100], true, -1, 2);
        else
            showMessage(strings[87], true, -1, 2);
    }
    System.gc();
    }

    /**
     * Prepares the current level: maps, racers and input are reset. Selection mode starts in phase
     * 1, the frozen map intro. Challenge mode starts in phase 2 and stores level + 1 and the time
     * stamp in options so the run can be resumed; options are saved either way.
     */
    private static void setupLevel(){
    loadLevelTiles();
    initEntities();
    resetKeys();
    viewShiftX = 0;
    viewShiftY = 0;
    lastRankCount = 6;
    nextRank = 1;
    lastPhase = -1;
    stopAllSounds();
    if(challengeMode == 0)
    {
        gamePhase = 1;
        timerFrozen = true;
    } 
    else
    {
        gamePhase = 2;
        timerFrozen = false;
        options[12] = (byte)(level + 1);
        options[14] = (byte)((savedTimestamp >> 24) - 128);
        options[15] = (byte)((savedTimestamp >> 16 & 0xff) - 128);
        options[16] = (byte)((savedTimestamp >> 8 & 0xff) - 128);
        options[17] = (byte)((savedTimestamp & 0xff) - 128);
    }
    sessionStartTime = accumTime;
    sortEntitiesByY();
    messageTimeout = -1;
    messageVisible = false;
    saveOptions(); 
    }

    private static void requestRestart()
    {
    restartRequested = true;
    }

    /**
     * Race input. While a message is blocking, keys of id 327690 advance it. In phase 1 that key
     * starts the countdown. Phases 5 and 6 scroll the results and use it to move on: to the
     * totals, then to the next stage or, after stage 2, to the end. In other phases, id 131080
     * leaves for the menu.
     */
    private static void handleGameInput(int i)
    {
    if(messageBlocking)
    {
        if(keyMatches(i, 327690))
            advanceMessage();
        return;
    }
    if(gamePhase == 1)
    {
        if(keyMatches(i, 327690))
        {
            nextAction = 2;
            advanceMessage();
        }
        return;
    }
    if(gamePhase == 5 || gamePhase == 6)
    {    
        if(keyMatches(i, 131072))
            scrollList(-1);
        if(keyMatches(i, 131074))
            scrollList(1);
    }
    if(gamePhase == 5)
    {
        if(keyMatches(i, 327690))
        {
            nextAction = 5;
            advanceMessage();
        }
        return;
    }
    if(gamePhase == 6)
    {
        if(keyMatches(i, 327690))
        {
            if(stageIndex < 2)
                nextAction = 1;
            else
                nextAction = 3;
            advanceMessage();
        }
        return;
    }
    if(keyMatches(i, 131080))
    {
        exitGame();
        return;
    } else
    {
        return;
    }
    }

    /**
     * Lays text out in font 1, 96 px wide with up to 104 px of lines, and sizes a box for one page
     * ending 4 px above y 120: 3 lines of a 14 px font give height 50 and top 66. Blocking
     * messages freeze the race clock and clear keys until advanced. A timeout of -1 means the
     * message never closes by itself, and action is what advanceMessage does afterwards.
     */
    private static void showMessage(String text, boolean blocking, int timeout, int action)
    {
    layoutText(1, text, 96, 104, true);
    messageVisible = true;
    messageBlocking = blocking;
    messageTicks = 0;
    messageTimeout = timeout;
    nextAction = action;
    int lines = linesPerPage;
    if(lineCount < lines)
        lines = lineCount;
    messageHeight = fontMediumBold.getHeight() * lines + 8;
    messageTop = 120 - messageHeight - 4;
    if(messageBlocking)
    {
        timerFrozen = true;
        resetKeys();
    }
    messageStartTime = timeNow;
    }

    /**
     * Scores a finished stage. A racer without a place gets the highest place given + 1 + the
     * number of unplaced racers further along (for example 4 after places 1 and 2 with one racer
     * ahead), stored in entities[21 + i]. Each racer scores (7 - place) * (difficulty + 1), so
     * place 1 at difficulty 1 earns 12. Totals over the stages so far go to row 21 and are ranked
     * by repeatedly picking the highest, ties going to the lower index, which fills rankOrderAlt
     * and leaderIndex.
     */
    private static void assignRanks()
    {
    for(int i = 0; i < 7; i++)
    {
        if(entities[98 + i] != -1)
            continue;
        int j = 0;
        int k = 0;
        int l = entities[35 + i];
        for(int i1 = 0; i1 < 7; i1++)
        {
            int j1;
            if((j1 = entities[98 + i1]) > j)
                j = j1;
            if(j1 == -1 && entities[35 + i1] > l)
                k++;
        }

        entities[21 + i] = j + 1 + k;
    }

    for(int l1 = 0; l1 < 7; l1++)
    {
        int k1;
        if((k1 = entities[98 + l1]) == -1)
            k1 = entities[21 + l1];
        stageRanks[stageIndex * 7 + l1] = k1;
        int i2 = (7 - k1) * (difficulty + 1);
        stageScores[stageIndex * 7 + l1] = i2;
        rankOrder[k1 - 1] = l1;
    }

    for(int i2 = 0; i2 < 7; i2++)
    {
        int l2 = 0;
        for(int j2 = 0; j2 <= stageIndex; j2++)
            l2 += stageScores[j2 * 7 + i2];
        stageScores[21 + i2] = l2;
        stageRanks[21 + i2] = -1;
    }

    for(int k2 = 0; k2 < 7; k2++)
    {
        int i3 = -1;
        int j3 = -1;
        for(int k3 = 0; k3 < 7; k3++)
        {
            int l3;
            if(stageRanks[21 + k3] == -1 && (l3 = stageScores[21 + k3]) > i3)
            {
                i3 = l3;
                j3 = k3;
            }
        }

        stageRanks[21 + j3] = k2 + 1;
        rankOrderAlt[k2] = j3;
    }
    leaderIndex = rankOrderAlt[0];
    }

    /**
     * A blocking message advances one page per call and closes after the last. Closing runs
     * nextAction: 1 loads the next level (the next stage, or in challenge mode a new variant every
     * ninth level), 2 starts the countdown, 3 and 6 end the session with submenu 9 or 5 queued,
     * and 4 and 5 show stage results and totals.
     */
    private static void advanceMessage()
    {
    if(messageBlocking)
    {
        messageTicks++;
        messageStartTime = timeNow;
        if(messageTicks < pageCount)
            return;
        messageBlocking = false;
        timerFrozen = false;
    }
    messageVisible = false;
    switch(nextAction)
    {
    case 0: // '\0'
        return;

    case 1: // '\001'
        level++;
        if(challengeMode == 0)
            stageIndex++;
        else
        if(level % 9 == 0)
        {
            variant++;
            if(variant > 3)
                variant = 1;
        }
        setupLevel();
        return;

    case 2: // '\002'
       timerFrozen = false;
        gamePhase = 2;
        return;

    case 3: // '\003'
        timerFrozen = false;
        setPendingSubmenu(9);
        restartRequested = true;
        return;

    case 4: // '\004'
        gamePhase = 5;
        timerFrozen = true;
        updateVisibleRange(0);
        return;

    case 5: // '\005'
        gamePhase = 6;
        timerFrozen = true;
        updateVisibleRange(1);
        return;

    case 6: // '\006'
        timerFrozen = false;
        setPendingSubmenu(5);
        restartRequested = true;
        return;
    }
    }

    /**
     * White box with a black frame from x 8, 112 px wide, showing the current page of the laid-out
     * message.
     */
    private static void drawMessageBox()
    {
    graphics.setColor(16777215);
    graphics.fillRect(8, messageTop, 112, messageHeight);
    graphics.setColor(0);
    graphics.drawRect(8, messageTop, 112, messageHeight);
    drawTextLines(1, 16, messageTop + 4, messageTicks * linesPerPage);
    }

    /**
     * Place suffix strings for 1, 2 and 3, with one shared string for any other place.
     */
    private static String getRankLabel(int i)
    {
    switch(i)
    {
    case 1: // '\001'
        return strings[83];

    case 2: // '\002'
        return strings[84];

    case 3: // '\003'
        return strings[85];
    }
    return strings[86];
    }

    /**
     * One race update. Returns false once a restart is requested, which makes run leave the
     * session. While the timer is frozen, only message timeouts are handled. Phase 2 waits 4000 ms
     * of race time, then phase 3 runs physics until racer 0 has a place, after which a result
     * message decides what follows.
     */
    private static boolean updateGame()
    {   
    blinkActive = false;
    if(restartRequested)
    {
        applySettings();
        return false;
    }
    // blinkActive makes renderGame flash frame 6 in the corner during the intro and whenever the
    // timer is frozen.
    if(gamePhase == 1)
        blinkActive = true;
    else
    if(timerFrozen)
        blinkActive = true;
    repaintRequested = true;
    if(messageVisible && messageTimeout != -1 && timeNow - messageStartTime > messageTimeout)
        advanceMessage();
    if(timerFrozen)
        return true;
    if(lastPhase != gamePhase)
    {
        phaseStartTime = accumTime;
        lastPhase = gamePhase;
    }
    String values[];
     switch(gamePhase)
    {
    case 2: // '\002'
        if(accumTime - phaseStartTime > 4000){
        gamePhase = 3;
        }
        break;

    case 3: // '\003'
        updatePhysics();
        sortEntitiesByY();
        if(entities[98] != -1)
        {
            if(challengeMode == 0)
            {
                assignRanks();
                if(entities[98] == 1)
                    playSound(8, 1);
                else
                    playSound(2, 1);
               gamePhase = 4;
                // In selection mode, after stage scoring, index 21 holds racer 0's overall place
                // and total.
                int totalRank = stageRanks[21];
                int totalScore = stageScores[21];
                int won = 0;
                if(entities[98] == 1)
                    won = 1;
                int isTopRank = 0;
                if(totalRank == 1)
                    isTopRank = 1;
                values = (new String[] {
                    (new StringBuffer()).append(entities[98]).append(getRankLabel(entities[98])).toString(), 
                    (new StringBuffer()).append(totalRank).append(getRankLabel(totalRank)).toString(), 
                    (new StringBuffer()).append(totalScore).toString()
                });
                String text;
                if(stageIndex < 2)
                {
                    text = strings[90 + won];
                } 
                else
                {
                    // After the final stage, a top overall place sets this selection's flag and
                    // moves options[13] to the next selection. The best total is kept, and the
                    // text is chosen by whether the flag was already set.
                    byte prevRank = options[5 + selectedIndex];
                    if(totalRank == 1)
                    {
                        if(selectedIndex < 2)
                            options[13] = (byte)(selectedIndex + 1);
                        options[5 + selectedIndex] = 1;
                    }
                    if(options[8 + selectedIndex] < totalScore)
                        options[8 + selectedIndex] = (byte)totalScore;
                    saveOptions();
                    applySettings();
                    if(isTopRank == 0)
                        text = strings[92 + won];
                    else
                        text = strings[94 + selectedIndex + prevRank * 3];
                }
                showMessage(replacePlaceholders(text, values), true, -1, 4);
                break;
            } 
            // Challenge score: 1000 per level reached, minus 100 per place, plus a random 0 to 99;
            // level index 2 in place 3 gives 2700 to 2799. It is stored under the run's time
            // stamp, so each run keeps only its best row. Places 1 to 3 continue, and any other
            // place ends the run.
            int levelScore = (level + 1) * 1000 - entities[98] * 100 + nextRandom() % 100;
            gamePhase = 4;
            values = (new String[] {
                (new StringBuffer()).append(level + 1).toString(), 
                (new StringBuffer()).append(entities[98]).append(getRankLabel(entities[98])).toString(), 
                (new StringBuffer()).append(levelScore).toString()
            });
            insertScore(0, null, levelScore, 0, savedTimestamp, null);
            String resultText;
            if(entities[98] <= 3)
            {
                resultText = replacePlaceholders(strings[88], values);
                showMessage(resultText, true, -1, 1);
            } else
            {
                resultText = replacePlaceholders(strings[89], values);
                showMessage(resultText, true, -1, 6);
            }
            if(entities[98] <= 3)
                playSound(8, 1);
            else
                playSound(2, 1);
        }
        break;
    }
    // The camera follows racer 0, including its fall offsets and the eased view shift.
    cameraX = (entities[35] - 192) + entities[0] + viewShiftX;
    cameraY = entities[42] + entities[7] - 885 + viewShiftY;
    // Countdown: at race seconds 0, 2 and 4, a one-second message and a sound; lastTimerBucket
    // stops the same second from triggering twice.
    int secondsElapsed = (accumTime - sessionStartTime) / 1000;
    if(lastTimerBucket != secondsElapsed && secondsElapsed < 5)
    {
        if(secondsElapsed == 0)
        {
            showMessage(strings[80], false, 1000, 0);
            stopAllSounds();
            playSound(1, 1);
        } else
        if(secondsElapsed == 2)
        {
            showMessage(strings[81], false, 1000, 0);
            playSound(1, 1);
        } else
        if(secondsElapsed == 4)
        {
            showMessage(strings[82], false, 1000, 0);
            playSound(5, 1);
        }
    }
    lastTimerBucket = secondsElapsed;
    return true;
    }

    /**
     * Phase 1 draws the level map with the selection and level names; phases 5 and 6 draw the
     * results lists; all other phases draw the race, the player's position and any message.
     */
    private static void renderGame()
    {
    if(gamePhase == 1)
    {
        drawNodeMap(selectedIndex, level);
        graphics.setColor(16777215);
        drawStyledText(1025, strings[50 + selectedIndex], 64, 8, 17);
        graphics.setColor(16752640);
        drawStyledText(1025, strings[110 + level % 9], 64, 128 - getFontHeight(1), 17);
        drawStyledText(1025, strings[101 + level % 9], 64, 128 - getFontHeight(1) * 2, 17);
    } else
    if(gamePhase != 5 && gamePhase != 6)
    {
        setClipRect(0, 0, 128, 128);
        drawTerrain();
        drawEntities();
        setClipRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        // Position is one more than the number of racers already placed or further right; once
        // racer 0 has a place, that place is used. A change plays sound 7 when the count rises and
        // sound 6 when it falls.
        int count = 0;
        int i1 = entities[35];
        if(entities[98] == -1)
        {
            for(int j1 = 1; j1 < 7; j1++)
                if(entities[98 + j1] != -1 || entities[35 + j1] > i1)
                    count++;

        } else
        {
            count = entities[98] - 1;
        }
        if(count > lastRankCount)
            playSound(7, 1);
        if(count < lastRankCount)
            playSound(6, 1);
        lastRankCount = count;
        graphics.setColor(0);
    String countText = (new StringBuffer()).append(count + 1).toString();
        // Drawn twice, black one pixel left and down and then white, anchored at the bottom-right
        // corner.
        drawStyledText(2, countText, 123, 127, 40);
        graphics.setColor(16777215);
        drawStyledText(2, countText, 124, 126, 40);
        if(messageVisible)
            drawMessageBox();
    } else
    {
        drawListScreen(gamePhase - 5);
    }
    if(blinkActive && blinkOn)
        drawFrame(6, 128, 128, 40, 0);
    }

    /**
     * Runs on each progress report while loading. Timestamps ahead of timeNow, left from before a
     * timer reset, are pushed back. At most every 200 ms it repaints through waitForPaint. Once
     * introDone is set it pages through hint texts: each page lasts 1200 + 700 * page lines ms,
     * and after the last page, or when other text has been laid out since, the next of eight hints
     * is laid out and marked with maxScroll 65536.
     */
    private static void updateHints()
    {
    if(lastButtonTime > timeNow)
        lastButtonTime = -65536;
    if(lastHintTime > timeNow)
        lastHintTime = -65536;
    if(timeNow - lastButtonTime > 200)
    {
        if(introDone && (timeNow - lastHintTime > 1200 + 700 * hintStep || maxScroll != 65536))
        {
            hintIndex += hintStep;
            if(maxScroll != 65536)
                hintIndex = lineCount;
            if(options[11] == -1 || hintIndex >= lineCount)
            {
                options[11]++;
                if(options[11] >= 9)
                    options[11] = 1;
                hintIndex = 0;
                layoutText(1024, strings[67 + options[11] - 1], 120, 128 - (36 + getFontHeight(1024) + 26 + 8), true);
                maxScroll = 65536;
                hintStep = linesPerPage;
            }
            lastHintTime = timeNow;
        }
        waitForPaint();
        lastButtonTime = timeNow;
    }
    }  

    /**
     * Loading view: squares sliding 16 px every 1024 ms along the heading, the heading itself,
     * and, while a hint is laid out, the hint's name string, its frame and the current hint page.
     */
    private static void drawLoadingAnimation()
    {
    int i = timeNow >> 6;
    drawBackground();
    graphics.setColor(16732192);
    for(int j = i % 16 - 8; j < 128; j += 16)
        graphics.fillRect(j, 8 + ((getFontHeight(1) >> 1) - 4), 8, 8);

    graphics.setColor(16777215);
    drawStyledText(1025, strings[46], 64, 8, 17);
    graphics.setColor(16752640);
    if(introDone && maxScroll == 65536)
    {
        drawStyledText(1024, strings[59 + options[11] - 1], 64, 36, 17);
        int k = 36 + getFontHeight(1024);
        drawFrame(7 + options[11] - 1, 64, k, 17, 0);
        drawTextLines(1024, 4, 36 + getFontHeight(1024) + 26 + 8, hintIndex);
    }
    }  

    /**
     * Constructor without a host; the game thread and the static references stay unset.
     */
    public GameCanvas(){
    }

    /**
     * Sets the shared host and instance and creates the game thread; run begins only once that
     * thread is started.
     */
    public GameCanvas(MainMidlet midlet) {
    host = midlet;
    instance = this;
    gameThread = new Thread(this);
    }

    }
