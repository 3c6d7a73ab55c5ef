// Stand-in for the host server's class; the plugin only receives it as a parameter.
package org.opensearch.rest;

/**
 * Empty, unlike OpenSearch's RestController, which registers and dispatches REST handlers.
 */
public class RestController {
}
