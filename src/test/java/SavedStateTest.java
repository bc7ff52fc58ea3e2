/*
 * Makes several changes in one session: it removes Reykjavik, adds Atlantis, picks the 24-hour
 * clock and makes Lagos the comparison's home. It then exits and restarts in the same record store
 * and checks that each change comes back. Atlantis must still be current and London selected.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: what the user changed comes back at the next start. */
public class SavedStateTest {
	@Test
	public void nextStartBringsBackCitiesFormatAndChoices() throws Exception {
		Driver.startSelected();
		Driver.show("Reykjavik");
		Driver.option("Remove city");
		Driver.command("OK");
		Driver.dismiss();
		Driver.option("Add city");
		AddTest.fill("Atlantis", "-0100");
		Driver.command("Save");
		Driver.command("OK");
		Driver.option("Save");
		Driver.dismiss();
		Driver.option("Time format");
		Driver.choose("24-hour clock");
		Driver.dismiss();

		// Lagos becomes the home clock
		Driver.option("Compare clocks");
		Driver.command("Map");
		Driver.keyAction(Canvas.RIGHT);
		Driver.option("Select");
		Driver.command("Back");
		// Indexes are read before exit so the restarted list can be checked slot by slot.
		int london = City.selectedIndex, lagos = City.indexOfCity(City.findByName("Lagos"));
		int count = City.cities.size();

		Form form = Driver.exitAndRestart();
		// In the 24-hour form the start form shows the time with no AM/PM, then the selected city.
		assertTrue(Driver.text(form), Driver.text(form).matches("\\d\\d:\\d\\d\nLondon"));
		assertTrue(ClockCanvas.twentyFourHour);
		assertEquals(count, City.cities.size());
		assertEquals("London", City.getCity(london).name);
		assertEquals("Atlantis", City.getCity(london + 1).name);
		assertEquals(-60, City.getCity(london + 1).utcOffset);
		assertEquals("Atlantis", City.getCurrent().name);
		assertEquals(london, City.selectedIndex);
		// The home clock's index is kept apart from selectedIndex: London stays selected while
		// Lagos is home in the comparison.
		assertEquals(lagos, ClockCanvas.getHomeIndex());
		assertEquals("Lagos", City.findByName("Lagos").name);
		assertNull(City.findByName("Reykjavik"));
	}
}
