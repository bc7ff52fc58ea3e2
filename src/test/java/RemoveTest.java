/*
 * Removes cities through the confirmation form. Removing Reykjavik makes London current. Removing
 * the selected London leaves no selection and returns to the start form. Once a single city
 * remains, its removal is refused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 10: remove the current city; a neighbour takes its place. */
public class RemoveTest {
	@Test
	public void removingPicksANeighbourAndKeepsTheLastCity() throws Exception {
		ClockCanvas canvas = Driver.startSelected();
		Driver.show("Reykjavik");
		Driver.option("Remove city");
		Form confirm = (Form) Driver.waitFor(Form.class);
		assertEquals("Remove city", confirm.getTitle());
		assertEquals("Remove Reykjavik?", Driver.text(confirm));
		Driver.command("OK");
		assertEquals("Reykjavik removed", Driver.dismiss());
		assertEquals("London", City.getCurrent().name);
		// The canvas's source city follows the new current city, not only City's index.
		assertEquals("London", canvas.srcCity.name);

		// The selected city goes too: no city is selected, the start form shows
		Driver.option("Remove city");
		Driver.command("OK");
		assertEquals("London removed", Driver.dismiss());
		assertTrue(City.hasNoSelection());
		assertEquals("Lagos", City.getCurrent().name);
		assertTrue(Driver.text(Driver.waitFor(Form.class)).startsWith("No city selected."));

		// The list is cut down directly through City, skipping the dialogs; referenceCity is then
		// called on the canvas before the screens are used again.
		while (!City.hasOneCity())
			City.removeCurrent();
		canvas.referenceCity();
		Driver.command("OK");
		Driver.option("Select");
		Driver.dismiss();
		Driver.option("Remove city");
		assertEquals("The last city cannot be removed", Driver.dismiss());
	}
}
