/*
 * Holds one block of text in static arrays, breaks it into lines and pages for a given font and
 * area, and draws it with MIDP Graphics. Text comes from setTextFromString, setTextFromChars or
 * loadText, which reads it from a resource and lays it out at once. layoutText must run before
 * drawPage, since it fills the line and page tables that drawPage reads. resetLayout sets the line
 * spacing and selects mode 0, which breaks at any character; any other layoutMode breaks at
 * spaces. All state is static, so only one text is laid out at a time.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    private static char[][] charTable = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};

    // letters after a backslash: 'n' ends the line, 'p' also starts a new page
    private static char[] breakCodes = {'n', 'p'};

    private static char[] text;
    private static int textLength;
    private static int pageCount;
    private static int lineCount;
    private static int contentHeight;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Start and exclusive end offsets into text for each line, indexed by line number minus 1.
     */
    private static int[] lineStart;
    private static int[] lineEnd;
    /**
     * pageFirstLine holds the 1-based line that opens each page; pageFirstPara holds the 1-based
     * page that opens each section, with a section starting on the first page and after each page
     * break.
     */
    private static int[] pageFirstLine;
    private static int[] pageFirstPara;
    private static int lineSpacing;
    private static int alignMode;
    /**
     * Pixels the scrolling view has moved; clear sets -1 so the next scrolling draw restarts at
     * lineSpacing.
     */
    private static int scrollOffset;
    private static int layoutMode;

    public static char[] getText() {
        return text;
    }

    public static final void resetLayout(int ignored) {
        int baseSpacing = 18;
        // Spacing 21; layoutText starts each page's running y at lineSpacing - 3.
        lineSpacing = baseSpacing + 3;
        layoutMode = 0;
    }

    public static final void clear() {
        textLength = 0;
        text = null;
        lineStart = null;
        pageFirstLine = null;
        scrollOffset = -1;
    }

    public static final int getPageCount() {
        return pageCount;
    }

    public static final void setTextFromString(String str) {
        textLength = str.length();
        text = null;
        text = new char[textLength];
        str.getChars(0, textLength, text, 0);
    }

    public static final void setTextFromChars(char[] chars) {
        textLength = chars.length;
        text = null;
        text = new char[textLength];
        System.arraycopy(chars, 0, text, 0, textLength);
    }

    public static final void drawPage(Graphics graphics, int page, int x, int y) {
        int lineY = y;
        char[] chars = text;
        // Pages are 1-based; the last line is the one before the next page's first line, or the
        // final line for the last page, and the do-while draws at least one line.
        int line = pageFirstLine[page - 1];
        int lastLine = page < pageCount ? pageFirstLine[page] - 1 : lineCount;
        Font font = graphics.getFont();
        switch (alignMode) {
            case 3:
                do {
                    int start = lineStart[line - 1];
                    int end;
                    int count;
                    // Empty lines, such as two breaks in a row, draw nothing but still take a
                    // line's height.
                    if ((count = (end = lineEnd[line - 1]) - start) != 0) {
                        // Centres the line in areaWidth; anchor 20 is Graphics.TOP |
                        // Graphics.LEFT.
                        graphics.drawChars(chars, start, count, x + (areaWidth - font.charsWidth(chars, start, count)) / 2, lineY, 20);
                    }

                    lineY += lineSpacing;
                } while (line++ < lastLine);
                return;
            case 4:
                // all lines scroll upwards through the clipped area, one pixel per call
                int scrollLine = pageFirstLine[0];
                int scrollLastLine = lineCount;
                int bottom = y + areaHeight;
                // The offset grows by one per call until it passes contentHeight + areaHeight,
                // then restarts at lineSpacing; with 10 lines, spacing 21 and height 100,
                // contentHeight is 220, so the offset runs from 21 to 321 before wrapping.
                scrollOffset = scrollOffset >= 0 && scrollOffset <= contentHeight + areaHeight ? ++scrollOffset : lineSpacing;
                int scrollY = bottom - scrollOffset;
                graphics.setClip(x, y, areaWidth, areaHeight);

                do {
                    int start = lineStart[scrollLine - 1];
                    int end;
                    int count;
                    // A line is drawn only while its top lies less than one line above the area
                    // and above the area's bottom.
                    if ((count = (end = lineEnd[scrollLine - 1]) - start) != 0 && scrollY > y - lineSpacing && scrollY < bottom) {
                        graphics.drawChars(chars, start, count, x + (areaWidth - font.charsWidth(chars, start, count)) / 2, scrollY, 20);
                    }

                    scrollY += lineSpacing;
                } while (scrollLine++ < scrollLastLine);
                return;
            default:
                do {
                    int start = lineStart[line - 1];
                    int end;
                    int count;
                    if ((count = (end = lineEnd[line - 1]) - start) != 0) {
                        graphics.drawChars(chars, start, count, x, lineY, 20);
                    }

                    lineY += lineSpacing;
                } while (line++ < lastLine);

        }
    }

    public static final void layoutText(Font font, int align, int width, int height) {
        if (text == null) {
            throw new NullPointerException();
        } else {
            areaWidth = width;
            areaHeight = height;
            char[] chars = text;
            alignMode = align;
            // Fixed capacities of 100 lines, 30 pages and 100 sections; longer text indexes past
            // these arrays.
            int[] starts = new int[100];
            int[] ends = new int[100];
            int[] pages = new int[30];
            int[] sections = new int[100];
            int lines = 0;
            int pageNum = 0;
            int pos = 0;
            int sectionNum = 0;
            int lineWidth = 0;
            // Starting at height forces the first line to open page 1, and newSection = 1 makes
            // page 1 the first section.
            int lineY = height;
            int length = textLength;
            int breakFound = 0;
            int newSection = 1;
            if (layoutMode == 0) {
                // breaks lines at any character
                while (pos < length) {
                    starts[lines++] = pos;
                    if (lineY >= height) {
                        pages[pageNum++] = lines;
                        // A page fills until the running y reaches height: with height 100 and
                        // spacing 21, y after each line runs 39, 60, 81, 102, so each page gets
                        // four lines.
                        lineY = lineSpacing - 3;
                        if (newSection != 0) {
                            sections[sectionNum++] = pageNum;
                            newSection = 0;
                        }
                    }

                    int charsWidth;
                    // The width starts with the next character, and each consumed character adds
                    // the one after it, so the line stops once the following character would reach
                    // width; with width 50 and 8-pixel characters, six characters (48 pixels) fit.
                    for (charsWidth = font.charWidth(chars[pos]); charsWidth < width && pos < length; charsWidth += font.charWidth(chars[pos < length ? pos : length - 1])) {
                        char ch;
                        // Any other character after a backslash stays in the line as ordinary
                        // text; a break code itself is skipped by the ++pos.
                        if ((ch = chars[pos++]) == '\\') {
                            char code;
                            if ((code = chars[pos]) != breakCodes[0]) {
                                if (code == breakCodes[1]) {
                                    ++pos;
                                    breakFound = 1;
                                    lineY = height;
                                    newSection = 1;
                                    break;
                                }
                            } else {
                                ++pos;
                                breakFound = 1;
                                break;
                            }
                        }
                    }

                    // After a break pos is past the code letter, so pos - 2 leaves both the
                    // backslash and the letter out of the line.
                    ends[lines - 1] = breakFound != 0 ? pos - 2 : pos;
                    breakFound = 0;
                    lineY += lineSpacing;
                }
            } else {
                // breaks lines at spaces only
                int nextStart = 0;
                int lineEndPos = 0;
                int wordWidth = 0;

                while (pos < length) {
                    // nextStart is the offset just past the last accepted space or break, where
                    // the following line begins.
                    starts[lines++] = nextStart;
                    if (lineY >= height) {
                        pages[pageNum++] = lines;
                        lineY = lineSpacing - 3;
                        if (newSection != 0) {
                            sections[sectionNum++] = pageNum;
                            newSection = 0;
                        }
                    }

                    while (pos < length) {
                        char ch;
                        if ((ch = chars[pos++]) == '\\') {
                            char code;
                            if ((code = chars[pos]) != breakCodes[0]) {
                                if (code == breakCodes[1]) {
                                    ++pos;
                                    lineY = height;
                                    breakFound = 1;
                                    newSection = 1;
                                    nextStart = pos;
                                    lineEndPos = pos - 2;
                                    lineWidth = 0;
                                    wordWidth = 0;
                                    break;
                                }
                            } else {
                                ++pos;
                                breakFound = 1;
                                nextStart = pos;
                                lineEndPos = pos - 2;
                                lineWidth = 0;
                                wordWidth = 0;
                                break;
                            }
                        } else if (ch == ' ' || pos >= length) {
                            // If the finished word does not fit, pos backs up and the line closes
                            // at the last space. The next line starts at nextStart, just after
                            // that space. A line's first word stays on it even when it is wider.
                            if (nextStart != starts[lines - 1] && lineWidth + wordWidth > width) {
                                lineWidth = wordWidth;
                                wordWidth = 0;
                                --pos;
                                break;
                            }

                            lineWidth += wordWidth;
                            wordWidth = 0;
                            nextStart = pos;
                            // The line end excludes the space, and the next line starts just after
                            // it.
                            lineEndPos = pos - 1;
                        }

                        // Adds the width of the character now at pos, the next to be read, clamped
                        // to the last character at the end of the text.
                        wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                    }

                    // When the text ends without a break, the last line runs to the end and
                    // includes its final word.
                    if (pos >= length && breakFound == 0) {
                        lineEndPos = length;
                    }

                    breakFound = 0;
                    ends[lines - 1] = lineEndPos;
                    lineY += lineSpacing;
                }
            }

            // Copies into arrays of the exact sizes that drawPage reads.
            lineStart = new int[lines];
            System.arraycopy(starts, 0, lineStart, 0, lines);
            lineEnd = new int[lines];
            System.arraycopy(ends, 0, lineEnd, 0, lines);
            pageFirstLine = new int[pageNum];
            System.arraycopy(pages, 0, pageFirstLine, 0, pageNum);
            pageFirstPara = new int[sectionNum];
            System.arraycopy(sections, 0, pageFirstPara, 0, sectionNum);
            lineCount = lines;
            pageCount = pageNum;
            // Full text height plus 10, which the scrolling view uses to decide when to restart.
            contentHeight = lineSpacing * lines + 10;
        }
    }

    // Reads the 16-bit little-endian text found between two closing tags named after the key.
    public static final void loadText(String path, int ignored, String key, Font font, int align, int width, int height) {
        // Only entry 5 of charTable is read here, as the prefix of the tag name.
        int tableIndex = 5;

        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int tagLength = charTable[tableIndex].length;
            char[] tagName;
            if (tableIndex == 5) {
                int prefixLength = tagLength;
                // The tag name is the prefix followed by the key's characters; a closing tag
                // matches only with exactly this length.
                tagName = new char[tagLength += key.length()];
                System.arraycopy(charTable[tableIndex], 0, tagName, 0, prefixLength);
                char[] keyChars;
                System.arraycopy(keyChars = key.toCharArray(), 0, tagName, prefixLength, keyChars.length);
            } else {
                tagName = new char[tagLength];
                System.arraycopy(charTable[tableIndex], 0, tagName, 0, tagLength);
            }

            // closingTag holds a name of up to nine characters plus the '>'; textBuffer caps the
            // text at 1024 characters.
            char[] closingTag = new char[10];
            char[] textBuffer = new char[1024];
            int tagPos = 0;
            int textPos = 0;
            int started = 0;
            int finished = 0;
            int inText = 0;
            // the first character is skipped
            readChar(stream);

            try {
                while (true) {
                    char ch;
                    // Line breaks in the file are dropped, so only the backslash codes in the text
                    // decide its layout.
                    if ((ch = readChar(stream)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(stream)) == '/') {
                                do {
                                    closingTag[tagPos++] = readChar(stream);
                                } while (closingTag[tagPos - 1] != '>');

                                // The first matching closing tag starts the capture and the second
                                // ends it; tags of any other name or length are skipped.
                                if (--tagPos == tagLength) {
                                    for (int index = 0; index < tagPos; ++index) {
                                        if (closingTag[index] != tagName[index]) {
                                            tagPos = 0;
                                            break;
                                        }
                                    }

                                    if (tagPos != 0) {
                                        if (started != 0) {
                                            finished = 1;
                                        } else {
                                            started = 1;
                                        }
                                    }
                                }

                                tagPos = 0;
                                if (finished == 0) {
                                    // A closing tag adds nothing to the text; the one that ends
                                    // it stops the read below.
                                    continue;
                                }
                            }
                        } else if (started != 0) {
                            // A '<' not followed by '/' is dropped but the character after it is
                            // kept; inText is set by the first ordinary character after the
                            // capture starts.
                            inText = 1;
                        }

                        if (started != 0 && inText != 0) {
                            if (finished != 0 || textPos == textBuffer.length) {
                                // Stops before storing anything once the second tag is seen or
                                // the buffer is full.
                                break;
                            }

                            textBuffer[textPos++] = ch;
                        }
                    }
                }
            } catch (EOFException eof) {
                // the end of the stream also ends the text
            }

            stream.close();
            text = null;
            // The text is the captured characters only, and it is empty if no matching tag is
            // found.
            textLength = textPos;
            text = new char[textPos];
            System.arraycopy(textBuffer, 0, text, 0, textLength);
            System.gc();
        } catch (IOException ioe) {
            // An I/O failure outside the read loop, such as the stream ending before the first
            // character, becomes IllegalArgumentException.
            throw new IllegalArgumentException();
        }

        // Lays the new text out right away with the given font, alignment and area.
        layoutText(font, align, width, height);
    }

    private static char readChar(DataInputStream stream) throws IOException {
        // Little-endian: the first byte is the low half, so bytes 0x41, 0x00 give 'A'; if either
        // read returns -1 the OR is negative and the stream has ended.
        int low = stream.read();
        int high = stream.read();
        if ((low | high) < 0) {
            throw new EOFException();
        } else {
            return (char) ((high << 8) + low);
        }
    }
}
