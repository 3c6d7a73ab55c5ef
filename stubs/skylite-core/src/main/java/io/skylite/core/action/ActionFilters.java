// Stand-in for the host server's class; the plugin only receives it as a parameter.
package io.skylite.core.action;

public class ActionFilters {
}
