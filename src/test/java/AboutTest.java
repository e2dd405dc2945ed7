/*
 * Opens About from the main menu with sound off, checks its title, text and missing scrollbar,
 * then closes it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class AboutTest
{
 @Test
 public void aboutShowsTheShortTextWithoutAScrollbarAndASoftKeyClosesIt()
 {
    GameCanvas canvas = Game.toMenu(false);
    Game.openText("About");
    assertEquals("About", TextUi.title);
    assertTrue(new String(TextUi.text).contains("Version"));
    assertFalse(TextUi.hasScrollbar);

    // the text fits, so down does not scroll
    Game.press(56);
    Game.pause(100);
    assertEquals(1, TextUi.visibleFirst);

    // -6 is the left soft key, which returns to the menu.
    Game.press(-6);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout && !canvas.showingText);
 }
}
