/*
 * Splash canvas that draws a background image and offers entry, exit, introduction, alert-sound
 * toggle and portal account commands. loadAndStart starts a CallbackThread with this canvas as its
 * listener, and the thread reports back through onValue. onValue opens the save store, adds the
 * sound command that fits the stored setting, and then shows either an agreement form or the game
 * screen. Commands from the canvas and from the agreement form all arrive at commandAction, and
 * every portal command goes through one PortalController that is created on first use and then
 * reused.
 */
package room;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jaldaRo.PortalController;

import app.ui.IntListener;
import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.SaveStore;

/**
 * 游戏启动界面
 *   提供游戏开始界面
 *   从backGroundThread获得载入游戏的通知
 *   开始游戏
 */
public class MenuCanvas extends Canvas implements IntListener, CommandListener {
    /**
     * Owner of this canvas, used to switch the display, exit, read application properties and make
     * platform requests.
     */
    public GLWorld world = null;

    /**
     * 开始画面
     */
    private Image splashImage = null;
    private String introText = null;   // 游戏简介

    //选单键命令
    Command enterCommand;     //进入
    Command aboutCommand;     //关于
    Command introCommand;     //介绍
	Command exitCommand;      //退出
    
	Command openSoundCommand; 		//打开提示音命令
	Command closeSoundCommand; 		//关闭提示音命令

    Command registerCommand;          //注册梦网用户
    Command changePasswordCommand;    //更改梦网密码
    Command subscribeCommand;         //订购游戏
    Command unsubscribeCommand;       //退订游戏
    Command clearRecordsCommand;      //清除梦网记录
    Command visitSiteCommand;         //访问梦网网站

    private PortalController portalHandler;
    /**
     * Cleared only in onValue, when the agreement form is shown; it stays true on the path that
     * goes straight to the game screen.
     */
    private boolean busy = false; // 第一次进入游戏时为true，表示正在做初始化工作

    //声明对话框部分
    private Form agreementForm;
    /**
     * Both agreement commands are of OK type, so commandAction tells them apart by identity, not
     * by type.
     */
    private Command agreeCommand = new Command("同意", Command.OK, 2);
    private Command disagreeCommand = new Command("不同意", Command.OK, 1);  
	
    public MenuCanvas(GLWorld world) {
    	this.busy = false;
        this.world = world;
        try {
            // A missing image is only logged, and splashImage then stays null; paint catches the
            // failure this causes when drawing.
            splashImage = Image.createImage("/loginbj.png");
        } catch (IOException ex) {
            System.out.println("cannot load image longinbj.png");
        }

        exitCommand = new Command("退出", Command.EXIT, 0); //指示可以退出
        enterCommand = new Command("进入", Command.OK, 1); //进入命令 
		aboutCommand = new Command("关于", Command.HELP, 2);   //关于命令
		introCommand = new Command("介绍", Command.HELP, 1);   //介绍命令
		// The two sound commands are built here but added only in onValue, once the stored setting
		// is known, so only one of them is shown.
		openSoundCommand = new Command("打开提示音", Command.ITEM, 0);
		closeSoundCommand= new Command("关闭提示音", Command.ITEM, 0);
        addCommand(enterCommand);
        addCommand(exitCommand);
		addCommand(introCommand);

        // 梦网命令
        registerCommand = new Command("注册梦网用户", Command.ITEM, 1);
        changePasswordCommand = new Command("更改梦网密码", Command.ITEM, 2);
        subscribeCommand = new Command("订购云弈游戏", Command.ITEM, 4);
        unsubscribeCommand = new Command("退订云弈游戏", Command.ITEM, 5);
        clearRecordsCommand = new Command("清除梦网记录", Command.ITEM, 6);
        visitSiteCommand = new Command("访问梦网网站", Command.ITEM, 7);

        addCommand(registerCommand);
        addCommand(changePasswordCommand);
        addCommand(subscribeCommand);
        addCommand(unsubscribeCommand);
        addCommand(clearRecordsCommand);
        addCommand(visitSiteCommand);

        // This listener also receives the agreement form's commands, which are attached in
        // onValue.
        setCommandListener(this);
    }
   
	//载入游戏数据
	void loadAndStart() {
        // The store is checked before the thread starts, so the first-run notice is already up
        // while the work runs in the background.
        if (!SaveStore.storeExists()) {
            busy = true;
            AppUtil.showAlert(null, "第一次进入游戏，正在做初始化工作，" +
            		"请耐心等待...", 2);
        }
        // to onValue which will read the game save store
        CallbackThread backGroundThread = new CallbackThread(this, 0);
        // This returns at once; the game screen appears only when the thread calls onValue.
        backGroundThread.start();
    }
	
