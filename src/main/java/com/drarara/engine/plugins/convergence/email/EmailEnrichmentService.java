package com.drarara.engine.plugins.convergence.email;

import com.drarara.commons.util.lang.StringUtils;
import com.drarara.engine.plugins.convergence.host.DomainValidity;
import com.drarara.engine.plugins.convergence.host.HostNameValidationService;

import java.util.List;

/**
 * Service enriching and cleansing e-mail addresses.
 */
class EmailEnrichmentService {

    private final HostNameValidationService hostNameValidationService;

    private boolean makeUserLowerCase = true;
    private boolean useOfflineMode = false;

    private final EmailParser emailParser;

    /**
     * Constructor.
     *
     * @param pHostNameValidationService HostName Validation Service used
     */
    public EmailEnrichmentService(HostNameValidationService pHostNameValidationService) {
        super();

        this.hostNameValidationService = pHostNameValidationService;
        this.emailParser = new EmailParser();
    }

    /**
     * Enriches an email adress.
     *
     * @param pInputEmail Input Email.
     * @return Enriched information
     */
    public EmailEnrichmentResult enrichEmail(String pInputEmail) {
        String cleansedEmail = pInputEmail;
        boolean inputEmailSyntaxValid = false;
        boolean inputEmailUsernameSyntaxValid = false;
        boolean inputEmailHostnameSyntaxValid = false;
        DomainValidity inputEmailHostnameLookupValid = DomainValidity.INVALID;
        boolean cleansedEmailHostnameSyntaxValid = false;
        DomainValidity cleansedEmailHostnameLookupValid = DomainValidity.INVALID;
        boolean cleansedEmailUsernameSyntaxValid = false;
        boolean cleansedEmailSyntaxValid = false;

        if (StringUtils.hasText(pInputEmail)) {
            // Let's check if it is a normal email
            String[] inputEmailSplit = emailParser.standardSplit(pInputEmail);

            String inputEmailUsername = null;
            String inputEmailHostname = null;

            if (inputEmailSplit != null) {
                // pInputEmail may be valid, let's take the extracted data as source
                inputEmailUsername = inputEmailSplit[0];
                // The hostname is lowercased before validation; the username keeps its case until
                // the makeUserLowerCase step near the end.
                inputEmailHostname = inputEmailSplit[1].toLowerCase(); // this email may require cleansing
            }
            inputEmailUsernameSyntaxValid = emailParser.isValidUsername(inputEmailUsername);
            inputEmailHostnameSyntaxValid = emailParser.isValidHostname(inputEmailHostname);
            inputEmailSyntaxValid = inputEmailUsernameSyntaxValid && inputEmailHostnameSyntaxValid;

            String cleansedUsername = null;
            String cleansedHostname = null;
            if (inputEmailSplit == null) {
                // if not, try to see if it is simply a typo
                List<String> hostnameFrequency = hostNameValidationService.getMostFrequentHostNames(100);
                String[] cleansedSplit = EmailParser.splitUsingKnownHostnames(pInputEmail, hostnameFrequency);
                String[] corruptedArobaseValues = {"at", "à", "0"};
                if (cleansedSplit == null) {
                    // We return the first instance.
                    // There can be several "jean_at_domain.com" cases, which should not affect the cleansing
                    for (String split : corruptedArobaseValues) {
                        cleansedSplit = EmailParser.splitOnLast(pInputEmail, split);
                        if (cleansedSplit != null) {
                            break; // first wins
                        }
                    }
                } else {
                    cleansedSplit[0] = removeSuffixes(cleansedSplit[0], corruptedArobaseValues);
                }

                if (cleansedSplit != null) {
                    // pInputEmail may require cleansing, let's extract the data as source
                    cleansedUsername = cleansedSplit[0];
                    cleansedHostname = cleansedSplit[1].toLowerCase(); // this email may require cleansing
                    cleansedEmailUsernameSyntaxValid = emailParser.isValidUsername(cleansedUsername);
                    cleansedEmailHostnameSyntaxValid = emailParser.isValidHostname(cleansedHostname);
                } else {
                    // Neither split worked, so both parts are null and the later cleansing steps,
                    // which require text, are skipped.
                    cleansedUsername = inputEmailUsername;
                    cleansedHostname = inputEmailHostname;
                    cleansedEmailUsernameSyntaxValid = inputEmailUsernameSyntaxValid;
                    cleansedEmailHostnameSyntaxValid = inputEmailHostnameSyntaxValid;
                }
            } else {
                // pInputEmail has an arobase - the cleansed version starts from the raw one
                cleansedUsername = inputEmailUsername;
                cleansedHostname = inputEmailHostname;
                cleansedEmailUsernameSyntaxValid = inputEmailUsernameSyntaxValid;
                cleansedEmailHostnameSyntaxValid = inputEmailHostnameSyntaxValid;
            }

            if (!cleansedEmailUsernameSyntaxValid && StringUtils.hasText(cleansedUsername)) {
                // let's cleanse the username
                cleansedUsername = emailParser.cleanseUsername(cleansedUsername);
                // ...and recheck its (new) validity
                cleansedEmailUsernameSyntaxValid = emailParser.isValidUsername(cleansedUsername);
            }

            if (!cleansedEmailHostnameSyntaxValid && StringUtils.hasText(cleansedHostname)) {
                // let's attempt to find a matching real hostname
                cleansedHostname = hostNameValidationService.getSuggestionForPerfectMatch(cleansedHostname);
                // and cleanse the hostname
                cleansedHostname = emailParser.cleanseHostname(cleansedHostname);
                // ...and recheck its (new) validity
                cleansedEmailHostnameSyntaxValid = emailParser.isValidHostname(cleansedHostname);
            }

            // let's look-up its hostname validity only if the syntax is valid
            if (cleansedEmailHostnameSyntaxValid) {
                HostNameValidationService.HostNameValidationResult cleanHostNameLookupResult = hostNameValidationService.isValidHostName(cleansedHostname, true);
                switch (cleanHostNameLookupResult.getValidity()) {
                case VALID:
                    cleansedEmailHostnameLookupValid = DomainValidity.VALID;
                    // The input hostname counts as resolved only when cleansing left it unchanged;
                    // otherwise the input validity stays INVALID.
                    if (cleansedHostname.equals(inputEmailHostname)) {
                        inputEmailHostnameLookupValid = DomainValidity.VALID;
                    }
                    break;
                case INVALID:
                    // A failed lookup that comes with a suggestion is swapped for that suggestion
                    // and treated as a valid lookup.
                    if (cleanHostNameLookupResult.getSuggestion() != null) {
                        // we found a hostname
                        cleansedEmailHostnameSyntaxValid = true;
                        cleansedHostname = cleanHostNameLookupResult.getSuggestion();
                        cleansedEmailHostnameLookupValid = DomainValidity.VALID;
                    } else {
                        cleansedEmailHostnameLookupValid = DomainValidity.INVALID;
                    }
                    break;
                case UNKNOWN:
                    cleansedEmailHostnameLookupValid = DomainValidity.UNKNOWN;
                    if (cleansedHostname.equals(inputEmailHostname)) {
                        inputEmailHostnameLookupValid = DomainValidity.UNKNOWN;
                    }
                    break;
                }
            } else {
                // let's try to find a similar valid hostname name.
                String similarValidDomainName = findSimilarValidHostName(cleansedHostname);
                if (similarValidDomainName != null) {
                    cleansedEmailHostnameSyntaxValid = true;
                    cleansedEmailHostnameLookupValid = DomainValidity.VALID;
                    cleansedHostname = similarValidDomainName;
                } else {
                    cleansedEmailHostnameLookupValid = DomainValidity.INVALID;
                }
            }

            // let's lowercase the name part, if required.
            if (makeUserLowerCase && cleansedUsername != null) {
                cleansedUsername = cleansedUsername.toLowerCase();
            }

            // we have almost everything (the user name could stay null)
            if (StringUtils.hasText(cleansedUsername) && StringUtils.hasText(cleansedHostname)) {
                // let's build the cleansed full email
                cleansedEmail = cleansedUsername + '@' + cleansedHostname;
                cleansedEmailSyntaxValid = cleansedEmailUsernameSyntaxValid && cleansedEmailHostnameSyntaxValid;
            }
        }

        EmailEnrichmentResult res = new EmailEnrichmentResult();
        res.inEmailSyntaxValid = inputEmailSyntaxValid;
        res.inEmailUsernameSyntaxValid = inputEmailUsernameSyntaxValid;
        res.inEmailHostLookupValidity = inputEmailHostnameLookupValid;
        res.inEmailHostSyntaxValid = inputEmailHostnameSyntaxValid;
        res.cleansedEmail = cleansedEmail;
        res.cleansedEmailSyntaxValid = cleansedEmailSyntaxValid;
        res.cleansedEmailUsernameSyntaxValid = cleansedEmailUsernameSyntaxValid;
        res.cleansedEmailHostSyntaxValid = cleansedEmailHostnameSyntaxValid;
        res.cleansedEmailHostLookupValidity = cleansedEmailHostnameLookupValid;

        return res;
    }

