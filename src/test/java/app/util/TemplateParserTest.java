package app.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateParserTest {

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void substitutesVariablesAndLeavesUnknownOnesEmpty() {
        String out = new TemplateParser().render("<ping><?ID?>|<?NAME?>|<?MISSING?></ping>", map("ID", 7, "NAME", "pc"));
        assertEquals("<ping>7|pc|</ping>", out);
    }

    @Test
    public void ifChoosesThenOrElseIgnoringCase() {
        String body = "a<?if MODE=on?><then>yes</then><else>no</else></if>b";
        assertEquals("ayesb", new TemplateParser().render(body, map("MODE", "ON")));
        assertEquals("anob", new TemplateParser().render(body, map("MODE", "off")));
        assertEquals("ab", new TemplateParser().render(body, map()));
        String lookup = "<?if MODE=<#OTHER#>?><then>yes</then><else>no</else></if>";
        assertEquals("no", new TemplateParser().render(lookup, map("MODE", "on")));
    }

    @Test
    public void repeatRendersEachItemWithOuterFallback() {
        ArrayList<Map> items = new ArrayList<>();
        items.add(map("N", "1"));
        items.add(map("N", "2"));
        String out = new TemplateParser().render("<l><?repeat ITEMS?><i><?N?><?SEP?></i></repeat></l>", map("ITEMS", items, "SEP", ";"));
        assertEquals("<l><i>1;</i><i>2;</i></l>", out);

        ArrayList<Map> inner = new ArrayList<>();
        inner.add(map());
        ArrayList<Map> outer = new ArrayList<>();
        outer.add(map("IN", inner));
        outer.add(map("IN", inner));
        String nested = "<?repeat OUT?><?repeat IN?>.</repeat><?SEP?><?NONE?></repeat>";
        assertEquals(".;.;", new TemplateParser().render(nested, map("OUT", outer, "SEP", ";", "NONE", null)));
    }

    @Test
    public void noparseKeepsTagsVerbatim() {
        assertEquals("x<?A?>y", new TemplateParser().render("x<?noparse?><?A?></noparse>y", map("A", "1")));
    }
}
