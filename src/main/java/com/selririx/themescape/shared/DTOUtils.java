package com.selririx.themescape.shared;

/**
 * Helpers over DTOs and their strings.
 */
public class DTOUtils {

    private DTOUtils() {
    }

    /**
     * Repairs a string whose UTF-8 bytes were read one byte per char (e.g. "Ã©" for "é"). A
     * string that is not such a byte sequence comes back unchanged.
     */
    public static String fixEncoding(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder fixed = new StringBuilder(text.length());
        boolean changed = false;
        int i = 0;
        while (i < text.length()) {
            int c = text.charAt(i);
            if (c > 0xFF) {
                return text;
            }
            int extra = c >= 0xF0 && c < 0xF8 ? 3 : c >= 0xE0 ? 2 : c >= 0xC2 ? 1 : 0;
            if (c >= 0x80 && extra == 0) {
                return text;
            }
            if (extra > 0 && i + extra >= text.length()) {
                return text;
            }
            int code = extra == 0 ? c : c & (0x3F >> extra);
            for (int k = 1; k <= extra; k++) {
                int cont = text.charAt(i + k);
                if ((cont & 0xC0) != 0x80 || cont > 0xFF) {
                    return text;
                }
                code = (code << 6) | (cont & 0x3F);
            }
            if (extra > 0) {
                changed = true;
            }
            fixed.append(Character.toChars(code));
            i += extra + 1;
        }
        return changed ? fixed.toString() : text;
    }

    /**
     * Position of the DTO with the given id, or -1.
     */
    public static int indexOf(Iterable<? extends DTO> items, int id) {
        int index = 0;
        for (DTO item : items) {
            if (item.getId() == id) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
