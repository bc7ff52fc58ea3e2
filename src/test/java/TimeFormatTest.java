/*
 * Drives the running clock from 12-hour to 24-hour time and back through the Time format option
 * list. At each step it checks the confirmation alert text, the static twentyFourHour flag and the
 * painted canvas text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 11: the time format chosen is the one every time follows. */
public class TimeFormatTest {
	@Test
	public void twentyFourHourAndBack() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		// Before any change the painted text must hold a time such as 09:05 PM.
		assertTrue(Driver.paint(canvas).toString(), Driver.paint(canvas).toString().matches(".*\\d\\d:\\d\\d [AP]M.*"));
		Driver.option("Time format");
		assertEquals("Time format", ((List) Driver.waitFor(List.class)).getTitle());
		Driver.choose("24-hour clock");
		assertEquals("24-hour clock set", Driver.dismiss());
		Driver.waitFor(ClockCanvas.class);
		assertTrue(ClockCanvas.twentyFourHour);
		String time = City.formatTime(City.getCurrent().getLocalTime());
		// Once the flag is set, a formatted time such as 21:05 has no AM or PM suffix.
		assertTrue(time, time.matches("\\d\\d:\\d\\d"));
		assertTrue(Driver.paint(canvas).contains(time));

		Driver.option("Time format");
		Driver.choose("12-hour clock");
		assertEquals("12-hour clock set", Driver.dismiss());
		assertFalse(ClockCanvas.twentyFourHour);
	}
}
