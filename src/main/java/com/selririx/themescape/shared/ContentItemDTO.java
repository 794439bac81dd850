package com.selririx.themescape.shared;

/**
 * Light-weight document entry of remote sets: id, map position and rank. x and y are stored as
 * shorts and read back unsigned, as in LabelDTO; rank is on a 0..32767 scale.
 */
public class ContentItemDTO extends AbstractDTO {

    private short x;
    private short y;
    private short rank;

    public ContentItemDTO() {
    }

    public ContentItemDTO(int id, int x, int y, int rank) {
        setId(id);
        setX(x);
        setY(y);
        setRank(rank);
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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = (short) rank;
    }
}
