/*
 * Checks a round's rules by calling GameCanvas's private methods through reflection, on a game
 * that startGame set up once while the game thread waits at the sound question. Each test first
 * gets a fresh ball, score 0 and 3 lives, but the tests share the canvas and its objects array, so
 * fields such as bgIndex or bonusIndex are not reset between them.
 */
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of a round, called on a game that startGame set up while the game thread waits. */
public class GameRulesTest
{
 @BeforeClass
 public static void startIdle()
 {
    Game.idle();
    Game.call(GameCanvas.class, "startGame");
 }

 @Before
 public void newBall()
 {
    Game.call(GameCanvas.class, "resetBall");
    Game.set("score", 0);
    Game.set("lives", 3);
 }

 private static void ballOnPaddle()
 {
    // Positions are fixed point with 13 fraction bits, so this puts the ball at x 88, y 196,
    // falling straight down with velY 10 in the same scale.
    Game.set("ballX", 88 << 13);
    Game.set("ballY", 196 << 13);
    Game.set("velX", 0L);
    Game.set("velY", 10L << 13);
    Game.set("paddleState", 0);
 }

 @Test
 public void hitsScoreTheMultiplierAndThreeTimesItDuringTheBounce()
 {
    ballOnPaddle();
    Game.call(GameCanvas.class, "bounceBall");
    assertEquals(1, Game.get("score"));
    // right of the paddle's centre: the hit animation, and the next background
    assertEquals(4, Game.get("paddleState"));
    assertEquals(1, Game.get("bgIndex"));
    long plainVelY = (long) Game.get("velY");

    // With bonusIndex 2 a plain hit adds 3, so the score goes from 1 to 4.
    Game.set("bonusIndex", 2);
    ballOnPaddle();
    Game.call(GameCanvas.class, "bounceBall");
    assertEquals(1 + 3, Game.get("score"));

    Game.set("bonusIndex", 3);
    ballOnPaddle();
    // With bonusIndex 3 and paddleState 1 the hit adds 3 times 4, so 4 becomes 16, and velY ends
    // lower than after the plain hit.
    Game.set("paddleState", 1);
    Game.call(GameCanvas.class, "bounceBall");
    assertEquals(4 + 3 * 4, Game.get("score"));
    assertTrue((long) Game.get("velY") < plainVelY);

    // beside the paddle nothing happens
    ballOnPaddle();
    // At x 150 the ball misses the paddle, so the score stays 16.
    Game.set("ballX", 150 << 13);
    Game.call(GameCanvas.class, "bounceBall");
    assertEquals(16, Game.get("score"));
 }

 @Test
 public void caughtItemsTakeEffectAndMissedOnesLandAndVanish()
 {
    int objects[][] = (int[][]) Game.get("objects");
    // Each row is checked on its own ball, since newBall resets score and lives: types 4, 5 and 6
    // add 10, 15 and 25 points, type 7 adds a life, and type 0 sets paddleState 2.
    int expected[][] =
    {
       // type, lives, score, paddleState, bonusIndex
       { 0, 3, 0, 2, 9 }, { 1, 3, 0, 0, 1 }, { 3, 3, 0, 0, 3 }, { 4, 3, 10, 0, 9 },
       { 5, 3, 15, 0, 9 }, { 6, 3, 25, 0, 9 }, { 7, 4, 0, 0, 9 }
    };
    for(int row[] : expected)
    {
       newBall();
       // A row is state, x, y, an unused 0 here, then type; x 86, y 200 puts the item on the
       // paddle, and a catch leaves state 3.
       objects[0] = new int[] { 0, 86, 200, 0, row[0] };
       Game.call(GameCanvas.class, "checkCatches");
       assertEquals(3, objects[0][0]);
       assertArrayEquals("type " + row[0], row, new int[] { row[0], (int) Game.get("lives"), (int) Game.get("score"), (int) Game.get("paddleState"), (int) Game.get("bonusIndex") });
    }

    // S halves the ball's speed
    Game.set("velX", 4L << 13);
    objects[0] = new int[] { 0, 86, 200, 0, 8 };
    Game.call(GameCanvas.class, "checkCatches");
    assertEquals(2L << 13, Game.get("velX"));

    // At x 150 the item is not caught, so it keeps falling; updateObject with 2 lands it in state
    // 2, and seven plain frames take it to state 1 with no points.
    objects[1] = new int[] { 0, 150, 199, 0, 4 };
    Game.call(GameCanvas.class, "checkCatches");
    Game.call(GameCanvas.class, "updateObject", 1, 2);
    assertEquals(2, objects[1][0]);
    for(int frame = 0; frame < 7; frame++)
    {
       Game.call(GameCanvas.class, "updateObject", 1, 0);
    }
    assertEquals(1, objects[1][0]);
    assertEquals(0, Game.get("score"));
 }

 @Test
 public void noLifeItemFallsWhileThereAreFiveLives()
 {
    assertEquals(7, spawnedType(3));
    assertEquals(8, spawnedType(5));
 }

 /** Lets updateObjects spawn an item in slot 0 from random numbers that ask for L, then S. */
 private static int spawnedType(int lives)
 {
    int objects[][] = (int[][]) Game.get("objects");
    // Slot 0 is the only slot in state 1, and the test expects the new item there in state 0.
    for(int index = 0; index < 4; index++)
    {
       objects[index] = new int[] { index == 0 ? 1 : 3, 0, 0, 0, 0 };
    }
    Game.set("lives", lives);
    // nextInt returns these in order; a draw past the seventh would throw, so updateObjects must
    // use no more than seven.
    int numbers[] = { 191, 7, 8, 40, 0, 0, 0 };
    GameCanvas.random = new Random()
    {
       int next;

       public int nextInt()
       {
          return numbers[next++];
       }
    };
    Game.call(GameCanvas.class, "updateObjects");
    assertEquals(0, objects[0][0]);
    return objects[0][4];
 }

 @Test
 public void aLostBallCostsALifeAndTheLastOneEndsTheGame()
 {
    // At y 205 moveBall marks the ball lost with ballState 2.
    Game.set("ballY", 205 << 13);
    Game.call(GameCanvas.class, "moveBall");
    assertEquals(2, Game.get("ballState"));

    // From 2 lives, loseLife leaves 1 and restarts with the intro; from 1 it ends the game and
    // turns the score 7 into scoreText.
    Game.set("lives", 2);
    Game.call(GameCanvas.class, "loseLife");
    assertEquals(1, Game.get("lives"));
    assertTrue((boolean) Game.get("introPhase"));
    assertFalse((boolean) Game.get("finished"));

    Game.set("score", 7);
    Game.call(GameCanvas.class, "loseLife");
    assertEquals(0, Game.get("lives"));
    assertTrue((boolean) Game.get("finished"));
    assertEquals("7", Game.get("scoreText"));
    // finished is cleared so the shared canvas does not carry a game over into other tests.
    Game.set("finished", false);
 }
}
