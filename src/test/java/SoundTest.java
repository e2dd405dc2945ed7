import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest
{
 @Test
 public void soundKeyThenTheSoundRowTurnsItOffAndOn()
 {
    GameCanvas canvas = Game.toMenu(true);
    assertTrue(GameCanvas.soundOn);
    // the menu's sound set up the players and started sound 0
    assertNotNull(SoundManager.player);
    assertEquals(0, SoundManager.current);
    assertEquals(0, canvas.menuLayout[2][2]);

    Game.choose("Sound on");
    Game.waitFor(() -> !GameCanvas.soundOn);
    assertEquals(-1, SoundManager.current);
    assertEquals(1, canvas.menuLayout[2][2]);

    // the menu drops keys until a paint ends the choice's redraw
    Game.waitFor(() -> TextUi.animState == 0);
    Game.press(53);
    Game.waitFor(() -> GameCanvas.soundOn);
    assertEquals(1, SoundManager.current);
 }
}
