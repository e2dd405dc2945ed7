import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    // the running MIDlet
 static MainMidlet                midlet;

    // the game, created on the first start
 GameCanvas                       canvas;

 public MainMidlet()
 {
    midlet = this;
 }

 protected void startApp()
 {
    // startApp runs again after a pause, and the game goes on where it was.
    if(canvas == null)
    {
       canvas = new GameCanvas();

       canvas.start();
    }
 }

 protected void pauseApp()
 {
 }

 protected void destroyApp(boolean unconditional)
 {
 }

 static void exit()
 {
    midlet.notifyDestroyed();
 }
}
