// Writes the game's data files (i, l, p, g0..g5, s, b0..b4) into the folder given, in the layout
// GameCanvas reads. Run from the project's root: java tools/MakeData.java src/main/resources
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each writer builds its file in memory and hands it to save, so if one step throws, the files
 * written before it stay and the later ones are not written.
 */
public class MakeData
{
    /**
     * The output folder, set once by main before any save; save joins it to each file name with
     * "/".
     */
    static String dir;

    // Strings by index; the groups are 0..27 (main menu), 28..74 (always), 75..79 (title) and
    // 80..118 (races).
    static final String[] STRINGS = {
        /* 0 */ "Main menu", "Options", "Version 1.0", "Start", "Seven racers, three cups of three stages. Race to the finish line, keep out of the holes and the mud, and win the cups.",
        /* 5 */ "Steer with the arrows or 2, 4, 6, 8; 1, 3, 7 and 9 steer diagonally. A fast racer falls into a hole, a slow one stops at its edge. Mud slows everybody. Win a cup to open the next one.", "Cups", "Scores", "Help", "About",
        /* 10 */ "Statistics", "Cup 1: %1\nCup 2: %2\nCup 3: %3\nTotal: %4", "Best: %1", "Best: %1", "Best: %1",
        /* 15 */ "Cups", "Locked", "Continue challenge", "Challenge", "Reset scores",
        /* 20 */ "How to play", "Normal", "Hard", "Difficulty", "A saved challenge will be lost. Start a new one?",
        /* 25 */ "Exit", "Score table", "",
        /* 28 */ "%3.%2.%1 %4:%5:%6", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Continue", "on", "off",
        /* 39 */ "Paused", "Sound", "Vibration", "Lights", "Quit race", "Turn sound on", "Continue",
        /* 46 */ "Loading", "", "", "",
        /* 50 */ "Bronze Cup", "Silver Cup", "Gold Cup", "", "", "",
        /* 56 */ "Ann", "Ben", "Cid",
        /* 59 */ "Max", "Lia", "Tom", "Eva", "Rob", "Kim", "Sam",
        /* 66 */ "The hole",
        /* 67 */ "Max drives the red car and never brakes.", "Lia knows every hole on the track.", "Tom likes the mud more than he should.", "Eva wins the hard cups.",
        /* 71 */ "Rob bumps everybody out of his way.", "Kim is the fastest of them all.", "Sam starts slowly and ends fast.", "Keep out of the holes: they swallow fast racers.",
        /* 75 */ "", "Menu", "", "", "Press any key",
        /* 80 */ "Ready", "Steady", "Go!", "st", "nd", "rd", "th", "A new challenge starts!",
        /* 88 */ "Level %1: %2 place, %3 points. On to the next level!", "Level %1: %2 place, %3 points. The challenge is over.",
        /* 90 */ "Stage %1. Overall %2, %3 points.", "You won the stage! Overall %2, %3 points.", "Cup over: stage %1, overall %2, %3 points.", "You won the stage! Cup over: overall %2, %3 points.",
        /* 94 */ "You won the Bronze Cup with %3 points! The Silver Cup is open.", "You won the Silver Cup with %3 points! The Gold Cup is open.", "You won the Gold Cup with %3 points!",
        /* 97 */ "You won the Bronze Cup again, %3 points.", "You won the Silver Cup again, %3 points.", "You won the Gold Cup again, %3 points.",
        /* 100 */ "The race goes on.",
        /* 101 */ "Meadow", "Riverside", "Old mill", "Quarry", "Forest", "Marsh", "Hills", "Canyon", "Volcano",
        /* 110 */ "Stage 1", "Stage 2", "Stage 3", "Stage 1", "Stage 2", "Stage 3", "Stage 1", "Stage 2", "Stage 3",
    };
    /**
     * Group g holds strings GROUPS[g] up to GROUPS[g + 1] - 1, so the last value, 119, only closes
     * group 3; all five values still go into the index at slots 27..31.
     */
    static final int[] GROUPS = {0, 28, 75, 80, 119};

