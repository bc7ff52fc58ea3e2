/*
 * Edits London through the city form, failing one check at a time: each rejected Save shows an
 * alert and leaves the form open. A valid Save shows a confirmation, then the map in placing mode,
 * where down keys, a search and the map's wrap-around move the cursor. The second Save writes
 * name, offset and cursor position into London's own list slot.
 */
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 8: edit the current city, then place it on the map. */
public class EditTest {
	@Test
	public void editChecksTheFormThenPlacesTheCityAtTheCursor() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		int index = City.currentIndex;
		Driver.option("Edit city");
		Form form = (Form) Driver.waitFor(Form.class);
		assertEquals("London", form.getTitle());
		TextField name = (TextField) form.get(0), offset = (TextField) form.get(3);
		DateField start = (DateField) form.get(4), end = (DateField) form.get(5);
		assertEquals("London", name.getString());
		assertEquals("+44", ((TextField) form.get(2)).getString());
		assertEquals("0000", offset.getString());
		Date summerEnd = end.getDate();

		name.setString("");
		assertEquals("Fill in every field; summer time dates go in pairs", save());
		// Each step fixes the previous error before adding the next, so the alert can only name
		// the new one.
		name.setString("Londinium");
		end.setDate(null);
		assertEquals("Fill in every field; summer time dates go in pairs", save());
		// One millisecond before the start date is enough to count as ending before it starts.
		end.setDate(new Date(start.getDate().getTime() - 1));
		assertEquals("A summer time ends before it starts", save());
		end.setDate(summerEnd);
		// "0510" has 10 minutes, not a quarter hour; "1500" below is well formed but past +1400.
		offset.setString("0510");
		assertEquals("Offset not valid: [-]HHMM, minutes in quarters", save());
		offset.setString("1500");
		assertEquals("Offset out of range (-1200 to 1400)", save());
		offset.setString("0100");
		Driver.command("Save");
		Form confirm = (Form) Driver.waitFor(Form.class);
		assertEquals("Londinium: now place it on the map", Driver.text(confirm));
		Driver.command("OK");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(2, canvas.mode);
		// The cursor starts here at x 540 for the edited city.
		assertEquals(540, canvas.prevCurX);

		// The view follows the cursor once it nears the edge
		for (int i = 0; i < 5; i++)
			Driver.keyAction(Canvas.DOWN);
		// Five down presses move the cursor 32 each: 123 + 160 = 283, and the view's selected row
		// follows it.
		assertEquals(123 + 5 * 32, canvas.prevCurY);
		assertEquals(canvas.prevCurY, canvas.selectedY);

		// Search moves the cursor; the map wraps at its left edge
		Driver.option("Search");
		Driver.search("hon");
		Driver.choose("Honolulu");
		Driver.keyAction(Canvas.LEFT);
		Driver.keyAction(Canvas.LEFT);
		// Two left presses move 64 from x 48, giving -16, which wraps by the map width 1152 to
		// 1136.
		assertEquals(48 - 64 + 1152, canvas.prevCurX);
		assertEquals(220, canvas.prevCurY);

		Driver.option("Save");
		assertEquals("Londinium saved", Driver.dismiss());
		City edited = City.getCity(index);
		assertSame(edited, City.getCurrent());
		assertEquals("Londinium", edited.name);
		assertEquals(60, edited.utcOffset);
		// 60 is "0100" in minutes, and the stored position is where the cursor was left: 1136,
		// 220.
		assertEquals(1136, edited.mapX);
		assertEquals(220, edited.mapY);
		assertEquals(0, canvas.mode);
		// No city keeps the old name, so the edit replaced London instead of adding a copy.
		for (int i = 0; i < City.cities.size(); i++)
			assertFalse("London".equals(City.getCity(i).name));
	}

	/**
	 * Presses Save expecting a rejection: dismisses the alert, waits for the form to return and
	 * gives back the alert's text.
	 */
	static String save() throws Exception {
		Driver.command("Save");
		String text = Driver.dismiss();
		Driver.waitFor(Form.class);
		return text;
	}
}
