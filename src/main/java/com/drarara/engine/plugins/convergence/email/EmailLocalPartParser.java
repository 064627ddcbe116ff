package com.drarara.engine.plugins.convergence.email;

/**
 * Interface of parsers for e-mail addresses, aimed at parsing the local part
 * (username) of an e-mail address.
 */
public interface EmailLocalPartParser {

    /**
     * Parses the provided local part and indicates if it is valid.
     * <p>
     * There can be an infinity of e-mail formats, so the implementors of this
     * parser must choose the validity threshold.
     * </p>
     * 
     * @param localPart the local-part (the username) part of an e-mail address to
     *                  parse.
     * @return A {@link LocalPartParseResult} representing the parsing results.
     */
    LocalPartParseResult parse(String localPart);

    /**
     * Result of a parsing operation
     */
    public static final class LocalPartParseResult {

        private final boolean valid;

        private final String cleansedLocalPart;

        /**
         * The cleansed value may be built even when the input is valid, and it can differ from the
         * input.
         */
        public LocalPartParseResult(boolean valid, String cleansedLocalPart) {
            this.valid = valid;
            this.cleansedLocalPart = cleansedLocalPart;
        }

        /**
         * @return true if the original local-part was valid.
         */
        public boolean isValid() {
            return valid;
        }

        /**
         * @return The "cleansed" version of the local-part, i.e. a local-part that would be
         * valid if it was not the case already. Note that this result doesn't
         * guarantee that the cleansed value returned is truly valid (due to the inherent
         * difficulties in parsing local parts).
         */
        public String getCleansedLocalPart() {
            return cleansedLocalPart;
        }
    }
}
