import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
   @Test
   public void midletStartsTheLoopOnTheLoadingPage() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "ResourceLoader"});
      ResourceLoader midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
      SpriteRenderer canvas = midlet.canvas;
      long end = System.currentTimeMillis() + 5000;
      while (canvas.state2 == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertEquals(0x1000, canvas.pageIndex & 0xF000);
      assertTrue(canvas.state2 > 0);
   }
}
