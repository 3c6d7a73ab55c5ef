// Stand-in for the host server's interface: a ToXContent that writes one whole object.
package io.skylite.core.xcontent;

public interface ToXContentObject extends ToXContent {
}
