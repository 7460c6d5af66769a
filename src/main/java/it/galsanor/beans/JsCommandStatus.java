package it.galsanor.beans;

/**
 * Enum which represents a JS command request status
 */
public enum JsCommandStatus {
    /**
     * Declaration order defines ordinal() and compareTo(), so keep it stable when adding states.
     */
    WRITING,
    WAITING_FOR_RESPONSE,
    COMPLETED_ERROR,
    COMPLETED_SUCCESS,
    CANCELLED;
}
