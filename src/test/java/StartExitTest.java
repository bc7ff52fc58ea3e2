import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: splash, start form, OK to the map, Exit, and a pause that resumes where it was. */
public class StartExitTest {
	@Test
	public void startFormLeadsToTheMapAndExitKeepsTheSelection() throws Exception {
		Form form = Driver.start();
		assertTrue("startApp waits for the splash", Driver.startAppReturned);
		assertEquals("World Clock", form.getTitle());
		assertTrue(Driver.text(form), Driver.text(form).startsWith("No city selected.\nPhone time: "));
		Driver.command("OK");
		ClockCanvas canvas = (ClockCanvas) Driver.waitFor(ClockCanvas.class);
		assertEquals(1, canvas.mode);
		assertEquals("London", canvas.srcCity.name);

		Driver.option("Select");
		assertEquals("London selected", Driver.text(Driver.waitFor(Alert.class)));
		canvas = (ClockCanvas) Driver.waitFor(ClockCanvas.class);
		assertEquals(0, canvas.mode);

		form = Driver.exitAndRestart();
		assertTrue(Driver.text(form), Driver.text(form).matches("\\d\\d:\\d\\d [AP]M\nLondon"));
		Driver.command("OK");
		canvas = (ClockCanvas) Driver.waitFor(ClockCanvas.class);
		assertEquals(0, canvas.mode);
		assertEquals("London", canvas.srcCity.name);

		// Minimising and restoring the window pauses and resumes the MIDlet on the same screen
		Driver.show("Tokyo");
		MIDletAccess access = MIDletBridge.getMIDletAccess(WorldClockMIDlet.instance);
		access.pauseApp();
		access.startApp();
		Driver.sync();
		assertSame(canvas, Driver.current());
		assertEquals("Tokyo", City.getCurrent().name);
	}
}
