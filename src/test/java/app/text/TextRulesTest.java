package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void substringBetweenFindsTheRightTagAfterTheLeftOne() {
        String packet = "<message><id>5</id><text>hi</text></message>";
        assertEquals("5", TextHelper.substringBetween(packet, "<id>", "</id>"));
        assertEquals("hi</text></message>", TextHelper.substringBetween(packet, "<text>", null));
        assertEquals("<message>", TextHelper.substringBetween(packet, null, "<id>"));
        assertNull(TextHelper.substringBetween(packet, "<name>", "</name>"));
        assertNull(TextHelper.substringBetween("<a></b>", "</b>", "<a>"));
    }

    @Test(timeout = 10000)
    public void replaceAllFillsNumberedPlaceholders() {
        String text = StringReplacer.replaceAll("$1 sent $2 to $1", "$1", "pc");
        assertEquals("pc sent file to pc", StringReplacer.replaceAll(text, "$2", "file"));
        assertEquals("ba", StringReplacer.replaceAll("aaa", "aa", "b"));
        assertEquals("x", StringReplacer.replaceAll("x", "$1", null));
        assertEquals("abc", StringReplacer.replaceAll("abc", "", "x"));
    }
}
