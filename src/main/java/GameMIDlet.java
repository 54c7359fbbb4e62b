/*
 * Starts the game: the first startApp builds the canvas, shows it and starts a thread that loops
 * repaint, serviceRepaints and a 100 ms sleep until destroyApp clears running. After that,
 * startApp and pauseApp only switch ChessCanvas.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable
{
    static GameMIDlet instance;
    ChessCanvas canvas;
    boolean running;

    protected void startApp() {
        ChessCanvas.paused = false;
        // Resuming after a pause skips this block, so no second canvas or thread is made.
        if (canvas == null) {
            instance = this;
            canvas = new ChessCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        ChessCanvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    // about ten frames a second; the canvas counts frames for its animations
    public void run() {
        while (running) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
