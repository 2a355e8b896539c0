package com.ixdara.bulbul.appData;

/**
 * Status codes carried in the "status" field of every response body. Their messages live in
 * Constants.StatusDescription.
 */
public class Codes {

    public enum StatusCode {
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(400),
        /**
         * Also the HTTP code of a rejected access token.
         */
        INVALID_ACCESS_TOKEN(401),
        PARAMETER_MISSING(422),
        EXECUTION_ERROR(500),
        /**
         * Never sent by the server: marks a body that could not be read.
         */
        PARSING_ERROR(901);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Never null: an unknown status counts as EXECUTION_ERROR.
         */
        public static StatusCode get(int status) {
            for (StatusCode code : values()) {
                if (code.statusCode == status) {
                    return code;
                }
            }
            return EXECUTION_ERROR;
        }
    }
}
