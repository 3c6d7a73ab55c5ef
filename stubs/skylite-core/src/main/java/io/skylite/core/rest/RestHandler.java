// Stand-in for the host server's interface: a handler of REST routes.
package io.skylite.core.rest;

import java.util.List;

public interface RestHandler {

    List<Route> routes();

    /** A method and a path template such as {@code /_autoscale/policy/{name}}. */
    class Route {
        private final RestRequest.Method method;
        private final String path;

        public Route(RestRequest.Method method, String path) {
            this.method = method;
            this.path = path;
        }

        public RestRequest.Method getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }
    }
}
