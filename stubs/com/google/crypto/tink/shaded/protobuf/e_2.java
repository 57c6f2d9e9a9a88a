/*
 * Stand-in for the shaded helper that makes a Flutter error value (third-party plugin piece).
 */
package com.google.crypto.tink.shaded.protobuf;

public final class e_2 {
    private e_2() {
    }

    public static Error q(String code, String message, Object details) {
        return new Error(code, message, details);
    }

    public static final class Error extends RuntimeException {
        public final String code;
        public final Object details;

        public Error(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}
