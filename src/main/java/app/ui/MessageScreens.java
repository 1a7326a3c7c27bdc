/*
 * Keeps two reusable forms and switches the display to them. The wait form has a spacer item that
 * pushes its message toward the middle, and it carries a back command, an exit command or none.
 * The info form always has a back command. Each show call remembers the screen it replaced, and
 * commandAction returns there on back or ends the game on any other command.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

//特殊形态的显示对象：单一显示对象和前一个显示对象返回
public class MessageScreens implements CommandListener{
	private Form waitForm;
    private StringItem spacerItem;
	private StringItem waitingText;
    private Displayable returnScreen;
	private Displayable previousScreen;
	
	public Form infoForm; 
	private StringItem infoText;
	
	private Command backCommand;
    private Command exitCommand;
	
	private String title;
	private int lineHeight = 0;
	
	public MessageScreens()
	{
		backCommand = new Command("返    回", Command.SCREEN, 1);
        exitCommand = new Command("退出游戏", Command.SCREEN, 1);
		
		title = new String("提示");
		
		//等待用户确认
		waitForm = new Form(title);
		//空行
        spacerItem = new StringItem(null,
                "                                                                                          ");
        //等待信息
        waitingText = new StringItem(null, "请稍候...");
		// Height of one line of text, measured once; 0 turns off the spacer sizing in showWait.
		lineHeight = LayoutUtil.getItemHeight(waitingText);
		LayoutUtil.setItemFullWidth(waitingText);
        
        waitForm.append(spacerItem);
        waitForm.append(waitingText);
        waitForm.setCommandListener(this);
		
		infoForm = new Form(title);
		infoText = new StringItem(null, "提示信息");
		infoForm.append(infoText);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
	}
	
	public void showWait(String parmTitle, String text, int buttonType, Displayable parmScreen)
	{		
		AppUtil.playAlertSound();
		if(parmTitle != null)
			waitForm.setTitle(parmTitle);
		else
			waitForm.setTitle(title);
		
		// Removing and re-appending keeps the text as the last item, after the spacer.
		removeItem(waitForm, waitingText);
		waitingText.setText(text);
		waitForm.append(waitingText);
		if(lineHeight != 0)
		{
			int textHeight = LayoutUtil.getItemHeight(waitingText);
			// Example: form height 200, text height 40 and line height 20 give 160/40 = 4, so the
			// spacer gets four line breaks, filling about half the free space above the text.
			int lines = (LayoutUtil.getFormHeight(waitForm) - textHeight)/(lineHeight * 2);
			String spacer = "\n";
			for(int i=0; i<lines-1; ++i)
				spacer += " \n";
			spacerItem.setText(spacer);
		}
			
		// The return screen is kept when the wait form is already showing, so nested waits still
		// go back to the first screen.
		if(parmScreen != null) //是在特定的画面上命令设置的等待，其返回画面设置
			returnScreen = parmScreen;
		else if(AppUtil.world.display.getCurrent() != waitForm) //不是嵌套式的等待用户按键
			returnScreen = AppUtil.world.display.getCurrent();

		// Button type 1 adds back, 3 adds exit and any other adds nothing; the old commands are
		// removed first so they do not accumulate.
		waitForm.removeCommand(backCommand); //上次按键设置需要删除
		waitForm.removeCommand(exitCommand);
		
		switch(buttonType)
		{
			case 0: break;
			case 1: waitForm.addCommand(backCommand); break;
			case 2: break;
			case 3: waitForm.addCommand(exitCommand);
		}
		
		AppUtil.world.display.setCurrent(waitForm);
	}
	
	public void showInfo(String parmTitle, String text)
	{		
		if(parmTitle != null)
			infoForm.setTitle(parmTitle);
		else
			infoForm.setTitle(title);
		
		removeItem(infoForm, infoText);
		infoText.setText(text);
		infoForm.append(infoText);
			
		// As in showWait, repeated calls keep the first screen to return to.
		if(AppUtil.world.display.getCurrent() != infoForm)
			previousScreen = AppUtil.world.display.getCurrent();
			
		AppUtil.world.display.setCurrent(infoForm);
	}
	
    public void commandAction(Command c, Displayable s) 
	{
		AppUtil.playAlertSound();
		if(c == backCommand)
		{
			if(s == waitForm)
				AppUtil.world.display.setCurrent(returnScreen);
			else
				AppUtil.world.display.setCurrent(previousScreen);
		}
		else
			AppUtil.world.exitGame();
	}

    /**
     * Deletes the first item identical to item and reports whether one was found.
     */
    private boolean removeItem(Form form, Item item)
	{
		for(int index=0; index<form.size(); ++index)
		{
			if(form.get(index) == item)
			{
				form.delete(index);
				return true;
			}
		}
		return false;
	}
}
