/*
 * Loads product definitions from a JSON file and serves lookups over them. getProducts parses a
 * root object whose values each become a Product, and the constructor reads common flags and
 * arrays. It reads calendar-only formats and package-only stamps only when the product's type asks
 * for them. getProductNames and find then work over that list by either the English or the Russian
 * name. toJSON writes back only the common fields.
 */
package calculator.descriptions;

import exceptions.CalculatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Product {
	
	public String name;
	public String name_ru;
	public String[] formats; // 1x1 2x1 1x2
	public String bindingType; // perfectbinding, saddlestitching, springbinding.
	public Integer pagesOnSpread;
	public Integer foldingCount;
	public boolean isFolded;
	public boolean isBind;
	public boolean isFelling;
	public boolean isMonoPicture;
	public Operation[] blockOperations;
	public Operation[] commonOperations;
	public Map<String, Format> stamps;
	public Integer spreadsOnProduct;
	public String type;
	public Format spiegelFormat;
	public Format paddingFormat;
	public Format blockFormat;
	public int paddingCount; // для единственного типа продукции: calendar. Указывает на колличество подложек.

	public static final String SINGLEPAGE = "singlepage";
	public static final String PACKAGE = "package";
	public static final String CALENDAR = "calendar";
	public static final String MULTIPAGE = "multipage";
	
	
	public boolean isMultipage() {
		return type.equalsIgnoreCase(MULTIPAGE);
	}
	
	public boolean isSinglepage() {
		return type.equalsIgnoreCase(SINGLEPAGE);
	}
	
	public boolean isPackage() {
		return type.equalsIgnoreCase(PACKAGE);
	}

	/**
	 * Missing boolean keys make the unboxing casts throw NullPointerException, and missing numeric
	 * keys make the parsing throw. The number values go through toString, so they may appear in
	 * the JSON as strings or numbers.
	 */
	public Product(JSONObject jp) {
		name = (String) jp.get("name");
		name_ru = (String) jp.get("name_ru");
		type = (String) jp.get("type");
		
		isMonoPicture = (Boolean) jp.get("is_mono_picture");
		isBind = (Boolean) jp.get("is_bind");
		isFolded = (Boolean) jp.get("is_folded");
		isFelling = (Boolean) jp.get("is_felling");
		bindingType = (String) jp.get("binding_type");
		pagesOnSpread = Integer.parseInt(jp.get("pages_on_spread").toString());
		foldingCount = Integer.parseInt(jp.get("folding_count").toString());
		// Padding and the three extra formats are read only for the calendar type and stay 0 or
		// null otherwise.
		if (type.equalsIgnoreCase(CALENDAR)) {
			paddingCount = Integer.parseInt(jp.get("padding_count").toString());
			spiegelFormat = new Format(jp.get("spiegel_format").toString());
			paddingFormat = new Format(jp.get("padding_format").toString());
			blockFormat = new Format(jp.get("block_format").toString());
		}
		if (isPackage()) {
			String[] stampEntries = getArray(jp, "stamps");
			stamps = new HashMap<>();
			// Each stamp entry has the form "name:format", and the part after the first colon is
			// parsed as a Format.
			for (String s : stampEntries) {
				String[] kv = s.trim().split(":");
				stamps.put(kv[0], new Format(kv[1]));
			}
			spreadsOnProduct = Integer.parseInt(jp.get("spreads_on_prod").toString());
		}
		formats = getArray(jp, "formats");
		blockOperations = getOperations(jp, "block_operations");
		commonOperations = getOperations(jp, "common_operations");
	}


	/**
	 * Only these keys are written; calendar formats, stamps and spreads_on_prod are left out, so
	 * the output cannot rebuild a calendar or package product through the constructor.
	 */
	public JSONObject toJSON() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("name_ru", name_ru);
		map.put("formats", Arrays.asList(formats));
		map.put("block_operations", Arrays.asList(blockOperations));
		map.put("common_operations", Arrays.asList(commonOperations));
		map.put("is_folded", isFolded);
		map.put("is_felling", isFelling);
		map.put("folding_count", foldingCount);
		map.put("is_bind", isBind);
		map.put("binding_type", bindingType);
		map.put("pages_on_spread", pagesOnSpread);
		map.put("type", type);
		return new JSONObject(map);
	}

	
	public String toJSONString() {
		return toJSON().toJSONString();
	}

	public static List<Product> getProducts(File productJSONFile) throws CalculatorException, ParseException {
		List<Product> productList = new ArrayList<>();
		
		JSONParser parser = new JSONParser();
		
		JSONObject products;
		try (FileReader reader = new FileReader(productJSONFile)) {
			products = (JSONObject) parser.parse(reader);
			// The root object's keys are ignored and only its values are used; since a json-simple
			// JSONObject is a HashMap, the list order need not follow the file.
			for (JSONObject p : (Collection<JSONObject>) products.values()) {
				productList.add(new Product(p));
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new CalculatorException(e.getMessage());
		} catch (ParseException e) {
			throw e;
		}
		

		return productList;
	}

	public static String[] getProductNames(List<Product> productList, String lang) {
		List<String> ans = new ArrayList<>();
		for (Product p : productList) {
			// The values "ru", "rus" and "russian", in any case, select the Russian names; any
			// other value selects the English ones. The result is sorted alphabetically in either
			// case.
			if (lang.equalsIgnoreCase("ru") || lang.equalsIgnoreCase("rus") || lang.equalsIgnoreCase("russian"))
				ans.add(p.name_ru);
			else
				ans.add(p.name);
		}
		Collections.sort(ans);

		String[] names = new String[ans.size()];
		ans.toArray(names);
		return names;
	}
	
	/**
	 * Returns the first product whose English or Russian name equals the trimmed name, ignoring
	 * case, or null when none matches.
	 */
	public static Product find(String name, List<Product> productList) {
		for (Product p : productList) {
			if (p.is(name.trim()))
				return p;
		}
		return null;
	}

	public boolean is(String name) {
		if (this.name.equalsIgnoreCase(name) || name_ru.equalsIgnoreCase(name))
			return true;
		return false;
	}
	
	/**
	 * Returns null when the key is absent, because the collection cast on a null value throws the
	 * NullPointerException caught below.
	 */
	private String[] getArray(JSONObject o, String var) {
		String[] ans;
		try {
			Object[] t = ((Collection<String>) o.get(var)).toArray();
			ans = new String[t.length];
			for (int i = 0; i < ans.length; i++) {
				ans[i] = (String) t[i];
			}
		} catch (NullPointerException e) {
			return null;
		}
		return ans;
	}

	/**
	 * The object under the given key maps each operation name to an array of string parameters; an
	 * absent key yields null.
	 */
	public static Operation[] getOperations(JSONObject o, String type) {
		Operation[] opers;
		try {
			JSONObject jsOpers = (JSONObject) o.get(type);
			opers = new Operation[jsOpers.keySet().size()];
			int ind = 0;
			for (String name : (Set<String>) jsOpers.keySet()) {
				Object[] t = ((Collection<String>) jsOpers.get(name)).toArray();
				String[] params = new String[t.length];
				for (int i = 0; i < params.length; i++) {
					params[i] = (String)t[i];
				}
				opers[ind++] = new Operation(name, params);
			}
		} catch (NullPointerException e) {
			return null;
		}
		return opers;
	}



}
