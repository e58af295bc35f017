package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * A sport as it comes inside program data; no field of it is read.
 */
public class Sport extends DataObject {
}
