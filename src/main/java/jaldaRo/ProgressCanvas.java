/*
 * Shows a message and an animated bar while a request runs on another thread. showNotify starts an
 * animation thread and hideNotify stops it through the stopped flag, so the bar moves only while
 * the canvas is visible. The Exit command leaves the game.
 */
package jaldaRo;

import app.ui.AppUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ProgressCanvas extends Canvas implements CommandListener, Runnable
{
   private boolean stopped;
   /**
    * Size is read once at construction, so later screen size changes are not picked up.
    */
   private int width = getWidth();//屏幕宽度
   private int height = getHeight();//屏幕高度
   /**
    * Width in pixels of the filled part; run adds 3 each frame and resets it to 0 once it passes
    * width/2 - 4.
    */
   private int barOffset = 0;//进度条宽度
   private int barHeight = 16;//进度条高度
   private String text = "";//进度条说明文字
   private int barColor = 0xAA6699;//进度条颜色

   public ProgressCanvas(String text)
   {
      this.text = text;
      try
      {
         addExitCommand();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private void addExitCommand() throws Exception
   {
      this.setCommandListener(this);
      this.addCommand(new Command("退出", Command.EXIT, 1));
   }

   public void commandAction(Command c, Displayable s)
   {
      if (c.getCommandType() == Command.EXIT)
      {
         AppUtil.world.exitGame();
      }
   }

   public void paint(Graphics g)
   {
      Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setColor(0xffffff);
      g.fillRect(0, 0, width, height);
      g.setColor(0x000000);
      // Centres the text, or starts it at x 0 when it is wider than the screen.
      int x = (f.stringWidth(text) > width) ? 0 : (width - f.stringWidth(text)) / 2;
      g.drawString(text, x, height / 4, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x6699FF);
      g.drawRect(width / 4, height / 2, width / 2, barHeight);
      g.setColor(barColor);
      // The fill starts 2 pixels inside the frame, and the white rectangle after it clears the
      // rest, so the bar looks empty again when barOffset returns to 0.
      g.fillRect(width / 4 + 2, height / 2 + 2, barOffset, barHeight - 3);
      g.setColor(0xFFFFFF);
      g.fillRect(width / 4 + 2 + barOffset, height / 2 + 2, width / 2 - barOffset - 3, barHeight - 3);
   }

   public void showNotify()
   {
      stopped = false;
      new Thread(this).start();
   }

   public void hideNotify()
   {
      stopped = true;
   }

   public void show()
   {
      AppUtil.world.display.setCurrent(this);
   }

   public void run()
   {
      while (!stopped)
      {
         // Example with width 240: the limit is 116, so 114 becomes 117, and because 117 is over
         // 116 the next step resets it to 0.
         barOffset = (barOffset > width / 2 - 4) ? 0 : (barOffset + 3);
         try
         {
            // About 150 ms per frame; an interrupt is ignored and the loop goes on until stopped
            // is set.
            Thread.sleep(150);
         }
         catch (InterruptedException e)
         {
         }
         repaint();
      }
   }
}
