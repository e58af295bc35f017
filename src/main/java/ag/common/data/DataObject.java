/*
 * A ResponseObject subtype whose getId always returns 0.
 */
package ag.common.data;

public class DataObject extends ResponseObject {
    @Override
    public long getId() { return 0;}
}
