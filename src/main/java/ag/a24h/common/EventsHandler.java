/*
 * Host registry that adds and removes frames by key and broadcasts actions to them.
 */
package ag.a24h.common;

import ag.common.models.JObject;

public interface EventsHandler {
    void addFrame(String key, EventsFrame eventsFrame);
    void deleteFrame(String key);
    void callMain(String action, long newVal, JObject obj);
}
