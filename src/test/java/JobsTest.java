/*
 * Plays the game's jobs through Phone's keys on one MicroEmulator phone, started once for the
 * class, and checks each job by reading GameCanvas's static fields. The methods run in name order,
 * and each begins where the one before left the game: which menu is open, where the cursor sits,
 * and which options and records are set. A step therefore cannot be run, renamed or reordered
 * alone without breaking the steps after it. Where a case is hard to reach by keys, a step writes
 * a field directly (a greyed entry, a score, a racer's position) and puts back what later steps
 * read.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

import static org.junit.Assert.*;

/** One test a job of the game (../shared/JOBS.md), in the order a player meets them, on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    @BeforeClass
    public static void startPhone()
    {
        // Phone.start returns at once if the MIDlet is already running, so every test class shares
        // the one phone.
        Phone.start();
    }

    @Test
    public void step01StartLoadsAndAsksForSound()
    {
        // The question appears only after loading; settle lets the loop go round once more so that
        // it does not clear the answer's key press.
        Phone.waitFor("the sound question", () -> GameCanvas.dialogOpen);
        Phone.settle();
        assertEquals(9, GameCanvas.dialogId);
        assertEquals("Turn sound on?", GameCanvas.dialogText);
        // options[0] is the sound flag: 0 while the question is unanswered, and the left soft key,
        // yes, sets it to 1.
        assertEquals(0, GameCanvas.options[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(1, GameCanvas.options[0]);
    }

    @Test
    public void step02TitleGoesOnToTheMainMenu()
    {
        // The title ends on its own and menuTransitionDone marks the hand-over; SELECT then clears
        // mainMenuActive and opens menu 0 with the cursor on entry id 1.
        Phone.waitFor("the title", () -> GameCanvas.menuTransitionDone);
        assertTrue(GameCanvas.mainMenuActive);
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.mainMenuActive);
        // Phone.menu and Phone.entry give ids, not positions: the menu on top of menuStack and the
        // entry id under the cursor.
        assertEquals(0, Phone.menu());
        assertEquals(1, Phone.entry());
    }

    @Test
    public void step03MenusMoveWrapSkipScrollAndGoBack()
    {
        // The main menu has seven entries (no saved challenge), more than fit.
        assertEquals(7, GameCanvas.menuItemCount);
        assertTrue(GameCanvas.visibleItems < 7);
        // UP from the top entry wraps to the last one, id 5, and scrolls so that it is the bottom
        // visible row: with 4 rows visible, menuScroll becomes 7 - 4 = 3.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.entry());
        assertEquals(7 - GameCanvas.visibleItems, GameCanvas.menuScroll);
        // DOWN from the last entry wraps back to the top and resets the scroll to 0.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.entry());
        assertEquals(0, GameCanvas.menuScroll);
        // A greyed entry is skipped.
        GameCanvas.dataTable[139 + 18 * 4 + 2] = 1;
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.entry());
        GameCanvas.dataTable[139 + 18 * 4 + 2] = 0;
        // Two UPs take the cursor back to entry 1, above entry 2, because choose only presses DOWN
        // to reach an entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Select opens the options, back leaves them.
        Phone.choose(2);
        assertEquals(1, Phone.menu());
        // SOFT_RIGHT pops the options, and the main menu keeps its cursor on entry 2.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
        assertEquals(2, Phone.entry());
        // Back on the main menu asks to exit; no stays.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(5, GameCanvas.dialogId);
        // SOFT_RIGHT answers no here, just as the left soft key answered yes to the sound
        // question.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void step04OptionsToggleAndAreKept() throws Exception
    {
        // Entry 10 of the options flips the sound flag from 1 to 0, and entry 11 flips options[1]
        // off; SELECT on entry 11 again turns it back on and starts a vibration, seen as a
        // vibraUntil later than now.
        Phone.choose(2);
        Phone.choose(10);
        assertEquals(0, GameCanvas.options[0]);
        Phone.choose(11);
        assertEquals(0, GameCanvas.options[1]);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas.options[1]);
        assertTrue((Long)Phone.stub(DeviceControl.class, "vibraUntil") > System.currentTimeMillis());
        // Entry 21 flips options[2] to 0 and sets the light level to 0.
        Phone.choose(21);
        assertEquals(0, GameCanvas.options[2]);
        assertEquals(0, Phone.stub(DeviceControl.class, "lightLevel"));
        // Every toggle is written at once to the "ropt" record, so the stored bytes equal the live
        // array, with sound still off.
        byte[] kept = (byte[])Phone.call("readRecord", "ropt");
        assertArrayEquals(GameCanvas.options, kept);
        assertEquals(0, kept[0]);
        // SELECT on entry 21 brings the lights back to 100; two UPs then return to entry 10 to
        // turn sound on again, leaving the options as later steps expect.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas.options[0]);
        assertEquals(100, Phone.stub(DeviceControl.class, "lightLevel"));
        // Back to the main menu, where the next step starts.
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void step05TextsScrollLineByLine()
    {
        // Entry 4 opens menu 4, and its entry 22 shows a text (menuType 1) long enough to scroll.
        Phone.choose(4);
        assertEquals(4, Phone.menu());
        Phone.choose(22);
        assertEquals(1, GameCanvas.menuType);
        assertTrue(GameCanvas.lineCount > GameCanvas.linesPerPage);
        // One DOWN scrolls by one line. lineCount more presses are more than the text needs, and
        // scrollPos stops at maxScroll instead of passing it.
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.scrollPos);
        for(int i = 0; i < GameCanvas.lineCount; i++)
            Phone.press(Phone.DOWN);
        assertEquals(GameCanvas.maxScroll, GameCanvas.scrollPos);
        Phone.press(Phone.SOFT_RIGHT);
        // Entry 6 is a second text, whose last line is the version; the two backs return to menu
        // 0.
        Phone.choose(6);
        assertEquals("Version 1.0", GameCanvas.lineLeft[GameCanvas.lineCount - 1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void step06ScoreTableResetsAfterYes()
    {
        // Entry 3 shows score table 0 as ten lines holding the defaults, with the top row at
        // 10000.
        Phone.choose(3);
        assertEquals(5, Phone.menu());
        assertEquals(10, GameCanvas.lineCount);
        assertEquals("1 Sam", GameCanvas.lineLeft[0]);
        assertEquals("10000", GameCanvas.lineRight[0]);
        Phone.press(Phone.SOFT_RIGHT);
        // The top score is changed by hand so the reset can be seen to restore the default; entry
        // 7 of the options asks first, and SELECT answers yes.
        GameCanvas.scoreValues[0] = 12345;
        Phone.choose(2);
        Phone.choose(7);
        assertTrue(GameCanvas.dialogOpen);
        Phone.press(Phone.SELECT);
        assertEquals(10000, GameCanvas.scoreValues[0]);
        // Back out of the options; UP leaves the main menu's cursor one entry higher for the next
        // step's choose.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
    }

    @Test
    public void step07StatisticsSumTheBestTotals()
    {
        // The statistics' last line adds options[8] and options[10]: 12 + 30 gives "Total: 42".
        // Both are zeroed again so that later steps start with no best totals.
        GameCanvas.options[8] = 12;
        GameCanvas.options[10] = 30;
        Phone.choose(8);
        assertEquals(6, Phone.menu());
        assertEquals("Total: 42", GameCanvas.lineLeft[GameCanvas.lineCount - 1]);
        GameCanvas.options[8] = 0;
        GameCanvas.options[10] = 0;
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void step08CupMapShowsLockedCupsAndOpensAllOnTheSecretKeys()
    {
        // Entry 1 opens the cup map (menuType 2) with the cursor on the first cup.
        Phone.choose(1);
        assertEquals(2, GameCanvas.menuType);
        assertEquals(0, GameCanvas.menuCursor);
        // Only the first cup is open before any is won, and the challenge opens a locked text.
        assertEquals(0, GameCanvas.dataTable[139 + 23 * 4 + 2]);
        assertEquals(1, GameCanvas.dataTable[139 + 24 * 4 + 2]);
        assertEquals(1, GameCanvas.dataTable[139 + 18 * 4]);
        // On this map, DOWN moves the cursor from 0 to 2.
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.menuCursor);
        assertEquals(1, GameCanvas.dataTable[139 + 25 * 4 + 2]);
        // SELECT on the cup opens its screen, menu 9, which shows no best score yet.
        Phone.press(Phone.SELECT);
        assertEquals(9, Phone.menu());
        assertEquals("Best: 0", GameCanvas.scoreText);
        // The codes are the characters *, #, 6, 7, 4 and #. Typed on this screen, they set options
        // 5 to 7 to 1 and save them at once in "ropt".
        Phone.keys(42, 35, 54, 55, 52, 35);
        assertArrayEquals(new byte[] {1, 1, 1}, java.util.Arrays.copyOfRange(GameCanvas.options, 5, 8));
        assertEquals(1, ((byte[])Phone.call("readRecord", "ropt"))[7]);
        // A cup won before asks normal or hard.
        Phone.press(Phone.SELECT);
        assertEquals(10, Phone.menu());
    }

    @Test
    public void step09CupRaceRunsItsStagesToTheCupResult() throws Exception
    {
        // options[11] counts the loading hints and stays 0 until the first race loads.
        assertEquals(0, GameCanvas.options[11]);
        // Entry 20 starts the cup, which is raced at difficulty 1 from level 6.
        Phone.choose(20);
        Phone.waitFor("the stage intro", () -> GameCanvas.inGame && GameCanvas.gamePhase == 1);
        // Job 15: once a race is chosen, its loading shows the first hint.
        assertEquals(1, GameCanvas.options[11]);
        // The first hint is laid out as text, so lineLeft[0] is the start of strings[67], and
        // maxScroll holds 65536 while the hint shows.
        assertEquals(65536, GameCanvas.maxScroll);
        assertTrue(GameCanvas.strings[67].startsWith(GameCanvas.lineLeft[0]));
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(6, GameCanvas.level);
        // Each stage goes from the intro (phase 1), through SELECT to the countdown (2), the race
        // (3) and the result message (4), to the stage's ranking (5) and the totals (6).
        for(int stage = 0; stage < 3; stage++)
        {
            Phone.waitFor("the stage intro", () -> GameCanvas.gamePhase == 1);
            Phone.settle();
            Phone.press(Phone.SELECT);
            assertEquals(2, GameCanvas.gamePhase);
            Phone.waitFor("the countdown", () -> GameCanvas.gamePhase == 3);
            // Holding RIGHT until x passes 1536, which is six tiles at 256 units a tile, shows
            // that the player moves on its own keys before the leap.
            Phone.hold(Phone.RIGHT);
            Phone.waitFor("the player to move", () -> GameCanvas.entities[35] > 1024 + 512);
            Phone.release(Phone.RIGHT);
            // The rest of the way in one leap.
            Phone.leapPastFinish();
            // Leaping gives place 1, rank 1 and 12 points for the stage; the running total at
            // stageScores[21] grows by 12 a stage.
            assertEquals(1, GameCanvas.entities[98]);
            assertEquals(1, GameCanvas.stageRanks[stage * 7]);
            assertEquals(12, GameCanvas.stageScores[stage * 7]);
            assertEquals(12 * (stage + 1), GameCanvas.stageScores[21]);
            // pageMessage presses SELECT until the result's action has run and the ranking shows;
            // rankOrder and rankOrderAlt then list the player, racer 0, first.
            Phone.pageMessage();
            assertEquals(5, GameCanvas.gamePhase);
            assertEquals(0, GameCanvas.rankOrder[0]);
            Phone.press(Phone.SELECT);
            assertEquals(6, GameCanvas.gamePhase);
            assertEquals(0, GameCanvas.rankOrderAlt[0]);
            Phone.press(Phone.SELECT);
            // The level rises by one a stage, 6 to 7 to 8; after the third stage the game returns
            // to the cup's screen instead.
            if(stage < 2)
                assertEquals(6 + stage + 1, GameCanvas.level);
        }
        Phone.waitForMenu(9);
        // The cup's total is kept as options[10]: three wins of 12 points give 36.
        assertEquals(36, GameCanvas.options[10]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void step10ChallengeLevelIsRacedAndScored() throws Exception
    {
        // Entry 18 starts a new challenge at level 0 and saves the level plus one in options[12];
        // the value is 0 when no challenge is saved.
        Phone.choose(18);
        Phone.waitFor("the challenge", () -> GameCanvas.inGame && GameCanvas.messageBlocking);
        assertEquals(1, GameCanvas.challengeMode);
        assertEquals(0, GameCanvas.level);
        assertEquals(1, GameCanvas.options[12]);
        Phone.settle();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the race", () -> GameCanvas.gamePhase == 3);
        // Right all the way, steering back to the start row (level 0 leaves it clear) after bumps.
        Phone.hold(Phone.RIGHT);
        // The wait allows 120 s because this race is driven by keys, not leapt.
        Phone.waitFor("the finish", 120000, () -> {
            // The player's tile row less 8 tells how far it has drifted from the start row: a
            // positive row needs UP held, and a negative one needs DOWN.
            int row = (GameCanvas.entities[42] >> 8) - 8;
            for(int key : new int[] {Phone.UP, Phone.DOWN})
                if(GameCanvas.keyDown[key + 20] != (row * (key == Phone.UP ? 1 : -1) > 0))
                {
                    if(GameCanvas.keyDown[key + 20])
                        Phone.release(key);
                    else
                        Phone.hold(key);
                }
            return GameCanvas.gamePhase == 4 && GameCanvas.messageBlocking;
        });
        // Pressing the three keys releases whichever of them are still held.
        Phone.keys(Phone.RIGHT, Phone.UP, Phone.DOWN);
        int place = GameCanvas.entities[98];
        assertTrue("place " + place, place <= 3);
        // The top three go on to the next level; its score beats the table's last row.
        Phone.pageMessage();
        // The message's action starts level 1 and saves 2.
        assertEquals(1, GameCanvas.level);
        assertEquals(2, GameCanvas.options[12]);
        Phone.waitFor("the race", () -> GameCanvas.gamePhase == 3);
        Phone.leapPastFinish();
        // The second level is leapt, and its score lands in row 9, the last row of the table, with
        // the run's savedTimestamp as its id, a date as its name and a score that rounds down to
        // 1900.
        assertEquals(GameCanvas.savedTimestamp, GameCanvas.scoreValues[40 + 9]);
        assertEquals(1900, GameCanvas.scoreValues[9] / 100 * 100);
        assertTrue(GameCanvas.scoreNames[9].matches("\\d+\\.\\d+\\.20\\d\\d \\d+:\\d+:\\d+"));
        Phone.pageMessage();
        assertEquals(2, GameCanvas.level);
        assertEquals(3, GameCanvas.options[12]);
    }

    @Test
    public void step11InGameMenuContinuesWithAMessageAndQuitsAfterYes()
    {
        // "Go!" comes at 4 s, after the race has begun: wait until the countdown's messages are over.
        Phone.waitFor("the race", () -> GameCanvas.gamePhase == 3 && GameCanvas.lastTimerBucket >= 5 && !GameCanvas.messageVisible);
        // SOFT_LEFT in a race leaves it for the in-game menu, menu 2, whose entry 10 toggles sound
        // as the options do.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.inGame);
        assertEquals(2, Phone.menu());
        Phone.choose(10);
        assertEquals(0, GameCanvas.options[0]);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas.options[0]);
        // Entry 12 returns to the race, where the loop shows strings[100] as a blocking message
        // and freezes the timer until SELECT dismisses it.
        Phone.choose(12);
        Phone.waitFor("the race", () -> GameCanvas.inGame);
        // Back in the race, the loop lays out the message and clears the keys.
        Phone.settle();
        assertTrue(GameCanvas.messageBlocking);
        assertEquals(GameCanvas.strings[100], GameCanvas.messageText);
        Phone.press(Phone.SELECT);
        assertFalse(GameCanvas.messageVisible);
        assertFalse(GameCanvas.timerFrozen);
        // SOFT_RIGHT also opens the in-game menu; entry 13 quits after a yes, and the main menu
        // returns without the title.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.menu());
        Phone.choose(13);
        assertTrue(GameCanvas.dialogOpen);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(0);
        assertFalse(GameCanvas.titleShown);
    }

    @Test
    public void step12SavedChallengeIsShownAskedAboutAndContinued()
    {
        // With a challenge saved, the main menu has eight entries, and the continue entry, id 0,
        // is at the top under the cursor.
        assertEquals(8, GameCanvas.menuItemCount);
        assertEquals(0, Phone.entry());
        // Starting a new challenge over a saved one asks first; SOFT_RIGHT answers no, and no race
        // starts.
        Phone.choose(18);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(GameCanvas.strings[24], GameCanvas.dialogText);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.inGame);
        Phone.press(Phone.UP);
        // Entry 0 continues the saved challenge at level 2 with the same message, and SELECT on it
        // goes straight to the countdown, phase 2.
        Phone.choose(0);
        Phone.waitFor("the saved challenge", () -> GameCanvas.inGame && GameCanvas.messageBlocking);
        assertEquals(2, GameCanvas.level);
        assertEquals(GameCanvas.strings[100], GameCanvas.messageText);
        Phone.settle();
        Phone.press(Phone.SELECT);
        assertEquals(2, GameCanvas.gamePhase);
    }

    @Test
    public void step13PausingARaceOpensTheInGameMenu()
    {
        Phone.waitFor("the race", () -> GameCanvas.gamePhase == 3);
        Phone.hold(Phone.RIGHT);
        // Pausing the MIDlet while RIGHT is held opens the in-game menu, and showNotify, run when
        // the game is shown again, must release the held key.
        GameCanvas.host.pauseApp();
        Phone.waitForMenu(2);
        GameCanvas.instance.showNotify();
        assertFalse(GameCanvas.keyDown[Phone.RIGHT + 20]);
        // Quitting with a yes returns to the main menu and keeps the saved challenge, which the
        // next step is asked to replace.
        Phone.choose(13);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(0);
    }

    @Test
    public void step14NewChallengeReplacesTheSavedOneAndEndsOutOfTheTopThree()
    {
        Phone.choose(18);
        // Dialog 18 asks whether to replace the saved challenge; SELECT answers yes, and level 0
        // starts with strings[87].
        assertEquals(18, GameCanvas.dialogId);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the challenge", () -> GameCanvas.inGame && GameCanvas.messageBlocking);
        assertEquals(0, GameCanvas.level);
        assertEquals(GameCanvas.strings[87], GameCanvas.messageText);
        Phone.settle();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the race", () -> GameCanvas.gamePhase == 3);
        // Three rivals are put past the finish, so they take places 1 to 3 before the player
        // arrives.
        for(int racer = 1; racer <= 3; racer++)
            GameCanvas.entities[35 + racer] = 34560 + 64;
        // Places are given racer by racer: all three must have theirs before the player arrives.
        Phone.waitFor("three rivals home", () -> GameCanvas.entities[98 + 1] != -1 && GameCanvas.entities[98 + 2] != -1 && GameCanvas.entities[98 + 3] != -1);
        Phone.leapPastFinish();
        // Fourth place ends the challenge and clears the save to 0. After the message, the score
        // table (menu 5) shows, and back on the main menu the continue entry is gone, leaving
        // seven entries.
        assertEquals(4, GameCanvas.entities[98]);
        assertEquals(0, GameCanvas.options[12]);
        Phone.pageMessage();
        Phone.waitForMenu(5);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameCanvas.menuItemCount);
    }

    @Test
    public void step15ExitSavesTheOptionsAndEnds()
    {
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT on the main menu asks about exiting, dialog 5.
        assertEquals(5, GameCanvas.dialogId);
        // options[2] is changed without being saved, so only a save made at exit can put 0 into
        // the record.
        GameCanvas.options[2] = 0;
        // The game's thread saves the options after it has cleared gameThread: the exit is over
        // once the phone has let go of the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(GameCanvas.host));
        // keyPressed is called directly, not through Phone.press, because press would wait for a
        // game loop that is ending.
        GameCanvas.instance.keyPressed(Phone.SOFT_LEFT);
        Phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(GameCanvas.host) == null);
        assertNull(GameCanvas.gameThread);
        assertEquals(0, ((byte[])Phone.call("readRecord", "ropt"))[2]);
    }
}
