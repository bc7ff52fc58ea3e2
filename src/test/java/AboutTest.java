/*
 * Opens the About form from the map's options, checks its title and text, and checks that Back
 * returns to the very same canvas instance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 12: the About form. */
public class AboutTest {
	@Test
	public void aboutShowsTheNameAndBackReturns() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		Driver.option("About");
		Form about = (Form) Driver.waitFor(Form.class);
		assertEquals("About", about.getTitle());
		assertEquals("World Clock 1.0", Driver.text(about));
		Driver.command("Back");
		assertSame(canvas, Driver.waitFor(ClockCanvas.class));
	}
}
