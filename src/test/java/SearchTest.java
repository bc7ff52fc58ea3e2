/*
 * Opens the search box with a digit key and checks the matches for "s". Choosing Suva shows it on
 * the canvas in mode 1. A search with no match gives an alert, and the search box returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 5: a digit key or Search finds cities by the start of their names. */
public class SearchTest {
	@Test
	public void searchListsMatchesInAnyCaseAndShowsTheChosenCity() throws Exception {
		Driver.start();
		Driver.command("OK");
		ClockCanvas canvas = Driver.key(Canvas.KEY_NUM1);
		List results = (List) Driver.search("s");
		assertEquals("Search results", results.getTitle());
		String[] names = new String[results.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = results.getString(i);
		// Lowercase "s" matches capitalised names, and Sydney comes before Suva, so results are
		// not sorted by name.
		assertArrayEquals(new String[] { "Sao Paulo", "Singapore", "Sydney", "Suva" }, names);
		Driver.choose("Suva");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(1, canvas.mode);
		assertEquals("Suva", canvas.srcCity.name);

		Driver.option("Search");
		// With no match the alert's text is returned, and the next line checks the search box
		// comes back.
		assertEquals("No city found", Driver.text(Driver.search("zz")));
		Driver.waitFor(TextBox.class);
	}
}
