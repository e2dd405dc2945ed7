/*
 * Opens Help with sound off and checks scrolling: 8 moves one line, a held key repeats only after
 * a delay, 2 moves back, and 5 returns to the menu with the text cleared.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest
{
 @Test
 public void helpScrollsDownWithARepeatingHeldKeyThenUpAndCloses()
 {
    GameCanvas canvas = Game.toMenu(false);
    Game.openText("Help");
    assertEquals(5, GameCanvas.screenState);
    assertEquals("Help", TextUi.title);
    assertTrue(TextUi.hasScrollbar);
    assertEquals(1, TextUi.visibleFirst);

    Game.press(56);
    Game.waitFor(() -> TextUi.visibleFirst == 2);

    // a held key scrolls once, then again only after 250 ms
    canvas.keyPressed(-2);
    Game.waitFor(() -> TextUi.visibleFirst == 3);
    Game.pause(100);
    assertEquals(3, TextUi.visibleFirst);
    Game.waitFor(() -> TextUi.visibleFirst >= 5);
    canvas.keyReleased(-2);

    // The pause lets the held scroll settle, so the up step is measured from a still line.
    Game.pause(100);
    int line = TextUi.visibleFirst;
    Game.press(50);
    Game.waitFor(() -> TextUi.visibleFirst == line - 1);

    Game.press(53);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout && !canvas.showingText);
    assertEquals(0, GameCanvas.screenState);
    assertNull(TextUi.text);
 }
}
