package calculator.descriptions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

/**
 * Операция над продуктом или деталью: имя и параметры "ключ:значение".
 */
public class Operation implements JSONAware {

	public String name;
	public Map<String, String> parameters = new LinkedHashMap<>();

	/**
	 * Each param is "key:value" as products.json writes it; only the first ':' separates them.
	 */
	public Operation(String name, String[] params) {
		this.name = name;
		for (String param : params) {
			String[] kv = param.split(":", 2);
			parameters.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
		}
	}

	public String get(String key) {
		return parameters.get(key);
	}

	public boolean getBool(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public double getDouble(String key) {
		return Double.parseDouble(get(key));
	}

	public boolean check(String key, String value) {
		return value.equals(get(key));
	}

	/**
	 * Writes the operation as products.json holds it: {"name":["key:value", ...]}.
	 */
	@Override
	public String toJSONString() {
		String[] params = new String[parameters.size()];
		int i = 0;
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			params[i++] = e.getKey() + ":" + e.getValue();
		}
		return "{" + JSONValue.toJSONString(name) + ":" + JSONValue.toJSONString(Arrays.asList(params)) + "}";
	}
}
