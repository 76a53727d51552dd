/*
 * Tests ExecutionLine: it is built from one line of text, then parse fills its type, name and
 * values. Lines opening with "//!" give type 1, "//?" give type 2 and other comments give 0. Lines
 * with a missing colon, an empty name or an unclosed quote throw ExecutionLineException.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.parser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExecutionLineTest {

    private static ExecutionLine parse(String text) throws ExecutionLineException {
        ExecutionLine line = new ExecutionLine(text);
        line.parse();
        return line;
    }

    @Test
    void optionsSettingsAndOtherComments() throws ExecutionLineException {
        ExecutionLine option = parse("//! recursive: true");
        assertEquals(1, option.getType());
        assertEquals("recursive", option.getName());
        assertArrayEquals(new Object[] { Boolean.TRUE }, option.getAllValues());

        // The quoted label keeps its trailing space. Five values are read: the label, 314, 0, 3
        // and the quoted 'true', which stays a string yet reads as boolean true.
        ExecutionLine number = parse("//? number: 'Try to read '  314 0 3 'true'");
        assertEquals(2, number.getType());
        assertEquals(5, number.getNumValues());
        assertEquals("Try to read ", number.getStringValue(0));
        assertEquals(314.0, number.getDblValue(1));
        assertEquals(3, number.getIntValue(3));
        assertEquals("true", number.getAllValues()[4]);
        assertEquals(true, number.getBoolValue(4));

        assertEquals(0, parse("//  Group the files: none").getType());
    }

    @Test
    void malformedHeaderLinesThrow() {
        // No colon after the name.
        assertThrows(ExecutionLineException.class, () -> parse("//! group none"));
        assertThrows(ExecutionLineException.class, () -> parse("//? : 'label'"));
        assertThrows(ExecutionLineException.class, () -> parse("//? string: 'unclosed"));
    }
}
