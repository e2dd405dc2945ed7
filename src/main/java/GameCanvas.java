/*
 * Runs a paddle-and-ball game on a full-screen 176x208 canvas, driven by its own thread. run()
 * does the startup work first: text UI, logo and splash, stored scores, sprite table and the sound
 * question. It then alternates between the main menu, the pause menu and a timed frame loop until
 * exit is requested. Each frame polls the key left by keyPressed, updates falling bonus objects,
 * then the paddle, then the ball, and forces a synchronous repaint that paint() dispatches on
 * screenState. Key callbacks and paint run on the UI thread and reach the game thread only through
 * shared fields such as pendingKey, inputCode, running and the menu flags.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Sound index that playSoundOrStop plays when force is true. playSound drops any index at or
     * above this value, so ordinary calls can use only 0 to 3.
     */
    static int forcedSound = 4;
 Thread                       thread;
 static boolean                      soundOn;

    // logo and splash
 private Image                      logo;
 public Image                      splash;

    // game loop steps
 boolean                      introPhase;
 /**
  * Set by loseLife when the last life goes. run() then plays the results animation for 40 frames
  * before calling endGame, and only startGame clears the flag again.
  */
 boolean                      finished;

    // background colors
 public int                 bgColors[] =
                              {
                                 0xFEB677,
                                 0xCAFFCB,
                                 0xB0FBFC,
                                 0xAFD7FF,
                                 0xFEE193,
                                 0xE5B1FE
                              };

    // localized text data
 public static String             texts[][];

    // flags
 boolean                      exitRequested;
 /**
  * Mode flags shared with the key callbacks. They decide where keyPressed and keyReleased send
  * each key, while inMenu, inPauseMenu, running and exitRequested steer what run()'s outer loop
  * does next.
  */
 boolean                      inMenu;
 boolean                      inPauseMenu;
 boolean                      running;
 boolean                      showingText;
 boolean                      showDebug;
 boolean                      inNameEntry;
 boolean                      inScoreTable;

    // current screen type
 static byte                  screenState;

    // frame time
 long                         frameStart;
 long                         paintStart;
 long                         paintEnd;
 /**
  * Target frame length in milliseconds; integer division gives 45. After painting, the loop always
  * sleeps 7 ms and then pads up to this value, measured before that sleep, so a frame whose work
  * takes 20 ms lasts about 20 + 7 + 25 = 52 ms.
  */
 long                         frameDelay                = 1000 / 22;
 long                         frameTime;

 /**
  * Milliseconds spent in the last forced repaint and in the last frame's polling and updates;
  * paint shows both when showDebug is set.
  */
 long                         paintTime;
 long                         logicTime;

    // main menu layout
 byte                         menuLayout[][]            =
                              {
                                 {
                                    0, -1, 6, 0, 1, 2, 3, 4, 5, 6
                                 },
                                 {
                                    1, 0, 1
                                 },
                                 {
                                    2, 2, 0, 1, 1, 2
                                 },
                                 {
                                    1, 3, 1
                                 },
                                 {
                                    1, 4, 1
                                 },
                                 {
                                    1, 5, 1
                                 },
                                 {
                                    1, 6, 1
                                 }
                              };

    // pause menu layout
 byte                         pauseLayout[][]           =
                              {
                                 {
                                    0, -1, 3, 0, 1, 2, 3
                                 },
                                 {
                                    1, 0, 1
                                 },
                                 {
                                    2, 2, 0, 1, 1, 2
                                 },
                                 {
                                    1, 3, 1
                                 }
                              };

    // full-screen background images
 Image                      bgImages[];

    // gameplay timing
 private long                 roundStartTime;

    // bonus and animation state
 private int                  bonusIndex;
 private int                  bounceFrame;
 private int                  animFrame;
 private int                  animTick;

    // physics values
 private int                  gravity;
 private int                  damping;

    // movement state
 private boolean              movingRight;
 /**
  * Index into bgColors and bgImages for the playfield. Each paddle hit steps it on, and resetBall
  * returns it to 0.
  */
 private int                    bgIndex;

    // falling objects
    // [state, x, y, frame, type]
 private int                  objects[][];

    // page images
 Image                      pageImage;
 Image                      notFoundImage;

    // paddle state
 private int                  paddleState;
 private int                  paddleX;

 /**
  * Resting top of the paddle in pixels, 208 minus the paddle sprite height. Collision tests
  * subtract the current bounce offset from it.
  */
 private int                  baseY;
 /**
  * 0 or 1 while the ball flies, 2 once it has dropped below the screen. In state 2 the game loop
  * counts waitCounter toward losing a life.
  */
 private int                  ballState;
 /**
  * Frame counter shared by the blinking state (12 frames) and the hit animation states (5 frames).
  * Both start it at 0 on entry.
  */
 private int                  stateTimer;
 private int                  waitCounter;

    // ball coordinates and physics
 private int                  ballX;
 private int                  ballY;

 /**
  * Five upward pixel offsets, built by loadSprites from the paddle height. One is applied per
  * frame while paddleState is 1, and it lifts both the drawn paddle and its collision top.
  */
 private int                  bounceOffsets[];
 /**
  * Velocity in the same 13-bit fixed point as ballX and ballY, 8192 units per pixel per frame; the
  * damping products are formed in long arithmetic before their shift.
  */
 private long                 velX;
 private long                 velY;
 /**
  * Bonus kinds, indexed by an object's type (column 4). Types 0 to 8 can fall, and index 9, "n",
  * is the no-multiplier value that bonusIndex holds by default. Lookups compare with == against
  * literals, which matches because Java interns every string literal; a type string built at
  * runtime would never match.
  */
 private String               bonusTypes[]            =
                              {
                                 "E", "x2", "x3", "x4", "10", "15", "25", "L", "S", "n"
                              };

 /**
  * Results-screen animation phase. run() advances it every second frame and wraps it at 3 or 4,
  * depending on whether the score tops the table.
  */
 private int                  animPhase;
 private int                  tickCounter;
 private int                  frameCounter;
 private String               scoreText;
 String                       playerName;
 boolean                      askingSound;
 /**
  * Raw key code stored by keyPressed for the game thread, which pollKey decodes into inputCode. It
  * stays set for keys that pollKey ignores and for pause keys, so runPauseMenu clears it.
  */
 public int                       pendingKey          = 0;
 /**
  * Handshake with keyReleased: false after a press, true once pollKey has seen it. A release that
  * comes before the poll sets keyReleasedFlag instead of clearing pendingKey, so even a very short
  * tap is acted on for one frame.
  */
 boolean                      keyHandled;
 boolean                      keyReleasedFlag;

    // random
 public static Random                random            = new Random();

    // player status
 private int                  score;
 private int                  lives;
 public String                 scoreNames[];
 public int                   scoreValues[];
 /**
  * Decoded game input: 256 fire, 4 left, 32 right, 64 down, 2 up (paddle bounce), 0 none. pollKey
  * sets it and keyReleased zeroes it, which lets a held key keep moving the paddle.
  */
 private int                  inputCode;

    // cached sprite properties
 static short                 spriteOriginX[];
 static short                 spriteOriginY[];
 static byte                  spriteWidth[];
 static byte                  spriteHeight[];
 static byte                  spriteOffsetX[];
 static byte                  spriteOffsetY[];
 static byte                  spriteSheetIndex[];
 /**
  * Nine sheets: 0 to 7 for gameplay, loaded by startGame and mostly freed by clearImages, and 8
  * for the menus, loaded by loadMenuImages.
  */
 Image                      spriteSheets[];

 public GameCanvas()
 {
	 this.thread = new Thread(this);
 }

 /**
  * Call only once. It shows the canvas and starts the game thread, and a Thread can be started
  * only one time.
  */
 public final void start()
 {
	 Display.getDisplay(MainMidlet.midlet).setCurrent(this);
	 this.thread.start();
 }

 /**
  * Draws the screen that screenState names: 0 menus, 1 play, 2 loading bar, 3 logo and splash, 4
  * sound question, 5 help and about text, 8 name entry, 9 score table. The game thread sets the
  * state and forces the repaints.
  */
 protected final void paint(Graphics g)
 {
	 switch(screenState)
     {
        // main menu
        case 0:
        {
           TextUi.paintMenu(1, g);

           return;
        }

        // game playfield
        case 1:
        {
           drawScreen(g);

           if(showDebug)
              {
                 g.setColor(16777215);

                 // paint/logic timing
                 g.drawString("P: " + paintTime, 0, 0, Graphics.TOP | Graphics.LEFT);
                 g.drawString("M: " + logicTime, 0, 20, Graphics.TOP | Graphics.LEFT);
              }

           return;
        }

        // loading progress bar
        case 2:
        {
           TextUi.paintProgress(1, g);

           return;
        }

        // splash/logo
        case 3:
        {
           // Logo and splash share this state. The logo wins while it is loaded, and loadSplash
           // nulls it so that the next repaint shows the splash; if both fail to load, only white
           // appears.
           g.setClip(0, 0, 176, 208);
           g.setColor(16777215);
           g.fillRect(0, 0, 176, 208);

           if(logo != null)
           {
              g.drawImage(logo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
           }
           else if(splash != null)
              {
                 g.drawImage(splash, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
              }

           return;
        }

        case 7:
        {
           TextUi.paintPrompt(g, Graphics.HCENTER | Graphics.VCENTER);

           return;
        }

        // high score table
        case 9:
        {
           TextUi.paintScoreTable(g);

           return;
        }

        // record table name entry
        case 8:
        {
           TextUi.paintInput(1, g);

           return;
        }

        // text screen
        case 5:
        {
           TextUi.paintText(0, g);

           return;
        }

        // splash prompt
        case 4:
        {
           TextUi.paintSplash(1, g);

           return;
        }
     }
 }

 /**
  * The colour fill goes first, so any area the image leaves uncovered shows bgColors[bgIndex]. The
  * image is anchored by its bottom-left corner to the screen's bottom edge.
  */
 private final void drawBackground(Graphics g, int bgIndex)
 {
    // background color and image
    g.setClip(0, 0, 176, 208);
    g.setColor(bgColors[bgIndex]);
    g.fillRect(0, 0, 176, 208);
    g.drawImage(bgImages[bgIndex], 0, 208, Graphics.LEFT | Graphics.BOTTOM);
 }

 /**
  * Paints the play screen in one of three modes: intro, game over or play. The lives and score
  * overlay appears in every mode except game over.
  */
 private void drawScreen(Graphics g)
 {
    // full screen
    g.setClip(0, 0, 176, 208);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 176, 208);

    // intro
    if(introPhase)
    {
       drawBackground(g, 0);

       // paddle
       drawSprite(g, 86, 208, 1);

       // ball
       drawSprite(g, 88, spriteHeight[10], 10);

       // intro text
       TextUi.drawString(1, g, texts[3][0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    // game over
    else if(finished)
       {
          drawBackground(g, 0);

          // top score reached
          if(rankFor(score) == 0)
          {
             // rankFor returns 0 only for a positive score that equals or beats the stored best,
             // so this branch means a new top score. It uses the three-phase sprites from 19, and
             // the other branch uses the four-phase ones from 22, matching the animPhase wrap in
             // run().
             drawSprite(g, 118, 208, 19 + animPhase);
             drawSprite(g, 58, 208, 2);

             // congratulations and score
             TextUi.drawString(1, g, texts[3][1], 88, 104 - TextUi.charHeight[1], Graphics.HCENTER | Graphics.VCENTER);
             TextUi.drawString(1, g, scoreText, 88, 104 + TextUi.charHeight[1], Graphics.HCENTER | Graphics.VCENTER);
          }
          else
          {
             drawSprite(g, 0, 208, 22 + animPhase);
             drawSprite(g, 118, 208, 3);

             // info and score
             TextUi.drawString(1, g, texts[3][2], 88, 104 - TextUi.charHeight[1], Graphics.HCENTER | Graphics.VCENTER);
             TextUi.drawString(1, g, scoreText, 88, 104 + TextUi.charHeight[1], Graphics.HCENTER | Graphics.VCENTER);
          }
       }

       // just playing!
       else
       {
          // level
          drawPlayfield(g);
       }

    // game status icons
    if(!finished)
    {
       // remaining lives
       int offset = 3 + spriteWidth[57];

       // Life icons run leftward from the right edge. With a 10-pixel icon the first is anchored
       // at x 163 and the next at 150, each step being the icon width plus a 3-pixel gap.
       for(int counter = 0; counter < lives; counter++)
       {
          drawSprite(g, 176 - offset, 3, 57);

          offset += 3 + spriteWidth[57];
       }

       // total score
       String scoreStr = String.valueOf(score);
       offset = 3;

       // Each score character picks a digit sprite from 58 to 67 for '0' to '9', and the pen
       // advances by that digit's own width. A score of 105 draws sprites 59, 58 and 63.
       for(int counter = 0; counter < scoreStr.length(); counter++)
       {
          int digit = scoreStr.charAt(counter) - '0';

          drawSprite(g, offset, 3, 58 + digit);

          offset += spriteWidth[58 + digit];
       }
    }

    // Sprite 68 is anchored at the bottom-right corner on every play-screen frame, including the
    // intro and game over.
    drawSprite(g, 176, 208, 68);
 }

 /**
  * Drawn in the order background, ball, paddle, objects, bonus icon, so later items cover earlier
  * ones. Objects that are waiting (state 1) are not drawn.
  */
 private void drawPlayfield(Graphics g)
 {
    // background image
    drawBackground(g, bgIndex);

    // ball
    drawBall(g);

    // paddle
    drawPaddle(g);

    // falling objects
    for(int objIndex = 0; objIndex < 4; objIndex++)
       if(objects[objIndex][0] == 0)
          drawSprite(g, objects[objIndex][1], objects[objIndex][2], 27 + objects[objIndex][4]);

       // landed on the ground
       else if(objects[objIndex][0] == 2)
          drawSprite(g, objects[objIndex][1], 208, 50 + objects[objIndex][3]);

       // caught by the paddle
       else if(objects[objIndex][0] == 3)
       {
          // A caught object shows two burst sprites beside it, plus its own catch sprite (36 plus
          // type), which rises 4 pixels per frame of the 5-frame caught phase.
          drawSprite(g, objects[objIndex][1] - 4, objects[objIndex][2] + 6, 45 + objects[objIndex][3]);
          drawSprite(g, objects[objIndex][1] + 4, objects[objIndex][2], 45 + objects[objIndex][3]);

          drawSprite(g, objects[objIndex][1], objects[objIndex][2] - (objects[objIndex][3] << 2), 36 + objects[objIndex][4]);
       }

    // bonus name display
    if(bonusIndex < 9)
    {
       // Shows the active multiplier icon, which is the same sprite as the falling object of that
       // type. Subtracting the sprite's offsets cancels the ones drawSprite adds, so its top-left
       // corner lands at x 3 and at y 6 plus the height of sprite 58.
       drawSprite(g, 3 - spriteOffsetX[27 + bonusIndex], 6 + spriteHeight[58] - spriteOffsetY[27 + bonusIndex], 27 + bonusIndex);
    }
 }

 /**
  * Advances the spin animation as a side effect of painting, one step every second paint.
  * Rightward motion counts 0 to 8 and wraps to 0; leftward motion counts down and wraps to 7. This
  * gives sprites 10 to 18.
  */
 private synchronized void drawBall(Graphics g)
 {
    switch(ballState)
    {
       // ball in flight
       case 0:
       case 1:
       {
          animTick++;

          if(animTick == 2)
          {
             animTick = 0;

             // move right
             if(movingRight)
             {
                animFrame++;

                if(animFrame > 8)
                {
                   animFrame = 0;
                }
             }

             // move left
             else
             {
                animFrame--;

                if(animFrame < 0)
                {
                   animFrame = 7;
                }
             }
          }

          // spinning ball
          drawSprite(g, fromFixed(ballX), fromFixed(ballY), 10 + animFrame);

          break;
       }

       // lost ball
       case 2:
       {
          drawSprite(g, fromFixed(ballX), fromFixed(ballY), 26);

          break;
       }
    }
 }

 /**
  * Chooses the paddle sprite from paddleState; the game loop advances the state, not this method.
  * Bounce frames and hit frames both draw from sprite 5 upward.
  */
 private synchronized void drawPaddle(Graphics g)
 {
    switch(paddleState)
    {
       // idle paddle
       case 0:
       {
          drawSprite(g, paddleX, 208, 1);

          break;
       }

       // bounce animation
       case 1:
       {
          drawSprite(g, paddleX, 208 - bounceOffsets[bounceFrame], 5 + bounceFrame);

          break;
       }

       // blinking
       case 2:
       {
          // The paddle is visible only on odd stateTimer values, so it flashes during the 12
          // frames of the E penalty, while the game loop keeps it from moving.
          if(stateTimer % 2 != 0)
          {
             drawSprite(g, paddleX, 208, 4);
          }

          break;
       }

       // hit animation
       case 3:
       case 4:
       {
          // stateTimer runs from 0 to 4 here before the loop returns the paddle to idle, so
          // sprites 5 to 9 play once.
          drawSprite(g, paddleX, 208, 5 + stateTimer);

          break;
       }
    }
 }

 /**
  * Forces an immediate synchronous paint. It is used where the game thread is about to block or
  * sleep and the screen must already show the new state.
  */
 public final void repaintNow()
 {
	 this.repaint();
	 this.serviceRepaints();
 }

 /**
  * Shows the logo and then the splash for two seconds each, on the calling thread. It then loads
  * the text tables that the menus and game screens read from texts. A missing image is skipped
  * without error.
  */
 private void loadSplash()
 {
    ////////////////////////////////////
    // logo force immediate painting!
    ////////////////////////////////////

    screenState = 3;

    try
       {
          logo = Image.createImage("/logo.png");
       }
       catch(Exception e)
       {
       }

    repaintNow();

    try
       {
          Thread.sleep(2000);
       }
       catch(Exception e)
       {
       }

    // Releasing the logo is what switches paint from the logo to the splash.
    logo = null;

    ////////////////////////////////////
    // splash screen
    ////////////////////////////////////

    try
       {
          splash = Image.createImage("/splash.png");
       }
       catch(Exception e)
       {
       }

    repaintNow();

    try
       {
          Thread.sleep(2000);
       }
       catch(Exception e)
       {
       }

    ////////////////////////////////////
    // global text data
    ////////////////////////////////////

    texts = TextUi.parseTable("txt.txt", -1);
 }

 /**
  * Loads one image per background colour, starting at bg0.png, and ticks the loading bar once per
  * image: six ticks with the current colour table.
  */
 private void loadBackgrounds()
 {
    bgImages = new Image[bgColors.length];

    for(int counter = 0; counter < bgColors.length; counter++)
    {
       bgImages[counter] = TextUi.loadImage("/bg" + counter + ".png");

       TextUi.advanceProgress(1);
    }
 }

 /**
  * Prepares a new game behind the loading screen: three lives, zero score, all four objects
  * waiting, and a 3-second intro timed from roundStartTime. The caller must already have cleared
  * inMenu, so that run() enters the frame loop next.
  */
 private void startGame()
 {
    // sound off
    if(soundOn)
    {
       stopSound();
    }

    // self descriptive
    finished = false;
    screenState = 2;

    // The 15 matches the number of advanceProgress calls made before stopLoading: one here, eight
    // in loadSpriteSheets and six in loadBackgrounds. The page image is handed over before its
    // field is cleared below.
    TextUi.startLoading(15, 0, 10, 182, 156, 2, pageImage, texts[0][4]);

    TextUi.advanceProgress(1);

    // release images
    pageImage = null;
    // Menu images are released before the game sheets load, and loadMenuImages restores them.
    notFoundImage = null;

    loadSpriteSheets(false);
    loadBackgrounds();

    // intro
    introPhase = true;

    lives = 3;
    score = 0;

    // 0-8=bonus,9=none
    bonusIndex = 9;

    // falling objects
    objects = new int[4][5];

    bounceFrame = 0;
    animFrame = 0;
    animTick = 0;

    // physics
    gravity = 13631;

    // In 13-bit fixed point, gravity 13631 adds about 1.66 pixels per frame to velY. Damping 7372
    // is about 0.9, the share of speed kept when a hit or wall reverses it.
    damping = 7372;

    movingRight = true;
    bgIndex = 0;

    // reset falling object status
    for(int counter = 0; counter < 4; counter++)
    {
       objects[counter][0] = 1;
    }

    // running is what makes run() enter the frame loop once runMenu returns.
    running = true;

    TextUi.stopLoading();

    roundStartTime = System.currentTimeMillis();
    screenState = 1;
 }

 /**
  * Blocks in TextUi.runMenu until a command is chosen. Help, about and high scores are handled in
  * place, and the method returns only when a new game starts or exit is chosen. It first writes
  * the sound on/off choice into element 2 of layout row 2, so the menu shows the current setting.
  */
 private void runMenu()
 {
    // menu sound
    if(soundOn)
    	playSound(0);

    // set the right text for sound on/off
    menuLayout[2][2] = (byte)(soundOn ? 0 : 1);

    // initialize menu viewer
    int itemSpacing = TextUi.charHeight[1];
    int screenColors[] = { 106 };

    TextUi.initMenu(
       1, menuLayout, texts[1],
       0,
       0,
       176, 208,
       itemSpacing, 3, -1,
       0xFF000000,
       pageImage, screenColors,
       false);

    // browse elements
    while(inMenu)
    {
       byte menuCommand = TextUi.runMenu();

       switch(menuCommand)
       {
          // new game
          case 1:
          {
             inMenu = false;

             startGame();

             break;
          }

          // high scores
          case 3:
             showHighScores(-1);
             break;

          // help text
          case 4:
          {
             showingText = true;
             screenState = 5;

             TextUi.showText(0, "hlp.txt", -1, 0, 0, 176, 208, true, false, pageImage, true, texts[1][4]);

             TextUi.scrollText(0, false);
             TextUi.clear();

             showingText = false;
             screenState = 0;

             break;
          }

          // about text
          case 5:
          {
             showingText = true;
             screenState = 5;

             TextUi.showText(0, "ab.txt", -1, 0, 0, 176, 208, true, false, pageImage, true, texts[1][5]);

             TextUi.scrollText(0, false);
             TextUi.clear();

             showingText = false;
             screenState = 0;

             break;
          }

          // exit
          case 2:
          // Exit, or any unknown command. Clearing inMenu and running and setting exitRequested
          // makes run() leave its outer loop, release audio and close the MIDlet.
          default:
          {
             inMenu = false;

             running = false;
             exitRequested = true;

             break;
          }
       }
    }

    TextUi.clearMenu();
 }

 /**
  * Builds a menu as wide as its first text plus two indents, centres it on the screen, shows it
  * once and applies the choice. Command 3 returns to the main menu and abandons the game; anything
  * else resumes play.
  */
 private void runPauseMenu()
 {
    // set the right text for sound on/off
    pauseLayout[2][2] = (byte)(soundOn ? 0 : 1);

    int itemSpacing = TextUi.charHeight[1];
    int menuWidth = TextUi.stringWidth(1, texts[2][0]) + (TextUi.itemIndent << 1);
    // The height is three rows of text height plus 5 each, then 5 more. With 12-pixel text that is
    // 17 * 3 + 5 = 56, so startY is (208 - 56) >> 1 = 76.
    int menuHeight = (itemSpacing + 5) * 3;

    menuHeight += 5;

    int startX = (176 - menuWidth) >> 1;
    int startY = (208 - menuHeight) >> 1;
    int screenColors[] = { 106 };

    // initialize menu viewer
    TextUi.initMenu(
       1, pauseLayout, texts[2],
       startX,
       startY,
       menuWidth, menuHeight,
       itemSpacing, 5, -1,
       0xFF000000,
       null, screenColors,
       true);

    boolean runningMenu = true;

    // browse elements
    while(runningMenu)
    {
       byte menuCommand = TextUi.runMenu();

       runningMenu = false;

       switch(menuCommand)
       {
          // menu
          case 3:
          {
             // running stays false, so run() goes straight to the main menu, and the next New Game
             // rebuilds all game state in startGame.
             inMenu = true;

             break;
          }

          // game
          case 1:
          default:
          {
             running = true;
             screenState = 1;

             break;
          }
       }
    }

    TextUi.clearMenu();

    inPauseMenu = false;
    // pollKey leaves a pause key in pendingKey. Without clearing it, the first poll after resuming
    // would open the pause menu again.
    pendingKey = 0;
 }

 /**
  * Called each time the main menu opens. It reloads menu sheet 8 and restores the page images that
  * startGame released.
  */
 private void loadMenuImages()
 {
    loadSpriteSheets(true);

    // page images
    if(pageImage == null)
    {
       pageImage = TextUi.loadImage("/p.png");
    }

    if(notFoundImage == null)
    {
       notFoundImage = TextUi.loadImage("/fnf.png");
    }
 }

 /**
  * Each waiting slot spawns with odds of 1 in 255 per frame, since only a value of 191 out of 0 to
  * 254 spawns. Each active slot advances with a random step of 0 to 2.
  */
 private void updateObjects()
 {
    for(int counter = 0; counter < 4; counter++)
    {
       // can't create yet?
       if(objects[counter][0] == 1)
       {
          // create?
          if(nextRandom() % 255 == 191)
          {
             // choose random type
             int pick = 0;

             // Retries only while the pick is the extra life (type 7) and the player already has 5
             // or more lives. Any other type from 0 to 8 is accepted on the first draw.
             do
             {
                // includes 1-UP and slow-motion
                pick = nextRandom() % 9;
             }

                // don't create 1-UP if lives are 5 or more
             while(pick == 7 && lives >= 5);

             spawnObject(counter, pick, nextRandom());
          }
       }

       // object is running
       else
       {
          updateObject(counter, nextRandom() % 3);
       }
    }
 }

 /**
  * Only the up code starts a bounce. Left and right step the paddle 8 pixels per frame for as long
  * as inputCode holds them; fire and down do nothing here.
  */
 private void movePaddle(int inputCode)
 {
    // movement
    switch(inputCode)
    {
       // bounce
       case 2:
       {
          paddleState = 1;

          break;
       }

       // left
       case 4:
       {
          // The limits are tested before stepping, so the paddle can pass each limit by up to 7
          // pixels. Both limits depend on the paddle sprite's x offset.
          if(paddleX > -spriteOffsetX[1])
          {
             paddleX -= 8;
          }

          break;
       }

       // right
       case 32:
       {
          if(paddleX < 176 + spriteOffsetX[1])
          {
             paddleX += 8;
          }

          break;
       }
    }
 }

 private void advanceBounce()
 {
    // The bounce lasts one frame per entry of bounceOffsets (5), then the paddle returns to idle.
    bounceFrame++;

    if(bounceFrame == bounceOffsets.length)
    {
       bounceFrame = 0;
       paddleState = 0;
    }
 }

 /**
  * Tests each falling object against the paddle's current rectangle, lifted by the bounce offset,
  * and applies the caught bonus at once. The test ignores paddleState, so catches also happen
  * while the paddle blinks or plays a hit.
  */
 private void checkCatches()
 {
    int paddleTop = baseY - bounceOffsets[bounceFrame];
    int paddleBottom = paddleTop + spriteHeight[1];

    // The span from paddleX + offset to paddleX - offset is symmetric around paddleX. It contains
    // any point only when the paddle's x offset is zero or negative; the same holds for the
    // vertical extents built from offsets below.
    int leftEdge = paddleX + spriteOffsetX[1];
    int rightEdge = paddleX - spriteOffsetX[1];

    for(int counter = 0; counter < 4; counter++)
    {
       if(objects[counter][0] == 0)
       {
          int x = objects[counter][1];
          // An object's vertical extent is its y plus and minus its sprite's y offset. It counts
          // as caught when its x lies in the paddle span and this extent overlaps the paddle's top
          // and bottom.
          int top = objects[counter][2] + spriteOffsetY[27 + objects[counter][4]];
          int bottom = objects[counter][2] - spriteOffsetY[27 + objects[counter][4]];

          // collision?
          if(x >= leftEdge && x <= rightEdge)
          {
             if(bottom >= paddleTop && top <= paddleBottom)
             {
                // collision
                setObjectState(counter, 3);

                // check bonus
                if(bonusTypes[objects[counter][4]] == "L")
                {
                   // L adds a life. The E, L, S and point checks leave only types 1 to 3 for the
                   // last else, so after a catch bonusIndex is either a multiplier from 1 to 3 or
                   // back at 9.
                   lives++;

                   bonusIndex = 9;
                }
                else if(bonusTypes[objects[counter][4]] == "10")
                {
                   score += 10;

                   bonusIndex = 9;
                }
                else if(bonusTypes[objects[counter][4]] == "15")
                {
                   score += 15;

                   bonusIndex = 9;
                }
                else if(bonusTypes[objects[counter][4]] == "25")
                {
                   score += 25;

                   bonusIndex = 9;
                }
                else if(bonusTypes[objects[counter][4]] == "S")
                {
                   // Slow-motion halves both speeds. The shift keeps the sign, so -9000 becomes
                   // -4500, and an odd negative value such as -9001 rounds down to -4501.
                   velY >>= 1;
                   velX >>= 1;
                }
                else if(bonusTypes[objects[counter][4]] == "E")
                {
                   stateTimer = 0;
                   // E starts the 12-frame blinking penalty, counted from stateTimer 0.
                   paddleState = 2;
                }
                else
                   // multiplier bonus
                   bonusIndex = objects[counter][4];
             }
          }
       }
    }
 }

 /**
  * Ball coordinates and speeds use 13 fractional bits, 8192 units per pixel. The right shift
  * rounds down, so toFixed(5) is 40960 and fromFixed(-1) is -1.
  */
 private static int fromFixed(int v)
 {
    return v >> 13;
 }

 private static int toFixed(int v)
 {
    return v << 13;
 }

 /**
  * Handles a paddle hit: it reverses and damps both velocity parts, adds an upward kick and
  * points, flips the spin direction and steps the background. A plain hit away from paddleX also
  * starts the left or right hit animation. While the paddle plays a hit animation (states 3 and
  * 4), no hit is tested at all.
  */
 private void bounceBall()
 {
    // hit?
    if(paddleState != 3 && paddleState != 4)
    {
       int ballPixelX = fromFixed(ballX);
       // The ball's vertical extent is its y plus and minus the x offset of sprite 10.
       int ballTop = fromFixed(ballY) + spriteOffsetX[10];
       int ballBottom = fromFixed(ballY) - spriteOffsetX[10];

       int paddleTop = baseY - bounceOffsets[bounceFrame];
       int paddleBottom = paddleTop + spriteHeight[1];

       int leftEdge = paddleX + spriteOffsetX[1];
       int rightEdge = paddleX - spriteOffsetX[1];

       if(ballPixelX >= leftEdge && ballPixelX <= rightEdge)
       {
          // On a hit the ball is moved to the paddle top plus that offset, so the overlap test
          // does not fire again next frame. velY is then reversed at 90 percent and gravity is
          // added.
          if(ballBottom >= paddleTop && ballTop <= paddleBottom)
          {
             // update move direction from now
             movingRight = !movingRight;

             // avoid hit again, next frame
             ballY = toFixed(paddleTop + spriteOffsetX[10]);

             // hit force
             velY = (velY * -damping) >> 13;

             // gravity acceleration
             velY += gravity;

             // A hit during the bounce animation gets the larger kick, 76677 (about 9.4 pixels per
             // frame), and 3 points times the multiplier; with x3 active that is 9. A plain hit
             // gets 42598 (about 5.2 pixels per frame) and 1 point times the multiplier.
             if(paddleState == 1)
             {
                velY -= 76677L;

                if(bonusTypes[bonusIndex] == "x2")
                {
                   score += 3 * 2;
                }
                else if(bonusTypes[bonusIndex] == "x3")
                {
                   score += 3 * 3;
                }
                else if(bonusTypes[bonusIndex] == "x4")
                {
                   score += 3 * 4;
                }
                else
                {
                   score += 3;
                }
             }
             else
             {
                // Example: falling at 24576 (3 pixels per frame), the damped reversal gives
                // -22116, gravity makes it -8485, and this kick makes it -51083, about 6.2 pixels
                // per frame upward.
                velY -= 42598L;

                if(bonusTypes[bonusIndex] == "x2")
                {
                   score++;
                   score++;
                }
                else if(bonusTypes[bonusIndex] == "x3")
                {
                   score++;
                   score++;
                   score++;
                }
                else if(bonusTypes[bonusIndex] == "x4")
                {
                   score++;
                   score++;
                   score++;
                   score++;
                }
                else
                   // update score
                {
                   score++;
                }

                // hit left?
                if(fromFixed(ballX) - paddleX < 0)
                {
                   // execute animation
                   paddleState = 3;
                   stateTimer = 0;
                }

                // hit right?
                if(fromFixed(ballX) - paddleX > 0)
                {
                   // execute animation
                   paddleState = 4;
                   stateTimer = 0;
                }
             }

             // another hit force
             velX = (velX * -damping) >> 13;
             // Besides the damped reversal, the ball gains half a pixel per frame of sideways
             // speed for each pixel it lands away from paddleX. Landing 6 pixels to the right adds
             // toFixed(6) >> 1 = 24576, which is 3 pixels per frame.
             velX += toFixed(fromFixed(ballX) - paddleX) >> 1;

             // Steps to the next background that is not null, wrapping after the last one; with
             // six images, index 5 goes to 0.
             do
             {
                // full background
                bgIndex++;

                if(bgIndex == bgImages.length)
                {
                   bgIndex = 0;
                }
             }

                // don't use unloaded backgrounds
             while(bgImages[bgIndex] == null);
          }
       }
    }
 }

 /**
  * The bound checks test the position from before this frame's move, and the move comes last.
  * Vertical motion uses two thirds of velY, so each 13631 of gravity adds about 9087 units,
  * roughly 1.1 pixels, to the next frame's drop.
  */
 private void moveBall()
 {
    // ball under bottom limit?
    if(fromFixed(ballY) >= 208 + spriteOffsetY[10])
    {
       // stop the ball here
       ballY = toFixed(208);
       // Past the bottom limit, the ball is parked at y 208 with no speed, and state 2 hands it to
       // the game loop's life-loss countdown.
       velX = 0;
       velY = 0;

       ballState = 2;
    }

    // ball above the top of screen
    else if(fromFixed(ballY) < 0)
       {
          // Above the top edge, gravity is added twice this frame, once here and once below, which
          // pulls the ball back sooner.
          velY += gravity;

          if(velY < 0 && ballState == 1)
          {
             ballState = 0;
             animFrame = 0;
          }
       }

    // right bound crossed?
    if(fromFixed(ballX) > 176 + spriteOffsetX[13])
    {
       // force left and invert direction
       ballX = toFixed(176 + spriteOffsetX[13]);
       // The side limits use sprite 13's x offset. The ball is clamped to the limit and its
       // horizontal speed is reversed at 90 percent.
       velX = (velX * -damping) >> 13;
    }

    // left bound crossed?
    else if(fromFixed(ballX) < -spriteOffsetX[13])
       {
          // force right and invert direction
          ballX = toFixed(-spriteOffsetX[13]);
          velX = (velX * -damping) >> 13;
       }

    // acceleration
    velY += gravity;

    // move
    ballX += velX;
    // Integer division truncates toward zero, so a velY of -14 moves the ball by -9 and 14 moves
    // it by 9.
    ballY += (velY * 10) / 15;
 }

 /**
  * Starts a new ball once the intro ends. It clears the multiplier and all objects and centres the
  * paddle at 86. The ball drops from the top near x 88 with no sideways speed and a downward speed
  * of 17039, about 2.1 pixels per frame.
  */
 private void resetBall()
 {
    // bonus value
    bonusIndex = 9;

    // reset falling objects
    for(int counter = 0; counter < 4; counter++)
    {
       setObjectState(counter, 1);
    }

    // waitCounter counts the frames a lost ball has lain at the bottom; at 20, a life is lost.
    waitCounter = 0;
    bgIndex = 0;

    // paddle
    paddleX = 88 - 2;
    baseY = 208 - spriteHeight[1];

    // ball coords
    ballX = toFixed(88) + nextRandom() % 8;
    ballY = toFixed(spriteHeight[10]);

    ballState = 0;

    // balanced start
    velX = 0;
    velY = 17039;

    paddleState = 0;

    if(soundOn)
    	playSound(1);
 }

 /**
  * Frees the background images and gameplay sheets 0 to 7, except sheet 6. Menu sheet 8 is outside
  * this loop and stays loaded.
  */
 private final void clearImages()
 {
    // static and advanced
    bgImages = null;

    // release sprite sheets
    for(int counter = 0; counter < 8; counter++)
    {
       // sheet 6 stays loaded
       if(counter == 6)
       {
          continue;
       }

       // release the image
       spriteSheets[counter] = null;
    }
 }

 /**
  * Called by the game loop 40 frames after game over. A ranking score asks for a name, saves it
  * and shows the table with the new row highlighted; afterwards the main menu is requested. The
  * rank is taken before saving, while the table still holds the old scores.
  */
 private void endGame()
 {
    // page images
    clearImages();

    if(pageImage == null)
    {
       pageImage = TextUi.loadImage("/p.png");
    }

    running = false;

    int rank = rankFor(score);

    // player entry
    if(rank != -1)
    {
       // show data entry interface
       inNameEntry = true;
       screenState = 8;

       TextUi.startInput(1, pageImage);

       // read username
       playerName = TextUi.readInput(1);

       TextUi.stopInput();

       // save score
       saveScore(playerName, score);

       inNameEntry = false;

       // interactive high score table
       showHighScores(rank);
    }

    inMenu = true;
    screenState = 0;
 }

 /**
  * Blocks the game thread on the sound question, sleeping 33 ms between checks, until keyPressed
  * records a choice.
  */
 private void askSound()
 {
	 askingSound = true;

	 screenState = 4;
	 
	 this.repaintNow();
	 
	 // Polls until keyPressed picks the sound option and clears askingSound.
	 while(askingSound)
    {
		 try
       {
          Thread.sleep(33);
       }
       catch(Exception e)
       {
       }
    }

    // free resources
    splash = null;
 }

 /**
  * The game thread. The startup order matters: TextUi must be set up before the first forced
  * paint, the score arrays must exist before loadScores fills them, and the sprite tables must be
  * read before any sprite is drawn.
  */
 public final void run()
	{
		// startup operations

		TextUi.init( this, 176, 208 );

		loadSplash();
		
		scoreNames = new String[5];
		scoreValues = new int[5];
		
		loadScores();
		
		loadSprites();

		// query for sound option
		askSound();

		// release splash image
		splash = null;

		inMenu = true;
		exitRequested = false;
		
		// Each pass runs at most one menu, then the frame loop for as long as running stays true.
		// The menus, pollKey and hideNotify decide what the next pass does.
		do
		{
			if(inMenu)
			{
				// page images
				loadMenuImages();

				screenState = 0;

				runMenu();
			}

			else if(inPauseMenu)
			{
				// pause menu
				screenState = 0;
			
				runPauseMenu();
			}
		
			// main game loop
			while(running)
			{
				frameStart = System.currentTimeMillis();
			
				pollKey();

				// A key released before pollKey saw it was kept for exactly this one poll, and it
				// is dropped now.
				if(keyReleasedFlag)
				{
					pendingKey = 0;
					keyReleasedFlag = false;
				}

				// During the intro, only the 3-second timer or the fire key in pollKey moves
				// things on. The ball switch below is skipped, so a lost ball whose waitCounter
				// still reads 20 cannot call loseLife again.
				if(introPhase)
				{
					// wait some time for it then start
					if(frameStart - roundStartTime >= 3000)
					{
						introPhase = false;
					
						resetBall();
					}
				}

				// game over screen
				else if(finished)
					{
						frameCounter++;
					
						// Animation advances every second frame: 3 phases for sprites 19 to 21
						// when the score is the new top score, 4 phases for sprites 22 to 25 otherwise.
						if(frameCounter % 2 == 0)
						{
							// new top score, as paint draws it?
							if(score > 0 && rankFor(score) == 0)
							{
								animPhase++;
							
								if(animPhase == 3)
									animPhase = 0;
							}
											
							else
							{
								animPhase++;
							
								if(animPhase == 4)
									animPhase = 0;
							}
						}
		
						// After 40 frames the results screen gives way to endGame, which clears
						// running and ends this loop.
						tickCounter++;
					
						if(tickCounter >= 40)
						{
							tickCounter = 0;
						
							endGame();
						}
					}
					
					else
					{
						// falling objects
						updateObjects();
						
						// The field is read once, so the paddle and the ball see the same input
						// this frame even if keyReleased zeroes it in the meantime.
						int inputCode = this.inputCode;
						
						// paddle
						switch(paddleState)
						{
							// Input is read only when the paddle is idle or playing a hit
							// animation; while it blinks or bounces, movement keys are ignored.
							case 0:
							{
								movePaddle(inputCode);
								
								break;
							}
							
							// bounce animation
							case 1:
							{
								advanceBounce();
							
								break;
							}
							
							// blinking
							case 2:
							{
								stateTimer++;
								
								if(stateTimer >= 12)
								{
									paddleState = 0;
								}
								
								break;
							}
						
							// hit animation
							case 3:
							case 4:
							{
								stateTimer++;
							
								if(stateTimer >= 5)
								{
									paddleState = 0;
								}
							
								movePaddle(inputCode);

								break;
							}
						}
					
						// ball
						switch(ballState)
						{
							case 0:
							case 1:
							{
								moveBall();
							            
								// A ball that went off the bottom this frame is not tested against
								// the objects or the paddle.
								if(ballState != 2)
								{
									checkCatches();
									bounceBall();
								}
							
								break;
							}
						
							case 2:
							{
								waitCounter++;
								
								// The fire key cuts the 20-frame wait short.
								if(waitCounter == 20 || inputCode == 256)
								{
									loseLife();
								}
								
								break;
							}
						 }
					}
					
					// logicTime covers key polling and updates, and paintTime covers the forced
					// repaint.
					paintStart = System.currentTimeMillis();
					logicTime = paintStart - frameStart;
					
					this.repaint();
					
					this.serviceRepaints();
					
					paintEnd = System.currentTimeMillis();
					paintTime = paintEnd - paintStart;
					frameTime = paintEnd - frameStart;
					
					try
					{
						Thread.sleep(7);
					}
					catch(Exception e)
					{
					}
					
					// Pads the frame to frameDelay, measured from frameStart up to the end of the
					// repaint. A frame slower than 45 ms gets only the fixed 7 ms pause.
					if(frameTime < frameDelay)
					{
						try
						{
							Thread.sleep(frameDelay - frameTime);
						}
						catch(Exception e)
						{
						}
					}
			}
		}
		while(!exitRequested);
		
		releaseAudio();
		
		MainMidlet.exit();
	}
 

 /**
  * Decodes pendingKey into inputCode once per frame. Movement and fire keys are consumed, since
  * pendingKey is cleared at the end, but inputCode keeps its value until release. Keys 1, 3, 7, 9,
  * star and unknown codes return early and leave pendingKey as it was.
  */
 private final void pollKey()
 {
    keyHandled = true;

    switch(pendingKey)
    {
       // fire
       case (-5):
       case (Canvas.KEY_NUM5):
       {
          inputCode = 256;

          // Fire during the intro starts the ball at once instead of waiting for the timer.
          if(introPhase)
          {
             resetBall();

             introPhase = false;
          }

          break;
       }

       case (-3):
       case (Canvas.KEY_NUM4):
       {
          inputCode = 4;

          break;
       }

       case (-4):
       case (Canvas.KEY_NUM6):
       {
          inputCode = 32;

          break;
       }

       case (-2):
       case (Canvas.KEY_NUM8):
       {
          inputCode = 64;

          break;
       }

       case (-1):
       case (Canvas.KEY_NUM2):
       {
          inputCode = 2;

          break;
       }

       case (Canvas.KEY_NUM1):
       {
          return;
       }

       case (Canvas.KEY_NUM3):
       {
          return;
       }

       case (Canvas.KEY_NUM7):
       {
          return;
       }

       case (Canvas.KEY_NUM9):
       {
          return;
       }

       case (Canvas.KEY_STAR):
       {
          return;
       }

       // pause menu
       case (-7):
       // Pause keys stop the game loop and send run() to the pause menu.
       case (-6):
       case (Canvas.KEY_POUND):
       {
          inPauseMenu = true;
          running = false;

          return;
       }

       default:
       {
          return;
       }
    }

    pendingKey = 0;
 }

 public final void showNotify()
 {
 }

 public final void hideNotify()
 {
    // Losing visibility in mid-game opens the pause menu instead of running on in the
    // background.
    if(running)
    {
       running = false;
       inPauseMenu = true;
    }
 }

 /**
  * Clears the sign bit, so the result lies between 0 and 2147483647 and every % taken on it is
  * non-negative.
  */
 private static int nextRandom()
 {
    return random.nextInt() & 0x7fffffff;
 }

 /**
  * On the last life, ends the game with the top-score or the ordinary game-over sound; otherwise
  * restarts the 3-second intro for the next ball. The results text is fixed here, from the score
  * at that moment.
  */
 private void loseLife()
 {
    lives--;

    // game over?
    if(lives == 0)
    {
       if(rankFor(score) != 0)
       {
    	   if(soundOn) {
    		   playSound(2);
    	   }
       }
       else if(soundOn) {
    	   playSound(3);
       }
       // the game is over
       finished = true;
       scoreText = String.valueOf(score);
    }

    // life lost
    else
    {
       roundStartTime = System.currentTimeMillis();
       introPhase = true;
    }
 }

 /**
  * Runs on the UI thread and routes each key to whatever the game thread waits on, in priority
  * order: sound question, text screen, menus, name entry, score table, then gameplay.
  */
 protected final void keyPressed(int keyCode)
 {
    if(askingSound)
    {
       if(keyCode != 0)
          switch(keyCode)
          {
             case (-7):
             case (-4):
             case (Canvas.KEY_NUM6):
             {
                soundOn = false;

                askingSound = false;
                // Zeroing the code keeps the answering key out of the checks below. The menu flags
                // are not set yet, so it would otherwise land in pendingKey.
                keyCode = 0;

                break;
             }

             case (-6):
             case (-5):
             case (-3):
             case (Canvas.KEY_NUM4):
             {
                soundOn = true;

                askingSound = false;
                keyCode = 0;

                break;
             }
          }
    }

    // text screen for game info
    if(showingText)
    {
       TextUi.handleKey(keyCode);
    }

    // navigate main menu and pause menu; the high score table opened from the menu takes its own keys
    else if(!inScoreTable && (inMenu || inPauseMenu))
    	TextUi.setMenuKey(keyCode);

    // name entry
    else if(inNameEntry)
       TextUi.setInputKey(keyCode);

    // high score table
       else if(inScoreTable)
       TextUi.setScoreTableKey(keyCode);

    // game keys
    else
    {
       // Only the latest press is kept; a second press before the next poll replaces the first.
       pendingKey = keyCode;
       keyHandled = false;
    }
 }

 /**
  * Mirrors keyPressed's routing, except that the sound question has no release handling.
  */
 protected final void keyReleased(int keyCode)
 {
    // menu
    if(!inScoreTable && (inMenu || inPauseMenu))
    {
    	TextUi.queueMenuKey();
    }

    // name entry
    else if(inNameEntry)
    {
       TextUi.queueInputKey();
    }

    // high score table
    else if(inScoreTable)
    {
    	TextUi.queueScoreTableKey();
    }

    // game keys
    else
    {
       // If the poll has already seen the key, it is cleared now; if the release came before the
       // poll, clearing waits until after the next poll.
       if(keyHandled)
       {
          pendingKey = 0;
       }

       else
       {
          keyReleasedFlag = true;
       }

       // Zeroing the input here is what ends held-key paddle movement.
       inputCode = 0;
    }
 }

 /**
  * Returns the slot a score would take in the descending table: the first entry it equals or
  * beats, so a tie ranks above the older score. With 50, 40, 30, 20, 10, a score of 35 gives 2, 50
  * gives 0 and 5 gives -1. Zero or negative scores always give -1.
  */
 private int rankFor(int score)
 {
    if(score > 0)
    {
       for(int i = 0; i < 5; i++)
       {
          if(score >= scoreValues[i])
          {
             return i;
          }
       }
    }

    return -1;
 }

 /**
  * rankFor(score) must not be -1 here. endGame calls this only for a ranking score, and the table
  * has not changed since it took the rank, so both lookups agree.
  */
 private void saveScore(String name, int score)
 {
    // find the appropriate record slot
    insertScore(score, rankFor(score), name);

    // update contents
    storeScores();
 }

 /**
  * Shifts the entries from rank to 3 down one place, dropping the old fifth, then writes the new
  * entry. For rank 2: slot 4 takes slot 3, slot 3 takes slot 2, and slot 2 gets the new score.
  * Rank 4 only overwrites the last slot; rank must be 0 to 4.
  */
 private void insertScore(int score, int rank, String username)
 {
    // move
    if(rank != 4)
    {
       for(int index = 3; index >= rank; index--)
       {
          scoreValues[index + 1] = scoreValues[index];
          scoreNames[index + 1] = scoreNames[index];
        }
    }

    // save
    scoreValues[rank] = score;
    scoreNames[rank] = username;
 }

 /**
  * Reads five records with ids 1 to 5, each a UTF name followed by an int. Any failure, such as a
  * missing store, resets all five slots to "----" and 0, even those already read.
  */
 private void loadScores()
 {
    try
    {
       RecordStore store = RecordStore.openRecordStore("dbscore", false);

       // read elements
       for(int i = 0; i < 5; i++)
       {
          byte[] data = store.getRecord(i + 1);

          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bais);

          // save the data
          scoreNames[i] = dis.readUTF();
          scoreValues[i] = dis.readInt();

          dis.close();
          bais.close();
       }

       store.closeRecordStore();
    }

    catch(Exception e)
    {
       for(int i = 0; i < 5; i++)
       {
          scoreNames[i] = "----";
          scoreValues[i] = 0;
       }
    }
 }

 /**
  * Rewrites the whole table. Deleting the store first means the fresh store numbers its records
  * from 1, so the five records get ids 1 to 5 in table order, as loadScores expects. Failures are
  * ignored, and the table in memory stays as it is.
  */
 public final void storeScores()
 {
    try
    {
       try
       {
          // This fails without effect on the first save, when no store exists yet.
          RecordStore.deleteRecordStore("dbscore");
       }

       catch(Exception e)
       {
       }

       RecordStore store = RecordStore.openRecordStore("dbscore", true);

       // add elements
       for(int i = 0; i < 5; i++)
       {
          // number
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);

          dos.writeUTF(scoreNames[i]);
          dos.writeInt(scoreValues[i]);

          byte data[] = baos.toByteArray();

          store.addRecord(data, 0, data.length);

          dos.close();
          baos.close();
       }

       store.closeRecordStore();
    }

    catch(Exception e)
    {
    }
 }

 /**
  * ts.bin holds 7 bytes per sprite: origin x and y read as unsigned, then width, height, x offset,
  * y offset and sheet index as signed bytes. Numbering starts at 1, so 70 bytes give ten sprites,
  * 1 to 10, in arrays of 11.
  */
 private void loadSprites()
 {
    // sprite properties
    byte prop[] = TextUi.readResource("/ts.bin", 0, -1);

    int count = prop.length / 7;
    count++;

    // sprite data
    spriteOriginX = new short[count];
    spriteOriginY = new short[count];
    spriteWidth = new byte[count];
    spriteHeight = new byte[count];
    spriteOffsetX = new byte[count];
    spriteOffsetY = new byte[count];
    spriteSheetIndex = new byte[count];

    // read data
    for(int index = 1, offset = 0; index < count; index++)
    {
       spriteOriginX[index] = (short)TextUi.unsigned(prop[offset++]);
       spriteOriginY[index] = (short)TextUi.unsigned(prop[offset++]);
       spriteWidth[index] = prop[offset++];
       spriteHeight[index] = prop[offset++];
       spriteOffsetX[index] = prop[offset++];
       spriteOffsetY[index] = prop[offset++];
       spriteSheetIndex[index] = prop[offset++];
    }

    // paddle bounce offsets
    bounceOffsets = new int[5];

    // The offsets rise to half the paddle height and fall back; for a 12-pixel paddle they are 0,
    // 4, 6, 4, 2.
    bounceOffsets[0] = 0;
    bounceOffsets[1] = spriteHeight[1] / 3;
    bounceOffsets[2] = spriteHeight[1] / 2;
    bounceOffsets[3] = spriteHeight[1] / 3;
    bounceOffsets[4] = spriteHeight[1] / 6;
 }

 /**
  * true loads only menu sheet 8. false loads gameplay sheets 0 to 7, with one loading-bar tick
  * each. Both paths share the array, which is created only once.
  */
 private void loadSpriteSheets(boolean imagesOnly)
 {
    // first time
    if(spriteSheets == null)
    {
       spriteSheets = new Image[9];
    }

    int firstIndex = (imagesOnly ? 8 : 0);
    int lastIndex = (imagesOnly ? 9 : 8);

    for(int index = firstIndex; index < lastIndex; index++)
    {
       spriteSheets[index] = TextUi.loadImage("/s" + index + ".png");

       TextUi.advanceProgress(1);
    }
 }

 /**
  * (x, y) is the sprite's anchor, and the drawn rectangle starts at the anchor plus the sprite's
  * offsets. frame is taken modulo 256 by the byte cast. The clip is set to the rectangle, and the
  * whole sheet is drawn shifted so that only the sprite's pixels fall inside it.
  */
 public final void drawSprite(Graphics g, int x, int y, int frame)
 {
    // find the sprite
    int index = TextUi.unsigned((byte)frame);

    // don't draw sprite 0
    if(index == 0)
    {
       return;
    }

    // Sprites lying wholly off the 176x208 screen return before the clip is touched.
    int spriteW = spriteWidth[index] & 0xff;

    // skip if placed outside the screen
    if(x + spriteOffsetX[index] >= 176 || y + spriteOffsetY[index] >= 208 ||
          x + spriteOffsetX[index] + spriteW < 0 || y + spriteOffsetY[index] + spriteHeight[index] < 0)
    {
       return;
    }

    // shift position by offset
    g.setClip(x + spriteOffsetX[index], y + spriteOffsetY[index], spriteW,
       spriteHeight[index]);

    // Example: origin (40, 0), offsets (-8, -16), anchor (100, 208). The clip is (92, 192) and the
    // sheet is drawn at (52, 192), so sheet pixel (40, 0) lands on the clip corner.
    g.drawImage(spriteSheets[spriteSheetIndex[index]],
       x - spriteOriginX[index] + spriteOffsetX[index],
       y - spriteOriginY[index] + spriteOffsetY[index], Graphics.TOP | Graphics.LEFT);

    // restore full clip
    g.setClip(0, 0, 176, 208);
 }

 /**
  * Resets the frame counter along with the state, so the next phase's animation starts at 0.
  */
 private void setObjectState(int index, int state)
 {
    // reset frame counter
    objects[index][3] = 0;

    // 0=fall, 1=wait, 2=landed, 3=caught
    objects[index][0] = state;
 }

 /**
  * Turns a slot into a falling object at the top of the screen. type must be 0 to 8, so that
  * sprite 27 plus type and its bonusTypes entry exist.
  */
 private void spawnObject(int index, int type, int rnd)
 {
    // object type
    objects[index][4] = type;

    objects[index][0] = 0;

    // x, y
    objects[index][2] = 0;
    // Keeps x half a sprite-33 width from each edge: with width 16, rnd % 160 + 8 gives 8 to 167.
    objects[index][1] = rnd % (176 - spriteWidth[33]) + (spriteWidth[33] >> 1);
 }

 /**
  * Falling objects drop 1 to 3 pixels per frame. Landed objects wait 7 frames and caught ones 5
  * before returning to waiting, where updateObjects may spawn them again.
  */
 private void updateObject(int index, int increment)
 {
    switch(objects[index][0])
    {
       // fall
       case 0:
       {
          objects[index][2] += increment + 1;

          // not falling any more?
          if(objects[index][2] >= 208 - (spriteHeight[33] >> 1))
          {
             // An object lands once its y reaches 208 minus half the height of sprite 33. From
             // then on it cannot be caught, because checkCatches looks at falling objects only.
             objects[index][0] = 2;

             // landing frame count
             objects[index][3] = 0;
          }

          break;
       }

       // landed
       case 2:
       {
          objects[index][3]++;

          if(objects[index][3] == 7)
          {
             objects[index][3] = 0;

             objects[index][0] = 1;
          }

          break;
       }

       // caught
       case 3:
       {
          objects[index][3]++;

          if(objects[index][3] == 5)
          {
             objects[index][3] = 0;

             objects[index][0] = 1;
          }

          break;
       }
    }
 }

 /**
  * Blocks until TextUi.waitKey returns; inScoreTable routes keys to the table meanwhile. highlight
  * is the row to mark, or -1 for none.
  */
 private void showHighScores(int highlight)
 {
    // high score table
    inScoreTable = true;
    screenState = 9;

    int top;
    int y;
    int x;
    int h;

    // count height
    top = 11 + TextUi.charHeight[1] + 4;
    h = (TextUi.charHeight[1] + TextUi.lineGap) * 5 - TextUi.lineGap;

    // Centres the five rows between top and 197. With 12-pixel text and a 2-pixel gap, top is 27,
    // h is 14 * 5 - 2 = 68, and y is 27 + (102 >> 1) = 78.
    y = top + ((197 - top - h) >> 1);
    x = 11;

    TextUi.startScoreTable(x, y, 154, h, TextUi.lineGap, scoreNames.length, highlight, pageImage);

    // wait until back
    TextUi.waitKey();

    TextUi.stopScoreTable();

    inScoreTable = false;
    screenState = 0;
 }

 /**
  * The indexes used here are 0 for the menu, 1 for a new ball, 2 for game over, and 3 for game
  * over with a top score.
  */
 public final static void playSound(int soundIndex)
 {
	 // Indexes at forcedSound and above are ignored here. Only the forced path plays index
	 // forcedSound.
	 if ( soundIndex >= forcedSound )
	 {
		 return;
	 }
	 
	 playSoundOrStop( soundIndex, false );
 }
 
 /**
  * Does nothing while sound is off. Otherwise it creates the sound manager on first use, then
  * plays the index, or forcedSound when force is true.
  */
 private final static void playSoundOrStop( int soundIndex, boolean force )
 {
	 if(soundOn)
	 {
		 if ( SoundManager.player == null )
		 {
			 SoundManager.init( MainMidlet.midlet );
		 }
		 
		 if ( force )
		 {
			 soundIndex = forcedSound;
		 }
		 
		 SoundManager.play( soundIndex );
	 }
 }
 
 public static void stopSound()
 {
	 SoundManager.stop();
 }
 
 /**
  * Called once, at the end of run(), before the MIDlet exits.
  */
 private final static void releaseAudio()
 {
	 SoundManager.release();
 }
}
