import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class RoundTest
{
 @Test
 public void aRoundPlaysFromNewGameToGameOverAndBackToTheMenu()
 {
    GameCanvas canvas = Game.toMenu(false);
    // a table that one point does not reach, so the game over leads straight to the menu
    Arrays.fill(canvas.scoreValues, 1000);
    GameCanvas.random = Game.zeroRandom();

    Game.choose("New game");
    Game.waitFor(() -> GameCanvas.screenState == 1);
    assertTrue((boolean) Game.get("introPhase"));
    assertEquals(3, Game.get("lives"));

    // after "Get ready" the ball drops onto the paddle in the centre and scores once
    Game.waitFor(() -> (int) Game.get("score") > 0);
    assertEquals(1, Game.get("score"));
    assertEquals(1, Game.get("bgIndex"));

    // a held key moves the paddle 8 px a frame until the edge
    canvas.keyPressed(52);
    Game.waitFor(() -> (int) Game.get("paddleX") == 14);
    Game.pause(200);
    assertEquals(14, Game.get("paddleX"));

    // away from the paddle, three balls are lost
    Game.waitFor(() -> (boolean) Game.get("finished"));
    canvas.keyReleased(52);
    assertEquals(0, Game.get("lives"));
    assertEquals("1", Game.get("scoreText"));

    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);
    assertTrue(canvas.inMenu);
    assertFalse(canvas.running);
    assertFalse(canvas.inNameEntry);
 }
}
