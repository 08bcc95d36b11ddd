/*
 * Runs a game canvas as a MIDlet: the constructor builds the canvas and starts the game thread,
 * pausing forwards a hide notice to the canvas, and destroying stops the game before reporting
 * back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    public static GameCanvas canvas;
    public static Display display;

    public final void startApp() // this is the entry point to the application
    {
        display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
        // Guards the case where the constructor's try block failed before the canvas was assigned.
        if(canvas != null)
            canvas.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.stopGame();
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void quit()
    {
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
            canvas = new GameCanvas(this);
            // The game thread is started only after the canvas is constructed.
            GameCanvas.gameThread.start();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
