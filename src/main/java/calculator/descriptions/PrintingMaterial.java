/*
 * Describes printing stock read from XML. getMaterialList turns each child of the file's root
 * element into a material, which keeps a private copy of its element next to the typed fields
 * parsed from it. Callers narrow a list with filter, which matches against that stored element's
 * attributes rather than the fields. They then take the lowest-priced entry of one density with
 * getCheapest.
 */
package calculator.descriptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class PrintingMaterial implements Cloneable {
	
	public String type;
	public String title;
	public double cost1000; // cost for 1000 sheets
	public Format format;
	public int density; // grams per sm (meter)
	public String machineType;
	public int side; // 1-side or 2-side printing machine
	
	public static final String PAPER = "paper";
	public static final String CARTON = "carton";
	public static final String OFFSET = "offset";
	public static final String SELF_ADHESIVE = "self_adhesive";
	
	/**
	 * Element copy of the source XML that toXmlString and filter read; every constructor copies it
	 * from its source.
	 */
	private Element xmlRepr;
	
	public String toXmlString() {
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		return out.outputString(xmlRepr);
	}

	public PrintingMaterial clone() {
		return new PrintingMaterial(this);
	}

	/**
	 * Changes only the fields, not xmlRepr, so toXmlString and filter still see the parent's
	 * cost1000 and format attributes.
	 */
	public PrintingMaterial(PrintingMaterial parentMaterial, double cost1000, Format format) {
		this(parentMaterial);
		this.cost1000 = cost1000;
		this.format = format.clone();
	}

	/**
	 * A missing numeric attribute makes the parse calls below throw.
	 */
	public PrintingMaterial(Element xmlPaper) {
		xmlRepr = (Element) xmlPaper.clone();
		type = xmlPaper.getAttributeValue("type");
		title = xmlPaper.getAttributeValue("title");
		cost1000 = Double.parseDouble(xmlPaper.getAttributeValue("cost1000"));
		density = Integer.parseInt(xmlPaper.getAttributeValue("density"));
		// The format attribute is split on "x" and trimmed, so "450 x 320" gives h = 450 and w =
		// 320.
		int h = Integer.parseInt(xmlPaper.getAttributeValue("format").split("x")[0].trim());
		int w = Integer.parseInt(xmlPaper.getAttributeValue("format").split("x")[1].trim());
		format = new Format(h, w);
		machineType = xmlPaper.getAttributeValue("machine_type");
		side = Integer.parseInt(xmlPaper.getAttributeValue("side"));
	}

	public PrintingMaterial(PrintingMaterial m) {
		xmlRepr = (Element) m.xmlRepr.clone();
		side = m.side;
		type = m.type;
		title = m.title;
		cost1000 = m.cost1000;
		format = m.format;
		density = m.density;
		machineType = m.machineType;
	}

	/**
	 * Returns null for a null list or when no entry has this density.
	 */
	public static PrintingMaterial getCheapest(List<PrintingMaterial> materials, int density) {
		if (materials == null)
			return null;
		PrintingMaterial best = null;
		for (PrintingMaterial m : materials) {
			if (m.density == density) {
				best = m;
				break;
			}
		}
		if (best == null)
			return null;
		// The strict less-than keeps the earliest of equal prices: with costs 5, 3, 3 at the same
		// density, the first entry costing 3 is returned.
		for (PrintingMaterial m : materials) {
			if (m.density == density && m.cost1000 < best.cost1000) {
				best = m;
			}
		}

		return best;
	}

	public boolean is(String type) {
		return this.type.toLowerCase().equals(type.toLowerCase());
	}

	/**
	 * Each attribute pair is written as "key:value" and is lowercased before splitting; a pair
	 * without a colon throws ArrayIndexOutOfBoundsException. If a key repeats, the last value
	 * wins, and with no pairs every material matches.
	 */
	public static List<PrintingMaterial> filter(List<PrintingMaterial> materials, String... attrs) {
		List<PrintingMaterial> ans = new ArrayList<>();
		if (materials == null || materials.size() == 0)
			return ans;
		Map<String, String> need = new HashMap<>();
		for (String pair : attrs) {
			need.put(pair.toLowerCase().split(":")[0].trim(), pair.toLowerCase().split(":")[1].trim());
		}
		for (PrintingMaterial m : materials) {
			Map<String, String> materialAttributes = new HashMap<>();

			// Attribute names are compared as stored, so only lowercase XML attribute names can
			// match the lowercased keys; values are compared case-insensitively.
			for (Attribute a : (List<Attribute>) m.xmlRepr.getAttributes()) {
				materialAttributes.put(a.getName(), a.getValue());
			}
			boolean matches = true;
			for (String key : need.keySet()) {
				if (materialAttributes.get(key) == null || !materialAttributes.get(key).toLowerCase().equals(need.get(key).toLowerCase())) {
					matches = false;
					break;
				}
			}
			if (matches)
				ans.add(m);
		}
		return ans;
	}

	public static List<PrintingMaterial> getMaterialList(File xmlMaterials) throws JDOMException,
			IOException {
		SAXBuilder builder = new SAXBuilder();
		// Turning off external entities means the parser reads only the file's own content.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document xmlDoc = builder.build(xmlMaterials);
		List<PrintingMaterial> paperList = new ArrayList<PrintingMaterial>();

		for (Element e : (List<Element>) xmlDoc.getRootElement().getChildren()) {
			paperList.add(new PrintingMaterial(e));
		}
		return paperList;
	}

	public String toString() {
		return type + " " + title + ":\n  cost1000 = " + cost1000 + ",\n  " + "format = " + format
				+ ",\n  " + "density = " + density + ".";
	}

}
