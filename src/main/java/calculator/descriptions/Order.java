package calculator.descriptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Заказ в том виде, в каком его пишет окно: {@code <product name>} с тиражом, форматом,
 * общими операциями и деталями (block, cover). Расширенный заказ ({@link #getExtended}) несёт
 * ещё то, что выводит расчёт: развороты деталей, формат разворота, двойник и вес тиража.
 */
public class Order {

	private Element root;
	private Format spreadFormat;
	private boolean isDouble;

	public Order(File orderFile) throws JDOMException, IOException {
		root = new SAXBuilder().build(orderFile).getRootElement();
	}

	/**
	 * Each part gets its "spreads" (pages / pagesOnSpread, rounded up) and the product its
	 * "weight" in kg: run × Σ spreads × spread area (m²) × density (g/m²) / 1000.
	 */
	public static Order getExtended(File orderFile, List<Product> products, List<Factor> factors) throws JDOMException, IOException {
		Order order = new Order(orderFile);
		Product product = Product.find(order.getProductName(), products);
		Format format = order.getFormat();
		order.spreadFormat = new Format(format.height, format.width * product.pagesOnSpread / 2);
		OperationSet allOperations = order.getOperations();
		double weight = 0;
		for (String part : order.getParts()) {
			allOperations.putAll(order.getOperations(part));
			int pages = Integer.parseInt(order.getParameterValue(part, "pages"));
			int spreads = (pages + product.pagesOnSpread - 1) / product.pagesOnSpread;
			order.part(part).addContent(new Element("spreads").setText(String.valueOf(spreads)));
			weight += spreads * order.spreadFormat.height * order.spreadFormat.width / 1e6 * order.getDensity(part);
		}
		order.isDouble = Core.isDoubleFormat(factors, order.spreadFormat, allOperations);
		order.root.addContent(new Element("weight").setText(String.valueOf(order.getCirculation() * weight / 1000)));
		return order;
	}

	private Element part(String part) {
		return root.getChild("parts").getChild(part);
	}

	private static OperationSet operations(Element xmlOperations) {
		OperationSet set = new OperationSet();
		for (Element e : (List<Element>) xmlOperations.getChildren()) {
			Operation operation = new Operation(e.getName(), new String[0]);
			for (Attribute a : (List<Attribute>) e.getAttributes()) {
				operation.parameters.put(a.getName(), a.getValue());
			}
			if (!e.getTextTrim().isEmpty()) {
				operation.parameters.put("value", e.getTextTrim());
			}
			set.add(operation);
		}
		return set;
	}

	public String getProductName() {
		return root.getAttributeValue("name");
	}

	public int getCirculation() {
		return Integer.parseInt(root.getChildTextTrim("circulation"));
	}

	public Format getFormat() {
		return new Format(root.getChildText("format"));
	}

	/**@return имена деталей в порядке заказа.*/
	public List<String> getParts() {
		List<String> parts = new ArrayList<>();
		for (Element e : (List<Element>) root.getChild("parts").getChildren()) {
			parts.add(e.getName());
		}
		return parts;
	}

	/**@return новый набор общих операций при каждом вызове.*/
	public OperationSet getOperations() {
		return operations(root.getChild("operations"));
	}

	/**@return новый набор операций детали при каждом вызове.*/
	public OperationSet getOperations(String part) {
		return operations(part(part).getChild("operations"));
	}

	/**@return {лицо, оборот} из "4x0".*/
	public int[] getChromacity(String part) {
		String[] chrom = part(part).getChildTextTrim("chromacity").split("x");
		return new int[] {Integer.parseInt(chrom[0]), Integer.parseInt(chrom[1])};
	}

	public int getPantoneCount(String part) {
		return Integer.parseInt(part(part).getChild("chromacity").getAttributeValue("pantone"));
	}

	public int getDensity(String part) {
		return Integer.parseInt(part(part).getChildTextTrim("density"));
	}

	public Map<String, String> getMaterials(String part) {
		Map<String, String> materials = new LinkedHashMap<>();
		for (Element e : (List<Element>) part(part).getChild("materials").getChildren()) {
			materials.put(e.getName(), e.getTextTrim());
		}
		return materials;
	}

	/**@return поверхность бумаги (glossy, matte) или null.*/
	public String getSurface(String part) {
		return getMaterials(part).get("surface");
	}

	public String getParameterValue(String part, String name) {
		return part(part).getChildTextTrim(name);
	}

	public String getParameterValue(String name) {
		return root.getChildTextTrim(name);
	}

	public Format getSpreadFormat() {
		return spreadFormat.clone();
	}

	public boolean isDoubleFormat() {
		return isDouble;
	}

	/**@return формат разворота с удвоенной высотой для двойника, иначе формат разворота.*/
	public Format getSpreadFormatD() {
		return isDouble ? new Format(spreadFormat.height * 2, spreadFormat.width) : spreadFormat.clone();
	}

	/**@return для двойника половина тиража с округлением вверх, иначе тираж.*/
	public int getCirculationDouble() {
		return isDouble ? (getCirculation() + 1) / 2 : getCirculation();
	}
}
