package calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calculator.descriptions.CalculationResult;
import calculator.descriptions.Operation;
import calculator.descriptions.OperationSet;
import calculator.equipment.PrintingMachine;

public class CalculatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final File EQUIPMENT = new File("customs/equipment.xml");

	/** An equipment file holding only the shop's machines of the given type. */
	private File equipment(String type) throws Exception {
		List<PrintingMachine> machines = new ArrayList<>();
		for (PrintingMachine m : PrintingMachine.getMachineList(EQUIPMENT)) {
			if (m.isType(type)) {
				machines.add(m);
			}
		}
		return written(machines);
	}

	/** The machines as the window writes them, through list2xml. */
	private File written(List<PrintingMachine> machines) throws Exception {
		File file = tmp.newFile();
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			out.print(PrintingMachine.list2xml(machines));
		}
		return file;
	}

	private CalculationResult calculate(String order, File equipment) throws Exception {
		return Calculator.calculate(new File("src/test/resources/orders/" + order), equipment,
				new File("customs/materials.xml"), new File("customs/products.json"), new File("customs/factors.xml"));
	}

	@Test
	public void pricesABrochureWithCoverOnTheOffsetMachines() throws Exception {
		CalculationResult result = calculate("brochure.xml", equipment("offset"));
		assertTrue(result.getTotal() > 0);
		for (CalculationResult.PartResult part : result.parts) {
			assertEquals("offset", part.machine.type);
		}
		String report = result.prettyPrintEng();
		assertTrue(report, report.contains("\nblock\n") && report.contains("\ncover\n") && report.contains("binding: "));
		Element parts = result.getXmlFormat().getChild("parts");
		assertNotNull(parts.getChild("block"));
		assertNotNull(parts.getChild("cover").getChild("materials").getChild("pantone"));
		assertEquals(String.valueOf(Math.ceil(result.getTotal())), result.getXmlFormat().getAttributeValue("TOTAL"));
	}

	@Test
	public void pricesALeafletOnTheDigitalMachineAlone() throws Exception {
		CalculationResult result = calculate("leaflet.xml", equipment("digital"));
		assertTrue(result.getTotal() > 0);
		assertEquals("Цифровая 6060", result.getXmlFormat().getChild("parts").getChild("block").getChildText("machine"));
		assertTrue(result.prettyPrintEng().contains("\nblock\n    Printing machine: Цифровая 6060\n"));
	}

	@Test
	public void machineListWritesWhatItReadsBack() throws Exception {
		List<PrintingMachine> before = PrintingMachine.getMachineList(EQUIPMENT);
		List<PrintingMachine> after = PrintingMachine.getMachineList(written(before));
		assertEquals(3, after.size());
		for (int i = 0; i < before.size(); i++) {
			PrintingMachine a = before.get(i), b = after.get(i);
			assertEquals(a.slug + a.type + a.title + a.paperFormat + a.clapper + a.techField + a.printSectionsCount + a.containsWd,
					b.slug + b.type + b.title + b.paperFormat + b.clapper + b.techField + b.printSectionsCount + b.containsWd);
		}
	}

	private static OperationSet varnish(String type) {
		OperationSet operations = new OperationSet();
		operations.add(new Operation("vd_varnishing", new String[] {"side:one", "type:" + type}));
		return operations;
	}

	@Test
	public void machinesRefuseWhatTheyCannotPrint() throws Exception {
		PrintingMachine sm52 = null, sm74 = null, digital = null;
		for (PrintingMachine m : PrintingMachine.getMachineList(EQUIPMENT)) {
			if (m.is("sm52")) sm52 = m;
			if (m.is("sm74")) sm74 = m;
			if (m.is("6060")) digital = m;
		}
		OperationSet none = new OperationSet();
		assertTrue(Calculator.checkMachine(digital, none, 0));
		assertFalse(Calculator.checkMachine(digital, none, 1));
		assertFalse(Calculator.checkMachine(digital, varnish("glossy"), 0));
		assertTrue(Calculator.checkMachine(sm74, varnish("offset"), 0));
		assertFalse(Calculator.checkMachine(sm74, varnish("glossy"), 0));
		assertTrue(Calculator.checkMachine(sm52, varnish("glossy"), 0));
		assertFalse(Calculator.checkMachine(sm52, varnish("offset"), 0));
		assertTrue(Calculator.checkMachine(sm52, none, 2));
	}
}
