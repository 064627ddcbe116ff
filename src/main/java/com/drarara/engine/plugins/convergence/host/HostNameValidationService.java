package com.drarara.engine.plugins.convergence.host;

import java.util.List;

/**
 * Interface for the host name validator.
 *
 * @see MXLookupHostValidationService
 */
public interface HostNameValidationService {

	/**
	 * Indicates whether the provided host name is valid or not.
	 * @param hostName the host name
	 * @return the validation result for the host name
	 */
	public HostNameValidationResult isValidHostName(String hostName, boolean makeSuggestion);
	
	
	/**
	 * Gets suggestions for replacing the provided host name
	 * @param hostName the host name to replace
	 * @return a (possibly empty) list of suggestions
	 */
	public List<String> getHostNameSuggestions(String hostName, int maxResult);
	
	
	/**
	 * @return the most frequently used host names (max pMax values)
	 */
	public List<String> getMostFrequentHostNames(int pMax);
	
	
	/**
	 * Finds best match suggestion for the provided perfect match
	 * 
	 * @param text text
	 * @return best match or null if known host name
	 */
	public String getSuggestionForPerfectMatch(String text);

	
	/**
	 * Immutable pair of a validity and an optional replacement suggestion.
	 */
	public static class HostNameValidationResult {
		
		private final DomainValidity domainValidity;
		private final String suggestion;

		
		public HostNameValidationResult(DomainValidity validity, String suggestion) {
			this.domainValidity = validity;
			this.suggestion = suggestion;
		}
		
		
		public static HostNameValidationResult invalidNoSuggestion() {
			return new HostNameValidationResult(DomainValidity.INVALID, null);
		}
		
		public static HostNameValidationResult invalidWithSuggestion(String replacementSuggestion) {
			return new HostNameValidationResult(DomainValidity.INVALID, replacementSuggestion);
		}
		
		
		public static HostNameValidationResult unknown() {
			return new HostNameValidationResult(DomainValidity.UNKNOWN, null);
		}
		
		public static HostNameValidationResult valid() {
			return new HostNameValidationResult(DomainValidity.VALID, null);
		}


		public DomainValidity getValidity() {
			return domainValidity;
		}


		public String getSuggestion() {
			return suggestion;
		}

		/**
		 * @return true if valid
		 */
		public boolean isValid() {
			// Only VALID counts as valid; UNKNOWN is treated as not valid.
			if (domainValidity==DomainValidity.VALID) {
				return true;
			} else {
				return false;
			}
		}
		
		
		
		
	}
}
