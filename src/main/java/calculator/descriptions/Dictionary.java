/*
 * Looks up the Russian form of a report word in a JSON object read from customs/dictionary.json,
 * loading it once into a static map on first use; an unreadable file or an unknown word ends in a
 * CalculatorException.
 */
package calculator.descriptions;

import exceptions.CalculatorException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Русские названия операций, материалов, деталей и прочих слов отчёта из
 * customs/dictionary.json.
 */
public class Dictionary {

	public static final String DICTIONARY_FILE = "customs/dictionary.json";

	private static Map<String, String> words;

	public static String toRu(String word) throws CalculatorException {
		// Stays null after a failed load, so the next call tries the file again.
		if (words == null) {
			try (Reader in = new InputStreamReader(new FileInputStream(DICTIONARY_FILE), StandardCharsets.UTF_8)) {
				words = (JSONObject) new JSONParser().parse(in);
			} catch (Exception e) {
				throw new CalculatorException("Нет словаря " + DICTIONARY_FILE + ": " + e.getMessage());
			}
		}
		String ru = words.get(word);
		if (ru == null) {
			throw new CalculatorException("Нет перевода для слова " + word);
		}
		return ru;
	}
}
