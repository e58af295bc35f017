/*
 * Base for serializable models that expose a numeric id, plus callback interfaces that deliver
 * either an array of loaded models or one serializable result.
 */
package ag.common.models;

import java.io.Serializable;

abstract public class JObject implements Serializable {

    abstract public long getId();

    public interface Loader {
        void onLoad(JObject[] data);
    }

    public interface LoaderOne {
        void onLoad(Serializable data);
    }
}
