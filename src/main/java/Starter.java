/**
 * Runnable wrapper that lets a thread execute GameCanvas.playerLoop.
 */
final class Starter implements Runnable {
   @Override
   public final void run() {
      GameCanvas.playerLoop();
   }
}
