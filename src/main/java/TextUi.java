/*
 * Draws text with two bitmap fonts and runs the game's blocking screens: a scrolling text page, a
 * tree menu, a loading bar, six-character multi-tap name entry, a high-score table, a splash and a
 * prompt, plus helpers that read resources and parse '='-separated tables. All state is static and
 * shared, and init must run first because it stores the canvas used for resources, sprites and
 * repaints and loads both fonts. Each screen has a start or show method that sets its layout
 * fields, a loop (scrollText, runMenu, readInput, waitKey) that polls lastKey, acts on it and
 * calls canvas.repaintNow between frames paced by waitFrame, and a paint method that draws from
 * the same fields. The key setters called from outside write lastKey and keyConsumed, and the
 * loops clear lastKey once they act on a key.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUi {

    /**
     * Set by init; supplies repaintNow, the sprite sheets and drawSprite used by the paint
     * methods, and the class whose getResourceAsStream reads every resource, so nothing here works
     * before init.
     */
    static GameCanvas canvas = null;

    /**
     * Screen width from init; margins are one sixteenth of it and centred titles and prompts are
     * drawn at half of it.
     */
    static int screenWidth;

    /**
     * Screen height from init; 130 or less selects the compact title position and top padding in
     * showText, paintText and paintScoreTable.
     */
    static int screenHeight;

    // Key input shared by the screen loops below.
    static int lastKey;

    /**
     * Time handleKey stored the current key; scrollText acts again on a key still in lastKey only
     * once 250 ms have passed since this time.
     */
    static long keyTime;

    /**
     * Cleared when a new key is stored and set after each manual scrollText pass, so a key is
     * acted on at once and then at most on the 250 ms repeat; the queue methods clear lastKey when
     * this is already true.
     */
    static boolean keyConsumed;

    /**
     * Set by the queue methods when the key has not been handled yet; scrollText then clears
     * lastKey after its next pass and resets this flag.
     */
    static boolean keyDeferred;

    // Frame pacing.
    static long lastFrameTime;

    /**
     * Time taken at the start of waitFrame to measure how much of the frame delay is left.
     */
    static long now;

    // Scrolling text screen state.
    static Image background;

    /**
     * True while a line slide is running; paintText clears it once scrollOffset reaches 0, and
     * scrollText starts the next automatic slide only after that.
     */
    static boolean scrolling;

    /**
     * Set by paintText when the row after the last one drawn lies past the page's last line,
     * meaning the rest of the text is on screen; scrolling down is refused while it is true.
     */
    static boolean atEnd;

    /**
     * Starts as the scrollbar argument of showText; layoutText turns it off when the computed
     * thumb would be longer than the track, which happens when the content is shorter than the
     * track.
     */
    static boolean hasScrollbar;

    /**
     * True during an automatic scroll: handleKey then ignores keys, and paintText clips to the
     * text area and extends its drawing bottom by one line.
     */
    static boolean autoScroll;

    /**
     * When true, a '{' is put in front of plain-string text, so the first line starts one lineGap
     * below the top, and a '\r' on the first line also advances the y position.
     */
    static boolean wrapBraces;

    /**
     * Four flags set by the key codes in handleKey; allocated afresh, all false, by each showText
     * and set to null by clear.
     */
    static boolean[] cheatFlags;

    /**
     * Time of the last key that advanced the code; more than 1000 ms later handleKey resets
     * codeState to 0.
     */
    static long lastCodeTime;

    /**
     * Code progress: 0 idle, 1 after '#', and 10 to 13 after the digit, holding the cheatFlags
     * index plus 10 until '5' arrives.
     */
    static byte codeState;

    /**
     * Screen rectangle passed to showText; the scrollbar track is drawn near its right edge and
     * the scrollbar is clipped to it.
     */
    static int areaX;

    static int areaY;

    static int areaWidth;

    static int areaHeight;

    /**
     * Left edge of the text, one margin in from areaX.
     */
    static int textX;

    /**
     * Top of the text area, rowPad below areaY so the title fits above it.
     */
    static int textY;

    /**
     * Width lines may fill: area width minus the left margin and the scrollbar reserve; layoutText
     * wraps against it.
     */
    static int textWidth;

    /**
     * Area height minus rowPad and bottomPad; it is also the scrollbar track length.
     */
    static int textHeight;

    /**
     * Centre of the text area relative to textX, used for centre-aligned lines.
     */
    static int halfWidth;

    /**
     * Track length squared over the content height, at least 4 pixels; see layoutText.
     */
    static int scrollThumbLength;

    static int scrollTrack;

    /**
     * Gap between the scrollbar and the area's right edge, fixed at 4 by showText; it is also part
     * of the scrollbar reserve.
     */
    static int padding;

    /**
     * Index of the top line shown; layoutText starts it at 1 and scrollText keeps it above
     * firstLine, since entry 0's height slot is replaced by the content height.
     */
    static int visibleFirst;

    /**
     * First line index of the page, set to 0 by layoutText; lineInfo[firstLine][0] is read as the
     * content height for the scrollbar.
     */
    static int firstLine;

    /**
     * Page in pageInfo being shown; layoutText builds only page 0.
     */
    static int pageIndex;

    /**
     * Number of one-line scroll steps allowed: the page's last line index minus its first.
     */
    static int maxScroll;

    /**
     * Last line paintText may draw, taken from the page end by scrollText; automatic scrolling
     * stops once visibleFirst reaches it.
     */
    static int lastLine;

    /**
     * Pixel offset still to be slid away; paintText moves it toward 0 by scrollStep on each paint.
     * Positive values mean the text is moving up after a scroll down.
     */
    static int scrollOffset;

    /**
     * Pixels moved per paint; its sign is the slide direction and its size is (charHeight +
     * lineGap) / scrollDivisor, at least 1.
     */
    static int scrollStep;

    /**
     * 3 for automatic scrolling and 1 otherwise; dividing the line pitch by it makes automatic
     * slides three times finer.
     */
    static int scrollDivisor = 1;

    /**
     * Capacity of lineInfo; laid-out text must end at line index 99 or below.
     */
    static int maxEntries = 100;

    /**
     * Ints per line entry; setLineInfo fills indices 0 to 6.
     */
    static int entryFields = 8;

    /**
     * Capacity of pageInfo; layoutText fills only page 0.
     */
    static int maxPages = 1;

    /**
     * Characters being laid out and drawn; line entries hold indices into it.
     */
    static char[] text;

    /**
     * One entry per line: [0] height, [1] first and [2] last character index into text (-1 when
     * empty), [3] alignment 0 left, 1 centre, 2 right, [4] width, [5] marker, [6] top y relative
     * to the text start; entry 0's height is replaced by the content height.
     */
    static int[][] lineInfo;

    /**
     * Largest width ever passed to setLineInfo.
     */
    static int maxLineWidth = -1;

    /**
     * Caption drawn centred above the text by paintText.
     */
    static String title;

    /**
     * Per page: [0] first and [1] last line index.
     */
    static int[][] pageInfo;

    // Layout metrics used by the game screens.
    static int margin;

    /**
     * Room kept right of the text: margin alone, or padding + margin + 2 when a scrollbar is
     * shown.
     */
    static int scrollbarWidth;

    /**
     * Room above the text for the title: 6 plus the title font height on screens 130 pixels tall
     * or less, otherwise two margins plus it.
     */
    static int rowPad;

    /**
     * Room below the text for the bottom label: title font height plus 2.
     */
    static int bottomPad;

    /**
     * Half the height left after the whole rows that fit, so the rows sit centred in the text
     * area; showText has an example.
     */
    static int firstLineOffset;

    /**
     * Pixels kept free at each end of the scrollbar track around the thumb.
     */
    static int borderWidth = 2;

    // Extra pixels added after every glyph.
    public static int extraSpacing = 0;

    /**
     * Pixels between text lines; it is part of the scroll pitch and, doubled, adds to the input
     * box height.
     */
    public static int lineGap = 4;

    // Per-glyph metrics of the two bitmap fonts.
    private static byte[][] glyphSrcX;

    private static byte[][] glyphSrcY;

    private static byte[][] glyphWidth;

    private static byte[][] glyphHeight;

    private static byte[][] glyphOffsetX;

    private static byte[][] glyphOffsetY;

    /**
     * Tallest glyph of each font, measured as height plus baseline offset; used as line height and
     * to place the baseline for TOP anchors.
     */
    public static int[] charHeight;

    /**
     * Half of charHeight, used for VCENTER anchors.
     */
    public static int[] charHalfHeight;

    /**
     * Glyph atlas images; drawChar falls back to font 0's image when one is null.
     */
    public static Image[] fontImages;

    // Menu layout and tree state shared with input handling.
    static int menuX;

    /**
     * Top y given to initMenu; menuY is recomputed from it whenever the visible row count is
     * worked out.
     */
    static int menuTop;

    /**
     * Top of the centred row block: menuTop plus half the unused height.
     */
    static int menuY;

    static int menuHeight;

    static int menuWidth;

    static int menuHalfWidth;

    /**
     * Paints one row slide lasts; 1 unless the row pitch is 0.
     */
    static int stepSize;

    /**
     * Paints left in the current slide; setMenuKey ignores keys until it is back to 0, and 1 just
     * forces the next paint to redraw.
     */
    static int animState;

    /**
     * Current pixel shift of the rows during a slide; reset to 0 when the slide ends.
     */
    static int animOffset;

    /**
     * Pixels added to animOffset per paint, the row pitch divided by stepSize; its sign follows
     * the move direction.
     */
    static int animDelta;

    /**
     * True when a move scrolled the list, so paintMenu shifts all rows and draws one extra; false
     * when only the highlight moves.
     */
    static boolean animFlip;

    /**
     * Inset in pixels of the item clip from each side of the menu.
     */
    static int itemIndent = 7;

    /**
     * Time at which iconFrame next advances; runMenu sets it 50 ms ahead.
     */
    static long nextFrameTime;

    static int itemHeight;

    static int itemGap;

    static int itemTextWidth;

    /**
     * Clip height for one item, equal to the row height.
     */
    static int itemClipHeight;

    /**
     * Index in menuTree of the node whose children are listed; 0 is the root.
     */
    static byte currentNode;

    /**
     * Position in iconFrames, advanced every 50 ms and wrapped to 0 at its length.
     */
    static byte iconFrame;

    /**
     * Toggles between 0 and 1 each time iconFrame advances.
     */
    static byte iconPhase;

    /**
     * Row of the highlighted child within the current node.
     */
    static byte selectedChild;

    static byte visibleCount;

    /**
     * Rows that fit the menu height, at most the node's child count; set by computeVisibleRows.
     */
    static byte visibleRows;

    /**
     * First child row shown, moved so the selected row stays among the visible rows.
     */
    static byte scrollTop;

    /**
     * Node rows. For a node being listed, [2] is its child count, [3] its saved selected row and
     * [4 + i] the node index of child i. As a child, [0] is its type: 1 an action with label [1],
     * returned by runMenu when [2] is non-zero; 2 an option with [1] choices, current choice [2],
     * enabled when [3] is non-zero and labels from [4]; 3 a link with label [1] to node [2],
     * enabled when [3] is non-zero.
     */
    static byte[][] menuTree;

    static String[] menuLabels;

    static Image menuBackground;

    /**
     * Frame values cycled by runMenu; its length sets the wrap point, and it must be non-null
     * while runMenu runs.
     */
    static int[] iconFrames;

    /**
     * When true the menu is a framed box drawn over the current screen, and the back keys make
     * runMenu return -1.
     */
    static boolean overlayMode;

    static int cycleLength = 2;

    /**
     * Counter stepping through 0 to 3, advanced on every second runMenu pass.
     */
    static int cyclePhase;

    static int cycleTick;

    // Progress display state shared with loading screens.
    static int progressMax;

    /**
     * Steps done so far, capped at progressMax.
     */
    static int progressValue;

    /**
     * Filled width in pixels: progressValue * progressWidth / progressMax.
     */
    static int progressFill;

    /**
     * Fill width plus 1 at the last repaint requested by advanceProgress.
     */
    static int progressLastFill;

    static int progressX;

    static int progressY;

    static int progressWidth;

    static int progressHeight;

    static Image loadingImage;

    static String loadingText;

    /**
     * True when paintProgress must redraw the background, caption and empty bar before the fill.
     */
    static boolean loadingDirty;

    static int threeQuarterWidth = TextUi.screenWidth
            - (TextUi.screenWidth >> 2);

    static int quarterHeightOffset = (TextUi.screenHeight >> 1)
            - (TextUi.screenHeight >> 3);

    // Characters cycled through by each number key.
    private static String[] multiTapChars = { " 0", ".,?!1", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373",
            "\u0438\u0439\u043a\u043b4", "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436",
            "\u0444\u0445\u0446\u04477", "\u0448\u0449\u044a\u044b8", "\u044c\u044d\u044e\u044f9" };

    // Multi-tap text input state shared with the input screen.
    private static String typedText;

    /**
     * Character being cycled by repeated presses of one digit, not yet part of typedText; the
     * empty literal means none.
     */
    private static String pendingChar;

    /**
     * Time of the last digit press; after 1000 ms without another, readInput commits pendingChar.
     */
    private static long lastKeyPressTime;

    /**
     * Key code of the digit being cycled, 0 before the first press.
     */
    private static int lastKeyDigit;

    /**
     * Position in that digit's multiTapChars entry; -1 means the next press starts at its first
     * character.
     */
    private static int charIndex;

    /**
     * Input box rectangle, set by startInput.
     */
    private static int inputX;

    private static int inputY;

    private static int inputWidth;

    private static int inputHeight;

    /**
     * Pixel width of typedText, recomputed on each readInput pass to place the pending character
     * and cursor.
     */
    private static int typedWidth;

    /**
     * Pixel width of pendingChar, used to put the cursor after it.
     */
    private static int pendingWidth;

    /**
     * Passes since the cursor last toggled; with the post-increment test it toggles on every sixth
     * pass.
     */
    private static int cursorTick;

    private static boolean cursorVisible;

    private static Image inputBackground;

    // High-score table state.
    private static int tableX;

    private static int tableY;

    private static int tableWidth;

    /**
     * Extra pixels between score rows beyond the font height.
     */
    private static int tableRowSpacing;

    /**
     * Score row to highlight; a value outside 0 to 4 highlights none.
     */
    private static int selectedRow;

    private static Image tableBackground;

    /**
     * Stores the canvas and screen size and loads both fonts; the font loads already read
     * resources through the canvas, so it is set first.
     */
    public static void init(GameCanvas gameCanvas, int w, int h) {
        canvas = gameCanvas;
        screenWidth = w;
        screenHeight = h;
        loadFont(0);
        loadFont(1);
    }

    private static int absolute(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Marks the frame start that waitFrame measures from.
     */
    private static void markFrameStart() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Sleeps for what is left of delayMs since lastFrameTime, then always 7 ms more. With a 30 ms
     * delay and 12 ms already spent it sleeps 18 ms and then 7 ms; if the frame took 30 ms or
     * longer only the 7 ms sleep happens.
     */
    private static void waitFrame(long delayMs) {
        now = System.currentTimeMillis();
        if (now - lastFrameTime < delayMs) {
            try {
                Thread.sleep(delayMs - now + lastFrameTime);
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }
        lastFrameTime = now;
    }

    private static void setLineInfo(int index, int height, int start, int end,
                                    int align, int width, int marker, int y) {
        // Writes one line entry, allocating it on first use, and raises maxLineWidth when this
        // width is larger; index must be below maxEntries.
        if (lineInfo[index] == null)
            lineInfo[index] = new int[entryFields];
        lineInfo[index][0] = height;
        lineInfo[index][1] = start;
        lineInfo[index][2] = end;
        lineInfo[index][3] = align;
        lineInfo[index][4] = width;
        lineInfo[index][5] = marker;
        lineInfo[index][6] = y;
        if (width > maxLineWidth)
            maxLineWidth = width;
    }

    // Splits the text into lines that fit the text area: '{' and '\r' start a new line,
    // '[', '|' and ']' select left, centre and right alignment, '}' ends the text.
    private static void layoutText(int font, String source,
                                   int length, boolean fromResource) {
        // Running state of the line being built: current alignment, first and last character index
        // (-1 while empty), pixel width, height, line number and y; breakWidth is the width before
        // the last break character.
        int align = 0;
        int start = -1;
        int end = -1;
        int width = 0;
        int height = 0;
        int line = 0;
        int lineY = 0;
        int breakWidth = -1;
        // Resource text is read as bytes up to the first '}', and bytes 192 to 255 are shifted up
        // by 0x350 into the range glyphIndex maps back, so 192 becomes 1040.
        if (fromResource) {
            byte[] data = readResource(source, 0, length);
            int count;
            for (count = 0; count < data.length; count++) {
                if (unsigned(data[count]) == '}')
                    break;
            }
            // One slot more than the bytes copied; it stays char 0 and is laid out after the last
            // real character.
            text = new char[count + 1];
            for (int i = 0; i < count; i++) {
                int value = unsigned(data[i]);
                text[i] = (char) ((value < 192 || value > 255) ? value
                        : (value + 0x350));
            }
        } else {
            if (wrapBraces) {
                text = ("{" + source).toCharArray();
            } else {
                text = source.toCharArray();
            }
        }
        // Fresh tables on every layout; entry 0 is written first so it exists even when the text
        // opens with a line break.
        lineInfo = new int[maxEntries][];
        pageInfo = new int[maxPages][];
        pageInfo[0] = new int[2];
        setLineInfo(0, 0, -1, -1, 0, 0, -1, 0);
        // Index of the last space, comma or full stop on the current line; it is set to the line's
        // first character when the line starts, which counts as no break.
        int breakPos = 0;
        for (int i = 0; i < text.length; i++) {
            switch (text[i]) {
                case '\r':
                    setLineInfo(line, height, start, end, align, width, -1, lineY);
                    if (line != 0 || wrapBraces)
                        lineY += height + lineGap;
                    line++;
                    height = lineHeight(font);
                    start = -1;
                    end = -1;
                    width = 0;
                    breakPos = -1;
                    setLineInfo(line, height, -1, -1, align, 0, -1, lineY);
                    i++;
                    break;
                // Remember the break position and the width before the break character, so a later
                // wrap can end the line just after it.
                case ' ':
                case ',':
                case '.':
                    breakPos = i;
                    breakWidth = width;
                    // fall through: the break character is laid out like any other
                default:
                    // Wrap when the next character would pass textWidth. With 6-pixel characters,
                    // textWidth 40 and text "ab cdef": at 'f' the width would be 42, the last
                    // break is the space at 2, so the line ends at index 2 with width 12 and 'c'
                    // starts the next line; the loop then continues from 'd'.
                    if (width + charWidth(font, text[i]) > textWidth) {
                        // Wrap at the last break character of this line if there is one.
                        if (breakPos > start) {
                            i = breakPos + 1;
                            width = breakWidth;
                            end = i - 1;
                        }
                        // When no break came after the line's first character, the line simply
                        // ends before the current character, which starts the next line.
                        setLineInfo(line, height, start, end, align, width, -1, lineY);
                        lineY += height + lineGap;
                        line++;
                        height = lineHeight(font);
                        start = i;
                        end = i;
                        width = charWidth(font, text[i]);
                        setLineInfo(line, height, start, end, align, width, -1, lineY);
                    } else {
                        // The character fits: extend the line; the first character of a line also
                        // sets start, end and breakPos.
                        width += charWidth(font, text[i]);
                        if (start < 0) {
                            start = i;
                            end = i;
                            breakPos = i;
                            breakWidth = 0;
                        } else {
                            end++;
                        }
                    }
                    break;
                // Alignment markers take no space. Alignment is stored when a line is closed, so a
                // marker anywhere in a line applies to that whole line and to those after it.
                case '[':
                    align = 0;
                    break;
                case ']':
                    align = 2;
                    break;
                // '{' closes the line if it has text and always starts a new one a line pitch
                // lower, so "{{" leaves an empty line.
                case '{':
                    if (width > 0)
                        setLineInfo(line, height, start, end, align, width, -1, lineY);
                    lineY += height + lineGap;
                    line++;
                    height = lineHeight(font);
                    start = -1;
                    end = -1;
                    width = 0;
                    breakPos = -1;
                    setLineInfo(line, height, -1, -1, align, 0, -1, lineY);
                    break;
                case '|':
                    align = 1;
                    break;
                // '}' closes the line if it has text and ends the loop; the final setLineInfo
                // after the loop rewrites the same entry.
                case '}':
                    if (width > 0)
                        setLineInfo(line, height, start, end, align, width, -1, lineY);
                    i = text.length;
                    break;
            }
        }
        // Closes the last line; entry 0's height slot is then overwritten with the last line's y,
        // which the scrollbar code reads as the content height.
        setLineInfo(line, height, start, end, align, width, -1, lineY);
        pageInfo[0][0] = 0;
        pageInfo[0][1] = line;
        lineInfo[0][0] = lineY;
        pageIndex = 0;
        firstLine = 0;
        visibleFirst = 1;
        maxScroll = pageInfo[0][1] - pageInfo[0][0];
        if (hasScrollbar) {
            // Thumb length is track squared over content height: a 100-pixel track over 400 pixels
            // of content gives 25. Below 4 it is raised to 4; above the track the content fits and
            // the scrollbar is turned off.
            scrollThumbLength = scrollTrack * scrollTrack
                    / lineInfo[firstLine][0];
            if (scrollThumbLength < 4) {
                scrollThumbLength = 4;
                return;
            }
            if (scrollThumbLength > scrollTrack) {
                hasScrollbar = false;
                scrollThumbLength = scrollTrack - (borderWidth << 1);
            }
        }
    }

    public static void showText(int font, String source,
                                int length, int x, int y, int width,
                                int height, boolean scrollbar, boolean braces,
                                Image image, boolean fromResource, String caption) {
        // Sets up a text screen: derives the text area from the rectangle and the title font, lays
        // out the text, resets scrolling and the code flags and centres whole rows vertically.
        // scrollText runs the screen and clear releases it; extraSpacing stays 1 for all drawing
        // until clear.
        extraSpacing = 1;
        title = caption;
        background = image;
        padding = 4;
        // On a 176-pixel-wide screen margin is 11, and with a scrollbar scrollbarWidth is 4 + 11 +
        // 2 = 17, so a 176-wide area gives textWidth 148.
        margin = screenWidth >> 4;
        if (scrollbar) {
            scrollbarWidth = padding + margin + 2;
        } else {
            scrollbarWidth = margin;
        }
        if (screenHeight <= 130) {
            rowPad = 6 + charHeight[1];
        } else {
            rowPad = (margin << 1) + charHeight[1];
        }
        bottomPad = charHeight[1] + 2;
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        textX = x + margin;
        textY = areaY + rowPad;
        textWidth = width - margin - scrollbarWidth;
        textHeight = height - rowPad - bottomPad;
        halfWidth = textWidth >> 1;
        scrollStep = 0;
        scrollOffset = 0;
        scrollTrack = textHeight;
        scrolling = false;
        atEnd = false;
        hasScrollbar = scrollbar;
        wrapBraces = braces;
        layoutText(font, source, length, fromResource);
        cheatFlags = new boolean[]{false, false, false, false};
        // With textHeight 120, charHeight 12 and lineGap 4, 7 rows fit and the offset is (120 - 84
        // - 24) / 2 = 6.
        int rows = textHeight / (charHeight[font] + lineGap);
        // Centre the rows that fit into the text area vertically.
        firstLineOffset = (textHeight
                - rows * charHeight[font]
                - (rows - 1) * lineGap) >> 1;
    }

    public static void clear() {
        // Drops the text screen's data and puts extraSpacing back to 0 after showText raised it.
        extraSpacing = 0;
        text = null;
        lineInfo = null;
        pageInfo = null;
        cheatFlags = null;
        background = null;
    }

    public static void paintText(int font, Graphics g) {
        // Draws one frame of the text screen: advances the slide, paints background, title and the
        // bottom-right label, draws the rows that fit from visibleFirst, records atEnd and draws
        // the scrollbar.
        if (scrollOffset == 0) {
            scrolling = false;
        } else {
            // Each paint moves scrollOffset one step toward 0 and snaps it to 0 once within a
            // step: 16 with step -5 becomes 11, then 6, then 1, which snaps to 0.
            scrollOffset += scrollStep;
            if (absolute(scrollOffset) <= absolute(scrollStep)) {
                scrollOffset = 0;
                scrolling = false;
            }
        }
        paintBackground(g);
        if (screenHeight <= 130) {
            drawString(1, g, title, screenWidth >> 1,
                    3 + charHalfHeight[1], Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawString(1, g, title, screenWidth >> 1,
                    (screenWidth >> 4) + charHalfHeight[1], Graphics.HCENTER | Graphics.VCENTER);
        }
        drawString(1, g, GameCanvas.texts[1][7], screenWidth - 3,
                screenHeight - charHalfHeight[1], Graphics.RIGHT | Graphics.VCENTER);
        // Rows start at the text top shifted by the remaining slide and the centring offset.
        int lineY = textY + scrollOffset + firstLineOffset;
        int first = visibleFirst;
        int last = lastLine;
        int bottom = textY + textHeight - firstLineOffset;
        if (lineInfo[last][5] >= 0)
            last++;
        // While a downward scroll slides, the line that just left the top is drawn one pitch
        // above, and one more line at the bottom when the page has it.
        if (scrollOffset > 0) {
            first--;
            if (lastLine < pageInfo[pageIndex][1])
                last++;
            lineY -= lineInfo[first][0] + lineGap;
            bottom += scrollOffset;
        } else if (scrollOffset < 0 && autoScroll) {
            bottom += lineInfo[last][0];
        }
        if (autoScroll)
            g.setClip(textX, textY, textWidth, textHeight);
        int row = first;
        // Draw rows until one would end below the bottom edge.
        for (; row <= last
                && (lineY + lineInfo[row][0] <= bottom || (lineInfo[row][5] >= 0 && lineY
                + charHeight[font] <= bottom)); row++) {
            int start = lineInfo[row][1];
            int end = lineInfo[row][2];
            int align = lineInfo[row][3];
            int x = textX;
            int anchor = Graphics.LEFT;
            g.setColor(lineInfo[row][7]);
            switch (align) {
                case 1:
                    x += halfWidth;
                    anchor = Graphics.HCENTER;
                    break;
                case 2:
                    x += textWidth - 1;
                    anchor = Graphics.RIGHT;
                    break;
            }
            if (start >= 0 && end >= 0)
                drawChars(font, g, text, start, end, x, lineY, Graphics.TOP | anchor);
            lineY += lineInfo[row][0] + lineGap;
        }

        // A row index past the page's last line means every remaining line was drawn, which stops
        // further scrolling down.
        atEnd = (row > pageInfo[pageIndex][1]);

        if (hasScrollbar) {
            int barX = areaX + areaWidth - padding;
            int barY = areaY + rowPad;
            g.setClip(areaX, areaY, areaWidth, areaHeight);
            drawScrollTrack(g, barX, barY, scrollTrack);
            int thumbOffset;
            // The thumb position scales the top line's y over the scrollable height into the free
            // track length and is clamped so the thumb never passes the track end.
            if ((thumbOffset = (scrollTrack - scrollThumbLength - (borderWidth << 1))
                    * lineInfo[visibleFirst][6]
                    / (lineInfo[firstLine][0] - textHeight + charHeight[font])) + scrollThumbLength
                    + (borderWidth << 1) > scrollTrack)
                thumbOffset = scrollTrack - scrollThumbLength - (borderWidth << 1);
            drawScrollThumb(g, barX, barY + borderWidth + thumbOffset);
        }
    }

    private static void drawScrollTrack(Graphics g, int x, int y,
                                        int height) {
        // A 4-pixel-wide bar with a 2-pixel inner fill in a second colour.
        g.setColor(6938369);
        g.fillRect(x, y, 4, height);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 2, height - 2);
    }

    private static void drawScrollThumb(Graphics g, int x, int y) {
        // A 2-pixel full-length column over a 4-pixel column 2 pixels shorter, which leaves the
        // corners open.
        g.setColor(15665900);
        g.fillRect(x + 1, y, 2, scrollThumbLength);
        g.fillRect(x, y + 1, 4, scrollThumbLength - 2);
    }

    private static void paintBackground(Graphics g) {
        // Text/help background must cover the full screen before overlaying art.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16759296);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (background != null)
            g.drawImage(background, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Runs the text screen until it is closed (manual) or the last line has scrolled in
     * (automatic). Each pass handles the key, repaints while a slide runs and waits one frame: 30
     * ms when manual, 500 / 3 = 166 ms when automatic.
     */
    public static void scrollText(int font, boolean auto) {
        if (auto)
            scrollDivisor = 3;
        else
            scrollDivisor = 1;
        int running = 1;
        autoScroll = auto;
        lastLine = pageInfo[pageIndex][1];
        lastKey = 0;
        scrollOffset = 0;
        // The step is the line pitch divided by scrollDivisor, at least 1: charHeight 12 with
        // lineGap 4 gives 16 manual or 5 automatic.
        scrollStep = (charHeight[font] + lineGap) / scrollDivisor;
        if (scrollStep == 0)
            scrollStep = 1;
        long delay = 30L;
        // Automatic mode starts two lines in and places the text about one text-area height below
        // its resting spot, so the first slide brings it up from the bottom.
        if (auto) {
            scrolling = true;
            visibleFirst = firstLine + 2;
            lastLine = pageInfo[pageIndex][1];
            scrollStep = -scrollStep;
            scrollOffset = textHeight - firstLineOffset - scrollStep;
            delay = 500 / scrollDivisor;
        }
        canvas.repaintNow();
        while (running != 0) {
            markFrameStart();
            if (!auto) {
                // A key is acted on when fresh, and again each frame from 250 ms after it arrived
                // while it stays in lastKey, which gives held scroll keys a repeat.
                if (!keyConsumed
                        || System.currentTimeMillis() > keyTime + 250L) {
                    switch (lastKey) {
                        // -7, -6, -5 and '5' close the screen. '8' and -2 scroll down; '2' and -1
                        // scroll up.
                        case -7:
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            lastKey = 0;
                            running = 0;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Scrolling down advances visibleFirst by one and sets the offset to
                            // the height of the passed line plus lineGap, so paintText slides the
                            // text up from where it was.
                            if (visibleFirst - firstLine < maxScroll
                                    && !atEnd) {
                                visibleFirst++;
                                scrolling = true;
                                scrollOffset = lineInfo[visibleFirst - 1][0]
                                        + lineGap;
                                scrollStep = -absolute(scrollStep);
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            // Scrolling up stops at firstLine + 1 and slides the text down from a
                            // negative offset.
                            if (visibleFirst > firstLine + 1) {
                                visibleFirst--;
                                scrolling = true;
                                scrollOffset = -lineInfo[visibleFirst][0]
                                        - lineGap;
                                scrollStep = absolute(scrollStep);
                            }
                            break;
                    }
                }
                // Mark the key handled; a key flagged by a queue method is dropped after this one
                // pass.
                keyConsumed = true;
                if (keyDeferred) {
                    lastKey = 0;
                    keyDeferred = false;
                }
            }
            if (scrolling)
                canvas.repaintNow();
            // In automatic mode each finished slide starts the next one, a line pitch long, until
            // visibleFirst reaches lastLine.
            if (auto && !scrolling) {
                visibleFirst++;
                scrolling = true;
                scrollOffset = charHeight[font] + lineGap;
                if (visibleFirst >= lastLine)
                    running = 0;
            }
            waitFrame(delay);
        }
    }

    // Besides storing the key, recognises the codes '#', a digit and '5' that set a cheat flag.
    public static void handleKey(int key) {
        // During automatic scrolling keys are ignored entirely.
        if (autoScroll)
            return;
        lastKey = key;
        keyConsumed = false;
        long time = System.currentTimeMillis();
        keyTime = time;
        // Each code key must follow the previous one within 1000 ms or the code restarts.
        if (time - lastCodeTime > 1000L)
            codeState = 0;
        if (codeState == 0 && key == Canvas.KEY_POUND) {
            lastCodeTime = time;
            codeState = 1;
            lastKey = 0;
            return;
        }
        // After '#', the digit chooses the flag: '8' index 0, '2' index 1, '1' index 2, '9' index
        // 3. The '#' and the digit are cleared from lastKey so the screen does not react to them;
        // any other key cancels the code and is kept.
        if (codeState == 1) {
            lastCodeTime = time;
            switch (key) {
                case Canvas.KEY_NUM1:
                    codeState = 12;
                    lastKey = 0;
                    return;
                case Canvas.KEY_NUM2:
                    codeState = 11;
                    lastKey = 0;
                    return;
                case Canvas.KEY_NUM8:
                    codeState = 10;
                    lastKey = 0;
                    return;
                case Canvas.KEY_NUM9:
                    codeState = 13;
                    lastKey = 0;
                    return;
                default:
                    codeState = 0;
                    return;
            }
        }
        // '5' then sets the chosen flag, so '#', '8', '5' sets cheatFlags[0]. The '5' stays in
        // lastKey, so it also closes the text screen as usual.
        if (codeState >= 10 && key == Canvas.KEY_NUM5) {
            cheatFlags[codeState - 10] = true;
            codeState = 0;
        }
    }

    private static void loadFont(int font) {
        // Reads tfN.bin as 612 bytes, six per glyph for 102 glyphs (source x, source y, width,
        // height, x offset, y offset), then the atlas fontN.png. Arrays hold 103 glyphs and slot
        // 102 stays zero, so characters glyphIndex cannot map draw nothing and advance only by
        // extraSpacing.
        if (glyphSrcX == null) {
            glyphSrcX = new byte[2][];
            glyphSrcY = new byte[2][];
            glyphWidth = new byte[2][];
            glyphHeight = new byte[2][];
            glyphOffsetX = new byte[2][];
            glyphOffsetY = new byte[2][];
            charHeight = new int[2];
            charHalfHeight = new int[2];
        }
        if (fontImages == null)
            fontImages = new Image[2];
        int pos = 0;
        byte[] data = readResource("tf" + font + ".bin", 0, 612);

        glyphSrcX[font] = new byte[103];
        glyphSrcY[font] = new byte[103];
        glyphWidth[font] = new byte[103];
        glyphHeight[font] = new byte[103];
        glyphOffsetX[font] = new byte[103];
        glyphOffsetY[font] = new byte[103];
        charHeight[font] = 0;
        for (int glyph = 0; glyph < 102; glyph++) {
            // charHeight becomes the largest height plus y offset over all glyphs.
            if (data[pos + 3] + data[pos + 5] > charHeight[font])
                charHeight[font] = data[pos + 3] + data[pos + 5];
            glyphSrcX[font][glyph] = data[pos++];
            glyphSrcY[font][glyph] = data[pos++];
            glyphWidth[font][glyph] = data[pos++];
            glyphHeight[font][glyph] = data[pos++];
            glyphOffsetX[font][glyph] = data[pos++];
            glyphOffsetY[font][glyph] = data[pos++];
        }

        charHalfHeight[font] = charHeight[font] >> 1;
        fontImages[font] = loadImage("/font" + font + ".png");
    }

    private static int glyphIndex(int code) {
        // Maps a character to a glyph slot 0 to 102. Four pairs of codes return 96 to 99 directly.
        // Codes above 848 first drop by 848, undoing the shift used when text bytes are read, and
        // both cases share glyphs: 'a' (97) and 'A' (65) give 33, and 1040 and 1072 both give 64.
        // Anything outside the table gives 102.
        switch (code) {
            case 196:
            case 228:
                return '`';
            case 214:
            case 246:
                return 'a';
            case 220:
            case 252:
                return 'b';
            case 223:
                return 'c';
        }
        if (code > 848)
            code -= 848;
        if ((code >= 97) & (code <= 122)) {
            code -= 32;
        } else if ((code >= 192) & (code <= 223)) {
            code -= 96;
        } else if ((code >= 224) & (code <= 255)) {
            code -= 128;
        }

        code -= 32;
        if (code < 0 || code > 102)
            code = 102;
        return code;
    }

    private static int lineHeight(int font) {
        return charHeight[font];
    }

    private static int charWidth(int font, char ch) {
        // Advance of one character: glyph width plus extraSpacing.
        return extraSpacing
                + glyphWidth[font][glyphIndex(ch)];
    }

    public static int stringWidth(int font, String s) {
        // Sum of advances minus one extraSpacing, since none follows the last character; null
        // gives 0.
        if (s == null)
            return 0;
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++)
            width += charWidth(font, s.charAt(i));
        return width - extraSpacing;
    }

    private static void drawChars(int font, Graphics g,
                                  char[] chars, int from, int to, int x,
                                  int y, int anchor) {
        // The baseline depends on the anchor. BOTTOM puts it at y, VCENTER at y plus half the
        // height, and otherwise (TOP) at y plus charHeight. Glyphs are drawn upward from it.
        int baseY = y + charHeight[font];
        // Draws chars[from..to], both ends included; paintText uses it for laid-out lines.
        int drawX = x;

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            baseY = y;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            baseY = y + charHalfHeight[font];
        }
        // HCENTER starts at x minus half the summed advances.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            int width = 0;
            for (int i = from; i <= to; i++)
                width += charWidth(font, chars[i]);
            drawX = x - (width >> 1);
        }
        // RIGHT walks backwards from x, stepping left by each character's advance before drawing
        // it, so the last character ends at x.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= charWidth(font, chars[to]);
            for (int i = to; i > from; i--) {
                drawChar(font, g, chars[i], x, baseY);
                x -= charWidth(font, chars[i - 1]);
            }
            drawChar(font, g, chars[from], x, baseY);
            return;
        }
        for (int i = from; i <= to; i++) {
            drawX += drawChar(font, g, chars[i], drawX, baseY);
        }
    }

    public static void drawString(int font, Graphics g,
                                  String s, int x, int y, int anchor) {
        // Same anchor handling as drawChars for a whole String; s must be non-null and, for RIGHT,
        // non-empty.
        int length = s.length();
        int baseY = y + charHeight[font];
        int drawX = x;

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            baseY = y;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            baseY = y + charHalfHeight[font];
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            drawX = x - (stringWidth(font, s) >> 1);
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // The first step for RIGHT leaves out extraSpacing, so the last glyph's ink, not its
            // advance, ends at x.
            int rightX = x
                    - charWidth(font, s.charAt(length - 1))
                    + extraSpacing;
            for (int i = length - 1; i > 0; i--) {
                drawChar(font, g, s.charAt(i), rightX, baseY);
                rightX -= charWidth(font, s.charAt(i - 1));
            }
            drawChar(font, g, s.charAt(0), rightX, baseY);
            return;
        }

        for (int i = 0; i < length; i++) {
            drawX += drawChar(font, g, s.charAt(i), drawX, baseY);
        }
    }

    private static int drawChar(int font, Graphics g, char ch,
                                int x, int y) {
        // Draws one glyph on baseline y by narrowing the clip to the glyph box and drawing the
        // whole atlas shifted so the glyph's source rectangle lands in it, then restores the
        // caller's clip. Source (10, 20), size 6 by 8, zero offsets, x 5 and baseline 50 give clip
        // (5, 42, 6, 8) and the atlas drawn at (-5, 22). Returns the advance.
        int imageFont = font;
        if (fontImages[imageFont] == null)
            imageFont = 0;
        int glyph = glyphIndex(ch);
        byte height = glyphHeight[imageFont][glyph];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(
                x + glyphOffsetX[imageFont][glyph],
                y - glyphOffsetY[imageFont][glyph] - height,
                glyphWidth[imageFont][glyph],
                glyphHeight[font][glyph]);
        g.drawImage(
                fontImages[imageFont],
                x - unsigned(glyphSrcX[imageFont][glyph])
                        + glyphOffsetX[imageFont][glyph],
                y - unsigned(glyphSrcY[imageFont][glyph])
                        - glyphOffsetY[imageFont][glyph] - height,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return extraSpacing
                + glyphWidth[imageFont][glyph];
    }

    // Menu tree setup, input handling, and paging.
    public static void initMenu(int font, byte[][] tree,
            String[] labels, int x, int y,
            int width, int height, int rowHeight, int rowGap,
            int spare1, int spare2, Image image, int[] frames,
            boolean overlay) {
        // Stores the tree, labels, images and geometry, opens the root node with its saved
        // selection and works out how many rows fit.
        menuTree = tree;
        menuLabels = labels;
        menuBackground = image;
        iconFrames = frames;
        iconPhase = 0;
        iconFrame = 0;
        menuX = x;
        menuY = y;
        menuTop = y;
        menuWidth = width;
        menuHalfWidth = width >> 1;
        menuHeight = height;

        itemHeight = rowHeight;
        itemGap = rowGap;

        // Item text is clipped itemIndent pixels inside each menu edge.
        itemTextWidth = menuWidth - 2 * itemIndent;
        itemClipHeight = rowHeight;
        currentNode = 0;
        selectedChild = menuTree[currentNode][3];
        overlayMode = overlay;
        computeVisibleRows();
        // A row slide moves one full row pitch over stepSize paints.
        int rowStep = rowHeight + rowGap;
        stepSize = 1;
        animState = 0;
        animOffset = 0;
        animFlip = false;
        animDelta = rowStep / stepSize;
        if (animDelta == 0) {
            animDelta = 1;
            stepSize = rowStep;
        }
    }

    public static void clearMenu() {
        // Releases the menu; paintMenu draws nothing while menuTree is null.
        menuHeight = 0;
        menuWidth = 0;
        menuTree = null;
        menuLabels = null;
        menuBackground = null;
        iconFrames = null;
    }

    // Runs the menu until an action item is chosen; returns its node, or -1 when an overlay is closed.
    public static byte runMenu() {
        // Forces a redraw on entry; each pass then handles lastKey, advances the icon animation,
        // repaints and paces itself with waitFrame(30).
        animState = 1;
        while (true) {
            // Every second pass moves cyclePhase on, wrapping from 3 to 0.
            cycleTick++;
            if (cycleTick == 2) {
                if (cyclePhase == 3) {
                    cyclePhase = 0;
                } else {
                    cyclePhase++;
                }
                cycleTick = 0;
            }
            markFrameStart();
            switch (lastKey) {
                // -7, '#' and '0' go back. An overlay menu returns -1; otherwise the
                // selection is saved and the root node is shown.
                case -7:
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0:
                    lastKey = 0;
                    if (overlayMode)
                        return -1;
                    // The current node's row is saved in its [3] slot before the root is shown
                    // with its own saved row.
                    menuTree[currentNode][3] = selectedChild;
                    currentNode = 0;
                    selectedChild = menuTree[currentNode][3];
                    computeVisibleRows();
                    animState = 1;
                    break;
                // '*', '5' and -6/-5 activate the selected child. The selection is saved
                // first so it is restored on returning to this node.
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5: {
                    lastKey = 0;
                    menuTree[currentNode][3] = selectedChild;

                    // The child's type decides what the press does.
                    byte child = menuTree[currentNode][selectedChild + 4];
                    switch (menuTree[child][0]) {
                        case 1:
                            // Action items return only when their [2] slot is non-zero; otherwise
                            // the menu just redraws.
                            if (menuTree[child][2] != 0)
                                return child;
                            break;
                        case 2:
                            // Disabled options ignore presses; enabled ones step to the next
                            // choice and wrap after the last, so 2 choices go 0, 1, 0.
                            if (menuTree[child][3] == 0)
                                break;
                            if (menuTree[child][2] < menuTree[child][1] - 1) {
                                menuTree[child][2]++;
                            } else {
                                menuTree[child][2] = 0;
                            }
                            // Node 2 is the sound option: choice 0 means sound on and plays sound
                            // 1 when a player exists; any other choice stops sound.
                            if (child == 2) {
                                GameCanvas.soundOn = (menuTree[child][2] == 0);
                                if (GameCanvas.soundOn) {
                                    if (SoundManager.player != null)
                                        GameCanvas.playSound(1);
                                } else {
                                    GameCanvas.stopSound();
                                }
                            }
                            break;
                        case 3:
                            if (menuTree[child][3] == 0)
                                break;
                            // The saved row of a non-root node being left is cleared, so only the
                            // root remembers its selection across visits.
                            if (currentNode > 0)
                                menuTree[currentNode][3] = 0;
                            currentNode = menuTree[child][2];
                            // A target other than the root opens at row 0 when its saved row is 0
                            // or negative.
                            if (currentNode != 0 && menuTree[currentNode][3] <= 0) {
                                menuTree[currentNode][3] = 0;
                                selectedChild = 0;
                            } else {
                                selectedChild = menuTree[currentNode][3];
                            }
                            computeVisibleRows();
                            break;
                    }
                    animState = 1;
                    break;
                }
                case -4:
                case -2:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    // Moving down past the last child wraps to the first row with the list at its
                    // top; otherwise the highlight moves, and the list slides up one row when the
                    // new row is below the visible ones.
                    selectedChild++;
                    if (selectedChild >= menuTree[currentNode][2]) {
                        selectedChild = 0;
                        scrollTop = 0;
                        animState = 1;
                    } else {
                        animState = stepSize;
                        animDelta = Math.abs(animDelta);
                        animOffset = -(itemHeight + itemGap);
                        if (selectedChild - scrollTop >= visibleRows) {
                            animFlip = true;
                            scrollTop++;
                        } else {
                            animFlip = false;
                        }
                    }
                    lastKey = 0;
                    break;
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    // Moving up from the first row wraps to the last one and scrolls so it is the
                    // bottom visible row: 7 children with 4 visible give row 6 and scrollTop 3.
                    selectedChild--;
                    if (selectedChild < 0) {
                        selectedChild = (byte) (menuTree[currentNode][2] - 1);
                        scrollTop = (byte) (selectedChild - visibleRows + 1);
                        if (scrollTop < 0)
                            scrollTop = 0;
                        animState = 1;
                    } else {
                        animState = stepSize;
                        animDelta = -Math.abs(animDelta);
                        animOffset = itemHeight + itemGap;
                        if (selectedChild < scrollTop) {
                            animFlip = true;
                            scrollTop--;
                        } else {
                            animFlip = false;
                        }
                    }
                    lastKey = 0;
                    break;
                default:
                    break;
            }
            // Advance the icon frame every 50 ms, wrapping at the frame count.
            if (nextFrameTime <= System.currentTimeMillis()) {
                iconFrame++;
                if (iconFrame >= iconFrames.length)
                    iconFrame = 0;
                nextFrameTime = System.currentTimeMillis() + 50L;
                iconPhase = (byte) (1 - iconPhase);
            }
            canvas.repaintNow();
            waitFrame(30L);
        }
    }

    // Draw current menu page and its items.
    public static void paintMenu(int font, Graphics g) {
        // Draws nothing before initMenu or after clearMenu.
        if (menuTree == null)
            return;
        // Overlay mode fills the box inset by 2 pixels and, when sprite sheet 7 is loaded, tiles
        // edge sprites along it with sprite 72's size as the step and corner sprites at the four
        // corners; otherwise a full-screen background is drawn.
        if (overlayMode) {

            g.setClip(menuX, menuY, menuWidth, menuHeight);
            g.setColor(16759296);
            g.fillRect(menuX + 2, menuY + 2, menuWidth - 4,
                    menuHeight - 4);

            if (canvas.spriteSheets[7] != null) {

                for (int i = menuX + GameCanvas.spriteWidth[72]; i < menuX +
                        menuWidth - GameCanvas.spriteWidth[72]; i += GameCanvas.spriteWidth[72]) {
                    canvas.drawSprite(g, i, menuY, 73);
                    canvas.drawSprite(g, i, menuY + menuHeight, 78);
                }

                for (int i = menuY + GameCanvas.spriteHeight[72]; i < menuY +
                        menuHeight - GameCanvas.spriteHeight[72]; i += GameCanvas.spriteHeight[72]) {
                    canvas.drawSprite(g, menuX, i, 75);
                    canvas.drawSprite(g, menuX + menuWidth, i, 76);
                }

                canvas.drawSprite(g, menuX, menuY, 72);
                canvas.drawSprite(g, menuX + menuWidth, menuY, 74);
                canvas.drawSprite(g, menuX, menuY + menuHeight, 77);
                canvas.drawSprite(g, menuX + menuWidth, menuY + menuHeight, 79);
            }

        } else {

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (menuBackground != null)
                g.drawImage(menuBackground, screenWidth >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (canvas.notFoundImage != null)
                g.drawImage(canvas.notFoundImage, screenWidth >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        }

        // Each paint uses up one frame of a slide; on the last one the offset is reset so rows
        // rest in place.
        if (animState > 0) {
            animState--;
            animOffset += animDelta;
            if (animState == 0)
                animOffset = 0;
        }
        int rowStep = itemHeight + itemGap;
        int rowY = menuY + itemGap;
        byte rows = visibleRows;
        byte row = scrollTop;
        // While a scrolling slide runs, one extra row is drawn and all rows are shifted by
        // animOffset; on a move down drawing starts one row earlier, so the row leaving the top
        // stays visible.
        if (animState != 0 && animFlip) {
            rows++;
            rowY -= animOffset;
            if (animDelta > 0) {
                row--;
                rowY -= rowStep;
            }
        }

        // The clip is the menu box, with its height adjusted by the difference between menuTop and
        // menuY.
        g.setClip(menuX, menuY, menuWidth, menuHeight
                + (menuTop - menuY));

        for (int j = 0; j < rows; j++) {
            paintMenuItem(font, g, menuX, rowY, row, (row == selectedChild));
            row++;
            rowY += rowStep;
        }
    }

    private static void paintMenuItem(int font, Graphics g,
                                      int x, int y, byte row, boolean selected) {
        // Draws one row clipped to the item area and restores the caller's clip; rows whose child
        // has no label are skipped. Outside overlay mode the selected row is drawn with
        // extraSpacing 1 and others with 0, and that value stays set for later drawing.
        byte label;
        if ((label = rowLabel(row)) < 0)
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int itemX = x + itemIndent;
        g.setClip(itemX, y, itemTextWidth, itemClipHeight);

        // Non-overlay rows draw sprite 80 or 81 behind the label when sheet 8 is loaded, or a
        // full-width fill behind the selected row otherwise.
        if (!overlayMode) {
            if (canvas.spriteSheets[8] != null) {

                if (selected) {
                    extraSpacing = 1;
                    canvas.drawSprite(g, menuX + menuHalfWidth, y
                            + (itemHeight >> 1), 80);
                } else {
                    extraSpacing = 0;
                    canvas.drawSprite(g, menuX + menuHalfWidth, y
                            + (itemHeight >> 1), 81);
                }

            } else {
                if (selected) {
                    extraSpacing = 1;
                    g.setColor(16711680);
                    g.fillRect(0, y, screenWidth,
                            itemClipHeight);
                } else {
                    extraSpacing = 0;
                }
            }

        } else {
            if (selected) {
                g.setColor(16711680);
                g.fillRect(0, y, screenWidth,
                        itemClipHeight);
            }
        }
        drawString(font, g, menuLabels[label],
                menuX + menuHalfWidth, y + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void computeVisibleRows() {
        // Counts how many rows of itemHeight with itemGap between them fit in menuHeight, centres
        // that block below menuTop and scrolls so the selected row is visible. Height 100,
        // itemHeight 20, itemGap 4 and 6 children fit 4 rows using 92 pixels, so menuY is menuTop
        // + 4.
        visibleCount = 0;
        scrollTop = 0;
        int used = -itemGap;
        int rowStep = itemHeight + itemGap;
        byte count = menuTree[currentNode][2];
        int height = menuHeight;
        int rows = 0;
        while (used + rowStep <= height && rows < count) {
            rows++;
            used += rowStep;
            visibleCount++;
        }
        visibleRows = visibleCount;
        menuY = menuTop + (height - used >> 1);
        // With 4 visible rows, selected row 5 gives scrollTop 2.
        if (selectedChild >= visibleRows)
            scrollTop = (byte) (selectedChild - visibleRows + 1);
    }

    public static void setMenuKey(int k) {
        // Keys arriving during a slide are dropped, so each move finishes first.
        if (animState != 0)
            return;
        lastKey = k;
        keyConsumed = false;
    }

    // Returns the label index shown for a row of the current menu node.
    private static byte rowLabel(byte row) {
        // Options show the label of their current choice; an unknown type gives -1 and
        // paintMenuItem skips the row.
        byte child = menuTree[currentNode][row + 4];
        byte label = -1;
        switch (menuTree[child][0]) {
            case 1:
                label = menuTree[child][1];
                break;
            case 2:
                label = menuTree[child][menuTree[child][2] + 4];
                break;
            case 3:
                label = menuTree[child][1];
                break;
        }
        return label;
    }

    // Progress bar and loading screen state.
    public static void startLoading(int total, int orig, int x, int y, int w,
                                    int h, Image img, String text) {
        // Starts a loading display of total steps with the bar at (x, y, w, h); the next
        // paintProgress redraws everything.
        progressMax = total;
        progressLastFill = 0;
        progressFill = 0;
        progressValue = 0;
        loadingText = text;
        progressX = x;
        progressY = y;
        progressWidth = w;
        progressHeight = h;
        loadingImage = img;
        loadingDirty = true;
    }

    public static void stopLoading() {
        // Resets the progress state; with progressMax 0, advanceProgress does nothing.
        loadingText = null;
        loadingImage = null;
        progressValue = 0;
        progressMax = 0;
        loadingDirty = true;
    }

    public static void advanceProgress(int step) {
        // Adds step, caps at progressMax and converts to pixels. A repaint is requested only when
        // the fill grew by more than 10 pixels since the last one, or is under 1 pixel: width 100,
        // max 50 and value 6 give fill 12, which repaints and records 13.
        if (progressMax == 0)
            return;
        progressValue += step;
        if (progressValue > progressMax)
            progressValue = progressMax;
        progressFill = progressValue * progressWidth / progressMax;
        if (progressFill - progressLastFill > 10 || progressFill < 1) {
            canvas.repaintNow();
            progressLastFill = progressFill + 1;
        }
    }

    public static void paintProgress(int font, Graphics g) {
        // The background, caption and empty bar are drawn once after startLoading or stopLoading;
        // later paints only add the fill.
        if (loadingDirty) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (loadingImage != null)
                g.drawImage(loadingImage, screenWidth >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            drawString(font, g, loadingText, screenWidth >> 1, progressY
                    - charHeight[font], Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(16777215);
            g.fillRect(progressX, progressY - 1, progressWidth,
                    progressHeight + 2);
            g.drawRect(progressX - 1, progressY, progressWidth + 1,
                    progressHeight);
            loadingImage = null;
            loadingText = null;
            loadingDirty = false;
        }
        // The fill is drawn on every paint at progressFill pixels wide, and each paint then sleeps
        // 50 ms.
        g.setColor(15665900);
        g.fillRect(progressX, progressY, progressFill, progressHeight);
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    // Multi-tap text input state and key collection.
    public static void startInput(int font, Image bg) {
        // Resets the typed text and multi-tap state and places the box centred horizontally with
        // its middle at two thirds of the screen height: a 208-pixel screen centres it at 139.
        // With sprite sheet 6 the box takes sprite 69's height.
        inputBackground = bg;
        typedText = "";
        pendingChar = "";
        lastKeyDigit = 0;
        charIndex = -1;
        // Box wide enough for six characters.
        inputWidth = stringWidth(font, "W") * 6 + extraSpacing * 7;
        inputHeight = charHeight[font] + (lineGap << 1);
        if (canvas.spriteSheets[6] != null) {
            inputHeight = GameCanvas.spriteHeight[69];
        }
        inputX = (screenWidth - inputWidth) >> 1;
        inputY = screenHeight - screenHeight / 3 - (inputHeight >> 1);
    }

    public static String readInput(int font) {
        // Collects up to six characters by multi-tap until -6 or -5 and returns them; -7 deletes.
        // Each pass also refreshes the widths, blinks the cursor and repaints.
        while (true) {
            markFrameStart();
            switch (lastKey) {
                case -7:
                    backspace();
                    lastKey = 0;
                    break;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // At most six characters can be typed. The digit keys index multiTapChars
                    // through lastKey - Canvas.KEY_NUM0.
                    if (typedText.length() < 6) {
                        // Pressing a different digit first commits the pending character of the
                        // previous one.
                        if (lastKeyDigit != 0 && lastKeyDigit != lastKey) {
                            appendChar(pendingChar);
                            charIndex = -1;
                        }
                        // Repeated presses of one digit cycle through its characters and wrap: key
                        // '1' gives '.', ',', '?', '!', '1', then '.' again.
                        if (multiTapChars[lastKey - Canvas.KEY_NUM0].length() - 1 <= charIndex)
                            charIndex = 0;
                        else
                            charIndex++;
                        lastKeyDigit = lastKey;
                        pendingChar = "" + multiTapChars[lastKeyDigit - Canvas.KEY_NUM0].charAt(charIndex);
                        lastKeyPressTime = System.currentTimeMillis();
                        lastKey = 0;
                    }
                    break;
                case -6:
                case -5:
                    // pendingChar is compared by reference with the empty literal, which holds
                    // because it is only ever reset to that literal.
                    if (pendingChar != "")
                        appendChar(pendingChar);
                    lastKey = 0;
                    return typedText;
                default:
                    // After 1000 ms without a digit press the pending character is committed.
                    if (System.currentTimeMillis() - lastKeyPressTime >= 1000L && lastKeyDigit != 0) {
                        appendChar(pendingChar);
                        charIndex = -1;
                        pendingChar = "";
                    }
                    break;
            }
            typedWidth = stringWidth(font, typedText);
            pendingWidth = stringWidth(font, pendingChar);
            if (cursorTick++ > 4) {
                cursorTick = 0;
                cursorVisible = !cursorVisible;
            }
            canvas.repaintNow();
            waitFrame(30L);
        }
    }

    public static void stopInput() {
        inputBackground = null;
    }

    public static void setInputKey(int i) {
        lastKey = i;
        keyConsumed = false;
    }

    public static void queueInputKey() {
        // Clears lastKey when the current key was already handled; otherwise sets keyDeferred so
        // it is cleared after the next handling pass.
        if (keyConsumed) {
            lastKey = 0;
            return;
        }
        keyDeferred = true;
    }

    private static void backspace() {
        // Deletes the pending character if there is one, otherwise the last typed character; empty
        // input is left as is.
        if (pendingChar != "") {
            pendingChar = "";
            return;
        }
        if (typedText.length() > 0)
            typedText = typedText.substring(0, typedText.length() - 1);
    }

    private static void appendChar(String s) {
        // Appends only while fewer than six characters are typed.
        if (typedText.length() < 6)
            typedText += s;
    }

    public static void paintInput(int font, Graphics g) {
        // Draws the background, the input box (sprite 69, repeated sprite 70 and sprite 71 when
        // sheet 6 is loaded, otherwise a double rectangle), the centred text with its pending
        // character and cursor, a caption above the box and two labels in the bottom corners.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16759296);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (inputBackground != null)
            g.drawImage(inputBackground, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        if (canvas.spriteSheets[6] != null) {
            canvas.drawSprite(g, inputX,

                    inputY + (inputHeight >> 1), 69);

            for (int i = inputX; i < inputX + inputWidth; i += GameCanvas.spriteWidth[70]) {
                canvas.drawSprite(g, i,

                        inputY + (inputHeight >> 1), 70);
            }

            canvas.drawSprite(g, inputX + inputWidth,

                    inputY + (inputHeight >> 1), 71);
        } else {

            g.setColor(0);
            g.drawRect(inputX, inputY, inputWidth, inputHeight);
            g.drawRect(inputX - 1, inputY - 1, inputWidth + 2,
                    inputHeight + 2);
        }
        drawString(font, g, typedText, screenWidth >> 1, inputY
                + (inputHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        // The pending character is drawn just right of the centred typed text, and the cursor just
        // after it.
        if (pendingChar != "")
            drawString(font, g, pendingChar, ((screenWidth + typedWidth) >> 1)
                    + extraSpacing,

                    inputY + (inputHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
        // The cursor is a vertical line as tall as the box, placed after the typed text and the
        // pending character.
        if (cursorVisible)
            g.drawLine(((screenWidth + typedWidth) >> 1)
                    + extraSpacing
                    + pendingWidth, inputY,
                    ((screenWidth + typedWidth) >> 1)
                            + extraSpacing
                            + pendingWidth, inputY
                            + inputHeight);
        drawString(font, g, GameCanvas.texts[3][3], screenWidth >> 1, inputY
                - charHeight[font], Graphics.HCENTER | Graphics.BOTTOM);
        drawString(font, g, GameCanvas.texts[3][4], 0, screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
        drawString(font, g, GameCanvas.texts[3][5], screenWidth,
                screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public static void setScoreTableKey(int i) {
        lastKey = i;
        keyConsumed = false;
    }

    /**
     * Same rule as queueInputKey.
     */
    public static void queueScoreTableKey() {
        if (keyConsumed) {
            lastKey = 0;
            return;
        }
        keyDeferred = true;
    }

    public static final void startScoreTable(int x, int y, int width, int spare1,
                                             int rowSpacing, int spare2, int selected, Image bg) {
        // Stores the table position, row spacing and highlighted row; a selected value outside 0
        // to 4 highlights nothing.
        tableBackground = bg;
        tableX = x;
        tableY = y;
        tableWidth = width;
        tableRowSpacing = rowSpacing;
        selectedRow = selected;
    }

    public static void stopScoreTable() {
        tableBackground = null;
    }

    // Paint the high-score table.
    public static final void paintScoreTable(Graphics g) {
        // Draws the title placed as in paintText, five rows of rank, name and score from
        // canvas.scoreNames and canvas.scoreValues, and the bottom-right label. The highlight box
        // extends 2 pixels past the row on every side.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16759296);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (tableBackground != null)
            g.drawImage(tableBackground, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (screenHeight <= 130) {
            drawString(1, g, GameCanvas.texts[1][3],
                    screenWidth >> 1,
                    3 + charHalfHeight[1], Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawString(1, g, GameCanvas.texts[1][3],
                    screenWidth >> 1,
                    (screenWidth >> 4) + charHalfHeight[1], Graphics.HCENTER | Graphics.VCENTER);
        }
        // Five rows. Names start the width of "0 " past the rank, and scores are right-aligned at
        // tableX + tableWidth.
        int nameOffset = stringWidth(1, "0 ");
        int i = 0;
        // Rows are placed by their vertical centre, the first half a line below tableY, then every
        // charHeight + tableRowSpacing.
        int rowY = charHalfHeight[1];
        while (i < 5) {
            if (selectedRow == i) {
                g.setColor(16711680);
                g.fillRect(tableX - 2, tableY + rowY
                        - charHalfHeight[1] - 2, tableWidth + 4,
                        charHeight[1] + 4);
            }
            drawString(1, g, Integer.toString(i + 1) + " ", tableX,
                    tableY + rowY, Graphics.LEFT | Graphics.VCENTER);
            drawString(1, g, canvas.scoreNames[i],
                    tableX + nameOffset, tableY + rowY, Graphics.LEFT | Graphics.VCENTER);
            drawString(1, g,
                    Integer.toString(canvas.scoreValues[i]),
                    tableX + tableWidth, tableY + rowY, Graphics.RIGHT | Graphics.VCENTER);
            i++;
            rowY += charHeight[1] + tableRowSpacing;
        }

        drawString(1, g, GameCanvas.texts[1][7], screenWidth - 3,
                screenHeight - charHalfHeight[1], Graphics.RIGHT | Graphics.VCENTER);
    }

    public static final void waitKey() {
        // Repaints each frame until -7, -6, -5 or '5' arrives, then clears the key.
        while (true) {
            markFrameStart();
            switch (lastKey) {
                case -7:
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    lastKey = 0;
                    return;
            }

            canvas.repaintNow();
            waitFrame(30L);
        }
    }

    // Paint the splash screen with its prompt texts.
    public static void paintSplash(int font, Graphics g) {
        // Draws the splash image or a plain fill, two text lines just above and below the middle
        // and two labels at the bottom corners.
        if (canvas.splash != null) {
            g.drawImage(canvas.splash, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawString(font, g, GameCanvas.texts[0][0],
                screenWidth >> 1,
                (screenHeight >> 1) - 2, Graphics.HCENTER | Graphics.BOTTOM);
        drawString(font, g, GameCanvas.texts[0][1],
                screenWidth >> 1,
                (screenHeight >> 1)
                        + charHeight[font], Graphics.HCENTER | Graphics.BOTTOM);
        drawString(font, g, GameCanvas.texts[0][2], 0,
                screenHeight - (charHeight[font] >> 1), Graphics.LEFT | Graphics.VCENTER);
        drawString(font, g, GameCanvas.texts[0][3], screenWidth,
                screenHeight - (charHeight[font] >> 1), Graphics.RIGHT | Graphics.VCENTER);
    }

    // Draws the prompt text either centred on screen or near the bottom.
    public static void paintPrompt(Graphics g, int anchor) {
        // Only the centre and bottom centre anchors draw anything.
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                drawString(1, g, GameCanvas.texts[0][5], screenWidth >> 1,
                        screenHeight >> 1, anchor);
                return;
            case Graphics.HCENTER | Graphics.BOTTOM:
                drawString(1, g, GameCanvas.texts[0][5], screenWidth >> 1,
                        screenHeight - (charHeight[1] << 1), anchor);
                break;
            default:
                break;
        }
    }

    public static void queueMenuKey() {
        // Same rule as queueInputKey.
        if (keyConsumed) {
            lastKey = 0;
            return;
        }
        keyDeferred = true;
    }

    public static final int unsigned(byte value) {
        // Reads a byte as 0 to 255, so -1 becomes 255.
        return value & 0xFF;
    }

    // Reads a table resource: rows end with "\r\n", cells are separated by '='.
    public static final String[][] parseTable(String name, int size) {
        // Bytes are widened the same way as in layoutText.
        byte data[] = readResource(name, 0, size);
        char text[] = new char[data.length];
        for (int i = 0; i < text.length; i++) {
            int value = unsigned(data[i]);
            if (value < 0xC0 || value > 0xFF) {
                text[i] = (char) value;
            } else {
                text[i] = (char) (value + 0x350);
            }
        }
        String out[][] = null;
        int len = text.length;
        int index = 0;
        // Rows are counted by '\r', so a last row without a line end is not returned.
        int rowCount = 0;
        for (int i = 0; i < len; i++) {
            if (text[i] == '\r') {
                rowCount++;
            }
        }
        out = new String[rowCount][];
        int i = 0;
        int row = 0;
        while (i < len && row < rowCount) {
            // A row has one more cell than it has '='.
            int tokenCount = 1;
            for (int tokenIndex = i; tokenIndex < len && text[tokenIndex] != '\r'; tokenIndex++) {
                if (text[tokenIndex] == '=') {
                    tokenCount++;
                }
            }
            String tokens[] = new String[tokenCount];
            int pos = i;
            index = 0;
            for (; i < len && text[i] != '\r'; i++) {
                if (text[i] == '=') {
                    // An empty cell, such as after a trailing '=', stays null: "a=b=" followed by
                    // a line end gives a, b and null.
                    if (pos != i) {
                        tokens[index] = new String(
                                text, pos, i - pos);
                    }
                    pos = i + 1;
                    index++;
                }
            }
            if (pos != i) {
                tokens[index] = new String(text, pos, i
                        - pos);
            }
            // Skips the "\r\n" line end; a bare '\r' would make the next row lose its first
            // character.
            i += 2;
            out[row] = tokens;
            row++;
        }
        return out;
    }

    private static int resourceLength(String name) {
        // Measures a resource by reading it byte by byte to the end; -1 when it is missing or a
        // read fails.
        int i = -1;
        InputStream is = null;
        try {
            is = canvas.getClass().getResourceAsStream(name);
            if (is == null) {
                return -1;
            }
            do {
                i++;
                if (is.read() == -1) {
                    break;
                }
            } while (true);
            is.close();
        } catch (Exception e) {
            i = -1;
        }
        return i;
    }

    // Reads len bytes after skipping off bytes; if len <= 0 the resource is measured first.
    public static final byte[] readResource(String name, int off, int len) {
        byte buf[] = null;
        InputStream is = null;
        try {
            is = canvas.getClass().getResourceAsStream(name);
            if (is == null) {
                return null;
            }
            // When the class named here exists on the device, the stream is wrapped in a
            // DataInputStream; otherwise the plain stream is used.
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                is = new DataInputStream(is);
            } catch (Exception e) {}

            // A non-positive len asks for the whole resource, measured by reading it once through
            // resourceLength.
            if (len <= 0) {
                len = resourceLength(name);
            }
            if (len <= 0) {
                return null;
            }

            buf = new byte[len];
            // Skips off bytes by reading them one at a time.
            for (int i = 0; i < off; ++i) {
                is.read();
            }
            // Stops early at end of stream, leaving the rest of buf zero; errors are swallowed and
            // whatever buf holds is returned, which is null when the failure came before
            // allocation.
            for (int i = 0; i < len;) {
                int value = is.read();
                if (value < 0) break;
                buf[i++] = (byte) value;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {}
        }
        return buf;
    }

    public static final Image loadImage(String name) {
        // Returns null when the image cannot be created; drawChar and the background draws check
        // for null before using an image.
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception e) {}
        return image;
    }

}
