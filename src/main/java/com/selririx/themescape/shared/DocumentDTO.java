/*
 * Carries one document's identifiers, titles, date, x/y position, content and MIME type. It
 * derives a provider tag and a display name from the guid. getProvider depends on getName: a guid
 * that getName shortens is tagged "t3", and one it leaves unchanged is tagged "mock".
 */
package com.selririx.themescape.shared;

public class DocumentDTO extends AbstractDTO {

    private String source;
    private String guid;
    private String title;
    private String title2;
    private int date;
    private int x;
    private int y;
    private boolean cached;
    private String content;
    private String mime;

    public String getProvider() {
        // The checks run in order, so a cached document is "cache" whatever its guid. The null
        // test comes before getName, which would throw on a null guid.
        if (cached) {
            return "cache";
        }
        if (guid == null) {
            return "mock";
        }
        if (guid.startsWith("WOS:")) {
            return "wok";
        }
        if (guid.startsWith("INSPEC:")) {
            return "wok";
        }
        if (guid.equals(getName())) {
            return "mock";
        }
        return "t3";
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getName() {
        // Short guids and WOS:/INSPEC: ids come back unchanged. Requiring a length above 12 also
        // keeps the later charAt(1) and length-10 reads in bounds.
        if (guid.length() <= 12) {
            return guid;
        }
        if (guid.startsWith("WOS:")) {
            return guid;
        }
        if (guid.startsWith("INSPEC:")) {
            return guid;
        }
        // Requires the last eight characters to be digits, a capital letter 10th from the end, a
        // letter, digit or underscore 9th from the end, and two capital letters at the start. Any
        // miss returns the whole guid.
        for (int i = 0; i < 8; i++) {
            char c = guid.charAt(guid.length() - i - 1);
            if (!Character.isDigit(c)) {
                return guid;
            }
        }
        char kind1 = guid.charAt(guid.length() - 10);
        if (!Character.isLetter(kind1)) {
            return guid;
        }
        if (!Character.isUpperCase(kind1)) {
            return guid;
        }
        char kind2 = guid.charAt(guid.length() - 9);
        if (!Character.isLetterOrDigit(kind2) && kind2 != '_') {
            return guid;
        }
        char org1 = guid.charAt(0);
        if (!Character.isLetter(org1)) {
            return guid;
        }
        if (!Character.isUpperCase(org1)) {
            return guid;
        }
        char org2 = guid.charAt(1);
        if (!Character.isLetter(org2)) {
            return guid;
        }
        if (!Character.isUpperCase(org2)) {
            return guid;
        }
        // Strips the digits, plus the underscore when present: "ABxyzK_12345678" becomes "ABxyzK"
        // and "ABxyzKP12345678" becomes "ABxyzKP".
        if (kind2 == '_') {
            return guid.substring(0, guid.length() - 9);
        }
        return guid.substring(0, guid.length() - 8);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "DocumentDTO{" + "id=" + getId() + "guid=" + guid + ", title=" + title + ", date=" + date + ", x=" + x + ", y=" + y + '}';
    }

    /**
     * Left-pads with zeros to eight characters, e.g. 5000101 becomes "05000101". Longer values are
     * returned as they are.
     */
    public static String toYYYYMMDD(int date) {
        String s = String.valueOf(date);
        if (s.length() < 8) {
            String pad = "00000000".substring(0, 8 - s.length());
            s = pad + s;
        }
        return s;
    }
}
