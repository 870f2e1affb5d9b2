/*
 * Hands the link in LoadingScreen.pendingUrl to platformRequest, then destroys the MIDlet; any
 * exception is only printed.
 */
// Opens the chosen link through the platform and then closes the MIDlet.
final class LaunchThread extends Thread {

   public final void run() {
      try {
         String url = LoadingScreen.pendingUrl;
         // Cleared first so the link is consumed once.
         LoadingScreen.pendingUrl = null;
         GloftGANG.instance.platformRequest(url);
         GloftGANG.instance.destroyApp(true);
      } catch (Throwable e) {
         System.out.println("Exception *******");
      }
   }
}
