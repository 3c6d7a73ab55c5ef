// Stand-in for the host server's class: a callback for an asynchronous result.
package io.skylite.common.action;

import java.util.function.Consumer;

public interface ActionListener<T> {

    void onResponse(T response);

    void onFailure(Exception e);

    /** A listener from two callbacks; an exception thrown by the response callback goes to the failure one. */
    static <T> ActionListener<T> wrap(Consumer<T> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(T response) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    onFailure.accept(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
