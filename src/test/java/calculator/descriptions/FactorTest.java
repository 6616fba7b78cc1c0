/*
 * Checks Factor lookups against four factors written to a fresh temporary file before each test:
 * exact selector matching, step lookup and null for what is not found.
 */
package calculator.descriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FactorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<Factor> factors;

	@Before
	public void read() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), ("<factors>"
				+ "<factor name='cost' operation='cutting' value='0.02'/>"
				+ "<factor name='cost' operation='cutting' resource='rubber' value='300'/>"
				+ "<factor name='waste' operation='printing'><step from='0' value='0.02'/><step from='1000' value='0.01'/></factor>"
				+ "<factor name='folding' min_format='250x350'/>"
				+ "</factors>").getBytes("UTF-8"));
		factors = Factor.getFactorList(file);
	}

	@Test
	public void selectorsMustMatchExactly() {
		assertEquals(0.02, Factor.getValue(factors, "cost", "operation:cutting"), 0);
		assertEquals(300, Factor.getValue(factors, "cost", "resource:rubber", "operation:cutting"), 0);
		// Selectors must match as a whole set: a subset or a missing selector finds nothing.
		assertNull(Factor.getValue(factors, "cost", "resource:rubber"));
		assertNull(Factor.getValue(factors, "cost"));
	}

	@Test
	public void stepTableGivesTheStepTheAmountFallsIn() {
		// 999 is below the step from 1000, so the step from 0 gives 0.02; 1000 and above give
		// 0.01.
		assertEquals(0.02, Factor.getValue(factors, "waste", 999, "operation:printing"), 0);
		assertEquals(0.01, Factor.getValue(factors, "waste", 1000, "operation:printing"), 0);
		assertEquals(0.01, Factor.getValue(factors, "waste", 50000, "operation:printing"), 0);
		// An amount below the first step finds no step, and a stepped factor then has no plain
		// value to fall back on.
		assertNull(Factor.getValue(factors, "waste", -1, "operation:printing"));
	}

	@Test
	public void missingFactorIsNull() {
		assertNull(Factor.getValue(factors, "delivery", 10, "operation:uf_varnishing"));
		assertNull(Factor.getValue(factors, "max_blade_length"));
		// min_format is a selector since it is neither name nor value, so getAttribute returns it.
		assertEquals("250x350", Factor.getAttribute(factors, "folding", "min_format"));
	}
}
