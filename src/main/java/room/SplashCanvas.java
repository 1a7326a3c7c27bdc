/*
 * Shows a centred logo on a white screen, then switches the display to nextScreen. startAnimation
 * launches a thread running run, which repaints about every 80 ms until stopped is set. paint sets
 * stopped once more than 1000 ms have passed since the first painted frame, and any key or pointer
 * press sets it at once. The thread then makes nextScreen current and clears animThread.
 */
package room;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A splash screen showing a logo for about a second, or until a key or
 * pointer press, before switching to the next screen.
 */
public class SplashCanvas extends Canvas implements Runnable {
	// 主lcdui类
	private Display display;

	// 消息处理窗口
	private Displayable nextScreen;

	// 图片(相对资源索引)
	private Image logoImage;

	private Image sloganImage;

	private Image borderImage;

	// 窗口宽度
	private int width;

	// 窗口高度
	private int height;

	// 帧索引
	private int frameCount;

	// 线程
	private volatile Thread animThread;

	// 动画进度
	private int state;

	private boolean stopped;

	private long startTime = 0;

	public SplashCanvas(Display display, Displayable nextScreen) {
		this.display = display;
		this.nextScreen = nextScreen;
		this.width = this.getWidth();
		this.height = this.getHeight();
		// An IOException is swallowed, which leaves later images null, while paint reads the logo
		// and slogan images.
		try {
			// 加载图片
			logoImage = Image.createImage("/monternet.png");
			sloganImage = Image.createImage("/slogan.png");
			borderImage = Image.createImage("/bbox50.png");
		} catch (IOException e) {
		}

		frameCount = 0;
		state = 1;
		stopped = false;
		startTime = 0;
	}

	// implement from Runnable
	public void run() {
		try {
			final int frameDelay = 80;
			while (!stopped) {
				long frameStart = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				this.serviceRepaints();
				// The paint time is subtracted so each loop takes about 80 ms: a 30 ms frame waits
				// 50 ms, and a frame of 80 ms or more goes straight to the next one.
				long frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < frameDelay) {
					synchronized (this) {
						this.wait(frameDelay - frameTime);
					}
				}
			}
		} catch (InterruptedException ie) {
		}

		display.setCurrent(nextScreen);
		this.animThread = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public void keyPressed(int keyCode) {
		stopped = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	public void pointerPressed(int x, int y) {
		stopped = true;
	}

	public void paint(Graphics g) {
		switch (state) {
		case 1:
		case 2:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			g.drawImage(logoImage, (width - logoImage.getWidth()) / 2,
					(height - logoImage.getHeight() - sloganImage.getHeight())
							/ 2, Graphics.TOP | Graphics.LEFT);
			// The one-second timer starts at the first painted frame, not at construction or at
			// startAnimation.
			if (0 == startTime) {
				startTime = System.currentTimeMillis();
			}
			if (startTime != 0
					&& (System.currentTimeMillis() - startTime) > 1000) {
				stopped = true;
			}
			break;
		}
	}

	public void startAnimation() {
		animThread = new Thread(this);
		animThread.start();
	}

}
