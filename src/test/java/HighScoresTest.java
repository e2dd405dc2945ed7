import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoresTest
{
 @Test
 public void theTableOpensFromTheMenuAndSelectClosesIt()
 {
    GameCanvas canvas = Game.toMenu(false);
    Game.choose("High scores");
    Game.waitFor(() -> canvas.inNameEntry);
    assertEquals(9, GameCanvas.screenState);
    Game.pause(100);
    assertTrue(canvas.inNameEntry);

    Game.press(-5);
    Game.waitFor(() -> !canvas.inNameEntry);
    assertEquals(0, GameCanvas.screenState);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);
 }
}
