/*
 * Checks the high score rules by reflection on a canvas left at the sound question: loadScores on
 * an empty record store, and rankFor with insertScore on a table set by hand.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ScoreRulesTest
{
 @BeforeClass
 public static void startIdle()
 {
    Game.idle();
 }

 @Test
 public void anEmptyStoreGivesFiveEmptyRows()
 {
    Game.call(GameCanvas.class, "loadScores");
    assertArrayEquals(new String[] { "----", "----", "----", "----", "----" }, Game.canvas.scoreNames);
    assertArrayEquals(new int[5], Game.canvas.scoreValues);
 }

 @Test
 public void rankForAndInsertScoreKeepTheTableInOrder()
 {
    GameCanvas canvas = Game.canvas;
    canvas.scoreNames = new String[] { "A", "B", "C", "D", "E" };
    canvas.scoreValues = new int[] { 50, 40, 30, 20, 10 };
    // Both 0 and 9 fall below the lowest score, 10.
    assertEquals(-1, rank(0));
    assertEquals(-1, rank(9));
    // a tie goes above the older entry
    assertEquals(2, rank(30));

    // Each insert moves the lower rows down one and drops the last: 60 goes first, 35 after 40,
    // then 32 after 35, pushing out 30, 20 and 10.
    Game.call(GameCanvas.class, "insertScore", 60, rank(60), "TOP");
    Game.call(GameCanvas.class, "insertScore", 35, rank(35), "MID");
    Game.call(GameCanvas.class, "insertScore", 32, rank(32), "LAST");
    assertArrayEquals(new int[] { 60, 50, 40, 35, 32 }, canvas.scoreValues);
    assertArrayEquals(new String[] { "TOP", "A", "B", "MID", "LAST" }, canvas.scoreNames);
    // below the table there is no rank
    assertEquals(-1, rank(31));
 }

 private static int rank(int score)
 {
    return (int) Game.call(GameCanvas.class, "rankFor", score);
 }
}
