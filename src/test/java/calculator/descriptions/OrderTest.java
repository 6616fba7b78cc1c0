/*
 * Reads the shop's brochure order both plainly and extended with the shop's products and factors,
 * and checks the values the extension derives for it and for a smaller-format variant; product
 * JSON writing and the dictionary are checked here too.
 */
package calculator.descriptions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final File BROCHURE = new File("src/test/resources/orders/brochure.xml");

	private static Order extended(File order) throws Exception {
		return Order.getExtended(order, Product.getProducts(new File("customs/products.json")),
				Factor.getFactorList(new File("customs/factors.xml")));
	}

	@Test
	public void readsTheOrderAsTheWindowWritesIt() throws Exception {
		Order order = new Order(BROCHURE);
		assertEquals("brochure", order.getProductName());
		assertEquals(1000, order.getCirculation());
		assertEquals("297x210", order.getFormat().toString());
		assertEquals(Arrays.asList("block", "cover"), order.getParts());
		// The cover's 5x0 text splits into front and back counts.
		assertArrayEquals(new int[] {5, 0}, order.getChromacity("cover"));
		assertEquals(1, order.getPantoneCount("cover"));
		assertEquals(300, order.getDensity("cover"));
		assertEquals("paper", order.getMaterials("cover").get("type"));
		assertEquals("matte", order.getSurface("cover"));
		assertEquals("16", order.getParameterValue("block", "pages"));
		// The folding element's text is stored under the parameter value.
		assertEquals("1", order.getOperations("block").get("folding").get("value"));
		assertEquals("one", order.getOperations("cover").get("lamination", "side"));
		assertTrue(order.getOperations().check("binding", "type", "brace"));
		// Each getOperations call builds a new set, so merging block operations into one returned
		// set does not change what the next call returns.
		order.getOperations().putAll(order.getOperations("block"));
		assertFalse(order.getOperations().contains("cutting"));
	}

	@Test
	public void extendedOrderDerivesSpreadsFormatsAndWeight() throws Exception {
		Order order = extended(BROCHURE);
		// With 16 block pages and 4 pages per spread, (16 + 3) / 4 gives 4 spreads; 4 pages per
		// spread also makes the spread width 210 × 4 / 2 = 420.
		assertEquals("4", order.getParameterValue("block", "spreads"));
		assertEquals("1", order.getParameterValue("cover", "spreads"));
		assertEquals("297x420", order.getSpreadFormat().toString());
		assertFalse(order.isDoubleFormat());
		assertEquals("297x420", order.getSpreadFormatD().toString());
		// Not double, so the run stays 1000; the weight below is 0.12474 m² per spread times 4 ×
		// 130 + 300 = 820 g/m², 102.2868 g per copy and so 102.2868 kg for the run.
		assertEquals(1000, order.getCirculationDouble());
		// 1000 × (4 × 0.297 × 0.42 × 130 + 1 × 0.297 × 0.42 × 300) / 1000
		assertEquals(102.2868, Double.parseDouble(order.getParameterValue("weight")), 1e-9);
	}

	@Test
	public void foldedSmallFormatIsPrintedDouble() throws Exception {
		File a5 = tmp.newFile();
		String xml = new String(Files.readAllBytes(BROCHURE.toPath()), "UTF-8");
		// The >1000< pattern changes the circulation element's text to 1001.
		Files.write(a5.toPath(), xml.replace("297x210", "210x148").replace(">1000<", ">1001<")
				.replace("<pages>16</pages>", "<pages>18</pages>").getBytes("UTF-8"));
		Order order = extended(a5);
		// (18 + 3) / 4 = 5 spreads, and the spread width becomes 148 × 4 / 2 = 296.
		assertEquals("5", order.getParameterValue("block", "spreads"));
		assertEquals("210x296", order.getSpreadFormat().toString());
		assertTrue(order.isDoubleFormat());
		// As a double the spread height doubles to 420 and the run halves rounding up: (1001 + 1)
		// / 2 = 501.
		assertEquals("420x296", order.getSpreadFormatD().toString());
		assertEquals(501, order.getCirculationDouble());
	}

	@Test
	public void productWritesItselfAsJson() throws Exception {
		JSONParser parser = new JSONParser();
		List<Product> products = Product.getProducts(new File("customs/products.json"));
		assertEquals(5, products.size());
		for (Product p : products) {
			// Each shop product's JSON text must keep its name.
			assertEquals(p.name, ((JSONObject) parser.parse(p.toJSONString())).get("name"));
		}
		Product varnished = new Product((JSONObject) parser.parse("{\"name\": \"leaflet\", \"name_ru\": \"Листовка\","
				+ " \"type\": \"singlepage\", \"formats\": [\"297x210\"], \"is_mono_picture\": true, \"is_bind\": false,"
				+ " \"is_folded\": false, \"is_felling\": false, \"binding_type\": \"\", \"pages_on_spread\": 2,"
				+ " \"folding_count\": 0, \"common_operations\": {},"
				+ " \"block_operations\": {\"vd_varnishing\": [\"side:two\", \"type:glossy\"]}}"));
		assertTrue(varnished.blockOperations[0].check("type", "glossy"));
		JSONObject json = (JSONObject) parser.parse(varnished.toJSONString());
		// block_operations is written as an array of one-key objects, each parameter list in its
		// original order.
		JSONObject operation = (JSONObject) ((JSONArray) json.get("block_operations")).get(0);
		assertEquals(Arrays.asList("side:two", "type:glossy"), operation.get("vd_varnishing"));
	}

	@Test
	public void dictionaryTranslatesKnownWordsOnly() throws Exception {
		assertEquals("фальцовка", Dictionary.toRu("folding"));
		assertEquals("Обложка", Dictionary.toRu("cover"));
		try {
			Dictionary.toRu("no_such_word");
			// AssertionError is not a CalculatorException, so it escapes the catch and fails the
			// test.
			throw new AssertionError("an unknown word was translated");
		} catch (exceptions.CalculatorException e) {
			assertTrue(e.getMessage().contains("no_such_word"));
		}
	}
}
