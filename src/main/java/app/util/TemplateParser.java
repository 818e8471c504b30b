/*
 * Renders a text template against a Map. It expands variable tags, if blocks with then and else
 * sections, repeat blocks over lists of maps, and noparse sections that are copied verbatim.
 * render resets state and calls parseBody, which scans for each "<?" and hands it to one handler
 * per tag kind; parseIf and parseRepeat call parseBody again on inner text. All handlers share the
 * position and tagStart fields as one cursor, and each leaves position just past what it consumed.
 * Failures are wrapped in AppRuntimeException, and render turns that into a fixed error text.
 */
package app.util;

import java.util.ArrayList;
import java.util.Map;

public final class TemplateParser
{

    /**
     * Tag lengths used for prefix checks and slicing; the then and else closing markers leave out
     * their '>' because extractBlock compares only that many characters.
     */
    private static final int IF_TAG_LEN = "<?if ".length();
    private static final int ENDIF_TAG_LEN = "</if>".length();
    private static final int REPEAT_TAG_LEN = "<?repeat ".length();
    private static final int END_REPEAT_TAG_LEN = "</repeat>".length();
    private static final int THEN_TAG_LEN = "then>".length();
    private static final int END_THEN_TAG_LEN = "</then".length();
    private static final int ELSE_TAG_LEN = "else>".length();
    private static final int END_ELSE_TAG_LEN = "</else".length();
    private static final int NOPARSE_TAG_LEN = "<?noparse?>".length();
    private static final int END_NOPARSE_TAG_LEN = "</noparse>".length();

    private String logTag = TemplateParser.class.getName();
    /**
     * Cursor into the string being parsed; parseIf and parseRepeat set it to 0 before parsing
     * inner text and then move it past their block in the outer text.
     */
    private int position;
    /**
     * Index of the "<?" that opened the tag being handled; handlers read it from here rather than
     * taking it as a parameter.
     */
    private int tagStart;
    /**
     * The map passed to render, used as a fallback for names missing from the current map while
     * inRepeat is set.
     */
    private Map variables;
    /**
     * True while repeat items are rendered; parseRepeat saves and restores it, so nested repeats
     * leave the outer value unchanged.
     */
    private boolean inRepeat = false;

    // Returns the index of the "?>" that closes the tag starting at tagStart.
    private int findTagEnd(String fromString, int tagStart)
    {
        // After the '>' of "?>" the cursor sits two past the '?', hence the subtraction at the
        // end; with no "?>" ahead, charAt throws StringIndexOutOfBoundsException.
        boolean found = false;
        while (!found)
        {
            if (fromString.charAt(tagStart) == '?')
            {
                tagStart++;
                if (fromString.charAt(tagStart) == '>')
                {
                    found = true;
                }
            }
            tagStart++;
        }
        return tagStart - 2;
    }

    // Returns the index just past the next '='.
    private int findEquals(String fromString, int tagStart)
    {
        // For "<?if a=b?>" scanned from index 5 this returns 7, the index of 'b'; with no '='
        // ahead, charAt throws.
        boolean found = false;
        while (!found)
        {
            if (fromString.charAt(tagStart) == '=')
            {
                found = true;
            }
            tagStart++;
        }
        return tagStart;
    }

    // Finds the end tag matching the opening tag at tagStart, skipping nested blocks of the same kind.
    private int findMatchingEnd(String fromString, String endTag, int endTagLen, int tagStart, StringBuilder nested)
    {
        // level counts opening tags of the same kind seen since the start; only an end tag met at
        // level 0 ends the search, and nested records the latest level.
        boolean done = false;
        int index = tagStart + 1;
        // For "</if>" this gives "if", and for "</repeat>" it gives "repeat".
        String bareEndTag = endTag.substring(2, endTagLen - 1);
        int level = 0;

        while (!done)
        {
            index = fromString.indexOf("<", index);
            int offset = index + endTagLen;
            // Reads endTagLen characters at each '<'; with no '<' left, indexOf gives -1 and
            // substring throws, which callers wrap. An opening tag such as "<?if " loses its "<?"
            // and padding below to match the bare name.
            String tagName = fromString.substring(index, offset);

            if (endTag.equalsIgnoreCase(tagName))
            {
                if (level == 0)
                {
                    done = true;
                    index = offset;
                }
                else
                {
                    level--;
                    index = offset;
                }
            }
            else
            {
                if (tagName.substring(2).trim().equalsIgnoreCase(bareEndTag))
                {
                    level++;
                    nested.setLength(0);
                    nested.append(String.valueOf(level));
                }
                index += 1;
            }
        }
        // Example: "</if>" at 20 gives offset 25 and a return of 26; callers subtract the tag
        // length plus 1 to reach 20, and --end gives 25, the first character after the tag.
        return index + 1;
    }

