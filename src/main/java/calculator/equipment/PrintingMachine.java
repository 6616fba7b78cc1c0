/*
 * Reads printing machines from an equipment XML file, one per child of its root, and writes a list
 * back through list2xml with the same attribute names so getMachineList can read the result again.
 * Copies made by clone get their own paper format, and is and isType match slug and type without
 * regard to case.
 */
package calculator.equipment;

import calculator.descriptions.Format;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Печатная машина из customs/equipment.xml:
 * {@code <machine type="offset" slug="sm52" title="..." paper_format="520x370" clapper="10"
 * tech_field="10" print_sections="4" contains_wd="false"/>}.
 */
public class PrintingMachine implements Cloneable {

	/** "offset" или "digital". */
	public String type;
	public String slug;
	public String title;
	/** Наибольший лист, который берёт машина. */
	public Format paperFormat;
	public int clapper;
	public int techField;
	public int printSectionsCount;
	public boolean containsWd;

	/**
	 * Numeric attributes must be present and integral, or parseInt throws; a missing contains_wd
	 * reads as false.
	 */
	public PrintingMachine(Element xmlMachine) {
		type = xmlMachine.getAttributeValue("type");
		slug = xmlMachine.getAttributeValue("slug");
		title = xmlMachine.getAttributeValue("title");
		paperFormat = new Format(xmlMachine.getAttributeValue("paper_format"));
		clapper = Integer.parseInt(xmlMachine.getAttributeValue("clapper"));
		techField = Integer.parseInt(xmlMachine.getAttributeValue("tech_field"));
		printSectionsCount = Integer.parseInt(xmlMachine.getAttributeValue("print_sections"));
		containsWd = Boolean.parseBoolean(xmlMachine.getAttributeValue("contains_wd"));
	}

	public static List<PrintingMachine> getMachineList(File xmlEquipment) throws IOException {
		Document xmlDoc;
		try {
			xmlDoc = new SAXBuilder().build(xmlEquipment);
		} catch (JDOMException e) {
			// Parse errors are rewrapped so callers handle only IOException, keeping the JDOM
			// error as the cause.
			throw new IOException(e.getMessage(), e);
		}
		List<PrintingMachine> machines = new ArrayList<>();
		// Every child element is read as a machine, whatever its tag name.
		for (Element e : (List<Element>) xmlDoc.getRootElement().getChildren()) {
			machines.add(new PrintingMachine(e));
		}
		return machines;
	}

	/**
	 * @return текст XML, который читает {@link #getMachineList(File)}.
	 */
	public static String list2xml(List<PrintingMachine> machines) {
		Element root = new Element("equipment");
		for (PrintingMachine m : machines) {
			Element e = new Element("machine");
			e.setAttribute("type", m.type);
			e.setAttribute("slug", m.slug);
			e.setAttribute("title", m.title);
			// Relies on Format.toString giving the height x width text that new Format(String)
			// parses, which the round-trip test checks.
			e.setAttribute("paper_format", m.paperFormat.toString());
			e.setAttribute("clapper", String.valueOf(m.clapper));
			e.setAttribute("tech_field", String.valueOf(m.techField));
			e.setAttribute("print_sections", String.valueOf(m.printSectionsCount));
			e.setAttribute("contains_wd", String.valueOf(m.containsWd));
			root.addContent(e);
		}
		// The output format class is written in full because Format already names
		// calculator.descriptions.Format in this file.
		return new XMLOutputter(org.jdom.output.Format.getPrettyFormat()).outputString(new Document(root));
	}

	public PrintingMachine clone() {
		try {
			// The shallow copy already shares the strings and copies the primitives; only
			// paperFormat needs its own instance.
			PrintingMachine m = (PrintingMachine) super.clone();
			m.paperFormat = paperFormat.clone();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public boolean is(String slug) {
		// A null argument gives false rather than an exception.
		return this.slug.equalsIgnoreCase(slug);
	}

	public boolean isType(String type) {
		return this.type.equalsIgnoreCase(type);
	}
}