    /**
     * Looks-up a valid hostname named similar to a possibly invalid one.
     *
     * @param pHostName an invalid hostname
     * @return a valid hostname, similar to the invalid one given in parameter or null if none has been found.
     */
    private String findSimilarValidHostName(String pHostName) {
        if (StringUtils.hasText(pHostName)) {
            List<String> similarValidDomainName = hostNameValidationService.getHostNameSuggestions(pHostName, 1);
            // At most one suggestion is asked for, so only the first result is used.
            if (!similarValidDomainName.isEmpty()) {
                return similarValidDomainName.get(0);
            }
        }

        return null;
    }

    /**
     * Removes a suffix from the target string.
     *
     * @param pStrText  the string to analyze
     * @param pSuffixes suffixes to search
     * @return the target string, truncated of the first matching suffix given in parameter, if any.
     */
    private String removeSuffixes(String pStrText, String[] pSuffixes) {
        for (String suffix : pSuffixes) {
            // Only the first matching suffix in array order is removed, and only once.
            if (pStrText.endsWith(suffix)) {
                return pStrText.substring(0, pStrText.length() - suffix.length());
            }
        }
        return pStrText;
    }

    /**
     * Indicates if the username should be lowercased.
     *
     * @return <code>true</code> if the username should be lowercased, by default <code>true</code>.
     */
    public boolean isMakeUserLowerCase() {
        return makeUserLowerCase;
    }

