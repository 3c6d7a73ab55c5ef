// Stand-in for the host server's class: a named resource that does not exist (HTTP 404).
package io.skylite;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
