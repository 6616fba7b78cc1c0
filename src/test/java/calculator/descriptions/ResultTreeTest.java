/*
 * Captures what ResultTree.main prints and checks the tree text and its XML; System.out is
 * restored in finally so later tests print normally.
 */
package calculator.descriptions;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ResultTreeTest {

	@Test
	public void demoPrintsItsTreeAndXml() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// UTF-8 with autoflush, matching the decoding below.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			ResultTree.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.startsWith("root: 6.0\n") && printed.contains("<root total_cost=\"6.0\">"));
	}
}
