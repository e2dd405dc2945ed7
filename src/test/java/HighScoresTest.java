import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoresTest
{
 @Test
 public void theTableOpensFromTheMenuAndSelectClosesIt()
 {
    GameCanvas canvas = Game.toMenu(false);
    Game.choose("High scores");
    Game.waitFor(() -> canvas.inScoreTable);
    assertEquals(9, GameCanvas.screenState);
    Game.pause(100);
    assertTrue(canvas.inScoreTable);

    Game.press(-5);
    Game.waitFor(() -> !canvas.inScoreTable);
    assertEquals(0, GameCanvas.screenState);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);

    // The menu can return its choice before a paint ends its row slide; the table still takes keys.
    Game.choose("High scores");
    Game.waitFor(() -> canvas.inScoreTable);
    TextUi.animState = 1;
    Game.press(53);
    Game.waitFor(() -> !canvas.inScoreTable);
 }
}
