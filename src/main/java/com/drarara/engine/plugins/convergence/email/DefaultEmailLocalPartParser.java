/*
 * Validates and repairs the local part of an e-mail address by scanning it one character at a
 * time. Each public call builds a fresh inner parser. That parser's index, output buffer and
 * validity flag last only for that parse, so calls share no state beyond the quoted-string option.
 * When that option is on, input starting with a double quote is read as a quoted string; otherwise
 * it is read as dot-separated runs of allowed characters. Disallowed characters are dropped from
 * the cleansed copy and clear the validity flag, while misplaced dots are kept and only mark the
 * result invalid.
 */
package com.drarara.engine.plugins.convergence.email;

/**
 * Default implementation of the {@link EmailLocalPartParser} parser, using a
 * character-by-character parsing (non regex-based) algorithm.
 */
public class DefaultEmailLocalPartParser implements EmailLocalPartParser {

    /**
     * Besides ASCII letters and digits, these are the only characters kept in a dot-atom run; any
     * other character is dropped and marks the result invalid.
     */
    private static final String ATEXT_ADDITIONAL_CHARS = "!#$%&'*+-/=?^_`{|}~";

    private static final String SPECIALS = "()<>[]:;@\\,.\"";

    private static final String DQUOTE = "\"";

    /**
     * When false, a leading double quote does not open a quoted string, so it is dropped like any
     * other non-atext character.
     */
    private final boolean acceptQuotedAtoms;

    /**
     * Creates a new parser
     * 
     * @param acceptQuotedAtoms true if we should accept quoted-atoms (quoted
     *                          strings actually) in emails.
     */
    public DefaultEmailLocalPartParser(boolean acceptQuotedAtoms) {
        this.acceptQuotedAtoms = acceptQuotedAtoms;
    }

    /**
     * Creates a new parser that accepts quoted strings in e-mail addresses, by
     * default
     */
    public DefaultEmailLocalPartParser() {
        this(true);
    }

    public boolean isValid(String localPart) {
        // Each call uses a new SingleLocalPartParser, so no parse state carries over between
        // calls.
        return (new SingleLocalPartParser(localPart)).parse().isValid();
    }

    @Override
    public LocalPartParseResult parse(String localPart) {
        return (new SingleLocalPartParser(localPart)).parse();
    }

    public String cleanse(String localPart) {
        return (new SingleLocalPartParser(localPart)).parse().getCleansedLocalPart();
    }

    /**
     * Inner class for parsing a single LocalPart
     */
    private class SingleLocalPartParser {

        private static final String BACKSLASH = "\\";
        private static final String DOT = ".";
        private static final String ESCAPED_BACKSLASH = "\\\\";
        private static final String ESCAPED_DQUOTE = "\\\"";

        private final String localPart;

        /**
         * Position of the next unread character; each consume step advances it, and a trailing
         * backslash pair can push it one past the end.
         */
        private int index;

        private StringBuilder cleansedLocalPart;

        private boolean valid;

        private SingleLocalPartParser(String localPart) {
            // Null is treated as empty, so it yields an invalid result with an empty cleansed part
            // instead of failing.
            this.localPart = localPart == null ? "" : localPart;
        }

        private LocalPartParseResult parse() {
            if (localPart.isEmpty()) {
                return new LocalPartParseResult(false, localPart);
            }
            index = 0;
            cleansedLocalPart = new StringBuilder();
            valid = true;
            // consumeQuotedString returns false only when the first character is not a double
            // quote, leaving index at 0, so dot-atom parsing starts from the beginning.
            if (!acceptQuotedAtoms || !consumeQuotedString()) {
                consumeDotAtom();
            }
            return new LocalPartParseResult(valid, cleansedLocalPart.toString());
        }