    // Keys as the game indexes them: the MIDP key code + 20.
    static final int UP = 19, DOWN = 18, LEFT = 17, RIGHT = 16, SELECT = 15, SOFT1 = 14, SOFT2 = 13;
    /**
     * The digit key codes start at 48, so digit(2) is 70 and digit(0) is 68; the fixed keys follow
     * the same shift, SOFT1 being 14 for key code -6.
     */
    static int digit(int d) { return 48 + d + 20; }

    // Colours (4444 ARGB) of the one palette.
    static final int[] COLOURS = {
        0, 0xF4A2, 0xFFFF, 0xF888, 0xF000, 0xFFD0, 0xF36C, 0xF8B8,  // 1 logo, 2 white, 3 grey, 4 black, 5 yellow, 6 blue, 7 pale green
        0xFE22, 0xF2C2, 0xF22E, 0xFEE2, 0xFE2E, 0xF2EE, 0xFE82,     // 8..14 the racers' heads
        0xF555, 0xF336, 0xFC84,                                     // 15 fallen head, 16 body, 17 overlay
        0xF5A3, 0xF963, 0xF222, 0xFDDD,                              // 18 ground, 19 mud, 20 edge or hole, 21 finish
        0xFA52, 0xF7B4, 0xF49A, 0xFB8C, 0xFAA5,                      // 22..26 title tiles
    };
    // Tile type of each map value, as initGameData has it.
    static final int[] TILE_TYPES = {3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 2, 3, 3, 3, 3};
    /**
     * Map values used by writeLevel; by TILE_TYPES they are of type 0 (ground), 3 (edge and hole),
     * 1 (mud) and 2 (finish), and those types pick their frame colours in writeFrames.
     */
    static final int GROUND = 2, EDGE = 7, MUD = 8, HOLE = 13, FINISH = 1;

    /**
     * The sounds come first because writeIndex needs each tone's length; file s holds the tones
     * end to end in id order, the same order writeIndex uses for their offsets, so the two loops
     * must stay in step.
     */
    public static void main(String[] args) throws IOException
    {
        dir = args.length > 0 ? args[0] : "src/main/resources";
        byte[][] tones = makeSounds();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for(byte[] t : tones)
            b.write(t, 0, t.length);
        save("s", b);
        writeIndex(tones);
        writePalettes();
        writeFrames();
        writeBlocks();
    }

    static DataOutputStream out(ByteArrayOutputStream b) { return new DataOutputStream(b); }

    /**
     * The folder is not created: if it is missing, FileOutputStream throws FileNotFoundException
     * and main stops. An existing file is overwritten.
     */
    static void save(String name, ByteArrayOutputStream b) throws IOException
    {
        try(FileOutputStream f = new FileOutputStream(dir + "/" + name)) { f.write(b.toByteArray()); }
    }

