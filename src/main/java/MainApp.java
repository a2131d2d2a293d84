/*
 * MIDlet that builds and starts the single game canvas once, shows it on the first startApp and
 * passes shutdown to GameCanvas.stopGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet
{
    public MainApp()
    {
        if ( GameCanvas.instance == null )
        {
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.initGame();
            GameCanvas.display = null;
        }
    }

    public final void startApp()
    {
        if ( GameCanvas.display == null )
        {
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.instance);
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.stopGame();
    }

    /**
     * Pausing is handled by the canvas hideNotify and showNotify methods.
     */
    public final void pauseApp()
    {

    }
}
