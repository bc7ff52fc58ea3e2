/*
 * Walks the clock's travel screen after OK on the start form. Arrow keys step the source city
 * through its neighbours, and Back returns to the World Clock form. Select confirms a city, shows
 * an alert and puts the canvas back in mode 0. Travel chosen from the main menu then starts at the
 * selected city.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 2: travel between the cities and select one. */
public class TravelTest {
	@Test
	public void arrowsStepThroughOffsetsAndSelectReturnsToTheCityMap() throws Exception {
		Driver.start();
		Driver.command("OK");
		// RIGHT from London reaches Lagos, and the painted screen shows both the dashes and the
		// new name.
		ClockCanvas canvas = Driver.keyAction(Canvas.RIGHT);
		assertEquals("Lagos", City.getCurrent().name);
		assertTrue(Driver.paint(canvas).contains("----"));
		assertTrue(Driver.paint(canvas).contains("Lagos"));
		Driver.keyAction(Canvas.LEFT);
		assertEquals("London", canvas.srcCity.name);
		Driver.keyAction(Canvas.UP);
		assertEquals("Reykjavik", canvas.srcCity.name);
		Driver.keyAction(Canvas.DOWN);
		assertEquals("London", canvas.srcCity.name);
		// A second DOWN from London leaves the source city unchanged, so the move has no effect
		// there.
		Driver.keyAction(Canvas.DOWN);
		assertEquals("London", canvas.srcCity.name);

		Driver.command("Back");
		assertEquals("World Clock", ((Form) Driver.waitFor(Form.class)).getTitle());
		Driver.command("OK");
		Driver.keyAction(Canvas.RIGHT);
		Driver.option("Select");
		assertEquals("Lagos selected", Driver.text(Driver.waitFor(Alert.class)));
		Driver.waitFor(ClockCanvas.class);
		assertEquals(0, canvas.mode);
		assertEquals("Lagos", City.getSelectedCity().name);

		// From the main menu, travel starts at the selected city and Back returns to the city shown
		Driver.keyAction(Canvas.RIGHT);
		Driver.option("Travel");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(1, canvas.mode);
		assertEquals("Lagos", canvas.srcCity.name);
		// The city shown was reached by RIGHT on the main map, so after Back it differs from
		// Lagos, where travel began.
		Driver.command("Back");
		assertEquals(0, canvas.mode);
		assertEquals("Johannesburg", canvas.srcCity.name);
	}
}
