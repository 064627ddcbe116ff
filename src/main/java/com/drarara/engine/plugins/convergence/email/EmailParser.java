package com.drarara.engine.plugins.convergence.email;

import com.drarara.commons.util.lang.SystemProperties;

import java.util.List;

/**
 * Util class for checking Email-related things.
 */
public class EmailParser {

    /**
     * AROBASE.
     */
    public static final String AROBASE = "@";

    private final EmailLocalPartParser localPartParser;

    /**
     * Init
     */
    public EmailParser() {
        // The system property "mdm.emailParser.useOldParser" is read once, when the parser is
        // built.
        this(useOldParser() ? new OldEmailLocalPartParser() : new DefaultEmailLocalPartParser());
    }

    private static boolean useOldParser() {
        return SystemProperties.booleanProp("mdm.emailParser.useOldParser", false);
    }

    /**
     * Creates a new {@link EmailParser} using a custom {@link EmailLocalPartParser}
     * component for parsing the local-part (username) of an e-mail address.
     * 
     * @param localPartParser The {@link EmailLocalPartParser} to use
     */
    public EmailParser(EmailLocalPartParser localPartParser) {
        this.localPartParser = localPartParser;
    }

    /**
     * Cleans up the supplied hostname (this function doesnt validate the provided
     * domain name, rather it strives to cleanse it so that it gets valid).
     * <p>
     * e.g.: gmail!.com -> gmail.com
     * <p>
     *
     * @param hostName the hostname to cleanse.
     * @return the <em>cleansed</em> hostname, which is the given hostname when it is valid.
     */
    public String cleanseHostname(String hostName) {
        // The backslash appears in both lists; since toRemove is checked first, a backslash is
        // always removed and never turned into a dot.
        String toRemove = " \t\r\n\"()<>[]\\!#$%&'*+/=?^`{|}~";
        String toReplaceByDot = ",:;@\\";
        StringBuilder builder = new StringBuilder(hostName.length());

        for (int i = 0; i < hostName.length(); i++) {
            char originalChar = hostName.charAt(i);

            // Only letters, digits, "-" and "." are kept directly; uppercase is lowered, so
            // "GMail.com" becomes "gmail.com".
            if (EmailParsingUtil.isBasicLatinAlpha(originalChar) || EmailParsingUtil.isNumeric(originalChar) || originalChar == '-'
                    || originalChar == '.') {
                // valid character -> append
                builder.append(Character.toLowerCase(originalChar));
                continue;
            } else if (originalChar == '_') {
                builder.append('-');
                continue;
            }

            if (toRemove.indexOf(originalChar) != -1) {
                // This character is invalid and is simply removed
            } else if (toReplaceByDot.indexOf(originalChar) != -1) {
                // Replacing it by a dot will be easier to cleanse, e.g. "gmail:.com" -> gmail..com
                builder.append('.');
            } else {
                // A character with a basic latin equivalent -> for instance : é, ¨, ...
                String repl = EmailParsingUtil.getBasicLatinReplacement(originalChar).toLowerCase();
                builder.append(repl);
            }
        }

        // The dot cleanup runs last because the dot replacements above can leave runs like
        // "gmail..com".
        return EmailParsingUtil.cleanseDots(builder.toString());
    }

    /**
     * Validates a hostname.
     *
     * @param hostName the hostname.
     * @return <code>true</code > if the hostName is a valid domain.
     */
    public boolean isValidHostname(String hostName) {

        if (hostName == null) {
            return false;
        }

        // The domain name can only consist of letters from the English alphabet, digits and hyphens,
        // in labels delimited by dots such as example.com
        //
        // example.net.6.blabla is valid
        // www.télé.fr not

        if (!hostName.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")) {
            return false;
        }

        return true;
    }

    /**
     * Validates a username.
     *
     * @param userName the username.
     * @return <code>true</code > if the userName is a valid userName (which is the name part of an email if it has an @ inside).
     */
    public boolean isValidUsername(String userName) {
        // This property is read on every call, unlike the parser choice fixed in the constructor,
        // and when set it skips the local-part parser entirely.
        if (SystemProperties.booleanProp("emailParser.useOldLocalPartPrasing", false)) {
            // Use old regex-based parsing

            if (userName == null) {
                return false;
            }

            if (!userName.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*")) {
                return false;
            }

            return true;
        } else {
            // Use new parser-based parsing by default
            return localPartParser.parse(userName).isValid();
        }
    }

    /**
     * Validates an email.
     *
     * @param email The email to validate
     * @return <code>true</code > if the email is valid.
     */
    public boolean isValidEmail(String email) {
        String[] parts = EmailParser.splitOnLast(email, AROBASE);
        if (parts == null) {
            return false;
        }

        String username = parts[0];
        String hostname = parts[1];

        if (!isValidUsername(username) || !isValidHostname(hostname)) {
            return false;
        }

        return true;
    }

    /**
     * Splits an e-mail in two parts {username, domain}, on the last arobase.
     *
     * @param email the email to split.
     * @return the array:
     * <ul>
     * <li> of size 2 {username, domain} if the email contains an arobase.</li>
     * <li><code>null</code> if the email hasn't any arobase or if it is null.</li>
     * </ul>
     */
    public String[] standardSplit(String email) {
        return EmailParser.splitOnLast(email, EmailParser.AROBASE);
    }

    /**
     * Splits an email in two parts, on the last occurrence of the given search string.
     * <p>
     * e.g.: abc@@ef.com split on "@" gives {abc@, ef.com}
     * <p>
     *
     * @param pEmail    the input email.
     * @param pSplitStr to search.
     * @return a {name <sep> domain } array if the given email contains the given search string. <code>null</code> otherwise.
     */
    public static String[] splitOnLast(String pEmail, String pSplitStr) {
        if (pEmail == null) {
            return null;
        }
        // The last occurrence is used so that "@" characters inside a quoted username stay in the
        // username.
        int idx = pEmail.lastIndexOf(pSplitStr);
        if (idx == -1) {
            return null;
        }
        // Either part may be empty, e.g. "@x.com" gives {"", "x.com"}.
        return new String[] { pEmail.substring(0, idx), pEmail.substring(idx + pSplitStr.length(), pEmail.length()) };
    }

    /**
     * Splits an email in two parts, given a list of known hostnames.
     * <p>
     * Looks for a known hostname at the end of the (lowercased) email, the first matching hostname wins.
     * <p>
     *
     * @param pEmail             the email to split.
     * @param pFrequentHostNames a list of known host names.
     * @return a {name <sep> domain } array if the given email ends with a given hostname. <code>null</code> otherwise.
     */
    public static String[] splitUsingKnownHostnames(String pEmail, List<String> pFrequentHostNames) {
        if (pEmail == null) {
            return null;
        }
        // The username that is returned is lowercased too, because the whole input is lowercased
        // before matching.
        pEmail = pEmail.toLowerCase();
        // The first hostname in list order wins, so a shorter name listed earlier can match before
        // a longer one that also fits.
        for (String knownHostName : pFrequentHostNames) {
            if (pEmail.endsWith(knownHostName)) {
                String user = pEmail.substring(0, pEmail.length() - knownHostName.length());
                return new String[] { user, knownHostName };
            }
        }

        return null;
    }

    /**
     * Cleanses the given local part (username) of an e-mail address.
     * 
     * @param cleansedUserName the local part to cleanse
     * @return the cleansed local part
     */
    public String cleanseUsername(String cleansedUserName) {
        return localPartParser.parse(cleansedUserName).getCleansedLocalPart();
    }
}
