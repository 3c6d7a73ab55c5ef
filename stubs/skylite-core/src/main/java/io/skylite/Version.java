// Stand-in for the host server's class: a release version.
package io.skylite;

public class Version {

    private final String name;

    public Version(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