    /**
     * File i is ten bytes, one per sound id, then the 243 shorts of t, then the 24 ints, each
     * short and int written big-endian by DataOutputStream.
     */
    static void writeIndex(byte[][] tones) throws IOException
    {
        // Slots: 0..26 keys, 27..31 string groups, 32..43 frame counts and first frames, 44..51
        // left zero, 52..55 fixed values, 56..65 sound slots, 66..126 menu data, 127..138 menu
        // starts, 139..242 the 26 entries of four shorts each.
        short[] t = new short[243];
        int[] keys = {UP, digit(2), DOWN, digit(8), SELECT, SOFT1, digit(5), SELECT, SOFT1, SOFT2,
            SELECT, SOFT1, SOFT2, digit(5), digit(0), LEFT, digit(4), RIGHT, digit(6),
            RIGHT, digit(6), LEFT, digit(4), UP, digit(2), DOWN, digit(8)};
        for(int k = 0; k < keys.length; k++)
            t[k] = (short)keys[k];
        for(int g = 0; g < 5; g++)
            t[27 + g] = (short)GROUPS[g];
        int[] frameCounts = {1, 14, 17, 7, 5, 24};
        // first is the running sum of the earlier counts, so the groups start at frames 0, 1, 15,
        // 32, 39 and 44; the counts must match the frame lists writeFrames puts in g0..g5.
        for(int g = 0, first = 0; g < 6; first += frameCounts[g], g++)
        {
            t[32 + g] = (short)frameCounts[g];
            t[38 + g] = (short)first;
        }
        // 44..51: the manipulation drawFrame passes; 0 draws frames as stored.
        t[52] = 1; t[53] = 9; t[54] = 0; t[55] = 1;
        // Sound ids 0 and 3 share slot 0.
        int[] soundSlots = {0, 1, 2, 0, 3, 4, 5, 6, 7, 8};
        for(int id = 0; id < 10; id++)
            t[56 + id] = (short)soundSlots[id];

        // Menus: type, title, then a list's count and entries, or a text's kind and argument.
        int[][] menus = {
            {0, 0, 8, 0, 1, 18, 3, 8, 2, 4, 5},   // 0 main
            {0, 1, 4, 10, 11, 21, 7},             // 1 options
            {0, 39, 5, 12, 10, 11, 21, 13},       // 2 in game
            {1, 9, 1, 4},                         // 3 about
            {0, 8, 2, 22, 6},                     // 4 help
            {1, 26, 2, 0},                        // 5 score table
            {1, 10, 3, 0},                        // 6 statistics
            {1, 20, 1, 5},                        // 7 how to play
            {},                                   // 8, never opened: shares menu 11's
            {2, 15},                              // 9 cup map
            {0, 23, 2, 19, 20},                   // 10 difficulty
            {1, 18, 1, 16},                       // 11, entry 18 as a submenu until the third cup is won
        };
        int at = 0;
        // at is the running offset into the menu data: menu 0 takes 11 shorts, so menu 1 starts at
        // 11 and menu 2 at 18, and the twelve menus end at 58, within the 61 slots.
        for(int m = 0; m < menus.length; at += menus[m].length, m++)
        {
            t[127 + m] = (short)at;
            for(int k = 0; k < menus[m].length; k++)
                t[66 + at + k] = (short)menus[m][k];
        }
        // Menu 8 has no data, so its start (47, where menu 9 also starts) is replaced by menu 11's
        // start, 54.
        t[127 + 8] = t[127 + 11];
        if(at > 61)
            throw new IllegalStateException("menus take " + at + " of 61 shorts");
        // Entries: type (1 submenu, 2 command, 3 option key, 4 toggle), action, state, label.
        int[][] entries = {
            {3, 0, 0, 17}, {1, 9, 0, 6}, {1, 1, 0, 1}, {1, 5, 0, 7}, {1, 4, 0, 8},
            {2, 1, 0, 25}, {1, 3, 0, 9}, {2, 1, 0, 19}, {1, 6, 0, 10}, {2, 1, 0, 44},
            {4, 0, 0, 40}, {4, 1, 0, 41}, {3, 0, 0, 45}, {3, 1, 0, 43}, {2, 0, 0, 33},
            {2, 0, 0, 29}, {2, 0, 0, 30}, {2, 0, 1, 16}, {3, 0, 0, 18}, {3, 0, 0, 21},
            {3, 0, 0, 22}, {4, 2, 0, 42}, {1, 7, 0, 20}, {3, 0, 0, 50}, {3, 0, 0, 51},
            {3, 0, 0, 52},
        };
        // Entry e fills slots 139 + 4e to 142 + 4e; the 26 entries end exactly at 242, the table's
        // last slot, so one more entry would throw ArrayIndexOutOfBoundsException.
        for(int e = 0; e < entries.length; e++)
            for(int k = 0; k < 4; k++)
                t[139 + e * 4 + k] = (short)entries[e][k];

        // The strings, by group: intTable[g] is where group g starts in "l".
        if(STRINGS.length != 119)
            throw new IllegalStateException("119 strings wanted, " + STRINGS.length + " given");
        // ints 0..3 are where string groups 0..3 start in l, ints 4..13 the byte offset of each
        // tone in s, and ints 14..23 each tone's length.
        int[] ints = new int[24];
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        DataOutputStream ld = out(l);
        // ld.size() counts the bytes written so far, so ints[g] is a byte offset; writeUTF puts a
        // two-byte length before each string, so an empty string takes just those two bytes.
        for(int g = 0; g < 4; g++)
        {
            ints[g] = ld.size();
            for(int s = GROUPS[g]; s < GROUPS[g + 1]; s++)
                ld.writeUTF(STRINGS[s]);
        }
        save("l", l);
        at = 0;
        // Tone 3 is empty, so its offset equals tone 4's and its length is 0.
        for(int id = 0; id < 10; at += tones[id].length, id++)
        {
            ints[4 + id] = at;
            ints[14 + id] = tones[id].length;
        }

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = out(b);
        for(int id = 0; id < 10; id++)
            d.writeByte(id == 3 ? 0 : 2);
        for(short s : t)
            d.writeShort(s);
        for(int v : ints)
            d.writeInt(v);
        save("i", b);
    }

