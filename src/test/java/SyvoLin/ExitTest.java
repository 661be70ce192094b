package SyvoLin;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static SyvoLin.Phone.*;
import static org.junit.Assert.*;

public class ExitTest {
   // Job 8, 11 and 5: exit saves the sound setting and the table in one record and ends the
   // MIDlet; started again in the same host, the game reads them back.
   @Test
   public void exitSavesRecordsThatSurviveARestart() throws Exception {
      toTitle();
      ((String[]) get(canvas, "names"))[0] = "阿猫";
      ((int[]) get(canvas, "scores"))[0] = 120;
      press(-2);
      press(-2);
      press(-5);
      waitForMenu();
      assertFalse(MenuScreen.soundOn);
      press(-1);
      press(-5);
      waitFor(new Condition() { public boolean holds() { return CatMID.instance == null; } });
      RecordStore store = RecordStore.openRecordStore("fishstb", false);
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();

      MenuScreen.soundOn = true;
      restart();
      waitForMenu();
      assertFalse(MenuScreen.soundOn);
      assertEquals("阿猫", ((String[]) get(canvas, "names"))[0]);
      assertEquals(120, ((int[]) get(canvas, "scores"))[0]);
   }
}
