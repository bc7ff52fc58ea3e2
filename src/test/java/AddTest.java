/*
 * Adds a city from the map's options using fill, which checks for a blank form and then types into
 * it. Back from the confirmation form returns to the form with the typed name still there, and OK
 * leads on to the map for placing. Save then inserts the city right after the current one. Further
 * additions continue until Add city shows the full-list alert instead of a form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 9: add a city after the current one, until the list is full. */
public class AddTest {
	@Test
	public void addsAfterTheCurrentCityEvenThroughBackUntilTheListIsFull() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		City london = City.getCurrent();
		int index = City.currentIndex;
		Driver.option("Add city");
		Form form = fill("Atlantis", "-0100");
		assertEquals("New city", form.getTitle());
		Driver.command("Save");
		Driver.waitFor(Form.class);
		Driver.command("Back");
		form = (Form) Driver.waitFor(Form.class);
		assertEquals("New city", form.getTitle());
		assertEquals("Atlantis", ((TextField) form.get(0)).getString());
		Driver.command("Save");
		Driver.waitFor(Form.class);
		Driver.command("OK");
		Driver.waitFor(ClockCanvas.class);
		assertEquals(505, canvas.prevCurX);
		assertEquals(london.mapY, canvas.prevCurY);
		Driver.option("Save");
		assertEquals("Atlantis saved", Driver.dismiss());
		// The new city goes in after the current one, not at the end: London keeps its index,
		// Atlantis takes index + 1 and becomes current, and the selected city is still London.
		assertSame(london, City.getCity(index));
		assertEquals("Atlantis", City.getCity(index + 1).name);
		assertEquals(index + 1, City.currentIndex);
		assertSame(london, City.getSelectedCity());

		// Five cities may be added to those loaded
		for (int i = 0; i < 4; i++) {
			Driver.option("Add city");
			fill("Extra " + i, "0100");
			Driver.command("Save");
			Driver.waitFor(Form.class);
			Driver.command("OK");
			Driver.option("Save");
			Driver.dismiss();
		}
		Driver.option("Add city");
		// Atlantis plus the four extras make five, so this sixth Add city shows the alert instead
		// of a form.
		assertEquals("The city list is full", Driver.dismiss());
	}

	/** Fills in the empty form as a user would, leaving the summer times out. */
	static Form fill(String name, String offset) throws Exception {
		Form form = (Form) Driver.waitFor(Form.class);
		assertEquals("", ((TextField) form.get(0)).getString());
		// A new city's form starts with an empty name and "-1" in the offset field; any other
		// starting value fails fill here, before fields 0 to 3 (name, local name, dialling code,
		// offset) are overwritten.
		assertEquals("-1", ((TextField) form.get(3)).getString());
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(name);
		((TextField) form.get(2)).setString("+999");
		((TextField) form.get(3)).setString(offset);
		return form;
	}
}
