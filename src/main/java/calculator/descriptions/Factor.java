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

/**
 * Ценовой или расчётный коэффициент из customs/factors.xml:
 * {@code <factor name="cost" operation="cutting" value="0.02"/>}. Все атрибуты, кроме name и
 * value, служат селекторами. Вместо value коэффициент может держать ступени
 * {@code <step from="1000" value="0.03"/>}: ступени идут по возрастанию from, и берётся последняя, чей from не больше
 * величины (тиража, листов, плотности, веса, количества, площади).
 */
public class Factor {

	public String name;
	private Map<String, String> selectors = new HashMap<>();
	private Double value;
	private List<double[]> steps = new ArrayList<>();

	public Factor(Element xmlFactor) {
		name = xmlFactor.getAttributeValue("name");
		for (Attribute a : (List<Attribute>) xmlFactor.getAttributes()) {
			if (!a.getName().equals("name") && !a.getName().equals("value")) {
				selectors.put(a.getName(), a.getValue());
			}
		}
		if (xmlFactor.getAttributeValue("value") != null) {
			value = Double.parseDouble(xmlFactor.getAttributeValue("value"));
		}
		for (Element step : (List<Element>) xmlFactor.getChildren("step")) {
			steps.add(new double[] {Double.parseDouble(step.getAttributeValue("from")),
					Double.parseDouble(step.getAttributeValue("value"))});
		}
	}

	public static List<Factor> getFactorList(File xmlFactors) throws JDOMException, IOException {
		Document xmlDoc = new SAXBuilder().build(xmlFactors);
		List<Factor> factors = new ArrayList<>();
		for (Element e : (List<Element>) xmlDoc.getRootElement().getChildren("factor")) {
			factors.add(new Factor(e));
		}
		return factors;
	}

	/**
	 * The factor called name whose selectors are exactly attrs ("key:value"), or null.
	 */
	private static Factor find(List<Factor> factors, String name, String... attrs) {
		Map<String, String> need = new HashMap<>();
		for (String attr : attrs) {
			String[] kv = attr.split(":", 2);
			need.put(kv[0], kv[1]);
		}
		for (Factor f : factors) {
			if (f.name.equals(name) && f.selectors.equals(need)) {
				return f;
			}
		}
		return null;
	}

	public static Double getValue(List<Factor> factors, String name, String... attrs) {
		Factor f = find(factors, name, attrs);
		return f == null ? null : f.value;
	}

	/**
	 * The value of the step that amount falls in; a factor without steps gives its value.
	 */
	public static Double getValue(List<Factor> factors, String name, double amount, String... attrs) {
		Factor f = find(factors, name, attrs);
		if (f == null) {
			return null;
		}
		Double ans = f.steps.isEmpty() ? f.value : null;
		for (double[] step : f.steps) {
			if (step[0] <= amount) {
				ans = step[1];
			}
		}
		return ans;
	}

	public static String getAttribute(List<Factor> factors, String name, String attribute) {
		for (Factor f : factors) {
			if (f.name.equals(name)) {
				return f.selectors.get(attribute);
			}
		}
		return null;
	}
}
