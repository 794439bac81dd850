/*
 * A request that carries one writable object to be saved, with the object's class name recorded
 * beside it. Its result type is a fetch-objects result for that type. equals and hashCode use the
 * name and the object.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.WritableDTO;

@SuppressWarnings("unused")
public class SaveObject<T extends WritableDTO> extends AbstractMapAction<FetchObjectsResult<T>> implements HasTypeParams {
    SaveObject() {
        // required for deserialization
    }

    public SaveObject(T object) {
        this.object = object;
        // The name comes from the object's runtime class, so a subclass instance is recorded under
        // the subclass name. A null object throws NullPointerException here.
        this.typeName = object.getClass().getName();
    }
    private String typeName;
    private T object;

    public T getObject() {
        return object;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SaveObject<T> other = (SaveObject<T>) obj;
        if ((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
            return false;
        }
        // Two saves are equal only when their objects are equal by the object's own equals method.
        if (this.object != other.object && (this.object == null || !this.object.equals(other.object))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 43 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
        // With a null name and a null object, hash goes 5, 215, then 9245.
        hash = 43 * hash + (this.object != null ? this.object.hashCode() : 0);
        return hash;
    }
}
