/*
 * Receiver of a broadcast action with a numeric value and optional payload.
 */
package ag.a24h.common;

import ag.common.models.JObject;

public interface EventsFrame {
    void call(String action, long newVal, JObject object);
}
