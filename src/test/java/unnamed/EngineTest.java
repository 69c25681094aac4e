package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class EngineTest {

   @Test
   public void bootRunsTheEntryRoutineWithItsArgumentsThenTheMidletEnds() throws Exception {
      Program p = new Program();
      int s = p.sig(1, 1, 1);
      Program.Cls c = p.cls(0).statics(1).routine(0, s, b(1, 2), b(ADD, 3, 1, 2, PUTS, 1, 0, 3, RET));
      int boot = p.sig(1, 1);
      Engine e = Emu.run(p.build(new Program.Cls[]{c}, 1, 0, boot, b(CONST, 1, 0, 0, 0, 2, CONST, 2, 0, 0, 0, 3), b(1, 2)));
      assertEquals(5, e.methodTable[1].staticFields[0]);
      assertTrue(!GameScreen.failed);
   }
}
