/*
 * Runs the MIDlet in MicroEmulator's headless mode in the tests' own JVM and lets the tests drive
 * and read it. The system class loader makes the MIDlet's GameCanvas the very class the tests use,
 * so they read and write its static fields directly, and memory RMS starts each run with no
 * records. The key helpers feed GameCanvas.instance and then block until the game thread has
 * emptied the key queue and gone round its loop again. Every wait polls a condition and fails the
 * test when its time runs out.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs MainMidlet once in MicroEmulator's headless mode, in this JVM, and presses its keys. */
final class Phone
{
    /**
     * Nokia's key codes for the arrows, the select key and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized void start()
    {
        // Only the first caller starts the phone; later test classes reuse it.
        if(MainMidlet.canvas != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "MainMidlet"});
        waitFor("the MIDlet to start", () -> GameCanvas.instance != null && GameCanvas.gameReady);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long ms, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + ms;
        // Polls with yield rather than sleep, so a change is seen quickly; the default limit is 20
        // s.
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /** Waits for the game loop to go round, so that a key pressed now is not cleared by it. */
    static void settle()
    {
        int frame = GameCanvas.frameCount;
        waitFor("the game loop", () -> GameCanvas.frameCount != frame);
    }

    /** Presses and releases a key, and waits until the game thread has taken both. */
    static void press(int key)
    {
        hold(key);
        release(key);
    }

    static void hold(int key)
    {
        GameCanvas.instance.keyPressed(key);
        taken();
    }

    static void release(int key)
    {
        GameCanvas.instance.keyReleased(key);
        taken();
    }

    /** A key's handler can empty the queue (resetKeys) before it is done, so the loop must go round too. */
    private static void taken()
    {
        waitFor("the key queue", () -> GameCanvas.keyQueueSize == 0);
        settle();
    }

    static void keys(int... codes)
    {
        for(int key : codes)
            press(key);
    }

    /** Moves the player past the finish line in one leap and waits for the race's result. */
    static void leapPastFinish()
    {
        // x is counted in 1/256 of a tile, so 34560 + 64 is a quarter tile into tile 135.
        GameCanvas.entities[35] = 34560 + 64;
        waitForResult();
    }

    static void waitForResult()
    {
        waitFor("the result", 120000, () -> GameCanvas.gamePhase == 4 && GameCanvas.messageBlocking);
    }

    /** Pages through the blocking message until its action has run. */
    static void pageMessage()
    {
        while(GameCanvas.messageBlocking)
            press(SELECT);
    }

    /** The entry id under the menu cursor. */
    static int entry()
    {
        return GameCanvas.menuItemIndices[GameCanvas.menuCursor];
    }

    /** Waits until the game shows the menu, out of a race. */
    static void waitForMenu(int id)
    {
        waitFor("menu " + id, () -> !GameCanvas.inGame && !GameCanvas.mainMenuActive && GameCanvas.menuDepth >= 0 && menu() == id);
        settle();
    }

    static int menu()
    {
        return GameCanvas.menuStack[GameCanvas.menuDepth];
    }

    /** Moves the cursor down to the entry and selects it. */
    static void choose(int entry)
    {
        // After at most ten DOWN presses, the assertion names an entry that never came under the
        // cursor.
        for(int i = 0; i < 10 && entry() != entry; i++)
            press(DOWN);
        assertTrue("entry " + entry + " is on the menu", entry() == entry);
        press(SELECT);
    }

    static Object call(String name, Object... args)
    {
        try
        {
            // The first declared method with that name and argument count is used, whatever its
            // access. invoke unboxes the arguments, and any failure, including an exception thrown
            // inside the game, becomes an AssertionError.
            for(Method m : GameCanvas.class.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
        }
        catch(Exception e)
        {
            throw new AssertionError(name, e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object stub(Class<?> type, String field)
    {
        try
        {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // Reads a static field, private ones included, such as DeviceControl's vibraUntil and
            // lightLevel.
            return f.get(null);
        }
        catch(Exception e)
        {
            throw new AssertionError(field, e);
        }
    }
}
