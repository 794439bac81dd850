/*
 * Holds text to draw: lines of text, font, weight, size, an anchor point and a fixed alignment.
 * Each setter stores its value and then calls fireUpdate with the kind of change. Coordinates and
 * size report POSITION, while text, font and weight report DATA. The constructor seeds updateSet
 * the same way, so pending work is known before any setter runs. Fill cannot be changed.
 */
package com.selririx.themescape.client.graphics.shape;

public class TextShape extends Shape {

	private final Alignment alignment;
	private String weight;
	private int size;
	private String[] lines;
	private int x;
	private int y;
	private String font;
	
	public TextShape(int order, Integer color, String[] lines, String font, String weight, int size) {
		this(order, color, lines, font, weight, size, 0, 0, Alignment.LEFT_TOP);
	}

	public TextShape(int order, Integer color, String[] lines, String font, String weight, int size, int x, int y) {
		this(order, color, lines, font, weight, size, x, y, Alignment.LEFT_TOP);
	}
	
	public TextShape(int order, Integer color, String[] lines, String font, String weight, int size, int x, int y, Alignment alignment) {
		super (order, color, null, 0, false, true, false, false);
		// The parameter is a nullable Integer, but this is only checked when assertions are
		// enabled.
		assert color != null;
		this.alignment = alignment;
		this.lines = lines;
		this.font = font;
		this.weight =weight;
		this.size = size;
		this.x = x;
		this.y = y;
		// POSITION is always queued, but DATA only when there is text, so a shape built with null
		// lines carries no DATA update until setLines is called.
		this.updateSet.add(Update.POSITION);

		if (lines != null) {
			this.updateSet.add(Update.DATA);
		}
	}
	
	
	public String[] getLines() {
		return lines;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
		fireUpdate(Update.DATA);
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
		fireUpdate(Update.POSITION);
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
		fireUpdate(Update.POSITION);
	}

	@Override
	public void setFilled(boolean filled) {
		// Any call throws, whatever the argument, so callers must not toggle fill on text.
		throw new UnsupportedOperationException ("Shape does not support fill");
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		// A size change is reported as POSITION, not DATA.
		this.size = size;
		fireUpdate(Update.POSITION);
	}

	public void setWeight(String weight) {
		this.weight = weight;
		fireUpdate(Update.DATA);

	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
		fireUpdate(Update.DATA);
	}
	
	public String getWeight() {
		return weight;
	}
}
