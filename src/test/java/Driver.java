import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts WorldClockMIDlet in MicroEmulator with no window, as the emulator starts it, and drives
 * it as a user would: keys into the canvas, commands on the current screen.
 */
public class Driver {

	/** Starts the MIDlet and skips the splash with a key; returns once the start form shows. */
	public static Form start() throws Exception {
		return launch(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "WorldClockMIDlet" });
			}
		});
	}

	/** Starts the MIDlet, selects the default city in travel mode and returns the city map. */
	public static ClockCanvas startSelected() throws Exception {
		start();
		command("OK");
		option("Select");
		waitFor(Alert.class);
		return (ClockCanvas) waitFor(ClockCanvas.class);
	}

	/** Opens the current screen's options and chooses the item with that label. */
	public static void option(String label) throws Exception {
		command("Options");
		choose(label);
	}

	/** Types the text into the search box, searches, and returns the results list or the alert. */
	public static Displayable search(String text) throws Exception {
		((TextBox) waitFor(TextBox.class)).setString(text);
		command("Search");
		for (int i = 0; i < 250 && current() instanceof TextBox; i++)
			Thread.sleep(20);
		return current();
	}

	/** Finds the city with a digit key and the search box, and shows it on the canvas. */
	public static void show(String city) throws Exception {
		key(Canvas.KEY_NUM1);
		search(city.substring(0, 3).toLowerCase());
		choose(city);
		waitFor(ClockCanvas.class);
	}

	/** Exits on the current screen and starts the MIDlet again in the same emulator and record store. */
	public static Form exitAndRestart() throws Exception {
		WorldClockMIDlet old = WorldClockMIDlet.instance;
		command("Exit");
		assertEquals("Saving and closing...", text(waitFor(Alert.class)));
		while (MIDletBridge.getCurrentMIDlet() == old)
			Thread.sleep(20);
		return launch(new Runnable() {
			public void run() {
				((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
		});
	}

	/** Whether startApp had returned within 2 s of the splash showing, before its key. */
	public static boolean startAppReturned;

	static Form launch(Runnable starter) throws Exception {
		WorldClockMIDlet.instance = null;
		Thread thread = new Thread(starter);
		thread.start();
		while (WorldClockMIDlet.instance == null || display() == null || !(current() instanceof Canvas))
			Thread.sleep(20);
		thread.join(2000);
		startAppReturned = !thread.isAlive();
		display().keyPressed(Canvas.KEY_NUM5);
		return (Form) waitFor(Form.class);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(WorldClockMIDlet.instance).getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the current screen is of the given kind, and returns it. */
	public static Displayable waitFor(Class kind) throws Exception {
		for (int i = 0; i < 500 && !kind.isInstance(current()); i++)
			Thread.sleep(20);
		if (!kind.isInstance(current()))
			throw new AssertionError("expected a " + kind.getName() + ", found " + current());
		return current();
	}

	/** Dismisses the alert now shown, and returns its text. */
	public static String dismiss() throws Exception {
		Alert alert = (Alert) waitFor(Alert.class);
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		sync();
		return alert.getString();
	}

	/** The text of a form or an alert. */
	public static String text(Displayable d) {
		if (d instanceof Alert)
			return ((Alert) d).getString();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ((Form) d).size(); i++)
			if (((Form) d).get(i) instanceof StringItem)
				buf.append(((StringItem) ((Form) d).get(i)).getText());
		return buf.toString();
	}

	/** Runs the command with that label on the current screen. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Chooses the item with that label in the current list. */
	public static void choose(String label) throws Exception {
		List list = (List) waitFor(List.class);
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				sync();
				return;
			}
		throw new AssertionError("no item " + label + " in " + list.getTitle());
	}

	/** Presses a key on the canvas once the pending frames are painted, and lets them paint. */
	public static ClockCanvas key(int keyCode) throws Exception {
		ClockCanvas canvas = (ClockCanvas) waitFor(ClockCanvas.class);
		settle(canvas);
		display().keyPressed(keyCode);
		sync();
		settle(canvas);
		return canvas;
	}

	public static ClockCanvas keyAction(int gameAction) throws Exception {
		ClockCanvas canvas = (ClockCanvas) waitFor(ClockCanvas.class);
		return key(canvas.getKeyCode(gameAction));
	}

	/** Paints the canvas once and returns what it drew: the strings, and the images it placed. */
	public static Vector paint(ClockCanvas canvas) {
		final Vector drawn = new Vector();
		canvas.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) { drawn.addElement(s); }
			public void drawImage(Image img, int x, int y, int anchor) { drawn.addElement(img); }
			public void drawLine(int x1, int y1, int x2, int y2) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void fillArc(int x, int y, int w, int h, int start, int arc) {}
			public void setClip(int x, int y, int w, int h) {}
			public void setColor(int rgb) {}
			public void setColor(int r, int g, int b) {}
			public void setFont(Font f) {}
		});
		return drawn;
	}

	/** Waits until the emulator has handled the events queued before this call. */
	static void sync() throws Exception {
		final Object done = new Object();
		synchronized (done) {
			display().getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) { done.notify(); }
				}
			});
			done.wait(5000);
		}
	}

	static void settle(ClockCanvas canvas) throws Exception {
		for (int i = 0; i < 250 && (canvas.animStep > 0 || canvas.Jump || canvas.CursorMoved); i++)
			Thread.sleep(20);
	}
}
