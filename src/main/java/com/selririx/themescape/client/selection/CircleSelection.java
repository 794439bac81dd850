/*
 * Models a selection made with a circle, centred either on map coordinates or on a document, with
 * a radius and a SelectionType. fromPlace and toPlace read and write the parameters r, cx, cy, doc
 * and type, so a selection survives a round trip through the place map. getMode turns the type
 * into a SelectionMode, getDescription builds the user text from the document count, and
 * getDefaultSortOrder picks rank order for link selections and sampling order otherwise.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.QueryOptions;

import java.util.Map;

public class CircleSelection implements Selection {

    /**
     * Tells apart three uses of the same circle data; getMode maps each constant to its own
     * SelectionMode.
     */
    public enum SelectionType {
        
        // Select docs
        CIRCLE,
        
        // Select center doc only from a circle
        CENTER,
        
        // Select docs with links
        LINKS
    }

    /**
     * Boxed so that null can mean "no coordinate centre"; x and y are set together by the
     * coordinate constructor and by fromPlace.
     */
    private Integer x;
    private Integer y;
    /**
     * Null when the circle is centred on coordinates rather than on a document.
     */
    private Integer docId;
    private int radius;
    private SelectionType type;
    
    public CircleSelection() {
        
    }
    
    public CircleSelection(int x, int y, int r, SelectionType t) {
        this.x = x;
        this.y = y;
        radius = r;
        type = t;
    }
    
    /**
     * Leaves x and y null, so toPlace writes no cx or cy for a document-centred circle.
     */
    public CircleSelection(int docId, int r, SelectionType t) {
        radius = r;
        this.docId = docId;
        type = t;
    }
    
    @Override
    public boolean updatesPlace() {
        return true;
    }
    
    @Override
    public void fromPlace(Map<String, String> request) {
        // Coordinates are replaced only when both cx and cy are present; otherwise any earlier x
        // and y are kept, unlike docId, which is reset below.
        if (request.get("cx") != null && request.get("cy") != null) {
            x = Integer.parseInt(request.get("cx"));
            y = Integer.parseInt(request.get("cy"));
        }
        // A missing doc parameter clears docId, so reusing an instance cannot carry over an old
        // document.
        if (request.get("doc") != null) {
            docId = Integer.parseInt(request.get("doc"));
        } else {
            docId = null;
        }
        // r and type are required: a missing r makes Integer.parseInt throw NumberFormatException,
        // and a missing type makes valueOf throw.
        radius = Integer.parseInt(request.get("r"));
        type = SelectionType.valueOf(request.get("type"));
    }

    @Override
    public void toPlace(Map<String, String> request) {
        // Writes the same keys fromPlace reads and writes the type by its constant name, so
        // valueOf can parse it back.
        request.put("r", radius + "");
        if (x != null && y != null) {
            request.put("cx", x + "");
            request.put( "cy", y + "");
        }
        if (docId != null) {
            request.put("doc", docId + "");
        }
        request.put("type", type + "");
    }
    
    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }
    
    public int getRadius() {
        return radius;
    }
    
    public Integer getDocId() {
        return docId;
    }
    
    @Override
    public SelectionMode getMode() {
        // CENTER maps to DOCUMENT, not to a mode of its own; a null type throws
        // NullPointerException in the switch.
        switch(type) {
            case CIRCLE: return SelectionMode.CIRCLE;
            case CENTER: return SelectionMode.DOCUMENT;
            case LINKS: return SelectionMode.LINKS;
        }
        return null;
    }
    
    public SelectionType getSelectionType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CircleSelection other = (CircleSelection) obj;
        // The != test catches two nulls or the same object; otherwise the Integers are compared
        // with equals, because != on boxed values compares references.
        if (this.x != other.x && (this.x == null || !this.x.equals(other.x))) {
            return false;
        }
        if (this.y != other.y && (this.y == null || !this.y.equals(other.y))) {
            return false;
        }
        if (this.docId != other.docId && (this.docId == null || !this.docId.equals(other.docId))) {
            return false;
        }
        if (this.radius != other.radius) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.x != null ? this.x.hashCode() : 0);
        hash = 59 * hash + (this.y != null ? this.y.hashCode() : 0);
        hash = 59 * hash + (this.docId != null ? this.docId.hashCode() : 0);
        hash = 59 * hash + this.radius;
        hash = 59 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "CircleSelection{" + "x=" + x + ", y=" + y + ", docId=" + docId + ", radius=" + radius + ", type=" + type + '}';
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        // An empty result gets the same message for every type.
        if (docCount == 0) {
            return messages.selectionNoCircleDocs();
        }
        switch (type) {
            case CIRCLE:
                if (exact) {
                    return messages.selectionDocsInsideCircle(docCount);
                }
                return messages.selectionDocsInsideCircleInexact(docCount);
            case CENTER:
                return messages.selectionCenterDocument();
            case LINKS:
                if (exact) {
                    // The count shown is one less than docCount, e.g. 5 selected documents report
                    // 4 links.
                    return messages.selectionLinksToCenter(docCount - 1);
                }
                return messages.selectionLinksToCenterInexact(docCount - 1);
        }
        return messages.selectionDocsInsideCircle(docCount);
    }

    @Override
    public String getStatusMessage(int docCount, boolean exact, UIMessages messages) {
        return null;
    }
    
    /**
     * Only LINKS selections sort by rank; CIRCLE and CENTER use sampling order.
     */
    public QueryOptions.SortOrder getDefaultSortOrder() {
        return type == SelectionType.LINKS ?
                QueryOptions.SortOrder.RANK_ORDER :
                QueryOptions.SortOrder.SAMPLING_ORDER;
    }
}