	/*****从backGroundThread中获得读取游戏档的通知*******/
	public void onValue(int value) {
		//游戏开始时读取存储的游戏数据   True为打开提示音否则关闭
        AppUtil.gameState = new SaveStore();
        // The store is created and opened before the stored flags below are read.
        AppUtil.gameState.openStore();
        // Adds the command that flips the current state: when sound is on, the user is offered the
        // command to turn it off.
        if(SaveStore.soundEnabled){
        	 addCommand(closeSoundCommand);
        }else{
        	 addCommand(openSoundCommand);
        }
       
        //载入游戏声明对话框
        if (!AppUtil.gameState.dialogShown) {
			agreementForm = new Form("提示");
			agreementForm.append("　　E680“中国象棋”游戏的声明\n\n"
					+ "　　您将要开始的游戏是由云弈公司开发、拥有并运营的大型棋牌类联网游戏。星河不承担该程序任何方面的任何责任，包括但不限于其性能、知识产权、支持、服务及内容。"
					+ "除了固定的包月信息费以外（目前为6元/月），在游戏过程中可能还会产生须付给移动运营商的GPRS数据流量费等费用。与移动运营商相关的费用请参看移动运营商公布的收费标准。"
					+ "以上服务、内容和收费如有改变，恕不另行通知，欲了解有关信息请阅读“帮助”。"
					+ "选“同意”表示您了解并接受以上与使用本服务相关的条款，并同意承担游戏包月费及由此产生的流量费等费用。"
					+ "选“不同意”退出服务。本服务目前只面向已开通GPRS服务的用户。"); 	//声明对话框	

			agreementForm.addCommand(agreeCommand);
			agreementForm.addCommand(disagreeCommand);
			agreementForm.setCommandListener(this);
			world.display.setCurrent(agreementForm);
			busy = false;
		} else
			world.showGameScreen();
    }
	
	protected void showNotify() {
    }

    public void paint(Graphics g) {
        try {
			// If the image is null or drawing fails, the exception is printed and the screen is
			// left unpainted.
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			
		} catch (Exception e) {
            System.out.println("Splash.paint exception=" + e);
        }
	}
    
    public void commandAction(Command c, Displayable d) {
		/** 对用户选择命令的响应 **/
        if (c == enterCommand) {
            // The controller is built only once, with world and this canvas, and later portal
            // commands reuse it.
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(PortalController.ACTION_SHOW_PROGRESS);
            
        } else if (c == exitCommand) {
            AppUtil.playAlertSound();
            world.exitGame();

        } else if (c == introCommand) {
        	AppUtil.playAlertSound();
        	// The text is built once and cached, and its last line appends the MIDlet-Version
        	// attribute read from the application properties.
        	if (introText == null) {
                introText = "　　经过近百年的实践，象棋于北宋末定型成近代模式：32枚棋子，有河界的棋盘，将在九宫之中等等。" +
                		"南宋时期，象棋\"家喻户晓\"，成为流行极为广泛的棋艺活动。\n\n" +
                		"　　新中国建立之后，象棋进入了一个崭新的发展阶段。1956年，象棋被评为国家体育项目。以后，几乎每年都举行全国性的比赛。" +
                		"1962年成立了中华全国体育总会的下属组织：中国象棋协会，各地相应建立了下属协会机构。\n\n\n" +
                		"　　说明：云弈手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在云弈无线游戏服务费用之内。\n\n" +
                		"云弈客户服务热线：\n" +
                		"010-55501234\n\n" +
                		"游戏版本:" + world.getAppProperty("MIDlet-Version");
            } 
        	
			//对话框中显示游戏说明
			AppUtil.showNotice(introText, "游戏介绍");
			
        } else if (c == aboutCommand) {
            AppUtil.showMessage("名称：云弈斗地主\n(GL_chnchess_J2me_XingheE680)\n\n"+
            		"版本：1.0.0"); 					
		} else if (c == closeSoundCommand) {
			// 若命令为 '关闭' 提示音
			SaveStore.soundEnabled = false;
			// Removing one command and adding the other keeps exactly one sound command visible.
			removeCommand(closeSoundCommand);
			addCommand(openSoundCommand);
		} else if (c == openSoundCommand) {
			SaveStore.soundEnabled = true;
			// The alert plays after the flag is set to on; the branch that turns sound off plays
			// no alert.
			AppUtil.playAlertSound();
			removeCommand(openSoundCommand);
			addCommand(closeSoundCommand);
        } else if (c == clearRecordsCommand) {
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(PortalController.ACTION_CLEAR_RECORDS);
        } else if (c == registerCommand) {
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(
                    PortalController.ACTION_FETCH_SERVICE_TERMS);
        } else if (c == changePasswordCommand) {
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(
                    PortalController.ACTION_CHANGE_PASSWORD);
        } else if (c == subscribeCommand) {
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(
                    PortalController.ACTION_FETCH_FEE_TERMS);
        } else if (c == unsubscribeCommand) {
            if (portalHandler == null) {
                portalHandler = new PortalController(world, this);
            }
            portalHandler.navigate(PortalController.ACTION_UNSUBSCRIBE);
        } else if (c == visitSiteCommand) {
            try {
				// Asks the platform to open the site; if the request cannot be handled, an error
				// message is shown instead.
				world.platformRequest("http://pda.monternet.com");
			} catch (ConnectionNotFoundException cnfe) {
                AppUtil.showMessage("访问网站出错！");
			}
        //游戏声明界面的选择
		} else if (c == agreeCommand) {
			// Saves the acceptance so that later starts skip the form and go straight to the game
			// screen.
			AppUtil.gameState.setDialogShown(true);
			world.showGameScreen();
		} else if (c == disagreeCommand) {
			// Declining exits without saving anything, so the form appears again on the next
			// start.
			world.exitGame();
        }
	}

}