    /**
     * Appends the text between the first opening marker at or after start and its matching closing
     * marker to sbTarget, and returns the index of the closing marker's '>'. For
     * "<then>A</then><else>B</else>" the then call appends "A" and returns 13; the else call from
     * 13 appends "B".
     */
    private int extractBlock(String fromString,
                             StringBuilder sbTarget,
                             String beginTag,
                             int beginTagLen,
                             String endTag,
                             int endTagLen,
                             int start)
    {
        boolean done = false;
        String bareBeginTag = "<" + beginTag;
        int contentOffset = beginTagLen + 1;
        int index = start;
        int depth = 0;

        while (!done)
        {
            index = fromString.indexOf("<", index);
            String closing = fromString.substring(index, index + endTagLen);
            if (endTag.equalsIgnoreCase(closing))
            {
                // contentOffset is 6, the length of "</then" and "</else", so this lands on the
                // closing '>'.
                index += contentOffset;
                --depth;
                if (depth == 0)
                {
                    done = true;
                }
            }
            else
            {
                if (closing.equalsIgnoreCase(bareBeginTag))
                {
                    ++depth;
                }
                ++index;
            }
        }

        int contentStart = fromString.indexOf(bareBeginTag, start) + contentOffset;
        // index - endTagLen is where the closing marker starts, so the markers themselves are left
        // out.
        sbTarget.append(fromString.substring(contentStart, index - endTagLen));
        return index;
    }

    private void extractThenElse(String ifBlock, StringBuilder sbThen, StringBuilder sbElse)
    {
        // The else search begins where the then block closed. Both sections must be present: if
        // either is missing, indexOf returns -1, the substring call throws and parseIf wraps the
        // error.
        int index = extractBlock(ifBlock, sbThen, "then>", THEN_TAG_LEN, "</then", END_THEN_TAG_LEN, 0);
        extractBlock(ifBlock, sbElse, "else>", ELSE_TAG_LEN, "</else", END_ELSE_TAG_LEN, index);
    }

    private void reset(Map input)
    {
        position = 0;
        tagStart = 0;
        variables = input;
    }

    private String parseNoParse(String body)
    {
        String parsed;
        try
        {
            StringBuilder nested = new StringBuilder("0");
            int end = findMatchingEnd(body, "</noparse>", END_NOPARSE_TAG_LEN, tagStart, nested);
            // Copies the inner text unexpanded; end - END_NOPARSE_TAG_LEN - 1 is where
            // "</noparse>" starts.
            parsed = body.substring(tagStart + NOPARSE_TAG_LEN, end - END_NOPARSE_TAG_LEN - 1);
            // end is one past the first character after the closing tag, so --end leaves position
            // right after "</noparse>".
            position = --end;
        }
        catch (Throwable t)
        {
            Logger.error(logTag, "substituteRepeat", "error in no parsing: " + t.getMessage(), t);
            throw new AppRuntimeException("error in no parsing: " + t.toString());
        }

        return parsed;
    }