    /**
     * File p is the byte 1, then the colour count 27, then 26 shorts: colour 0 is counted but not
     * written, and only indices 1..26 follow.
     */
    static void writePalettes() throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = out(b);
        d.writeByte(1);
        d.writeByte(COLOURS.length);
        for(int c = 1; c < COLOURS.length; c++)
            d.writeShort(COLOURS[c]);
        save("p", b);
    }

    // Each frame is a plain rectangle of one colour: {width, height, colour}.
    static void writeFrames() throws IOException
    {
        // The tile for map value v goes at index v - 1, so value 0 has no frame and values 1..24
        // fill all 24 frames of g5.
        int[][] tiles = new int[24][];
        for(int v = 1; v <= 24; v++)
        {
            int type = TILE_TYPES[v];
            // The FINISH test comes before the type-2 test because value 1 is itself of type 2; so
            // value 1 gets colour 21, value 9 (type 2) colour 7, value 8 (mud) 19, values 7 and 13
            // colour 20, and value 2 colour 18.
            int colour = type == 1 ? 19 : type == 3 ? 20 : v == FINISH ? 21 : type == 2 ? 7 : 18;
            tiles[v - 1] = new int[] {24, 24, colour};
        }
        // The list for group g becomes file g followed by its number, and its length must equal
        // frameCounts[g] in writeIndex: 1, 14, 17, 7, 5 and 24.
        int[][][] groups = {
            {{96, 22, 1}},
            {{9, 9, 3}, {11, 11, 5}, {7, 7, 2}, {5, 5, 2}, {9, 9, 4}, {6, 6, 5},
             {14, 14, 8}, {14, 14, 9}, {14, 14, 10}, {14, 14, 11}, {14, 14, 12}, {14, 14, 13}, {14, 14, 14}, {14, 14, 15}},
            new int[17][],
            {{36, 24, 22}, {36, 24, 23}, {36, 24, 24}, {36, 24, 25}, {36, 24, 26}, {100, 40, 6}, {100, 40, 1}},
            {{6, 5, 17}, {12, 6, 5}, {26, 14, 16}, {26, 12, 16}, {16, 6, 4}},
            tiles,
        };
        // Heights cycle 14, 13, 12 by f % 3; all 17 frames are 12 wide and of colour 16.
        for(int f = 0; f < 17; f++)
            groups[2][f] = new int[] {12, 14 - f % 3, 16};
        for(int g = 0; g < groups.length; g++)
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = out(b);
            // A frame is width, height, a zero byte, one colour index per pixel and a closing zero
            // byte; a 24 x 24 tile takes 2 + 2 + 1 + 576 + 1 = 582 bytes.
            for(int[] f : groups[g])
            {
                d.writeShort(f[0]);
                d.writeShort(f[1]);
                d.writeByte(0);
                for(int p = 0; p < f[0] * f[1]; p++)
                    d.writeByte(f[2]);
                d.writeByte(0);
            }
            save("g" + g, b);
        }
    }

    /**
     * b0 holds 10 start x values, 10 start y values, 17 step bytes, 17 byte pairs and 18 node
     * shorts, in that order; b1 holds 17 more byte pairs and b2..b4 the levels.
     */
    static void writeBlocks() throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = out(b);
        // Start places: mid-tile, one row apart, the player (0) in the middle.
        int[] rows = {0, -1, 1, -2, 2, -3, 3, 0, 0, 0};
        // Every x is 128, so all ten share one x; y moves 256 per row, so racer 3 (rows[3] = -2)
        // gets 128 - 512 = -384, stored as a signed short.
        for(int r = 0; r < 10; r++)
            d.writeShort(128);
        for(int r = 0; r < 10; r++)
            d.writeShort(128 + rows[r] * 256);
        for(int step = 0; step < 17; step++)
            d.writeByte(step);
        for(int f = 0; f < 17; f++)
        {
            d.writeByte(6);
            d.writeByte(12);
        }
        // Nine pairs of values, each written as a short.
        int[] nodes = {4, 12, 20, 40, 36, 10, 50, 26, 66, 44, 76, 16, 90, 6, 100, 30, 108, 52};
        for(int n : nodes)
            d.writeShort(n);
        save("b0", b);

        // b1 is written through b directly, so each value goes out as a single byte, unlike the
        // shorts of b0.
        b = new ByteArrayOutputStream();
        for(int f = 0; f < 17; f++)
        {
            b.write(3);
            b.write(10);
        }
        save("b1", b);

        // Levels 0..2 go to b4, 3..5 to b3 and 6..8 to b2, each file 3 x 5600 = 16800 bytes.
        for(int file = 0; file < 3; file++)
        {
            b = new ByteArrayOutputStream();
            for(int k = 0; k < 3; k++)
                writeLevel(b, file * 3 + k);
            save("b" + (4 - file), b);
        }
    }

    // A level: map A (tiles) then map B (the rivals' steering), each 140 x 20, row after row.
    // The track runs between edges on rows 0..2 and 17..19; obstacles are {column, first row,
    // last row, width, tile}. Level 0 leaves the start row (8) clear all the way.
    static void writeLevel(ByteArrayOutputStream b, int level)
    {
        // All nine levels share these six obstacles; the level shifts their columns and, for odd
        // i, their rows.
        int[][] obstacles = {
            {20, 3, 5, 3, HOLE}, {34, 11, 14, 3, MUD}, {52, 4, 6, 2, HOLE}, {70, 10, 13, 3, HOLE}, {95, 3, 6, 4, MUD}, {112, 11, 14, 2, HOLE},
        };
        // 140 columns by 20 rows, indexed y * 140 + x.
        byte[] a = new byte[2800];
        byte[] s = new byte[2800];
        for(int y = 0; y < 20; y++)
            for(int x = 0; x < 140; x++)
            {
                boolean edge = y < 3 || y > 16;
                // The finish is columns 135 and 136, on the track rows 3..16 only.
                a[y * 140 + x] = (byte)(edge ? EDGE : x == 135 || x == 136 ? FINISH : GROUND);
                // Near the edges the rivals steer back in, elsewhere straight on; the edges
                // themselves have no steering.
                s[y * 140 + x] = (byte)(edge ? 0 : y <= 4 ? 5 : y >= 15 ? 9 : 1);
            }
        for(int i = 0; i < obstacles.length; i++)
        {
            int[] o = obstacles[i];
            // % binds before +, so the shift is (level * 3) % 7: 0, 3, 6, 2, 5, 1, 4, 0, 3 for
            // levels 0..8. The last obstacle then reaches column 119 at most and the steering band
            // never starts before column 11, so nothing leaves the map or touches the finish.
            int x0 = o[0] + level * 3 % 7;
            int r0 = o[1], r1 = o[2];
            // From level 1 on every other obstacle moves to the middle of the track.
            if(level > 0 && i % 2 == 1)
            {
                // Rows 7..9 for levels 1, 4 and 7, rows 8..10 for levels 2, 5 and 8, and rows 6..8
                // for levels 3 and 6.
                r0 = 7 + level % 3 - 1;
                r1 = r0 + 2;
            }
            for(int y = r0; y <= r1; y++)
                for(int x = x0; x < x0 + o[3]; x++)
                    a[y * 140 + x] = (byte)o[4];
            // Rivals above the obstacle's middle go round it upwards, the others downwards, unless
            // that side is too narrow.
            int mid = (r0 + r1) / 2;
            // roomUp needs r0 >= 6 and roomDown needs r1 <= 13. For the first obstacle (rows 3..5)
            // roomUp is false, so every rival near it steers down (5); for a middle obstacle on
            // rows 7..9 both hold, mid is 8, rows 5..8 get 9 and rows 9..11 get 5.
            boolean roomUp = r0 - 3 >= 3, roomDown = 16 - r1 >= 3;
            // The band covers two rows on each side of the obstacle, clipped to the track rows
            // 3..16, from nine columns before it to one past its end, and it also overwrites the
            // cells under the obstacle.
            for(int y = Math.max(3, r0 - 2); y <= Math.min(16, r1 + 2); y++)
                for(int x = x0 - 9; x < x0 + o[3] + 1; x++)
                {
                    boolean up = roomUp && (y <= mid || !roomDown);
                    s[y * 140 + x] = (byte)(up ? 9 : 5);
                }
        }
        // Map A's 2800 bytes, then map B's, 5600 bytes per level.
        b.write(a, 0, a.length);
        b.write(s, 0, s.length);
    }

    // Short tones in the Nokia ringing tone format that Sound(data, 1) takes. Id 3 is never played.
    static byte[][] makeSounds()
    {
        // Each value is a 4-bit note; the empty tune gives a zero-length byte array for id 3.
        int[][] tunes = {
            {1, 3, 5, 8, 5, 8, 12},   // 0 title
            {10},                     // 1 countdown
            {8, 5, 1},                // 2 race lost
            {},
            {3},                      // 4 bump
            {12},                     // 5 go
            {5, 8},                   // 6 place gained
            {8, 5},                   // 7 place lost
            {1, 5, 8, 12},            // 8 race won
            {12, 8, 5, 3, 1},         // 9 fall
        };
        byte[][] tones = new byte[10][];
        for(int id = 0; id < 10; id++)
            tones[id] = tunes[id].length == 0 ? new byte[0] : tone(tunes[id]);
        return tones;
    }

    /**
     * bits, bitCount and toneOut are shared by tone and put: tone resets them and put appends to
     * them, so put works only after tone has set toneOut, and one tune must be finished before the
     * next starts.
     */
    static long bits;
    static int bitCount;
    static ByteArrayOutputStream toneOut;

    /**
     * Adds the low n bits of value to bits, highest first, and each time eight have gathered
     * writes them out as one byte. Example: put(0x25, 7) appends 0100101.
     */
    static void put(int value, int n)
    {
        for(int k = n - 1; k >= 0; k--)
        {
            bits = bits << 1 | (value >> k & 1);
            if(++bitCount == 8)
            {
                toneOut.write((int)bits);
                bits = 0;
                bitCount = 0;
            }
        }
    }

    static byte[] tone(int[] notes)
    {
        toneOut = new ByteArrayOutputStream();
        bits = 0;
        bitCount = 0;
        put(2, 8);              // two commands follow
        put(0x25, 7);           // ringing tone programming
        put(0, 1);
        put(0x1d, 7);           // sound
        put(1, 3);              // basic song
        put(0, 4);              // no title
        put(1, 8);              // one pattern
        put(0, 3);              // pattern header
        put(0, 2);              // pattern A
        put(0, 4);              // no loop
        // The count covers the tempo plus one per note, so the title's seven notes give 8; the
        // 8-bit field allows at most 254 notes.
        put(notes.length + 1, 8);
        put(4, 3);              // tempo
        put(20, 5);
        for(int n : notes)
        {
            // Each note takes 12 bits: the 3-bit id, the 4-bit note value, duration 3 and a 2-bit
            // specifier of 0.
            put(1, 3);          // note, an eighth
            put(n, 4);
            put(3, 3);
            put(0, 2);
        }
        // Pads with zero bits to a byte boundary before the end byte. The header and tempo take 63
        // bits and each note 12, so the title's 147 bits are padded to 152, which is 19 bytes, and
        // with the end byte the tone is 20 bytes.
        while(bitCount != 0)
            put(0, 1);
        put(0, 8);              // command end
        return toneOut.toByteArray();
    }
}
