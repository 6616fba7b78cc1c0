/*
 * Exercises price calculation end to end on the shop data in customs/ with orders from
 * src/test/resources/orders, plus direct checks of machine selection and of Core's paper, print
 * and binding costs. Equipment files are built in a temporary folder by filtering the shop's
 * machines and writing them through list2xml, the same path the window uses. Several assertions
 * depend on that data: three machines with slugs sm52, sm74 and 6060, and the factor values read
 * once into FACTORS.
 */
package calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calculator.descriptions.CalculationResult;
import calculator.descriptions.Core;
import calculator.descriptions.Factor;
import calculator.descriptions.Format;
import calculator.descriptions.Operation;
import calculator.descriptions.OperationSet;
import calculator.descriptions.Pair;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;
import calculator.descriptions.ResultTree;
import calculator.equipment.PrintingMachine;

public class CalculatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved against the working directory, so the tests expect to run from the project root.
	 */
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
		// Written as UTF-8 because machine titles, such as the digital one checked below, are
		// Cyrillic.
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
			// Each part must be placed on an offset machine, since only those are in the equipment
			// file.
			assertEquals("offset", part.machine.type);
		}
		String report = result.prettyPrintEng();
		// The English report puts each part name on a line of its own and lists a binding cost
		// line.
		assertTrue(report, report.contains("\nblock\n") && report.contains("\ncover\n") && report.contains("binding: "));
		Element parts = result.getXmlFormat().getChild("parts");
		assertNotNull(parts.getChild("block"));
		assertNotNull(parts.getChild("cover").getChild("materials").getChild("pantone"));
		// TOTAL holds the rounded-up total as a double's text, so a total of 1234.2 is written as
		// 1235.0.
		assertEquals(String.valueOf(Math.ceil(result.getTotal())), result.getXmlFormat().getAttributeValue("TOTAL"));
	}

	@Test
	public void pricesALeafletOnTheDigitalMachineAlone() throws Exception {
		CalculationResult result = calculate("leaflet.xml", equipment("digital"));
		assertTrue(result.getTotal() > 0);
		// With only the digital machine available the block is printed on it, and its title
		// reaches both the XML and the report.
		assertEquals("Цифровая 6060", result.getXmlFormat().getChild("parts").getChild("block").getChildText("machine"));
		assertTrue(result.prettyPrintEng().contains("\nblock\n    Printing machine: Цифровая 6060\n"));
	}

	@Test
	public void machineListWritesWhatItReadsBack() throws Exception {
		List<PrintingMachine> before = PrintingMachine.getMachineList(EQUIPMENT);
		List<PrintingMachine> after = PrintingMachine.getMachineList(written(before));
		// The shop file holds three machines; comparing one joined string per machine checks every
		// written attribute at once, in order.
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
		PrintingMachine sm52 = machine("sm52"), sm74 = machine("sm74"), digital = machine("6060");
		OperationSet none = new OperationSet();
		// The third argument decides acceptance on its own: the digital machine takes 0 but not 1,
		// while sm52 takes 2.
		assertTrue(Calculator.checkMachine(digital, none, 0));
		assertFalse(Calculator.checkMachine(digital, none, 1));
		assertFalse(Calculator.checkMachine(digital, varnish("glossy"), 0));
		// Varnish type splits the offset machines: sm74 takes offset varnish and refuses glossy,
		// sm52 the reverse, and the digital machine refuses glossy.
		assertTrue(Calculator.checkMachine(sm74, varnish("offset"), 0));
		assertFalse(Calculator.checkMachine(sm74, varnish("glossy"), 0));
		assertTrue(Calculator.checkMachine(sm52, varnish("glossy"), 0));
		assertFalse(Calculator.checkMachine(sm52, varnish("offset"), 0));
		assertTrue(Calculator.checkMachine(sm52, none, 2));
	}

	@Test
	public void aCoverWithoutMaterialOnOneMachineTriesTheNextCoverMachine() throws Exception {
		// Block paper of 115 is offset only; without the offset matte 300, the cover is digital only.
		File materials = tmp.newFile(), order = tmp.newFile();
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File("customs/materials.xml").toPath())) {
			// Drops every material line matching the pattern, with or without a sheet size, so
			// that paper is missing from the copy.
			if (!line.matches(".*матовая (700x1000 )?300\".*")) lines.add(line);
		}
		Files.write(materials.toPath(), lines);
		// Every occurrence of 130 in the order becomes 115, and the cover's one-pantone 5x0
		// becomes plain 4x0 with no pantone.
		Files.write(order.toPath(), new String(Files.readAllBytes(new File("src/test/resources/orders/brochure.xml").toPath()), "UTF-8")
				.replace("130", "115").replace("pantone=\"1\">5x0", "pantone=\"0\">4x0").getBytes("UTF-8"));
		CalculationResult result = Calculator.calculate(order, EQUIPMENT, materials, new File("customs/products.json"), new File("customs/factors.xml"));
		// Parts are read in order, block first and cover second, as the order file lists them.
		assertEquals("offset", result.parts.get(0).machine.type);
		assertEquals("digital", result.parts.get(1).machine.type);
	}

	private static final List<Factor> FACTORS;
	static {
		try {
			FACTORS = Factor.getFactorList(new File("customs/factors.xml"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static PrintingMachine machine(String slug) throws Exception {
		for (PrintingMachine m : PrintingMachine.getMachineList(EQUIPMENT)) {
			if (m.is(slug)) return m;
		}
		return null;
	}

	/** A 1000 run of a 297x210 brochure in 297x420 spreads on the given machine. */
	private static Core core(PrintingMachine machine) throws Exception {
		PrintingMaterial paper = PrintingMaterial.getMaterialList(new File("customs/materials.xml")).get(0);
		Product brochure = Product.find("brochure", Product.getProducts(new File("customs/products.json")));
		Format spread = new Format("297x420");
		return new Core(machine, FACTORS, paper, spread, spread, new Format("297x210"), 1000, 1000, brochure, 0, false);
	}

	@Test
	public void printingIsPricedOncePerSheetSideAndRun() throws Exception {
		PrintingMachine sm74 = machine("sm74");
		Core offset = core(sm74);
		OperationSet none = new OperationSet();
		int[] colors = {4, 4};
		// The two calls differ only in the fifth argument, and the offset paper quantity must come
		// out the same either way.
		assertEquals(offset.paperQuantityForPrintingOffset(colors, 8, 2.0, none, true, false, sm74),
				offset.paperQuantityForPrintingOffset(colors, 8, 2.0, none, false, false, sm74), 1e-9);

		List<CalculationResult.PartResult> parts = new ArrayList<>();
		for (double cost : new double[] {300, 500}) {
			CalculationResult.PartResult part = new CalculationResult.PartResult();
			part.machine = sm74;
			part.printingCost = cost;
			parts.add(part);
		}
		// Two sm74 parts at 300 and 500 must together be priced at the min_print_cost factor.
		assertEquals(Factor.getValue(FACTORS, "min_print_cost"), Core.fixPrintPrice(parts, FACTORS), 1e-9);

		PrintingMachine digital = machine("6060");
		// On the digital machine 4x4 costs exactly twice 4x0, so each printed side is priced by
		// itself.
		assertEquals(2 * core(digital).printPrice(new int[] {4, 0}, none, 8, false, false, digital),
				core(digital).printPrice(colors, none, 8, false, false, digital), 1e-9);
	}

	private static Pair<ResultTree, ResultTree> binding(String type) throws Exception {
		OperationSet operations = new OperationSet();
		operations.add(new Operation("binding", new String[] {"type:" + type}));
		// Prices a binding of the given type alone; the test reads first as the tree with
		// operations such as cutting and second as the one whose eval gives the spring cost.
		return core(machine("sm74")).operationAndMaterialCostCommon(operations, 4, 1.0, new int[] {2, 2}, 100);
	}

	@Test
	public void bindingCostsTakeEveryPart() throws Exception {
		// Expected spring cost is the cost factor times 2.97 times the run of 1000 times the
		// consumption factor.
		double spring = Factor.getValue(FACTORS, "cost", "resource:spring") * 2.97 * 1000 * Factor.getValue(FACTORS, "consumption", "resource:spring");
		assertEquals(spring, binding("spring").second.eval(), 1e-6);
		// A termo_glue binding must bring a cutting line into the first tree.
		assertTrue(binding("termo_glue").first.toString().contains("cutting: "));
	}
}
