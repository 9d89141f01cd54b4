import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextRulesTest {
    @Test
    public void textWrapsAtTheWidthAndBreaksAtDollar() throws Exception {
        new Driver().toMainMenu();
        assertArrayEquals(new short[] {0, 3}, GameCanvas2.splitText("abc", 120));
        assertArrayEquals(new short[] {0, 4, 5, 9}, GameCanvas2.splitText("aaaa bbbb cccc", 60));
        assertArrayEquals(new short[] {0, 4, 5, 3}, GameCanvas2.splitText("one $two", 120));
    }
}
