// Stand-in for the Facebook SDK 3.x Response: what a stand-in Graph look-up answered, or its error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;
    private final Exception error;

    Response(GraphObject graphObject, Exception error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The answer (null on error). */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    /** Null on success. */
    public Exception getError() {
        return error;
    }
}
