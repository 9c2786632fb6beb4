import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator, as the phone does, and presses keys on its canvas. */
final class GameDriver {
   static final int MENU = 0x20002000;
   /**
    * Key codes passed straight to the canvas's keyPressed and keyReleased.
    */
   static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT = -6;
   private static GameDriver running;
   private boolean stopped;
   final ResourceLoader midlet;
   final SpriteRenderer canvas;

   /** A start with the record stores kept in files under the test's user.home; a fresh one drops them first. */
   GameDriver(boolean fresh) throws Exception {
      // One game at a time: the canvas keeps much of its state in statics.
      if (running != null) running.stop();
      // Null when the directory does not exist yet; the loop guards for that.
      File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
      for (int i = 0; fresh && stores != null && i < stores.length; i++) stores[i].delete();
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "ResourceLoader"});
      midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
      running = this;
   }

   void press(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      // The pause after each edge lets the game loop see the key held and then released.
      Thread.sleep(80);
      canvas.keyReleased(keyCode);
      Thread.sleep(80);
   }

   /** Waits until the page word and, on a menu page, the screen are as given; false on time-out. */
   boolean waitFor(int page, int screen, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         // A negative screen matches any screen of the page.
         if (canvas.pageIndex == page && (screen < 0 || canvas.screenId == screen)) return true;
         Thread.sleep(20);
      }
      return false;
   }

   /** From the start to the main menu 364, answering the language and sound questions. */
   void toMainMenu() throws InterruptedException {
      // The language screen 0 comes only on a first start; the sound question 48 at every start.
      long end = System.currentTimeMillis() + 20000;
      while (!(canvas.pageIndex == MENU && (canvas.screenId == 0 || canvas.screenId == 48)) && System.currentTimeMillis() < end) Thread.sleep(20);
      if (canvas.screenId == 0) press(FIRE);
      waitFor(MENU, 48, 10000);
      press(FIRE);
      while (!waitFor(MENU, 364, 500)) press(FIRE);
   }

   void stop() {
      // destroyApp only once, however often stop is called.
      if (!stopped) midlet.destroyApp(true);
      stopped = true;
      try {
         // Lets the loop, which is only told to stop, end its last frame.
         Thread.sleep(100);
      } catch (InterruptedException e) {
      }
   }
}
