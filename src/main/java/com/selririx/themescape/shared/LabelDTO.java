/*
 * Holds a map label's text, position, disclosure level, peak flag and radius, and matches labels
 * by id alone.
 */
package com.selririx.themescape.shared;

public class LabelDTO extends AbstractDTO implements WritableDTO {
    private String text;
    /**
     * Coordinates are kept as shorts and read back unsigned by masking with 0xFFFF, so 0..65535
     * survive a round trip. setX(40000) stores -25536 and getX returns 40000, while setX(70000)
     * reads back as 4464.
     */
    private short x;
    private short y;
    private int disclosure;
    private boolean peak;
    private int radius;

    public int getDisclosure() {
        return disclosure;
    }

    public void setDisclosure(int disclosure) {
        this.disclosure = disclosure;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getX() {
        return x & 0xFFFF;
    }

    public void setX(int x) {
        this.x = (short) x;
    }

    public int getY() {
        return y & 0xFFFF;
    }

    public void setY(int y) {
        this.y = (short) y;
    }

    public CoordPoint getCoord() {
        return new CoordPoint(getX(), getY() );
    }

    public boolean isPeak() {
        return peak;
    }

    public void setPeak(boolean peak) {
        this.peak = peak;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Labels match by id: each query answers with new instances, and the label layer keys one
     * shape per label.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof LabelDTO && ((LabelDTO) obj).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
