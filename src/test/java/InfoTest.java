/*
 * Checks the City information form for London and for New Delhi: name, local name, the city's
 * current date, dialling code, UTC offset in hours, and two summer-time ranges, each shown as "--
 * - --" when the city has none.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 6: the city information form. */
public class InfoTest {
	@Test
	public void informationShowsCodeOffsetAndSummerTimes() throws Exception {
		Driver.startSelected();
		// The date is taken from the city's local time at run time, since it is not fixed.
		String date = City.formatDate(City.getCurrent().getLocalTime());
		Driver.option("City info");
		Form info = (Form) Driver.waitFor(Form.class);
		assertEquals("City information", info.getTitle());
		assertEquals("London\nLondon\nDate: " + date + "\nCode: +44\nUTC +0h\nSummer time:\n"
				+ "29/03/2026 - 25/10/2026\n28/03/2027 - 31/10/2027", Driver.text(info));
		Driver.command("Back");

		Driver.show("New Delhi");
		date = City.formatDate(City.getCurrent().getLocalTime());
		Driver.option("City info");
		assertEquals("New Delhi\nNai Dilli\nDate: " + date + "\nCode: +91\nUTC +5:30h\nSummer time:\n-- - --\n-- - --",
				Driver.text(Driver.waitFor(Form.class)));
	}
}
