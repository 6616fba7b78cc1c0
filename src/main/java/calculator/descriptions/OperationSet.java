package calculator.descriptions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Операции заказа по именам, в порядке добавления. Операция с уже известным именем заменяет
 * прежнюю.
 */
public class OperationSet implements Iterable<Operation> {

	private Map<String, Operation> operations = new LinkedHashMap<>();

	public void add(Operation operation) {
		operations.put(operation.name, operation);
	}

	public void putAll(OperationSet other) {
		operations.putAll(other.operations);
	}

	public boolean contains(String name) {
		return operations.containsKey(name);
	}

	public Operation get(String name) {
		return operations.get(name);
	}

	/**
	 * @return значение параметра key операции name, или null, если операции нет.
	 */
	public String get(String name, String key) {
		return contains(name) ? get(name).get(key) : null;
	}

	public boolean check(String name, String key, String value) {
		return contains(name) && get(name).check(key, value);
	}

	@Override
	public Iterator<Operation> iterator() {
		return operations.values().iterator();
	}
}
