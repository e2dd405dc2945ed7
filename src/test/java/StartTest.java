/*
 * Starts the MIDlet and checks that the sound question stays up without input, then that the right
 * soft key declines sound, creates no players and opens the main menu with its labels.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
 @Test
 public void soundQuestionWaitsThenTheMenuShowsItsLabels()
 {
    GameCanvas canvas = Game.start();
    Game.waitFor(() -> canvas.askingSound);
    // After 300 ms the question is still up, so it waits for a key.
    Game.pause(300);
    assertTrue(canvas.askingSound);
    assertEquals(4, GameCanvas.screenState);
    assertEquals("Do you want", GameCanvas.texts[0][0]);

    Game.press(-7);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);
    assertFalse(GameCanvas.soundOn);
    assertEquals(0, GameCanvas.screenState);
    assertNull(SoundManager.player);
    assertArrayEquals(new String[] { "New game", "Sound on", "Sound off", "High scores", "Help", "About", "Exit", "Back" }, TextUi.menuLabels);
    // the menu shows sound off
    assertEquals(1, canvas.menuLayout[2][2]);
 }
}
