import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in MicroEmulator without a display and drives its canvas as a player would. */
final class Game
{
 static GameCanvas canvas;

 static GameCanvas start()
 {
    if(canvas != null)
    {
       return canvas;
    }
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
    waitFor(() -> MainMidlet.midlet != null && MainMidlet.midlet.canvas != null);
    canvas = MainMidlet.midlet.canvas;
    return canvas;
 }

 /**
  * Starts the MIDlet and leaves it at the sound question, where the game thread only sleeps, so a
  * test can call the game's rules without a race.
  */
 static GameCanvas idle()
 {
    start();
    waitFor(() -> canvas.askingSound);
    return canvas;
 }

 /** Starts the MIDlet and answers the sound question, which brings the main menu. */
 static GameCanvas toMenu(boolean sound)
 {
    idle();
    press(sound ? -6 : -7);
    waitFor(() -> TextUi.menuTree == canvas.menuLayout);
    return canvas;
 }

 static void waitFor(BooleanSupplier condition)
 {
    long end = System.currentTimeMillis() + 30000;
    while(!condition.getAsBoolean())
    {
       assertTrue("timed out", System.currentTimeMillis() < end);
       pause(5);
    }
 }

 /** Random numbers that are always 0: no item falls, and the ball drops at the centre. */
 static Random zeroRandom()
 {
    return new Random()
    {
       public int nextInt()
       {
          return 0;
       }
    };
 }

 /** Plays a new game from the menu: one hit on the paddle, then the paddle held away from the ball. */
 static void playToGameOver()
 {
    GameCanvas.random = zeroRandom();
    choose("New game");
    waitFor(() -> (int) get("score") > 0);
    canvas.keyPressed(52);
    waitFor(() -> (boolean) get("finished"));
    canvas.keyReleased(52);
 }

 static void pause(long ms)
 {
    try
    {
       Thread.sleep(ms);
    }
    catch(InterruptedException e)
    {
       throw new RuntimeException(e);
    }
 }

 static void press(int key)
 {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
 }

 /** Picks the row of the current menu that shows the label, as 8 and 5 would. */
 static void choose(String label)
 {
    waitFor(() -> TextUi.animState == 0);
    for(int rows = 0; !label.equals(TextUi.menuLabels[selectedLabel()]); rows++)
    {
       assertTrue("no row " + label, rows < 10);
       press(56);
       waitFor(() -> TextUi.animState == 0 && TextUi.lastKey == 0);
    }
    press(53);
 }

 /** Opens a text screen from the menu and waits until its loop takes keys. */
 static void openText(String label)
 {
    choose(label);
    waitFor(() -> canvas.showingText && TextUi.pageInfo != null && TextUi.lastLine == TextUi.pageInfo[0][1]);
    pause(50);
 }

 private static int selectedLabel()
 {
    byte child = TextUi.menuTree[TextUi.currentNode][TextUi.selectedChild + 4];
    byte node[] = TextUi.menuTree[child];
    return node[0] == 2 ? node[node[2] + 4] : node[1];
 }

 static Object get(String name)
 {
    try
    {
       return field(name).get(canvas);
    }
    catch(ReflectiveOperationException e)
    {
       throw new RuntimeException(e);
    }
 }

 static void set(String name, Object value)
 {
    try
    {
       field(name).set(canvas, value);
    }
    catch(ReflectiveOperationException e)
    {
       throw new RuntimeException(e);
    }
 }

 static Object call(Class<?> type, String name, Object... args)
 {
    for(Method method : type.getDeclaredMethods())
    {
       if(method.getName().equals(name) && method.getParameterCount() == args.length)
       {
          try
          {
             method.setAccessible(true);
             return method.invoke(type == GameCanvas.class ? canvas : null, args);
          }
          catch(ReflectiveOperationException e)
          {
             throw new RuntimeException(e);
          }
       }
    }
    throw new IllegalArgumentException(name);
 }

 private static Field field(String name) throws NoSuchFieldException
 {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
 }
}
