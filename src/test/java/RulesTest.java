/*
 * Checks the rules under the jobs by calling GameCanvas's private static methods through
 * Phone.call on the same running phone, setting fields directly to build each case. The methods
 * run in name order. Only the first, a1, relies on a fresh start, because it answers the sound
 * question; the others set up what they read and put back fields such as challengeMode, introDone
 * and the saved options that later code reads.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The rules the jobs rest on, called in the running game where driving by keys would be slow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    @Test
    public void a1SoundAnsweredNoStaysOffAndTheTitleEndsAfter28Seconds()
    {
        Phone.waitFor("the sound question", () -> GameCanvas.dialogOpen);
        Phone.settle();
        // SOFT_RIGHT answers no, so the sound flag stays 0.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(0, GameCanvas.options[0]);
        Phone.waitFor("the title", () -> GameCanvas.titleStartTime != -1);
        // Moving the title's start 28 s back lets it time out on the next frame, so the main menu
        // opens with no key pressed.
        GameCanvas.titleStartTime -= 28000;
        Phone.waitForMenu(0);
        assertFalse(GameCanvas.mainMenuActive);
    }

    @Test
    public void scoreTableInsertsStrictlyGreaterKeepsOneRowPerIdAndSharesRanks()
    {
        Phone.call("initDefaultScores", 0);
        // An equal score goes below the row it ties with; a score below all takes no row.
        assertEquals(6, Phone.call("insertScore", 0, "tie", 5000, 0, 0, null));
        assertEquals(-1, Phone.call("insertScore", 0, "low", 500, 0, 0, null));
        // One row per id: a better score moves the id's row up, a worse one is refused.
        assertEquals(8, Phone.call("insertScore", 0, "run", 3500, 0, 77, null));
        assertEquals(2, Phone.call("insertScore", 0, "run", 8500, 0, 77, null));
        assertEquals(-1, Phone.call("insertScore", 0, "run", 4500, 0, 77, null));
        int rows = 0;
        for(int r = 0; r < 10; r++)
            if(GameCanvas.scoreValues[40 + r] == 77)
                rows++;
        assertEquals(1, rows);
        assertEquals(7000, GameCanvas.scoreValues[4]);
        // Equal scores with an id share a rank; the ranks after go on by row.
        assertEquals(3, Phone.call("insertScore", 0, "other", 8500, 0, 88, null));
        assertEquals(3, GameCanvas.scoreValues[10 + 2]);
        assertEquals(3, GameCanvas.scoreValues[10 + 3]);
        assertEquals(5, GameCanvas.scoreValues[10 + 4]);
        // With no name the row is named by the date and time, and the table is kept.
        Phone.call("insertScore", 0, null, 20000, 0, 0, null);
        assertTrue(GameCanvas.scoreNames[0].matches("\\d+\\.\\d+\\.20\\d\\d \\d+:\\d+:\\d+"));
        // loadScores reads the table back from the record store, so these values show the inserts
        // were saved.
        Phone.call("loadScores", 0);
        assertEquals(20000, GameCanvas.scoreValues[0]);
        assertEquals("other", GameCanvas.scoreNames[4]);
    }

    @Test
    public void datesComeFromSecondsAndFillTheFormat()
    {
        // decodeDate takes seconds since 1970, and formatDate fills %1 to %6 with year, month,
        // day, hour, minute and second, with no leading zeros. 951782400 checks the leap day of
        // 2000, and 1767225599 the last second of a year.
        Phone.call("decodeDate", 0);
        assertEquals("1.1.1970 0:0:0", Phone.call("formatDate", "%3.%2.%1 %4:%5:%6"));
        Phone.call("decodeDate", 951782400);
        assertEquals("2000-2-29", Phone.call("formatDate", "%1-%2-%3"));
        Phone.call("decodeDate", 1234567890);
        assertEquals("13.2.2009 23:31:30", Phone.call("formatDate", "%3.%2.%1 %4:%5:%6"));
        Phone.call("decodeDate", 1767225599);
        assertEquals("2025-12-31 23:59:59", Phone.call("formatDate", "%1-%2-%3 %4:%5:%6"));
    }

    @Test
    public void placeholdersReplaceTheFirstOfEach()
    {
        // Only the first %1 is replaced, a text without the placeholder comes back unchanged, and
        // array element i fills %(i+1).
        assertEquals("x and %1", Phone.call("replacePlaceholder", "%1 and %1", "x", 1));
        assertEquals("none", Phone.call("replacePlaceholder", "none", "x", 1));
        assertEquals("b-a", Phone.call("replacePlaceholders", "%2-%1", new String[] {"a", "b"}));
    }

    @Test
    public void textLayoutWrapsSplitsCentresAndPages()
    {
        int height = GameCanvas.fontSmallBold.getHeight();
        // In the text, \024 begins a left part, \025 a right part on the same line, and \026 a
        // centred line. Lines are fitted to 120 pixels, and a page is three lines of the font's
        // height.
        Phone.call("layoutText", 1024, "\024left\025right\n\026middle\nword word word word word word word word word", 120, height * 3, false);
        assertEquals(-65535, GameCanvas.lineFlags[0]);
        assertEquals("left", GameCanvas.lineLeft[0]);
        assertEquals("right", GameCanvas.lineRight[0]);
        assertEquals(17, GameCanvas.lineFlags[1]);
        assertEquals("middle", GameCanvas.lineLeft[1]);
        assertTrue(GameCanvas.lineCount > 3);
        for(int l = 2; l < GameCanvas.lineCount; l++)
        {
            assertTrue(GameCanvas.fontSmallBold.stringWidth(GameCanvas.lineLeft[l]) < 120);
            assertTrue(GameCanvas.lineLeft[l].matches("(word ?)+"));
        }
        // With three lines a page, pageCount rounds up, and maxScroll lets the last line reach the
        // bottom row.
        assertEquals(3, GameCanvas.linesPerPage);
        assertEquals((GameCanvas.lineCount + 2) / 3, GameCanvas.pageCount);
        assertEquals(GameCanvas.lineCount - 3, GameCanvas.maxScroll);
        // A word wider than the line is cut.
        Phone.call("layoutText", 1024, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", 120, height * 3, false);
        assertTrue(GameCanvas.lineCount > 1);
        assertEquals("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", String.join("", java.util.Arrays.copyOf(GameCanvas.lineLeft, GameCanvas.lineCount)));
    }

    @Test
    public void stagePlacesAndPointsWithTies()
    {
        // entities holds 7 racers a field: e[35 + r] is racer r's x, and e[98 + r] its finishing
        // place, -1 until it has one. stageRanks and stageScores are indexed by stage * 7 + r,
        // with the totals at 21 to 27.
        int[] e = GameCanvas.entities = new int[126];
        GameCanvas.difficulty = 1;
        java.util.Arrays.fill(GameCanvas.stageScores, 0);
        // Stage 1: racers 3 and 5 finished first and second; the others by how far right they are.
        GameCanvas.stageIndex = 0;
        int[] places = {-1, -1, -1, 1, -1, 2, -1};
        int[] x = {5000, 9000, 7000, 0, 9000, 0, 100};
        for(int r = 0; r < 7; r++)
        {
            e[98 + r] = places[r];
            e[35 + r] = x[r];
        }
        // Finishers keep their places, and the rest follow by x, largest first: racers 1 and 4 at
        // 9000 share rank 3, so racer 2 is 5th. Points are 14 minus twice the rank, giving 12, 10,
        // 8, 4, 2 and 0.
        Phone.call("assignRanks");
        // Racers 1 and 4 are level and both take third place.
        assertArrayEquals(new int[] {6, 3, 5, 1, 3, 2, 7}, java.util.Arrays.copyOf(GameCanvas.stageRanks, 7));
        assertArrayEquals(new int[] {2, 8, 4, 12, 8, 10, 0}, java.util.Arrays.copyOf(GameCanvas.stageScores, 7));
        assertEquals(3, GameCanvas.rankOrder[0]);
        assertEquals(5, GameCanvas.rankOrder[1]);
        // Stage 2: racer 6 wins, and the totals tie racers 3 and 6 and racers 1 and 4.
        GameCanvas.stageIndex = 1;
        places = new int[] {7, 4, 5, 6, 3, 2, 1};
        for(int r = 0; r < 7; r++)
            e[98 + r] = places[r];
        Phone.call("assignRanks");
        // The totals add both stages: racer 5 has 10 + 10 = 20, racer 4 has 8 + 8 = 16, and racers
        // 1 and 3 both have 14.
        assertArrayEquals(new int[] {2, 14, 8, 14, 16, 20, 12}, java.util.Arrays.copyOfRange(GameCanvas.stageScores, 21, 28));
        // On equal totals the lower index ranks first.
        assertArrayEquals(new int[] {5, 4, 1, 3, 6, 2, 0}, GameCanvas.rankOrderAlt);
        // Ranks on the totals are not shared: racers 1 and 3 tie on 14 but take 3 and 4 by index,
        // unlike the stage ranks. leaderIndex is the racer first in the totals.
        assertArrayEquals(new int[] {7, 3, 6, 4, 2, 1, 5}, java.util.Arrays.copyOfRange(GameCanvas.stageRanks, 21, 28));
        assertEquals(5, GameCanvas.leaderIndex);
    }

    /** A level with the player alone at tile (60, 15) and the rivals parked out of the way. */
    private static int[] playerAt(int tileX, int vx)
    {
        // setupLevel builds level 0 outside a challenge. e[91 + r] is each racer's state, and 5 is
        // also the state a falling racer enters in the physics test below.
        GameCanvas.challengeMode = 0;
        GameCanvas.level = 0;
        Phone.call("setupLevel");
        int[] e = GameCanvas.entities;
        for(int r = 1; r < 7; r++)
            e[91 + r] = 5;
        // Positions are in 1/256 of a tile, so adding 128 centres the player in its tile. e[63]
        // and e[70] are its tile, e[77] and e[84] the spot it returns to after a fall (here one
        // tile behind), and e[21] its speed.
        e[35] = (tileX << 8) + 128;
        e[42] = (15 << 8) + 128;
        e[63] = tileX;
        e[70] = 15;
        e[77] = e[35] - 1024;
        e[84] = e[42];
        e[21] = vx;
        // Every tile of the map, at 140 tiles a row, is set to type 2, so only the tiles a case
        // writes differ.
        java.util.Arrays.fill(GameCanvas.terrainMapA, (byte)2);
        return e;
    }

    private static void step(int ms)
    {
        // One call of updatePhysics with the accumulator emptied is one step of ms milliseconds.
        GameCanvas.accumTime += ms;
        GameCanvas.frameDelta = ms;
        GameCanvas.physicsAccumulator = 0;
        Phone.call("updatePhysics");
    }

    @Test
    public void physicsOnMudAndAtEdgesAndHoles()
    {
        // Mud holds the speed to 4096.
        int[] e = playerAt(60, 8000);
        // Type 8 under the player caps a speed of 8000 at 4096 within one 31 ms step.
        GameCanvas.terrainMapA[15 * 140 + 60] = 8;
        step(31);
        assertEquals(4096, e[21]);
        // A slow racer entering an edge tile is put back inside its tile and stopped.
        e = playerAt(60, 8000);
        // Tile 61 is set to 7, with the player 10 units into it. At 8000 the player is put back to
        // 235 units into tile 60 and stopped, without falling.
        GameCanvas.terrainMapA[15 * 140 + 61] = 7;
        e[35] = (61 << 8) + 10;
        step(31);
        assertEquals((60 << 8) + 235, e[35]);
        assertEquals(0, e[21]);
        assertNotEquals(5, e[91]);
        // A fast one falls, sinks, and comes back at its last safe spot.
        e = playerAt(60, 12000);
        // At 12000 over type 13, the player falls (state 5). After 1.3 s, e[14] is past 18; after
        // 1.8 s it is still falling; and by 2.4 s it is back in state 4 at the saved x with no
        // speed.
        GameCanvas.terrainMapA[15 * 140 + 61] = 13;
        e[35] = (61 << 8) + 10;
        int safeX = e[77];
        step(31);
        assertEquals(5, e[91]);
        step(1300);
        assertTrue(e[14] > 18);
        step(500);
        assertEquals(5, e[91]);
        step(600);
        assertEquals(4, e[91]);
        assertEquals(safeX, e[35]);
        assertEquals(0, e[21]);
    }

    @Test
    public void finishPlacesGoInOrderAndAChallengeIsNoLongerSavedAtTheSecond()
    {
        int[] e = playerAt(60, 0);
        GameCanvas.challengeMode = 1;
        // options[12] at 4 stands for a challenge saved at level 3, and the rivals are set racing
        // in state 4.
        GameCanvas.options[12] = 4;
        for(int r = 1; r < 7; r++)
            e[91 + r] = 4;
        // Racer 4 crosses first and takes place 1 while the save stays; when racer 2 takes place 2
        // and the player still has none, the save is cleared to 0.
        e[35 + 4] = 34560 + 10;
        step(31);
        assertEquals(1, e[98 + 4]);
        assertEquals(4, GameCanvas.options[12]);
        e[35 + 2] = 34560 + 10;
        step(31);
        assertEquals(2, e[98 + 2]);
        assertEquals(-1, e[98]);
        assertEquals(0, GameCanvas.options[12]);
        // Put back so that later calls of setupLevel start outside a challenge.
        GameCanvas.challengeMode = 0;
    }

    @Test
    public void keyGroupsMatchEachOfTheirKeys()
    {
        // 131091 is the race's right keys: the right arrow and 6.
        assertEquals(true, Phone.call("keyMatches", Phone.RIGHT + 20, 131091));
        assertEquals(true, Phone.call("keyMatches", '6' + 20, 131091));
        assertEquals(false, Phone.call("keyMatches", Phone.LEFT + 20, 131091));
        assertEquals(true, Phone.call("keyMatches", 13, 13));
        assertEquals(false, Phone.call("keyMatches", 14, 13));
        GameCanvas.keyDown['6' + 20] = true;
        // isKeyDown is true while any key of the group is down in keyDown, and 131093 does not
        // include '6'.
        assertEquals(true, Phone.call("isKeyDown", 131091));
        assertEquals(false, Phone.call("isKeyDown", 131093));
        GameCanvas.keyDown['6' + 20] = false;
        assertEquals(false, Phone.call("isKeyDown", 131091));
    }

    @Test
    public void optionsOfTheWrongLengthFallBackToTheDefaults()
    {
        byte[] kept = GameCanvas.options;
        // A five-byte record is not the 18 bytes the options hold, so loadOptions falls back to
        // the defaults: all zero except the first three, which are 1. The kept options are then
        // written and loaded back for the tests after this one.
        Phone.call("writeRecord", "ropt", new byte[] {0, 0, 0, 1, 1});
        Phone.call("loadOptions");
        byte[] defaults = new byte[18];
        defaults[0] = defaults[1] = defaults[2] = 1;
        assertArrayEquals(defaults, GameCanvas.options);
        Phone.call("writeRecord", "ropt", kept);
        Phone.call("loadOptions");
        assertArrayEquals(kept, GameCanvas.options);
    }

    @Test
    public void loadingHintsGoRoundTheEight()
    {
        GameCanvas.introDone = true;
        GameCanvas.options[11] = 8;
        GameCanvas.maxScroll = 0;
        GameCanvas.lastButtonTime = -65536;
        // introDone lets updateHints run, and a lastButtonTime far in the past makes a new hint
        // due. From 8 the count wraps to 1, which shows strings[67], as in the cup race.
        Phone.call("updateHints");
        assertEquals(1, GameCanvas.options[11]);
        assertEquals(65536, GameCanvas.maxScroll);
        assertTrue(GameCanvas.strings[67].startsWith(GameCanvas.lineLeft[0]));
        GameCanvas.introDone = false;
    }
}
