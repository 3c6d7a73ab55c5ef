// Stand-in for the host server's class: a request refused by a cluster block (HTTP 403).
package io.skylite.core.cluster.block;

public class ClusterBlockException extends RuntimeException {

    public ClusterBlockException(String message) {
        super(message);
    }
}
