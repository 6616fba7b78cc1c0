/*
 * Drives the order window directly: a new GUI per test, private controls reached by reflection,
 * clicks delivered by calling mouse listeners, and results read from the total label, the written
 * order file, the detail area and the messages buildOrder throws. The tests run on the shop's
 * files in customs/, and one of them rewrites products.json and puts it back. Each test removes
 * equipment_custom.xml afterwards, since setEquipmentFile writes it there.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import exceptions.CalculatorException;

/**
 * The order window on the shop's own data in customs/, as a clerk uses it. A failed calculation
 * would open a modal dialog, hence the timeout.
 */
public class GUITest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private GUI gui;

	@Before
	public void open() throws Exception {
		gui = new GUI();
	}

	@After
	public void close() {
		gui.dispose();
		// delete returns false without throwing when no custom equipment was written.
		new File(gui.customsPath + "equipment_custom.xml").delete();
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// Only fields declared in GUI itself are found; setAccessible opens private ones.
		Field f = GUI.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(gui);
	}

	private void click(String button) throws Exception {
		AbstractButton b = field(button);
		for (MouseListener l : b.getMouseListeners()) {
			// Calls every mouse listener's mouseClicked with a one-click event, without going
			// through the event queue; listeners of other kinds are not run.
			l.mouseClicked(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		}
	}

	private void choose(String productRu) throws Exception {
		this.<JComboBox<?>>field("product").setSelectedItem(productRu);
	}

	private void text(String field, String value) throws Exception {
		this.<JTextField>field(field).setText(value);
	}

	private AbstractButton box(String name) throws Exception {
		return field(name);
	}

	@Test
	public void calculatesEachProductAndShowsTheRussianReport() throws Exception {
		JLabel total = field("totalCost");
		for (String productRu : new String[] {"Брошюра", "Листовка", "Буклет", "Пакет", "Календарь"}) {
			choose(productRu);
			text("circulation", "1000");
			if (productRu.equals("Брошюра") || productRu.equals("Календарь")) {
				text("pagesBlock", "16");
			}
			if (productRu.equals("Брошюра")) {
				box("isCoverSeparated").setSelected(true);
				box("isFolding").setSelected(true);
				box("isBinding").setSelected(true);
			}
			// Cleared first so a total left from the previous product cannot satisfy the pattern.
			total.setText("");
			click("calculate");
			// The pattern wants a positive whole number without a leading zero, followed by "
			// руб".
			assertTrue(productRu + ": " + total.getText(), total.getText().matches("[1-9]\\d* руб"));
			String order = new String(Files.readAllBytes(new File(gui.orderFileName).toPath()), "UTF-8");
			// Only the brochure, with its separate cover ticked, writes a cover part into the
			// order file.
			assertEquals(productRu, productRu.equals("Брошюра"), order.contains("<cover>"));
		}
		click("detailed");
		// After the loop the last product calculated is the calendar, so the detail report starts
		// with it.
		String report = GUI.detailArea.getText();
		assertTrue(report, report.startsWith("Продукт: Календарь"));
		assertTrue(report, report.contains("сборка календаря: ") && report.contains("Блок\n") && report.contains("ИТОГО: "));
	}

	@Test
	public void choosingAProductSetsItsControls() throws Exception {
		choose("Пакет");
		JTextField pages = field("pagesBlock");
		// The package fixes 4 pages and locks the field; a leaflet fixes 2.
		assertEquals("4", pages.getText());
		assertFalse(pages.isEditable());
		assertTrue(box("isBinding").isSelected());
		assertTrue(box("isCustomStamp").isSelected());
		assertEquals("300", this.<JTextField>field("fstampHeight").getText());
		assertEquals("420", this.<JTextField>field("fstampWidth").getText());
		assertFalse(box("isCoverSeparated").isEnabled());

		choose("Листовка");
		assertEquals("2", pages.getText());
		assertFalse(pages.isEditable());
		assertFalse(box("isFolding").isEnabled());
		assertFalse(box("isCustomStamp").isEnabled());

		choose("Буклет");
		assertTrue(box("isCreasing").isEnabled());
		assertTrue(box("isFolding").isEnabled());

		choose("Брошюра");
		assertTrue(pages.isEditable());
		assertFalse(box("isCreasing").isEnabled());
		assertTrue(box("isCoverSeparated").isEnabled());
		assertEquals("297x210", this.<JComboBox<?>>field("format").getSelectedItem());

		box("isCoverSeparated").setSelected(true);
		JComboBox<?> coverDensity = field("densityCover");
		coverDensity.setSelectedIndex(1);
		Object chosen = coverDensity.getSelectedItem();
		// A rollover on the cover checkbox must not reset the cover density chosen before.
		box("isCoverSeparated").getModel().setRollover(true);
		assertEquals(chosen, coverDensity.getSelectedItem());
	}

	@Test
	public void opensWithAPackageFirst() throws Exception {
		File products = new File(gui.customsPath + "products.json");
		byte[] shop = Files.readAllBytes(products.toPath());
		JSONObject all = (JSONObject) new JSONParser().parse(new String(shop, "UTF-8"));
		JSONObject onlyPackage = new JSONObject();
		onlyPackage.put("package", all.get("package"));
		// The first window is disposed before the shop file is replaced, and the original bytes go
		// back in finally even if the assertion fails.
		gui.dispose();
		try {
			Files.write(products.toPath(), onlyPackage.toJSONString().getBytes("UTF-8"));
			gui = new GUI();
			// A window built on a product list holding only the package shows the package's fixed
			// 4 pages.
			assertEquals("4", this.<JTextField>field("pagesBlock").getText());
		} finally {
			Files.write(products.toPath(), shop);
		}
	}

	@Test
	public void tickedMachinesDecideDensitiesAndEquipment() throws Exception {
		JComboBox<?> densities = field("densityBlock");
		assertEquals(6, densities.getItemCount());
		box("isSm52").setSelected(false);
		box("isSm74").setSelected(false);
		// Unticking both offset machines leaves three densities, and unticking the digital one too
		// leaves none.
		assertEquals(3, densities.getItemCount());
		gui.setEquipmentFile("equipment");
		String custom = new String(Files.readAllBytes(new File(gui.customsPath + "equipment_custom.xml").toPath()), "UTF-8");
		// The custom equipment file holds only the still-ticked digital machine.
		assertTrue(custom.contains("slug=\"6060\"") && !custom.contains("sm52") && !custom.contains("sm74"));
		box("isDig").setSelected(false);
		assertEquals(0, densities.getItemCount());
		try {
			gui.setEquipmentFile("equipment");
			fail("no machine ticked");
		} catch (CalculatorException e) {
			assertEquals("не выбрана ни одна печатная машина.", e.getMessage());
		}
	}

	/**
	 * AssertionError from fail is not an Exception, so it escapes the catch; any exception must
	 * carry exactly the given message.
	 */
	private void assertOrderFails(String message) {
		try {
			gui.buildOrder();
			fail("order built despite: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void badInputStopsTheOrder() throws Exception {
		// Checks run in order and each failing input is corrected before the next: circulation,
		// pages, pantone count, pantone count against chromacity, custom format.
		assertOrderFails("тираж должен быть натуральным числом.");
		text("circulation", "100");
		text("pagesBlock", "0");
		assertOrderFails("количество страниц должно быть натуральным числом.");
		text("pagesBlock", "8");
		this.<JComboBox<?>>field("chromBlockFront").setSelectedItem("CMYK+P");
		assertOrderFails("Введите количество используемых пантонных красок.");
		text("pantoneField", "2");
		assertOrderFails("Введенное количество пантонных красок больше, чем в выбранной цветности.");
		text("pantoneField", "1");
		box("isCustomFormat").setSelected(true);
		text("cfHeight", "a");
		assertOrderFails("Введите положительные числа в поля пользовательского формата.");
		text("cfHeight", "200");
		text("cfWidth", "150");
		// With one pantone and the front set to CMYK+P, the built order text carries chromacity
		// 5x4 with pantone="1".
		assertTrue(gui.buildOrder().contains("<chromacity pantone=\"1\">5x4</chromacity>"));
	}
}