    /**
     * Sets if the username should be lowercased
     *
     * @param pMakeUserLowerCase <code>true</code> if the username should be lowercased.
     */
    public void setMakeUserLowerCase(boolean pMakeUserLowerCase) {
        this.makeUserLowerCase = pMakeUserLowerCase;
    }

    /**
     * Indicates if we should work in offline mode.
     *
     * @return <code>true</code> if we should work in offline mode.
     */
    public boolean isUseOfflineMode() {
        return useOfflineMode;
    }

    /**
     * Sets if we should work in offline mode.
     *
     * @param pUseOfflineMode <code>true</code> if we should work in offline mode.
     */
    public void setUseOfflineMode(boolean pUseOfflineMode) {
        // The flag is stored, but enrichEmail does not read it.
        this.useOfflineMode = pUseOfflineMode;
    }

    /**
     * Result of the email enrichment.
     */
    public static class EmailEnrichmentResult {

        private String cleansedEmail;
        private boolean inEmailSyntaxValid;
        private DomainValidity inEmailHostLookupValidity;
        private boolean inEmailHostSyntaxValid;
        private boolean inEmailUsernameSyntaxValid;
        private boolean cleansedEmailSyntaxValid;
        private DomainValidity cleansedEmailHostLookupValidity;
        private boolean cleansedEmailHostSyntaxValid;
        private boolean cleansedEmailUsernameSyntaxValid;

        public String getCleansedEmail() {
            return cleansedEmail;
        }

        public boolean isInEmailSyntaxValid() {
            return inEmailSyntaxValid;
        }

        public DomainValidity getInEmailHostLookupValidity() {
            return inEmailHostLookupValidity;
        }

        public boolean isCleansedEmailSyntaxValid() {
            return cleansedEmailSyntaxValid;
        }

        public DomainValidity getCleansedEmailHostLookupValidity() {
            return cleansedEmailHostLookupValidity;
        }

        /**
         * @return the inEmailHostSyntaxValid
         */
        public boolean isInEmailHostSyntaxValid() {
            return inEmailHostSyntaxValid;
        }

        /**
         * @return the inEmailUsernameSyntaxValid
         */
        public boolean isInEmailUsernameSyntaxValid() {
            return inEmailUsernameSyntaxValid;
        }

        /**
         * @return the cleansedEmailHostSyntaxValid
         */
        public boolean isCleansedEmailHostSyntaxValid() {
            return cleansedEmailHostSyntaxValid;
        }

        /**
         * @return the cleansedEmailUsernameSyntaxValid
         */
        public boolean isCleansedEmailUsernameSyntaxValid() {
            return cleansedEmailUsernameSyntaxValid;
        }

    }
}
