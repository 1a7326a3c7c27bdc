/*
 * Runs the play screen of a networked or local two-player board game on a MIDP Canvas. It draws
 * the side panels, board, chat button, vote stack and a waiting banner, and routes pointer and key
 * input to the board, the panels and the chat button. Menu commands are checked against shared
 * flags such as waitingForReply, paused and canUndo before opening confirmation dialogs.
 * handleAction switches on the same tag codes to send requests or replies through GameController.
 * start must run first: it stores the session that nearly every method reads and creates
 * netHandler, and openChat (called from onShown) creates the chatView that onMessage and the
 * settings form use.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.ui.AppUtil;
import app.ui.GameData;
import app.ui.SaveStore;
import chat.ChatView;
import room.PlayerRecord;
import room.RoomController;

public class ChessCanvas extends Canvas implements CommandListener
{
   /**
    * Fill colour for the whole canvas and the backdrop behind the chat-icon and avatar crops, so
    * transparent pixels blend with the screen.
    */
   private int bgcolor = 0xe0e0f0;
   public javax.microedition.lcdui.Display display;
   /**
    * Created empty so the Board below can hold the array reference; the constructor fills index 0
    * (panel at y 120) and index 1 (panel at y 10) afterwards.
    */
   public PlayerPanel[] sides = new PlayerPanel[2];     //two sides of players
   /**
    * Built during field initialisation with x = canvas width minus 202 and y = 9; at this point
    * both entries of sides are still null.
    */
   public Board board = new Board(this, getWidth() - 200 - 2, 9, sides);
   /**
    * Created on the first start call and reused by later ones.
    */
   public GameController netHandler;
	
   /**
    * Three 24x20 crops of chat.png: drawChatButton uses 0 for enabled, 1 for disabled and 2 for
    * pressed.
    */
   private Image[] chatIcons = new Image[3];
   private Image[] sideImages = new Image[2];
   private Image[] sideSelectedImages = new Image[2];
   /**
    * Indexed [colour][piece]: colour 0 is cut from redside.png and colour 1 from blueside.png,
    * each into seven 21x21 frames.
    */
   private Image[][] pieceImages = new Image[2][7];  //piece image
   private Image breakImage = null;
   /**
    * Drawn by drawVoteStack as top cap (0), repeated middle segment (1) and bottom cap (2).
    */
   private Image[] voteImages = new Image[3];
   private Image waitImage = null;
	
   public RoomController room;
   public GameData session;
   private MIDlet midlet;             
   
   /**
    * Screen that was current when start ran; isCurrent compares the display against it.
    */
   public Displayable previousDisplay = null;  // previous display 

   private Command cancelCommand = new Command("取消", Command.OK, 1);
   private Command okCommand = new Command("确定", Command.OK, 2);

   /**
    * Button captions handed to every confirmation dialog created from commandAction.
    */
   private final static String[] labels = {"取消", "确定"};
   public boolean pendingMove = false;
   public boolean gameOver = false;
   /**
    * Order matters: the settings form reads checkbox 0 as sound on and checkbox 1 as chat
    * disabled.
    */
   private String[] settingNames = {"声音提示开","禁用聊天室"};
   private Form settingsForm;
   private ChoiceGroup settingsGroup;
   
   /**
    * canUndo, canDraw and canRestart are set back to true by resetGame; commandAction refuses the
    * matching request while its flag is false.
    */
   public boolean canUndo = true;
   public boolean canDraw = true;
   public boolean canSurrender = true;
   public boolean canRestart = true;
   
   private String waitText = "等待对方应答!";
   /**
    * Set when a request is sent and cleared by onMessage type 1 or resetGame; while true, Start,
    * Undo, Surrender, Draw and Swap do nothing, and paint shows the waiting banner.
    */
   public boolean waitingForReply;
   private ChatView chatView;
	
   /**
    * Passed to the chat view with the session in openChat.
    */
   public int chatId;
   /**
    * chatOpen marks that chat refresh has been started, so re-enabling chat reopens the dialog
    * instead of starting refresh again.
    */
   private boolean chatOpen;
   /**
    * When true, drawChatButton shows the pressed icon; requestChat and disabling chat clear it.
    */
   private boolean chatPressed;
   /**
    * Set when the chat button opens chat and cleared by menu event 1; while set, menu event 2
    * leaves chatPressed alone, and new dialogs receive the value.
    */
   private boolean chatMessagePending;
   /**
    * Screen restored by handleMenuEvent(1), then cleared.
    */
   public Displayable savedDisplay;
   /**
    * Set by resetGame; while true, chat-button repaints are skipped and onMessage shows nothing.
    */
   public boolean localTurn;
   /**
    * Guards the tag-100 dialog so only one can be created until resetGame clears the flag.
    */
   private boolean requestPending = false;
   /**
    * Set once surrender is confirmed; afterwards the Back command is ignored in network games.
    */
   public boolean paused = false;
   /** Set by GameController when a move arrives; cleared when a game starts. */
   public boolean moveReceived = false;
   
   /**
    * allCommands is the network-game menu; menuCommands is the Back, Settings and Help subset
    * installed for local games.
    */
   private Command
   cancelMenuCommand = new Command("返回", Command.OK, 2),
   settingsCommand = new Command("设置", Command.OK, 2),
   helpCommand = new Command("帮助", Command.OK, 2),
   startCommand = new Command("开始", Command.OK, 2),
   resignCommand = new Command("悔棋", Command.OK, 2),
   surrenderCommand = new Command("认输", Command.OK, 2),
   drawCommand = new Command("和棋", Command.OK, 2),
   swapCommand = new Command("交换", Command.OK, 2),
	
   menuCommands[] = {cancelMenuCommand, settingsCommand, helpCommand},
   allCommands[] = {cancelMenuCommand, startCommand, settingsCommand, helpCommand, resignCommand, surrenderCommand, drawCommand, swapCommand};

   /**
    * Images must be loaded before the panels are built, because breakImage and waitImage are
    * passed by value and would reach the panels as null otherwise.
    */
   public ChessCanvas(MIDlet midlet)
   {
      this.midlet = midlet;
	  display = javax.microedition.lcdui.Display.getDisplay(this.midlet);
      initChatIcons();
      loadImages();
       
      sides[1] = new PlayerPanel(1, this, board, 1, 10, sideImages,
           sideSelectedImages, pieceImages, breakImage, waitImage);
      sides[0] = new PlayerPanel(0, this, board, 1, 120, sideImages,
           sideSelectedImages, pieceImages, breakImage, waitImage);
   }

   /**
    * Cuts a vertical strip into rows 20 px high; for i = 2 the strip is drawn at y = -40, so rows
    * 40 to 59 fill the icon. If loading fails, the remaining icons stay null.
    */
   private void initChatIcons()
   {
	   Image image = null;
	   int width = 0;
	   int height = 0;
	   
       try 
       {
    	  width = 24;
    	  height = 20;
          image = Image.createImage("/chat.png");
          for(int i = 0; i < 3; i++)
          {
             chatIcons[i] = Image.createImage(width, height);
             Graphics g = chatIcons[i].getGraphics();
             g.setColor(bgcolor);
             g.fillRect(0, 0, width, height);
             g.drawImage(image, 0, -i * height, Graphics.TOP | Graphics.LEFT);
          }
       }
       catch(Exception e)
       {}
   }

   /**
    * Three independent try blocks let one missing resource leave only its own images null rather
    * than skipping the rest.
    */
   private void loadImages()
   {
	   Image image = null;
	   int width = 0;
	   int height = 0;
	   
       try 
       {
    	  width = 32;
    	  height = 32;
          image = Image.createImage("/boygirl.png");
          for(int i = 0; i < 2; i++)
          {
             sideImages[i] = Image.createImage(width, height);
             Graphics g = sideImages[i].getGraphics();
             g.setColor(bgcolor);
             g.fillRect(0, 0, width, height);
             // Horizontal strip of two 32 px avatars; for i = 1 the source is shifted left by 32,
             // so columns 32 to 63 are shown.
             g.drawImage(image, -i * width, 0, Graphics.TOP | Graphics.LEFT);
          }
       }
       catch(Exception e)
       {}

       try 
       {
    	  width = 21;
    	  height = 21;
          for(int n = 0; n < 2; n++) 
          {
             image = Image.createImage((n == 0) ? "/redside.png" : "/blueside.png");
             for(int i = 0; i < 7; i++) 
             {
                pieceImages[n][i] = Image.createImage(width, height);
                Graphics g = pieceImages[n][i].getGraphics();
                g.setColor(0xefdb84);
                g.fillRect(0, 0, width, height);
                // Frame i starts at column i*21; for i = 3 the source is shifted by -63, so
                // columns 63 to 83 are shown.
                g.drawImage(image, -i * width, 0, Graphics.TOP | Graphics.LEFT);
             }
      
             sideSelectedImages[n] = Image.createImage(width, height);
             Graphics g = sideSelectedImages[n].getGraphics();
             g.setColor(0xaeaf23);
             g.fillRect(0, 0, width, height);
             // The selected image reuses frame 3 of the same strip on a different backdrop colour.
             g.drawImage(image, -3 * width, 0, Graphics.TOP | Graphics.LEFT);
          }
       }
       catch(Exception e)
       {}

       try
       {
          // A failure here leaves this image and every image after it in the block null.
          breakImage = Image.createImage("/break.png");
          voteImages[0] = Image.createImage("/vimg0.png");
          voteImages[1] = Image.createImage("/vimg2.png");
          voteImages[2] = Image.createImage("/vimg1.png");
          waitImage = Image.createImage("/waitt.png");
       }
       catch(Exception e)
       {}
   }

   /**
    * Draws the top cap at y, nine middle segments at y+10 to y+90, and the bottom cap at y+100;
    * called from paint with y = 59, the bottom cap lands at 159.
    */
   private void drawVoteStack(int x, int y, Graphics g) 
   {
      int y2 = 0;
      g.drawImage(voteImages[0], x, y, Graphics.LEFT | Graphics.TOP);
      y2 += 10;
      for(int i = 0; i < 9; i++) 
      {
         g.drawImage(voteImages[1 ], x, y + y2, Graphics.LEFT | Graphics.TOP);
         y2 += 10;
      }
      g.drawImage(voteImages[2], x, y + y2, Graphics.LEFT | Graphics.TOP);
   }
   
   /**
    * Reads session.status and seatIndex, so the session must already be stored, as start does
    * before calling it.
    */
   private void resetGame()
   {
      chatPressed = false;
      requestPending = false;
      waitingForReply = false;
      canUndo = true;
      canRestart = true;
      canDraw = true;
      gameOver = false;
      board.clearGrid();
      sides[0].resetBoard();
      sides[1].resetBoard();
      // The local player moves first when session.status is 1, and always in a local game.
      localTurn = (session.status == 1) || isLocalGame();
      pendingMove = false;
      paused = false;
   }

   public PlayerPanel getFirstSide()
   {
      return sides[0];
   }

   public PlayerPanel getSideFor(int turn) 
   {
      // The +2 keeps the sum non-negative while the adjusted seatIndex is at most turn+2. For example,
      // network seatIndex 1 with turn 0 gives (0+2-1)%2 = 1, and local seatIndex 3 with turn 0 gives
      // (0+2-1)%2 = 1.
      return sides[(turn + 2 - (session.seatIndex - (isLocalGame() ? 2 : 0))) % 2];
   }

   /**
    * Linear search over both panels; returns null when neither name matches, and a null name
    * argument throws.
    */
   public PlayerPanel findSideByName(String name) 
   {
      PlayerPanel side;
      
      for(int i = 0; i < 2; i++) 
      {
    	 side = sides[i];
         if(name.equals(side.name)) 
	     {
	        return side;
	     }
      }
      return null;
   }

   /**
    * Checks only panel 0; any flag that does not match its skinIndex selects panel 1.
    */
   public PlayerPanel sideByFlag(int flag) 
   {
      return sides[sides[0].skinIndex == flag ? 0 : 1];
   }

   /**
    * Seat indexes 0 and 1 are network seats; 2 and above mark a local game, and getSideFor and
    * openChat subtract 2 in that case.
    */
   public boolean isLocalGame() 
   {
      return session.seatIndex >= 2;
   }

   public void setRoom(RoomController room)
   {
      this.room = room;
   }

   /**
    * The session is stored before setCommands and resetGame because both read it; the result is
    * whatever GameController.sendRequest reports.
    */
   public boolean start(GameData session)
   {
	  previousDisplay = display.getCurrent();   //save previous display 
	  this.session = session;
      setCommands(isLocalGame());
      resetGame();
      if(null == netHandler)
      {
         netHandler = new GameController(this);
      }

      return netHandler.sendRequest(this.session);
   }

   public boolean isCurrent()
   {
      return previousDisplay == display.getCurrent();
   }

   /**
    * Chat is opened every time, but the canvas is shown only for a network game whose status is
    * not 1 and while no tag-100 dialog is pending.
    */
   public void onShown()
   {
      openChat();
      if(!isLocalGame() && (session.status != 1) && !requestPending)
      {
         this.show();
      }
   }

   public void show()
   {
      display.setCurrent(this);
   }

   /**
    * Resolves the sender through the room's user list, then uses that user's seatIndex as the turn
    * for getSideFor.
    */
   public PlayerPanel sideOfBytes(byte data[])
   {
      return getSideFor(findUser(data).seatIndex);
   }

   public PlayerRecord findUser(byte data[]) 
   {
      return room.findUser(data);
   }
   
   /**
    * Returns to the room screen, drops the connection and closes the chat dialog before suggesting
    * garbage collection.
    */
   public void exitGame()
   {
	  //claim memory
	  room.resumeScreen();
	  
	  netHandler.disconnect();
	  // The table's chat room is left with the game.
	  if(chatView != null)
	  {
	     chatView.handleState(ChatView.SHOW_DIALOG, 0);
	  }
	  System.gc();
   }

   /**
    * A move still waiting for its result counts as a move, so Undo, Draw, Surrender and Restart
    * stay usable during that window.
    */
   public boolean hasMoves()
   {
      return board.moveHistory.size() > 0 || pendingMove;
   }

   /**
    * Sends only while the controller's clock flag is set, clearing it first so repeated Start
    * presses send one join. Returns whether anything was sent.
    */
   private boolean sendStart(int status) 
   {
      if(!netHandler.clockRunning) 
      {
    	 return false;
      }
      netHandler.clockRunning = false;
      netHandler.sendJoin(status, sides[0].name.getBytes(), sides[0].timeLeft,
         sides[0].timeLeftTicks, sides[activeIndex()].score, sides[otherIndex()].score);
      return true;
   }

   /**
    * Index of the panel with skinIndex 0; otherIndex gives the other one, so scores are always
    * sent in that order.
    */
   public int activeIndex()
   {
      return sides[0].skinIndex == 0 ? 0 : 1;
   }

   public int otherIndex()
   {
      return sides[0].skinIndex == 0 ? 1 : 0;
   }

   /**
    * Only type 1 ends a wait and counts as a reset. Relies on openChat having created chatView.
    */
   public void onMessage(String text, int type) 
   {
      // Types 0 and 2 are plain notices; type 1 answers a request.
      boolean reset = false;

      switch(type) 
      {
      	case 0:

      	break;

      	case 1:
      	    waitingForReply = false;
      	    reset = true;
      	break;

      	case 2:
      	break;
      }

      // A reply arriving during the local player's turn ends the game here, without showing any
      // message.
      if(localTurn && reset) 
      {
         gameOver = true;
      }
      
      // Nothing is displayed until the chat view reports ready, or while it is the local turn.
      if(!chatView.isReady() || localTurn) 
      {
    	  return;
      }

      if(reset) 
      {
         // Replies are shown as an alert, after which queued controller work is flushed; plain
         // notices use a lighter message.
         AppUtil.showAlert("信息", text, 1, this);
         netHandler.flushPending();
      }
      else 
      {
         AppUtil.showMessage(text);
      }
   }

   private void showRules()
   {
        String rules = "游戏规则:\n对局时，由执红棋的一方先走，双方轮流各走一步，直至分出胜、负、和，对局即终了。轮到走棋的一方，将某个棋子从一个交叉点走到另一个交叉点，或者吃掉对方的棋子而占领其交叉点，都算走一步。双方各走一步，称为一个回合。\n\n功能选项:\n返回: 返回到游戏大厅，游戏将会退出。\n设置: 游戏的功能设置。\n帮助: 游戏的使用方法。\n认输: 对局时向对方发送投降信息。\n开始: 当棋局还没有开始时，用做游戏开始按钮，否则用作对局中的开始新一盘按钮。\n其它: 显示其它游戏选项。\n悔棋: 对局时向对方发送悔棋信息。\n和棋: 对局时向对方发送和棋信息。\n交换: 对局时，当游戏已开始但是还没有下棋的情况下双方交换棋子颜色。\n查看用户信息:点击游戏中的用户头像，可查看用户信息。\n\n聊天室:\n\n点击左下方的聊天室图标可进入聊天室。\n\n示例客户服务热线：\n010-00000000";
        AppUtil.showNotice(rules, null);
   }

   /**
    * The form and its listener are built on first use and reused; okCommand applies the
    * checkboxes, and cancelCommand just returns to the canvas.
    */
   private void showSettings() 
   {
      if(null == settingsForm)
      {
         settingsForm = new Form("设置");
         settingsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, settingNames, null);
         settingsForm.append(settingsGroup);
         
         settingsForm.addCommand(okCommand);
         settingsForm.addCommand(cancelCommand);
         settingsForm.setCommandListener(new CommandListener()
         {
            public void commandAction(Command cmd, Displayable d) 
            {
               AppUtil.playAlertSound();
               if(cmd == okCommand) 
               {
	              boolean[] flags = new boolean[3];
	              settingsGroup.getSelectedFlags(flags);
	              SaveStore.soundEnabled = flags[0];
	              // The second box is inverted: checked means chat is disabled, so chatEnabled holds
	              // the opposite value.
	              if(!flags[1]) 
	              {
	                 if(!AppUtil.gameState.chatEnabled) 
	                 {
	                	AppUtil.gameState.chatEnabled = true;
                        // If refresh was already started, the chat dialog is reopened; otherwise
                        // refresh is started now.
                        if(chatOpen)
	                    {
	                       chatView.handleState(ChatView.SHOW_DIALOG,1);
	                    }
	                    else 
	                    {
	                        chatOpen = true;
		                    chatView.startRefresh();
	                    }
	                 }
	              }
	              else if(AppUtil.gameState.chatEnabled) 
	              {
	                 chatPressed = false;
	                 AppUtil.gameState.chatEnabled = false;
	                 chatView.handleState(ChatView.SHOW_DIALOG,0);
	              }
               }
	           
               show();
            }
         });
      }

      // Checkboxes are reloaded from the current state each time, so toggles dropped by cancel do
      // not persist.
      settingsGroup.setSelectedIndex(0, SaveStore.soundEnabled);
      settingsGroup.setSelectedIndex(1, !AppUtil.gameState.chatEnabled);
      display.setCurrent(settingsForm);
   }

   /**
    * Drawn last in paint so the banner sits over the board; the previous colour is restored for
    * later drawing.
    */
   private void drawWaitText(Graphics g)
   {
	  int oldColor = 0;
	  
      if(!waitingForReply) 
      {
    	 return;
      }
      
      oldColor = g.getColor();
      g.setColor(0x8a6400);
      g.fillRect(41, 105, 195, 30);
      g.setColor(0xffffff);
      g.drawString(waitText, 50, 109, Graphics.LEFT | Graphics.TOP);
      g.setColor(oldColor);
   }

   public void showAbout() 
   {
      AppUtil.playAlertSound();
   }

   /**
    * chatView is created once and linked back to this canvas; a local game passes the name of the
    * panel for seatIndex minus 2, and a network game passes null.
    */
   public void openChat()
   {
      session.chatEnabled = true;
      session.chatActive = true;
      if(null == chatView)
      {
         chatView = new ChatView(display);
         chatView.setGameScreen(this);
      }

      chatView.setConnectParams(session, chatId, session.seatIndex >= 2 ? 
    	  getSideFor(session.seatIndex - 2).name.getBytes() : null);
      if(AppUtil.gameState.chatEnabled)
      {
         chatOpen = true;
         chatView.startRefresh();
      }
   }

   /**
    * Event 1 ends the chat session and returns to the saved screen; event 2 marks the button
    * pressed unless chat is already open, then repaints it.
    */
   public void handleMenuEvent(int id) 
   {
      switch(id) 
      {
         case 1:

            chatMessagePending = false;
            if(null != savedDisplay) 
            {
               display.setCurrent(savedDisplay);
            }
            savedDisplay = null;
	     break;

	     case 2:

	        if(!chatMessagePending) 
	        {
		       chatPressed = true;
	        }
	        repaintChatButton();
	     break;
      }
   }

   /**
    * Without chat enabled the disabled icon (1) is shown, whatever chatPressed holds.
    */
   private void drawChatButton(Graphics g)
   {
      int index1 = 1;
	   
      if(AppUtil.gameState.chatEnabled)
      {
         index1 = chatPressed ? 2 : 0;
      }

      g.drawImage(chatIcons[index1], 5, 218, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Repaints only the 24x20 icon area.
    */
   private void repaintChatButton()
   {
      if(!localTurn)
      {
         repaint(5, 218, 24, 20);
      }
   }

   /**
    * Strict bounds accept x 6 to 28 and y 219 to 237, the inside of the icon drawn at (5, 218).
    */
   private boolean hitChatButton(int x, int y)
   {
      if((x > 5 && x < 29) && (y > 218 && y < 238))
      {
         AppUtil.playAlertSound();
         return requestChat();
      }
      return false;
   }

   /**
    * Opens chat only when the view exists and chat is enabled, and returns whether it did.
    */
   private boolean requestChat()
   {
      if(null == chatView)
      {
         return false;
      }
      
      if(!AppUtil.gameState.chatEnabled)
      {
         return false;
      }
      
      chatMessagePending = true;
      chatPressed = false;
      chatView.handleState(1,0);
      return true;
   }

   /**
    * The first handler that consumes the tap wins: the board during a network game, then panel 0,
    * panel 1 and the chat button. A board tap ends keyboard selection and sets panel 0's moveTimer
    * to 30.
    */
   protected void pointerPressed(int x, int y) 
   {
      if(!isLocalGame() && netHandler.inGame && board.handlePointer(x, y)) 
      {
         if(sides[0].selecting)
         {
            sides[0].selecting = false;
            sides[0].refreshCursor();
         }
         sides[0].moveTimer = 30;
      }
      else if(sides[0].handlePointer(x, y))
      {
      }
      else if(sides[1].handlePointer(x, y))
      {}
      else if(hitChatButton(x, y))
      {}
   }

   protected void pointerDragged(int x, int y) 
   {
   }

   /**
    * Keys act only in a network game that is running with panel 0 at its start state; the first
    * key turns on selection, and later keys go to the panel.
    */
   protected void keyPressed(int key) 
   {
      if(!isLocalGame()) 
      {
         if(netHandler.inGame && sides[0].atStart) 
         {
            AppUtil.playAlertSound();
            if(sides[0].selecting) 
            {
               sides[0].handleKey(key);
            }
            else 
            {
               sides[0].selecting = true;
               sides[0].refreshCursor();
            }
         }
      }
   }

   protected void pointerReleased(int x, int y) 
   {
      if(hitChatButton(x, y))
      {}
   }

   /**
    * Paints a fixed 240x252 area in a set order, so later items (panels, board, banner) cover
    * earlier ones.
    */
   public void paint(Graphics g)
   {
      int index = 0;
      
      g.setColor(bgcolor);
      g.fillRect(0, 0, 240, 252);
      drawChatButton(g);
      drawVoteStack(0, 59, g);
	    
      g.setColor(0x000000);
      g.drawLine(18, 109, 18, 119);
      for(index = 0; index < 2; index++)
      {
         sides[index].draw(g);
      }
      board.paint(g);
      drawWaitText(g);
   }

   /**
    * A null return means a tag-100 dialog was already requested and not yet reset; any other tag
    * always produces a dialog.
    */
   public ChoiceDialog createDialog(int tag, String content, String labels[],
           int offsetX, int offsetY)
   {
      if(tag == 100)
      {
         if(requestPending)
         {
            return null;
         }
         requestPending = true;
      }

      return new ChoiceDialog(tag, content, labels, chatMessagePending, this,
		   offsetX, offsetY);
   }

   /**
    * Sends panel 0's identity, clock and the two scores ordered active then other; case 109 uses
    * flag 1 to accept and flag 2 to refuse.
    */
   public boolean sendMove(int flag)
   {
      return netHandler.sendMoveResult(flag, sides[0].skinIndex + 1, 
                   sides[0].name.getBytes(), sides[0].timeLeft, sides[0].timeLeftTicks,
                     sides[activeIndex()].score, sides[otherIndex()].score);
   }

   /**
    * The size check keeps lastElement from throwing on an empty history.
    */
   public void undoLastMove()
   {
      if(board.moveHistory.size() > 0)
      {
         // When the last move's apply returns false, the move before it is applied, if there is one.
         if(!((Move)board.moveHistory.lastElement()).apply() && board.moveHistory.size() > 1)
         {
            ((Move)board.moveHistory.elementAt(board.moveHistory.size() - 2)).apply();
         }
      }
   }

   /**
    * Switches on the first argument, which carries the dialog tag codes used in commandAction;
    * dialogID is the answer (1 yes, 0 no), and index is the turn given to getSideFor.
    */
   public void handleAction(int unused, int dialogID, int index, int timer)
   {
      PlayerPanel side = null;
	   
      AppUtil.playAlertSound();

      switch(unused)
      {
         case 100:
            exitGame();
         break;

         case 101:
         {
            side = getSideFor(index);
            if(side == null)
            {
               break;
            }

            // A side with no undos left gets a refusal whatever was answered.
            if(side.pendingUndos == 0)
            {
               dialogID = 0;
            }

            switch(dialogID)
            {
               case 1:
               {
                  // The side's undo and the reply come first, then both selections are cleared
                  // before the board move is reverted and the selection is re-synced.
                  side.undoMove();
                  netHandler.sendUndoReply(side.skinIndex + 1, 1);
                  sides[0].atStart = false;
                  sides[0].clearSelection(false);
                  sides[1].clearSelection(false);
                  undoLastMove();
                  netHandler.setSelection(side);
                 
               }
                break;

               case 0:
               {
                  netHandler.sendUndoReply(side.skinIndex + 1, 2);
               }
                break;
            }
            show();
         }
         break;

         case 102:
            show();
         break;

         case 103:
         {
            side = getSideFor(index);

            if(side == null)
            {
               break;
            }

            switch(dialogID)
            {
               case 1:  //agree
               // Agreeing to a draw sends the reply, switches sides and ends the game on the
               // controller.
               netHandler.sendDrawReply(side.skin + 1, 1);
               netHandler.switchSides(true);
               netHandler.endGame();
               break;

               case 0: 
               netHandler.sendDrawReply(side.skin + 1, 2);
               break;

               }
               show();
         }
         break;

         case 104:
            show();
         break;

         case 105:
         {
            // Confirmed surrender waits for the reply and pauses, which also disables Back.
            if(dialogID == 1)
            {
               waitingForReply = true;
               netHandler.sendMoveFinished(sides[0].skin);
               paused = true;
            }
            show();
         }
         break;

         case 107:
         {
            switch(dialogID)
            {
               case 1:      //swap coor
                  // The board is cleared and both colours and clocks are reset together, so the
                  // panels and controller end up agreeing on the new sides.
                  netHandler.sendColorSwapReply(sides[0].skin, 1);
                  board.clearGrid();
                  netHandler.switchSides(false);
                  sides[0].switchColor();
                  sides[1].switchColor();
                  sides[0].resetClock();
                  sides[1].resetClock();
                  // The running clock goes to the new red side, as in the requester's swap reply.
                  if(netHandler.activePlayer != null)
                  {
                     netHandler.activePlayer = netHandler.activePlayer.opponent();
                  }
                break;

                case 0:      //refuse case
                  netHandler.sendColorSwapReply(sides[0].skin, 2);
                break;
            }
            show();
         }
         break;

         case 108:
            show();
         break;

         case 109:
            switch(dialogID)
            {
               case 0:
                  sendMove(2);
               break;
			   
               // Accepting clears the pending move and history, so hasMoves is false afterwards.
               case 1:
                  sendMove(1);
                  pendingMove = false;
                  board.moveHistory.removeAllElements();
               break;
            }
            show();
         break;

         case 111:
            if(dialogID == 1)
            {
               waitingForReply = true;
               netHandler.sendNewGameRequest(sides[0].skin + 1);
            }
            show();
         break;

         // 113 quits with moves on the board (passing true) and 114 quits without; neither shows
         // the canvas again after exitGame.
         case 113:
            if(dialogID == 1)   //quit
            {
               netHandler.quitGame(true);
               exitGame();
               break;
            }
            show();
         break;

         case 114:
            if(dialogID == 1)
            {
               netHandler.quitGame(false);
               exitGame();
               break;
            }
            show();
         break;

         case 115:
            if(dialogID == 1)
            {
               waitingForReply = true;
               // The undo request carries panel 0's skinIndex and skin, each offset by 1.
               netHandler.sendUndoRequest(sides[0].skinIndex + 1, sides[0].skin + 1);
            }
            show();
         break;

         case 116:
            if(dialogID == 1)
            {
                waitingForReply = true;
                netHandler.sendColorSwapRequest(sides[0].skin + 1);
            }
            show();
         break;

         case 117:
            if(dialogID == 1)
            {
               waitingForReply = true;
               netHandler.sendDrawRequest(sides[0].skin + 1);
            }
            show();
         break;

         case 118:
            show();
         break;
     }
   }

   /**
    * Every command is removed first so repeated starts never stack duplicates.
    */
   public void setCommands(boolean local)
   {
      int i;
      
      for(i = 0; i < allCommands.length; i++)
      {
         removeCommand(allCommands[i]);
      }
	   
      if(local)
      {
         for(i = 0; i < menuCommands.length; i++)
         {
            addCommand(menuCommands[i]);
         }
      }
      else
      {
         for(i = 0; i < allCommands.length; i++)
         {
            addCommand(allCommands[i]);
         }
      }
	   
      setCommandListener(this);
   }

   public void commandAction(Command cmd, Displayable d)
   {
      if(cmd == cancelMenuCommand) 
      {
         // Local games quit at once, without confirmation.
         if(isLocalGame()) 
         {
            netHandler.quitGame(false);
            exitGame();
            return;
         }
         
         if(paused) 
         {
      	    return;
         }

         // Leaving a running game with moves warns of the escape penalty (113); otherwise a plain
         // leave dialog (114) opens.
         if(netHandler.inGame && hasMoves()) 
         {
            createDialog(113,
                   "你愿意逃跑并被扣分吗?如果你愿意请现在退出!", labels, -1, -1);
         }
         else 
         {
            createDialog(114, "你真的要离开吗?", labels, -1, -1);
         }
      } 
      else if(cmd == settingsCommand) 
      {
         showSettings();
      } 
      else if(cmd == helpCommand) 
      {
         showRules();
      } 
      else if(cmd == startCommand)
      {
         if(waitingForReply)
         {
            return;
         }

         // With status 1 and this side not ready, Start joins only when the opponent is ready,
         // using 2 minus panel 1's skinIndex (0 gives 2, 1 gives 1); status becomes 0 only if the
         // join was sent.
         if((session.status == 1) && 
		     (netHandler.sideReady[0] !=  true)) 
         {
            if(netHandler.sideReady[1])
            {
               if(sendStart(2 - sides[1].skinIndex))
               {
                  session.status = 0;
               }
            } 
            else 
            {
               onMessage("等待对方先开始游戏!", 2);
            }
            return;
         }

         // Before the game runs, Start joins with panel 0's skinIndex plus 1.
         if(!netHandler.inGame) 
         {
            sendStart(sides[0].skinIndex + 1);
            return;
         }
        
         // During a game, Start offers a restart only when moves exist and canRestart is true.
         if(hasMoves())
         {
            if (canRestart == false) {
                onMessage("当前该项不能使用!", 2);
                return;
            }
            createDialog(111,
                  "您要重新开始一盘棋?", labels, -1, -1);
         }
         else 
         {
            onMessage("当前该项不能使用!", 2);
         }

      } 
      else if(cmd == resignCommand) 
      {
         if(waitingForReply) 
         {
            return;
         }

         if(!netHandler.inGame)
         {
            onMessage("游戏没有开始，当前该项不能使用!", 2);
            return;
         }

         if(!hasMoves())
         {
            onMessage("还没有开始下棋，当前该项不能使用!", 2);
            return;
         }

         // A panel 0 with no undos left cannot ask for one.
         if(sides[0].pendingUndos == 0)
         { 
            onMessage("当前您不能悔棋!", 2);
            return;
         }

         if (canUndo == false) {
            onMessage("当前该项不能使用!", 2);
            return;
        }
         createDialog(115, "您要悔棋吗?", labels, -1, -1);
      } 
      else if(cmd == surrenderCommand)
      {
         if(waitingForReply) 
         {
            return;
         }

         if(!netHandler.inGame)
         {
            onMessage("游戏没有开始，当前该项不能使用!", 2);
            return;
         }

         if(hasMoves())
         {
            createDialog(105, "您真的认输了?", labels, -1, -1);
         } 
         else 
         {
            onMessage("当前该项不能使用!", 2);
         }

      } 
      else if(cmd == drawCommand) 
      {
         if(waitingForReply)
         { 
            return;
         }

         if(!netHandler.inGame)
         {
            onMessage("游戏没有开始，当前该项不能使用!", 2);
            return;
         }
         
         if(!hasMoves())
         {
            onMessage("还没有开始下棋，当前该项不能使用!", 2);
            return;
         }

         if (canDraw == false) {
            onMessage("当前该项不能使用!", 2);
            return;
         }
         createDialog(117, "您要和棋吗?", labels, -1, -1);
      }
      else if(cmd == swapCommand) 
      {
         if(waitingForReply) 
         {
            return;
         }

         if(!netHandler.inGame) 
         {
            onMessage("当前该项不能使用!", 2);
            return;
         }

         // A swap is offered only before readyToStart and before any move, and never when panel
         // 0's skinIndex is 1.
         if(!netHandler.readyToStart && !hasMoves()) 
         {
            if(sides[0].skinIndex == 1) 
            {
               onMessage("当前该项不能使用!", 2);
            }
            else 
            {
               createDialog(116,
            		 "您要交换颜色吗?", labels, -1, -1);
            }
         }
         else
         {
            onMessage("现在已经下过棋，不能交换颜色!", 2);
         }
      }
   }
}
