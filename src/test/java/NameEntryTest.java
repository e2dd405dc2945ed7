import org.junit.Test;

import static org.junit.Assert.*;

public class NameEntryTest
{
 @Test
 public void aRankingScoreAsksForANameAndStoresIt()
 {
    GameCanvas canvas = Game.toMenu(false);
    Game.playToGameOver();

    // one point is first in the empty table
    Game.waitFor(() -> canvas.inNameEntry);
    assertEquals(8, GameCanvas.screenState);
    // key 2 twice, then key 3 takes that letter, and the left soft key takes the pending one
    for(int key : new int[] { 50, 50, 51, -6 })
    {
       Game.press(key);
       Game.waitFor(() -> TextUi.lastKey == 0);
    }

    Game.waitFor(() -> canvas.inScoreTable);
    assertEquals(9, GameCanvas.screenState);
    assertEquals("\u0431\u0434", canvas.scoreNames[0]);
    assertEquals(1, canvas.scoreValues[0]);

    // the record store gives the same table back
    canvas.scoreNames[0] = null;
    canvas.scoreValues[0] = 0;
    Game.call(GameCanvas.class, "loadScores");
    assertEquals("\u0431\u0434", canvas.scoreNames[0]);
    assertEquals(1, canvas.scoreValues[0]);
    assertEquals("----", canvas.scoreNames[1]);

    Game.press(53);
    Game.waitFor(() -> TextUi.menuTree == canvas.menuLayout);
 }
}
