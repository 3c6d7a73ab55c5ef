// Stand-in for the host server's class: the collected failures of a request's validate().
package io.skylite.common.action;

import java.util.ArrayList;
import java.util.List;

public class ActionRequestValidationException extends IllegalArgumentException {

    private final List<String> validationErrors = new ArrayList<>();

    public void addValidationError(String error) {
        validationErrors.add(error);
    }

    public List<String> validationErrors() {
        return validationErrors;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder("Validation Failed: ");
        for (int i = 0; i < validationErrors.size(); i++) {
            sb.append(i + 1).append(": ").append(validationErrors.get(i)).append(';');
        }
        return sb.toString();
    }
}
