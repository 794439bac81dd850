package com.selririx.themescape.shared;

/**
 * Common int-id base of the DTOs sent over RPC. Ordered by id, so DTOs can key comparator-less
 * TreeMaps.
 */
public abstract class AbstractDTO implements DTO, Comparable<AbstractDTO> {

    private int id;

    public AbstractDTO() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(AbstractDTO other) {
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