        private boolean consumeQuotedString() {
            if (!consume(DQUOTE)) {
                return false;
            }
            cleansedLocalPart.append(DQUOTE);
            while (hasMoreText()) {
                // Quoted pairs are checked before the closing quote so that an escaped double
                // quote does not end the string.
                if (consumeQuotedPair()) {
                    continue;
                }
                if (!consume(DQUOTE)) {
                    if (curChar() == ' ' || curChar() == '\t') {
                        cleansedLocalPart.append(curChar());
                        index++;
                    } else {
                        // Any other character that is not qtext is dropped and clears the valid
                        // flag.
                        if (isValidQtextCharacter(curChar())) {
                            cleansedLocalPart.append(curChar());
                            index++;
                        } else {
                            valid = false;
                            index++;
                        }
                    }
                } else {
                    cleansedLocalPart.append(DQUOTE);
                    // For example "\"ab\"c" gives the cleansed value "\"ab\"" and is invalid,
                    // since the trailing c is never read.
                    if (hasMoreText()) {
                        //Text after the 2nd DQUOTE is dropped
                        valid = false;
                    }
                    return true;
                }
            }
            //If we reached here, we didn't encounter the 2nd DQUOTE
            valid = false;
            // Even without a closing quote the cleansed copy gets one, so "\"ab" becomes "\"ab\""
            // but is reported invalid.
            cleansedLocalPart.append(DQUOTE);
            return true;
        }

        private boolean isValidQtextCharacter(char character) {
            // Accepts printable ASCII from 33 to 126 except 34 (double quote) and 92 (backslash),
            // which must appear as quoted pairs; space and tab are handled by the caller.
            return (character == 33 || (character >= 35 && character <= 91) || (character >= 93 && character <= 126));
        }

        private boolean consumeQuotedPair() {
            if (curStartsWith(BACKSLASH)) {
                //Accept all quoted-pairs
                cleansedLocalPart.append(curString(2));
                // curString clamps at the end, so a lone trailing backslash is copied as one
                // character; the loop then stops and the string is treated as unclosed.
                index += 2;
                return true;
            }
            return false;
        }

        private boolean consumeDotAtom() {
            consumeAtextSequence();
            while (hasMoreText()) {
                // consumeAtextSequence only returns with text left when the cursor sits on a dot,
                // so this step skips exactly one dot.
                index++; //dot
                cleansedLocalPart.append(DOT);
                if (!hasMoreText()) {
                    //We have a trailing dot
                    valid = false;
                    break;
                }
                consumeAtextSequence();
            }
            return true;
        }

        private void consumeAtextSequence() {
            // A leading or doubled dot is kept in the output but marks it invalid: ".a" cleanses
            // to ".a" and "a..b" to "a..b", both invalid.
            if (curStartsWith(".")) {
                //We have a leading dot (or more)
                valid = false;
                return;
            } else {
                while (hasMoreText()) {
                    if (curStartsWith(".")) {
                        return;
                    }
                    if (isValidAtextCharacter(curChar())) {
                        cleansedLocalPart.append(curChar());
                        index++;
                    } else {
                        //Cleanup any invalid character in atext
                        //For instance, space is invalid
                        valid = false;
                        // For example "jo hn" cleanses to "john" and is reported invalid.
                        index++;
                    }
                }
            }
        }

        private boolean isValidAtextCharacter(char curChar) {
            if ((curChar >= 'a' && curChar <= 'z') //
                    || (curChar >= 'A' && curChar <= 'Z') //
                    || (curChar >= '0' && curChar <= '9') //
                    || ATEXT_ADDITIONAL_CHARS.indexOf(curChar) != -1) {
                return true;
            }
            return false;
        }

        private boolean consume(String text) {
            if (curStartsWith(text)) {
                index += text.length();
                return true;
            }
            return false;
        }

        private boolean hasMoreText() {
            if (index < localPart.length()) {
                return true;
            }
            return false;
        }

        private String curString(int length) {
            // The end index is clamped, so a request that runs past the end returns only the
            // remaining characters.
            return localPart.substring(index, Math.min(index + length, localPart.length()));
        }

        private boolean curStartsWith(String stringToMatch) {
            return localPart.startsWith(stringToMatch, index);
        }

        private char curChar() {
            return localPart.charAt(index);
        }
    }
}
