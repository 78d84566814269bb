/*
 * Full-screen canvas that forwards painting, visibility changes and key events to a GameCore
 * delegate, which must be set through setDelegate before any of these arrive. Commands added to it
 * are kept in a priority-sorted list rather than on the canvas. Either soft key builds an options
 * List from that list and swaps it in for the current screen. commandAction then puts the saved
 * screen back and passes the chosen command to the registered listener.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CommandMenuCanvas extends FullCanvas
implements CommandListener, ScreenHost
{
	public CommandMenuCanvas()
	{
		super();
		menuOpen = false;
		commands = new Vector();
		// Cancel gets no special handling in commandAction: picking it only restores the previous
		// screen and resumes the delegate.
		cancelCommand = new Command("Iptal", Command.CANCEL, 10);
	}

	public void vibrate(int frequency, long duration)
	{
		try
		{
			if (GameCore.vibrationEnabled)
				DeviceControl.startVibra(frequency, duration);
		}
		catch (Exception e)
		{
		}
	}

	public Image loadImage(String filename)
	{
		try
		{
			return Image.createImage(filename);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void setDelegate(GameCore d)
	{
		delegate = d;
	}

	public void paint(Graphics g) { delegate.render(g); }
	public void showNotify()      { delegate.onShow(); }
	public void hideNotify()      { delegate.onHide(); }
	/**
	 * Soft keys are caught only while the options list is not showing, so pressing one again
	 * inside the menu does not rebuild it.
	 */
	public void keyPressed(int k) {
		Display display    = Display.getDisplay(delegate);
		Displayable active = display.getCurrent();
		
		// Either soft key opens the options menu
		if ( (k == -6 || k == -7) && active != optionsList)
		{
			optionsList = new List("Ayarlar", List.IMPLICIT);
			for (int i = 0; i < commands.size(); ++i)
				optionsList.append(((Command)commands.elementAt(i)).getLabel(), null);
			optionsList.addCommand(delegate.selectCommand);
			optionsList.addCommand(cancelCommand);
			optionsList.setCommandListener(this);
			// Saved so that commandAction can return to whatever screen was showing before the
			// menu.
			previousScreen = active;
			
			// Switch on the options menu
			display.setCurrent(optionsList);
			// The delegate is paused by hand here, as well as through hideNotify.
			delegate.onHide();
			
			return;
		}
			
		// Select key acts as fire
		if (k == -5 && active != optionsList)
			k = delegate.canvas.getKeyCode(Canvas.FIRE);
		
		delegate.onKeyPressed(k);
	}
	public void keyReleased(int k){ delegate.onKeyReleased(k); }
	
	// Commands are kept for the options menu instead of the canvas
	public void addCommand(Command cmd)
	{
		// Keeps ascending priority order, placing a new command before the first one of equal or
		// higher priority; for example, adding priority 5 to [1, 5] gives [1, new 5, old 5].
		for (int i = 0; i < commands.size(); ++i)
		{
			Command cmd2 = (Command) commands.elementAt(i);
			if (cmd2.getPriority() >= cmd.getPriority())
			{
				commands.insertElementAt(cmd, i);
				return;
			}
		}
		commands.addElement(cmd);
	}
	public void removeCommand(Command cmd)
	{
		commands.removeElement(cmd);
	}
	
	public void setLight(int light, int level)
	{
		DeviceControl.setLights(light, level);
	}
	
	public void setCommandListener(CommandListener l)
	{
		userListener = l;
	}
	
	public void commandAction(Command command, Displayable d)
	{
		// The delegate is resumed and the previous screen restored for every command, cancel
		// included.
		delegate.onShow();

		Display.getDisplay(delegate).setCurrent(previousScreen);
		// List indexes match the command vector because the list was built from it in order; a
		// negative index, as on an empty list, forwards nothing.
		if ( (command == List.SELECT_COMMAND || command == delegate.selectCommand) && userListener != null && optionsList.getSelectedIndex() >= 0)
			userListener.commandAction((Command)commands.elementAt(optionsList.getSelectedIndex()), d);
	}
	
	private GameCore    delegate;
	private Vector      commands;
	private CommandListener userListener;
	private Command     cancelCommand;
	private Displayable previousScreen;
	private List        optionsList;
	private boolean     menuOpen;
}
