import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WorldClockMIDlet extends MIDlet implements CommandListener,
		Runnable {
	public static Display display;
	public static WorldClockMIDlet instance;
	public static ClockCanvas clockScreen;
	private Form form;
	private Command okCommand = new Command(StringTable.get(33),
			Command.OK, 0);
	private Command exitCommand = new Command(StringTable.get(26), Command.EXIT,
			0);

	private int ticks = 0;

	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand)
			exitApp();
		else if (c == okCommand) {
			// did we return empty-handed?
			if (City.hasNoSelection())
				clockScreen.showTravel();
			display.setCurrent(clockScreen);
		}
	}

	/**
	 * With no city selected only the phone's time is shown; otherwise the selected city's local
	 * time and name.
	 */
	public Form buildForm() {
		// default string: get time from phone
		boolean empty = City.hasNoSelection();
		String msg;
		if (empty) {
			msg = StringTable.get(51, new String[] { City
					.formatTime(Calendar.getInstance()) });
		} else {
			City city = City.getSelectedCity();
			msg = StringTable.get(50, new String[] {
					City.formatTime(city.getLocalTime()), city.name });
		}

		form = new Form(StringTable.get(27));
		form.append(msg);
		form.addCommand(okCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		return form;
	}

	public void startApp() {
		// resumed after pauseApp: the cities and the current screen stay as they were
		if (instance == this)
			return;
		display = Display.getDisplay(this);
		instance = this;

		City.loadCities();
		clockScreen = new ClockCanvas();

		// splash screen, shown until the timeout runs out or a key is pressed
		display.setCurrent(new Canvas() {
			{
				setFullScreenMode(true);
				try {
					icon = Image.createImage("/icons/wclk.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
			}
			
			Image icon;
			
			protected void keyPressed(int arg0) {
				ticks = 15;
			}
			
			public void paint(Graphics g) {
				if (icon != null)
					g.drawImage(icon, 0, 0, Graphics.TOP|Graphics.LEFT);
				// The image is dropped after the first paint, so any later repaint leaves the
				// splash blank.
				icon = null; // free up image object
			}
		});

		// Waits on its own thread, so startApp returns at once, for up to 15 ticks of 200 ms,
		// about 3 seconds; a key press on the splash sets ticks to 15, so the loop ends after the
		// current sleep.
		new Thread() {
			public void run() {
				while (ticks < 15) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
					++ticks;
				}

				display.setCurrent(buildForm());
			}
		}.start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		City.saveToRecordStore();
		notifyDestroyed();
	}

	public void exitApp() {
		Alert a = new Alert(null, StringTable.get(57), null, AlertType.INFO);
		a.setTimeout(3000);
		display.setCurrent(a);
		ClockCanvas.timerThread = null;
		// Destruction runs on its own thread so this handler returns and the alert can be shown
		// first.
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
		} finally {
			// In finally so the cities are saved and the app destroyed even if the sleep is
			// interrupted.
			destroyApp(true);
		}
	}
}