    private String parseBody(String body, Map current)
    {
        StringBuilder parsedBody = new StringBuilder();
        try
        {
            int previousPosition;
            // Each pass copies the literal text before the next "<?" and then lets a handler
            // consume the tag; the handler must leave position past its tag for the next search.
            while ((tagStart = body.indexOf("<?", position)) != -1)
            {
                previousPosition = position;
                parsedBody.append(body.substring(previousPosition, tagStart));
                // position now marks the "?>" of this tag, and substituteVariable reads the name
                // up to it.
                position = body.indexOf("?>", tagStart);
                if (position != -1)
                {
                    String element = body.substring(tagStart, position + 2);
                    int len = element.length();
                    // Prefix checks ignore case, and the length guards keep substring within the
                    // tag; any other tag is treated as a variable name.
                    if (len >= IF_TAG_LEN && element.substring(0, IF_TAG_LEN).equalsIgnoreCase("<?if "))
                    {
                        parsedBody.append(parseIf(body, current));
                    }
                    else if (len >= REPEAT_TAG_LEN && element.substring(0, REPEAT_TAG_LEN).equalsIgnoreCase("<?repeat "))
                    {
                        parsedBody.append(parseRepeat(body, current));
                    }
                    else if (len >= NOPARSE_TAG_LEN && element.substring(0, NOPARSE_TAG_LEN).equalsIgnoreCase("<?noparse?>"))
                    {
                        parsedBody.append(parseNoParse(body));
                    }
                    else
                    {
                        parsedBody.append(substituteVariable(body, current));
                    }
                }
                else
                {
                    // For an unterminated tag, a marker is appended and the loop stops; the line
                    // after the loop then copies everything from that "<?" onward unchanged.
                    parsedBody.append("\n\n***parse error: missing ?>***\n\n");
                    break;
                }
            }
            String remaining = (tagStart == -1) ? body.substring(position) : body.substring(tagStart);
            parsedBody.append(remaining);
        }
        catch (AppRuntimeException er)
        {
            parsedBody.append("\n\n***parse error***\n" + er.getMessage() + "\n\n");
            throw er;
        }
        catch (Throwable e)
        {
            // Any other error is logged and wrapped, so callers only see AppRuntimeException.
            parsedBody.append("\n\n***parse error***\n" + e.getMessage() + "\n\n");
            Logger.error(logTag, "substituteRepeat", "error in parseString: " + e.getMessage(), e);
            throw new AppRuntimeException("error in parseString: " + e.toString());
        }

        return parsedBody.toString();
    }

    private String substituteVariable(String body, Map current)
    {
        try
        {
            // The name is taken untrimmed, so "<? name ?>" looks up " name ".
            String element = body.substring(tagStart + 2, position);
            String value = null;
            // A key that is present but maps to null renders as "" and does not fall back to the
            // outer map.
            if (current.containsKey(element))
            {
                Object o = current.get(element);
                if (o != null)
                {
                    value = o.toString();
                }
            }
            else if (inRepeat && variables.containsKey(element))
            {
                Object outer = variables.get(element);
                value = (outer == null) ? null : outer.toString();
            }

            value = (value == null) ? "" : value;
            // Skips the "?>" so that the next search starts after this tag.
            position += 2;
            return value;
        }
        catch (ClassCastException ex)
        {
            String nonParsing = body.substring(0, tagStart) +
                    body.substring(position + 2);
            position = tagStart;
            return nonParsing;
        }
        catch (Throwable t)
        {
            Logger.error(logTag, "substituteRepeat", "error in substitute element: " + t.getMessage(), t);
            throw new AppRuntimeException("error in substitute element: " + t.toString());
        }
    }

