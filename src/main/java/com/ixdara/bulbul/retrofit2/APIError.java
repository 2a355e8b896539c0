/*
 * Holds an error reported by the server or built locally, and resolves a usable status code and
 * message from whichever of its fields are set. The status code falls back from statusCode to code
 * to 900. The message falls back from message to error to error_message to a fixed English
 * sentence.
 */
package com.ixdara.bulbul.retrofit2;

public class APIError {

    private int statusCode;
    private String message;
    private int code;
    private String error;
    private String status;
    private String error_message;

    private Object data;

    /**
     * The constructor sets only statusCode and message; the other fields keep their defaults
     * unless a converter fills them from an error body.
     */
    public APIError(int statusCode, String message) {
        this.message = message;
        this.statusCode = statusCode;
    }

    /**
     * When statusCode and code are both 0, this stores 900 in statusCode, so a later isEmptyObject
     * call on the same object returns false.
     */
    public int getStatusCode() {
        if (statusCode == 0) {
            if (code != 0) {
                return code;
            }
            // Falls back to a generic error code and remembers it
            statusCode = 900;
        }
        return statusCode;
    }

    public String getMessage() {
        if (message == null) {
            if (error != null) {
                return error;
            } else if (error_message != null) {
                return error_message;
            } else {
                return "Something went wrong. Please try again later";
            }
        }
        return message;
    }

    /**
     * Reads statusCode directly rather than through getStatusCode, so it sees 0 unless the 900
     * fallback was already stored.
     */
    public boolean isEmptyObject() {
        return statusCode == 0 && code == 0 && message == null && error == null && error_message == null && status == null && data == null;
    }

}
