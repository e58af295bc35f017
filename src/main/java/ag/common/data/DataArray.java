/*
 * Holds an array of DataObject items in its public list field.
 */
package ag.common.data;

public class DataArray {
    public DataObject[] list;
}
