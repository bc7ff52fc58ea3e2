/*
 * Drives the comparison screen: opened from the map's options, it shows home London and the
 * current New Delhi with their offset difference. Moving down makes the second clock active, and
 * the map opened from there edits that clock's city. Back steps from that map to the clocks and
 * then to the map the test began on, and the pound key returns to the clocks.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: two clocks, the home city and the compared one, and the comparison map. */
public class CompareTest {
	@Test
	public void clocksCompareAndTheMapPutsACityOnTheActiveClock() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		Driver.show("New Delhi");
		Driver.option("Compare clocks");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(3, canvas.mode);
		Vector drawn = Driver.paint(canvas);
		// "+ 05:30" is New Delhi's offset relative to London's.
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Home:", "London", "New Delhi", "+ 05:30")));

		// The compared clock becomes active, and the map picks its city
		Driver.keyAction(Canvas.DOWN);
		Driver.command("Map");
		assertEquals(4, canvas.mode);
		assertEquals("New Delhi", canvas.srcCity.name);
		Driver.keyAction(Canvas.RIGHT);
		assertEquals("Kathmandu", canvas.srcCity.name);
		Driver.option("Select");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(3, canvas.mode);
		assertTrue(Driver.paint(canvas).containsAll(Arrays.asList("London", "Kathmandu", "+ 05:45")));

		Driver.command("Map");
		Driver.command("Back");
		assertEquals(3, canvas.mode);
		Driver.command("Back");
		// After leaving the comparison, the map shows the city chosen earlier, New Delhi, not the
		// Kathmandu picked for the compared clock.
		assertEquals(0, canvas.mode);
		assertEquals("New Delhi", canvas.srcCity.name);
		Driver.key(Canvas.KEY_POUND);
		assertEquals(3, canvas.mode);
	}
}
