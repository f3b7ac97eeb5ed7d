/*
 * Sort orders for extension lists, with conversion to and from text.
 */
package se.valtatix.tdp.extension;

public enum SortOrder {
    FIRSTNAME, LASTNAME, EXTENSION, POSITION ;
    
    /**
     * Case-sensitive name match; null or unknown text yields POSITION.
     */
    public final static SortOrder fromText(String name){
        SortOrder order = POSITION;
        for(SortOrder s : SortOrder.values()){
            if(s.name().equals(name)) {
                order = s;
                break;
            }
        }
        return order;
    }
    
    public final String toText() {
        return this.name();
    }
}
