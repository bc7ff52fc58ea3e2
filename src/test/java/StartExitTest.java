import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartExitTest {
	@Test
	public void startFormShowsPhoneTimeThenOkShowsTravelMap() throws Exception {
		Form form = Driver.start();
		assertEquals("World Clock", form.getTitle());
		assertTrue(Driver.text(form), Driver.text(form).startsWith("No city selected.\nPhone time: "));
		Driver.command("OK");
		ClockCanvas canvas = (ClockCanvas) Driver.waitFor(ClockCanvas.class);
		assertEquals(1, canvas.mode);
		assertEquals("London", canvas.srcCity.name);
	}
}
