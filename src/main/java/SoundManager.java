import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI: 0 menu, 1 round start, 2 and 3 game over, 4 the forced
 * sound of GameCanvas.playSoundOrStop. The sounds are the resources /snd0.wav to /snd4.wav.
 */
public final class SoundManager
{
    // one player a sound, null until init
 static Player                    player[];

    // the sound last started, -1 when none plays
 static int                       current   = -1;

 public static void init(MainMidlet midlet)
 {
    player = new Player[5];

    for(int index = 0; index < player.length; index++)
    {
       try
       {
          player[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/snd" + index + ".wav"), "audio/x-wav");
          player[index].realize();
          player[index].prefetch();
       }
       // A phone or emulator without an audio device plays no sound, and the game goes on.
       catch(Exception e)
       {
       }
    }
 }

 public static void play(int index)
 {
    stop();

    current = index;

    try
    {
       player[index].setMediaTime(0);
       player[index].start();
    }
    catch(Exception e)
    {
    }
 }

 public static void stop()
 {
    if(current >= 0)
    {
       try
       {
          player[current].stop();
       }
       catch(Exception e)
       {
       }

       current = -1;
    }
 }

 public static void release()
 {
    stop();

    if(player != null)
    {
       for(int index = 0; index < player.length; index++)
       {
          if(player[index] != null)
          {
             player[index].close();
          }
       }

       player = null;
    }
 }
}
