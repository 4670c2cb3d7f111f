/*
 * Runs the game as a MIDlet. The first startApp creates the GameCanvas, makes it current and
 * starts it on its own thread; later calls only show it again. pauseApp and destroyApp hand off to
 * GameCanvas static methods once the canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Learn2Fly extends MIDlet {

    private static GameCanvas game;
    private static Display display;

    @Override
    public final void destroyApp(boolean flag) {
        if (game != null) {
            GameCanvas.shutdown();
        }
    }

    @Override
    public final void pauseApp() {
        // Pausing is skipped while GameCanvas.idleTimeout is positive.
        if (GameCanvas.idleTimeout <= 0 && game != null) {
            GameCanvas.pauseGame();
        }
    }

    @Override
    public final void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new GameCanvas(this);
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
    }
}
