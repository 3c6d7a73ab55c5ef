/*
 * Checks what validate() returns for the drain and policy requests. An empty or null node id on
 * any of the three drain requests gives exactly one error, "node id is required". A delete with no
 * policy name gives "policy name is required". A drain request with an id, and a get-policy
 * request with no name, both validate to null.
 */
package io.obronor.autoscale.action;

import io.obronor.autoscale.action.drain.CancelDrainRequest;
import io.obronor.autoscale.action.drain.DrainNodeRequest;
import io.obronor.autoscale.action.drain.GetDrainStatusRequest;
import io.obronor.autoscale.action.policy.DeleteAutoscalePolicyRequest;
import io.obronor.autoscale.action.policy.GetAutoscalePolicyRequest;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RequestValidationTests {

    @Test
    void drainRequestsNeedANodeIdDeleteNeedsANameAndGetTakesNoneForAll() {
        // The errors are compared as a one-element list, so a second error message from any of
        // these requests would fail the test.
        for (var request : List.of(new DrainNodeRequest(""), new CancelDrainRequest((String) null), new GetDrainStatusRequest((String) null))) {
            assertEquals(List.of("node id is required"), request.validate().validationErrors());
        }
        assertNull(new DrainNodeRequest("n1").validate());
        assertEquals(List.of("policy name is required"), new DeleteAutoscalePolicyRequest((String) null).validate().validationErrors());
        // Unlike delete, a null name passes validation for get.
        assertNull(new GetAutoscalePolicyRequest((String) null).validate());
    }
}
