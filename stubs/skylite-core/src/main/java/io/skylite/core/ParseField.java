// Stand-in for the host server's class: the name a parser is registered under.
package io.skylite.core;

public class ParseField {

    private final String name;

    public ParseField(String name) {
        this.name = name;
    }

    public String getPreferredName() {
        return name;
    }
}
