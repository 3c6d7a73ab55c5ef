// Stand-in for the host server's class: the server's release versions.
package io.skylite;

public final class ObronorVersion {

    public static final Version V_0_12_0 = new Version("0.12.0");

    private ObronorVersion() {}
}
