package io.obronor.autoscale.safety.drain;

/**
 * The phase a drain operation is currently in.
 */
public enum DrainPhase {
    /**
     * DrainStatus counts DRAINED and COMPLETED as drained, and COMPLETED, CANCELLED and FAILED as
     * terminal.
     */
    EXCLUDING,
    RELOCATING,
    DRAINED,
    COMPLETED,
    CANCELLED,
    FAILED
}
