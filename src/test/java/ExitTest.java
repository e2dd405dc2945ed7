import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest
{
 @Test
 public void exitEndsTheLoopReleasesTheSoundAndDestroysTheMidlet()
 {
    GameCanvas canvas = Game.toMenu(true);
    assertSame(MainMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    assertNotNull(SoundManager.player);

    // up from the first row wraps to the last, Exit; the menu drops keys until its first paint
    Game.waitFor(() -> TextUi.animState == 0);
    Game.press(50);
    Game.waitFor(() -> TextUi.lastKey == 0 && TextUi.animState == 0);
    assertEquals(5, TextUi.selectedChild);
    Game.press(53);

    Game.waitFor(() -> !canvas.thread.isAlive());
    assertTrue(canvas.exitRequested);
    assertNull(SoundManager.player);
    Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet);
 }
}
