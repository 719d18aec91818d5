import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
        extends
        MIDlet
{

    public static GameScreen game;
    public static Display display;

    public final void startApp()
    {

        display.setCurrent(game);

        GameScreen.flashEnabled = false;

    }

    public final void pauseApp()
    {

        if (game != null)
        {

            game.hideNotify();

        }

        notifyPaused();
        // Flash stays enabled only while paused; startApp clears it on every resume.
        GameScreen.flashEnabled = true;

    }

    public final void destroyApp(boolean unc)
    {

        if (game != null)
        {

            GameScreen.stopGame();

        }

        game = null;

        if (display != null)
        {

            display.setCurrent(null);

        }

        display = null;

        notifyDestroyed();

    }

    public final void exit()
    {

        destroyApp(false);

    }

    public GameMidlet()
    {

        display = Display.getDisplay(this);
        try
        {

            // If this throws, the exception is only printed and game stays null, which pauseApp
            // and destroyApp check for.
            game = new GameScreen(this);
            GameScreen.gameThread.start();

        } catch (Exception ex)
        {

            ex.printStackTrace();

        }

    }
}
