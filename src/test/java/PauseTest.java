/*
 * Plays a round with zero random numbers and walks the pause menu: # and the right soft key both
 * stop the round under an overlay, Continue game and 0 resume it, and Main menu leaves it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest
{
 @Test
 public void pauseMenuContinuesTheSameRoundOrLeavesIt()
 {
    GameCanvas canvas = Game.toMenu(false);
    GameCanvas.random = Game.zeroRandom();
    Game.choose("New game");
    Game.waitFor(() -> GameCanvas.screenState == 1);

    // 5 skips "Get ready"
    canvas.keyPressed(53);
    Game.waitFor(() -> !(boolean) Game.get("introPhase"));
    canvas.keyReleased(53);

    // # stops the round under the pause menu
    Game.press(35);
    Game.waitFor(() -> TextUi.menuTree == canvas.pauseLayout);
    assertTrue(TextUi.overlayMode);
    assertFalse(canvas.running);
    // An unchanged ballY over 200 ms shows the ball no longer moves.
    int ballY = (int) Game.get("ballY");
    Game.pause(200);
    assertEquals(ballY, Game.get("ballY"));

    Game.choose("Continue game");
    // A changed ballY shows the same round moving again.
    Game.waitFor(() -> (int) Game.get("ballY") != ballY);
    assertTrue(canvas.running);
    assertEquals(1, GameCanvas.screenState);

    // a soft key pauses too, and 0 goes back to the round
    Game.press(-7);
    Game.waitFor(() -> TextUi.menuTree == canvas.pauseLayout && TextUi.animState == 0);
    Game.press(48);
    Game.waitFor(() -> canvas.running);

    Game.press(35);
    Game.waitFor(() -> TextUi.menuTree == canvas.pauseLayout);
    Game.choose("Main menu");
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);
    assertTrue(canvas.inMenu);
    assertFalse(canvas.running);
 }
}
