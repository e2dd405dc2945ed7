import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class TextUiRulesTest
{
 @BeforeClass
 public static void startIdle()
 {
    Game.idle();
 }

 @Test
 public void glyphsFoldLowerCaseCyrillicAndUmlautsOntoTheirSlots()
 {
    assertEquals(TextUi.stringWidth(1, "ABC"), TextUi.stringWidth(1, "abc"));
    assertEquals(TextUi.stringWidth(1, "\u0416"), TextUi.stringWidth(1, "\u0436"));
    assertEquals(TextUi.stringWidth(1, "\u00c4"), TextUi.stringWidth(1, "\u00e4"));
    assertTrue(TextUi.stringWidth(1, "\u0416") > 0 && TextUi.stringWidth(1, "\u00df") > 0);
    // a character no slot holds is the empty glyph
    assertEquals(TextUi.stringWidth(1, "A"), TextUi.stringWidth(1, "A\u2603"));
 }

 @Test
 public void parseTableSplitsRowsAndCellsAndDropsAnUnendedRow()
 {
    String table[][] = TextUi.parseTable("table.txt", -1);
    assertEquals(2, table.length);
    assertArrayEquals(new String[] { "a", "b" }, table[0]);
    assertArrayEquals(new String[] { null, "c" }, table[1]);
    assertNull(TextUi.readResource("missing.txt", 0, -1));
 }

 @Test
 public void layoutWrapsAtTheLastBreakAndKeepsEachLinesAlignment()
 {
    TextUi.extraSpacing = 1;
    int fit = TextUi.stringWidth(0, "AB C") + 1;
    // the text area is the width less a margin of 11 on each side
    TextUi.showText(0, "{[AB CD{|EF{]G}HIJ", -1, 0, 0, fit + 22, 208, false, false, null, false, "T");

    assertEquals(4, TextUi.pageInfo[0][1]);
    int lines[][] = { { 2, 4, 0 }, { 5, 6, 0 }, { 9, 10, 1 }, { 13, 13, 2 } };
    for(int line = 0; line < lines.length; line++)
    {
       int info[] = TextUi.lineInfo[line + 1];
       assertArrayEquals("line " + (line + 1), lines[line], new int[] { info[1], info[2], info[3] });
    }
    // the first line ends at the space, with the width before it
    assertEquals(TextUi.stringWidth(0, "AB") + 1, TextUi.lineInfo[1][4]);
    TextUi.clear();
 }

 @Test
 public void multiTapCyclesWrapsDeletesAndStopsAtSixCharacters() throws Exception
 {
    Game.call(GameCanvas.class, "loadMenuImages");
    TextUi.startInput(1, null);
    String typed[] = new String[1];
    Thread input = new Thread(() -> typed[0] = TextUi.readInput(1));
    input.start();

    // key 1 holds ".,?!1": the sixth press comes round to '.'
    type(49, 49, 49, 49, 49, 49);
    // another key takes the pending letter, and the right soft key deletes the pending one
    type(50, 51, -7);
    // keys 4 to 8 fill the six characters, and key 9 finds no room
    type(52, 53, 54, 55, 56);
    TextUi.setInputKey(57);
    Game.pause(100);
    type(-6);
    input.join(5000);

    assertEquals(".\u0430\u0438\u043c\u0440\u0444", typed[0]);
 }

 private static void type(int... keys)
 {
    for(int key : keys)
    {
       TextUi.setInputKey(key);
       Game.waitFor(() -> TextUi.lastKey == 0);
    }
 }
}
