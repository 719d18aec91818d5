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

        // The game stays current while paused; setting it again makes MicroEmulator hide it after
        // showing it, which would leave the game paused.
        if (display.getCurrent() != game)
        {

            display.setCurrent(game);

        }

        GameScreen.paused = false;

    }

    public final void pauseApp()
    {

        if (game != null)
        {

            game.hideNotify();

        }

        notifyPaused();
        // run() sleeps while paused is set; startApp clears it on every resume.
        GameScreen.paused = true;

    }

    public final void destroyApp(boolean unconditional)
    {

        if (game != null)
        {

            GameScreen.shutdown();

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