    private String parseIf(String body, Map values)
    {
        String result = "";
        int start = tagStart;
        StringBuilder nested = new StringBuilder("0");

        try
        {
            // Computed first, because the recursive parseBody further down overwrites tagStart and
            // position.
            int end = findMatchingEnd(body, "</if>", ENDIF_TAG_LEN, tagStart, nested);
            int ifEnd = findTagEnd(body, start + IF_TAG_LEN);
            int middle = findEquals(body, start + IF_TAG_LEN);
            // For "<?if color = red?>" element is "color" and matchValue is "red".
            String element = body.substring(start + IF_TAG_LEN, middle - 1).trim();
            String matchValue = body.substring(middle, ifEnd).trim();

            int begin = matchValue.indexOf("<#");
            int stop = matchValue.indexOf("#>");

            // A value written as <#key#> is looked up instead of compared literally
            if (begin != -1 && stop > begin)
            {
                // Drops the first two and last two characters, so "<#size#>" gives key "size". The
                // String cast throws ClassCastException for a non-String value, and that is
                // wrapped as AppRuntimeException.
                String key = matchValue.substring(2, matchValue.length() - 2);
                matchValue = (String) values.get(key);
                if (matchValue == null && inRepeat)
                {
                    matchValue = (String) variables.get(key);
                }
            }
            // A literal "" written as two quote marks compares against the empty string.
            matchValue = "\"\"".equals(matchValue) ? "" : matchValue;
            position = ifEnd + 2;
            StringBuilder sbThen = new StringBuilder("");
            StringBuilder sbElse = new StringBuilder("");
            // The text between the opening tag's "?>" and "</if>", which holds the then and else
            // sections.
            String ifBlock = body.substring(position, end - ENDIF_TAG_LEN - 1);
            extractThenElse(ifBlock, sbThen, sbElse);
            Object o = values.get(element);
            String value = null;

            if (o != null)
            {
                value = values.get(element).toString();
            }
            if (value == null && inRepeat)
            {
                Object outer = variables.get(element);
                value = (outer == null) ? null : outer.toString();
            }
            // If no map holds a non-null value for element, neither section is rendered and the
            // whole block yields "".
            if (value != null)
            {
                // The match ignores case; a null matchValue always selects the else section.
                String parseBody = value.equalsIgnoreCase(matchValue) ? sbThen.toString() : sbElse.toString();
                // Rewinds the shared cursor for the inner string, which is parsed with the same
                // map.
                position = 0;
                result = parseBody(parseBody, values);
            }
            // Restores the outer cursor to the first character after "</if>".
            position = --end;
        }
        catch (AppRuntimeException er)
        {
            throw er;
        }
        catch (Throwable t)
        {
            Logger.error(logTag, "substituteRepeat", "error in if: " + t.getMessage(), t);
            throw new AppRuntimeException("error in if: " + t.toString());
        }

        return result;
    }

    private String parseRepeat(String body, Map current)
    {
        String parsed = "";
        StringBuilder nested = new StringBuilder("0");
        position = tagStart;
        boolean outerRepeat = inRepeat;

        try
        {
            int end = findMatchingEnd(body, "</repeat>", END_REPEAT_TAG_LEN, tagStart, nested);
            int contextEnd = findTagEnd(body, tagStart + REPEAT_TAG_LEN);
            // The list name between "<?repeat " and "?>", taken untrimmed.
            String context = body.substring(tagStart + REPEAT_TAG_LEN, contextEnd);
            // A space is added to the template, and one trailing character is cut from each
            // rendered copy below.
            String template = body.substring(contextEnd + 2, end - END_REPEAT_TAG_LEN - 1) + " ";
            StringBuilder sbRepeated = new StringBuilder();
            Object tmp = current.get(context);

            // Only an ArrayList renders; a missing, null or other-typed value makes the block
            // yield "". An element that is not a Map throws ClassCastException, which is wrapped.
            if (tmp != null && tmp instanceof ArrayList)
            {
                // Item lookups fall back to render's top-level map, not to an enclosing repeat's
                // item map.
                inRepeat = true;

                ArrayList<Map> values = (ArrayList) tmp;
                for (Map map : values)
                {
                    position = 0;
                    String tmpResult = parseBody(template, map);
                    sbRepeated.append(tmpResult.substring(0, tmpResult.length() - 1));
                }
                position = 0;
                // The joined copies are parsed again against the enclosing map, so any tag text
                // left in them is expanded there.
                parsed = parseBody(sbRepeated.toString(), current);
            }
            position = --end;
            inRepeat = outerRepeat;
        }
        catch (AppRuntimeException er)
        {
            throw er;
        }
        catch (Throwable t)
        {
            Logger.error(logTag, "substituteRepeat", "error in repeat: " + t.getMessage(), t);
            throw new AppRuntimeException("error in repeat: " + t.toString());
        }
        finally
        {
            // Runs on failure as well, so an exception does not leave inRepeat set for later tags.
            inRepeat = outerRepeat;
        }

        return parsed;
    }

    /**
     * Parsing state lives in instance fields, so one instance serves one render call at a time.
     */
    public String render(String body, Map input)
    {
        // Returned unchanged whenever parsing throws.
        String parsedBody = "\n\n***parse error***\n\n";
        try
        {
            reset(input);
            parsedBody = parseBody(body, input);
        }
        catch (AppRuntimeException se)
        {
            // keep the generic parse error text
        }
        catch (Throwable t)
        {
            Logger.error(logTag, "substitute", "error on parsing string - " + t.getMessage(), t);
        }

        return parsedBody;
    }
}
