/*
 * Holds one contour with its elevation, label and counts. setCoordinates simplifies the x,y list
 * by dropping interior points whose heading stays within maxErr radians of the last kept heading.
 * While pack is true, it then stores only the first point plus two byte arrays of per-axis deltas.
 * getCoordinates expands these back into a full array on its first call and caches the result.
 */
package com.selririx.themescape.shared;

public class ContourDTO extends AbstractHasRemoteMany<ContentItemDTO> {

	public static final int MAX_ELEVATION = 255;
	private static double maxErr = 0.08726646259971647;
	private static boolean pack = true;

	private Integer parentId;
	private int[] coordinates;
	private byte[] xdeltas;
	private byte[] ydeltas;
	private int coordCount;
	private int disclosure;
	private int elevation;
	private boolean increasing;
	private CoordBox boundingBox;
	private String label;
	private int docCount;
	private int level;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public int[] getCoordinates() {
		// A length of 2 marks the packed form, in which only the first point is held here.
		if (coordinates.length == 2) {
			//unpack
			int x0 = coordinates[0];
			int y0 = coordinates[1];
			assert(coordCount > 2);
			coordinates = new int[coordCount];
			coordinates[0] = x0;
			coordinates[1] = y0;
			// X values sit at even indices from 2 and Y values at odd indices from 3. Each is
			// rebuilt from the value two slots earlier.
			unpack(xdeltas, coordinates, 2);
			unpack(ydeltas, coordinates, 3);
		}
		return coordinates;
	}

	public void setCoordinates(int[] coordinates) {
		assert(coordinates.length > 2);
		int[] coords = new int[coordinates.length];
		int index = 0;
		coords[index++] = coordinates[0];
		coords[index++] = coordinates[1];
		double renderedTheta = Double.NaN;
		// The last point is left out of the loop and appended afterwards, so the first and last
		// points are always kept.
		for (int i=2; i < coordinates.length-2; i+=2) {
			int dx = coordinates[i] - coordinates[i-2];
			int dy = coordinates[i+1] - coordinates[i-1];
			double actualTheta = Math.atan2(dy, dx);
			// Each heading is measured from the previous input point, not the previous kept one. A
			// straight run that all has heading 0 keeps only its first interior point.
			if (Double.isNaN(renderedTheta) || Math.abs(actualTheta - renderedTheta) > maxErr) {
				renderedTheta = actualTheta;
				coords[index++] = coordinates[i];
				coords[index++] = coordinates[i+1];
			}
		}
		coords[index++] = coordinates[coordinates.length-2];
		coords[index++] = coordinates[coordinates.length-1];
		// Counts ints, which is twice the number of kept points.
		coordCount = index;
		if (pack) {
			this.coordinates = new int[2];
			this.coordinates[0] = coords[0];
			this.coordinates[1] = coords[1];
			xdeltas = pack(coords, 2, coordCount);
			ydeltas = pack(coords, 3, coordCount);
		} else {
			this.coordinates = new int[coordCount];
			System.arraycopy(coords, 0, this.coordinates, 0, coordCount);
		}
	}

	public int getDisclosure() {
		return disclosure;
	}

	public void setDisclosure(int disclosure) {
		this.disclosure = disclosure;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public boolean isIncreasing() {
		return increasing;
	}

	public void setIncreasing(boolean increasing) {
		this.increasing = increasing;
	}

	public CoordBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(CoordBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getDocCount() {
		return docCount;
	}

	public void setDocCount(int docCount) {
		this.docCount = docCount;
	}

	private byte[] pack(int[] xy, int offset, int size) {
		byte[] buf = new byte[5 * size / 2];
		int pos = 0;
		assert(offset >= 2);
		boolean lastNegative = false;
		for (int i=offset; i < size; i+=2) {
			int value = xy[i];
			int delta = value - xy[i-2];
			boolean negative = delta < 0;
			// The sign is written once per run. A 0x80 0x00 pair flips the sign for every
			// magnitude that follows, and the sign starts non-negative.
			if (negative != lastNegative) {
				buf[pos++] = (byte)0x80;
				buf[pos++] = (byte)0x00;
				lastNegative = negative;
			}
			// The magnitude is written low group first in 7-bit groups, with the high bit set on
			// every byte except the last. For example, 300 becomes 0xAC 0x02, and zero becomes a
			// single 0x00.
			if (delta != 0) {
				delta = Math.abs(delta);
				while (delta != 0) {
					if (delta <= 0x7f) {
						buf[pos++] = (byte) delta;
						break;
					} else {
						buf[pos++] = (byte) (0x80 | (delta & 0x7f));
					}
					delta >>= 7;
				}
			} else {
				buf[pos++] = 0x00;
			}
		}
		byte[] result = new byte[pos];
		System.arraycopy(buf, 0, result, 0, pos);
		return result;
	}

	/**
	 * Decodes pack output into coords at every second index from offset. Each value is added to
	 * the one two slots earlier, so coords[offset-2] must already be set.
	 */
	public void unpack(byte[] buf, int[] coords, int offset) {
		int pos = 0;
		boolean negative = false;
		for (int i=offset; i < coords.length; i+=2) {
			int b = buf[pos++] & 0xff;
			// An encoded magnitude never puts 0x00 after 0x80, so this pair can only be the sign
			// marker.
			if (b == 0x80 && buf[pos] == 0) {
				pos++;
				negative = !negative;
				b = buf[pos++] & 0xff;
			}
			int delta = b & 0x7f;
			int shift = 7;
			while ((b & 0x80) != 0) {
				b = buf[pos++] & 0xff;
				delta |= (b & 0x7f) << shift;
				shift += 7;
			}
			if (negative) delta = -delta;
			int value = coords[i-2] + delta;
			coords[i] = value;
		}
		assert(pos == buf.length);
	}

}
