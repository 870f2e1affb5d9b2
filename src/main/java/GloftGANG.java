/*
 * Routes the MIDlet lifecycle to one shared GameEngine, created on the first startApp and reused
 * whenever the platform resumes the application.
 */
import javax.microedition.midlet.MIDlet;

public class GloftGANG extends MIDlet
{
   static GloftGANG instance = null;
   private static GameEngine game;

   public void startApp()
   {
      if (instance == null)
      {
         // The stored instance lets LaunchThread call platformRequest and destroyApp.
         instance = this;
         game = new GameEngine();
      }
      game.start();
   }

   public void pauseApp()
   {
      if (game != null)
      {
         GameEngine.pause();
      }
   }

   public void destroyApp(boolean unconditional)
   {
      if (game != null)
      {
         GameEngine.shutdown();
         notifyDestroyed();
      }
   }
}
