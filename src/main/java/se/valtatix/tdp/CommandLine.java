/*
 * Parses "--name=value" arguments into a logo URL and a beta flag, logging every argument it does
 * not recognise; a later duplicate overwrites an earlier one.
 */
package se.valtatix.tdp;

import org.apache.log4j.Logger;

/**
 * Interprets command line arguments
 * 
 *
 */
public class CommandLine {

	public CommandLine(String[] args) {
		
		if(args != null) {
			for(String arg : args) {
				boolean match = false;
				String[] parts = null;
				if(arg.contains("=")) {
					// split on the first '=' only, so values may contain '='
					parts = arg.split("=", 2);
				}
				
				// An argument without '=' never matches, so "--betaversion" alone is logged as
				// unknown. "--logourl=" yields an empty logo URL, because the split limit keeps
				// the empty value.
				if(parts != null && parts.length == 2) {
					
					String cmd = parts[0];
					String value = parts[1];
					
					// --logourl is matched case-insensitively, but --betaversion only in exactly
					// this case.
					if(cmd.equalsIgnoreCase("--logourl")) {
						mLogoUrl = value;
						match = true;
					} else if (cmd.equals("--betaversion")) {
						// Any value other than "true", such as "yes", sets beta to false but still
						// counts as recognised.
						mBeta = "true".equals(value);
						Utils.IS_BETA = mBeta; //convenient hook
						match = true;
					}
				}
				
				if(!match) {
					LOGGER.warn("Unknown command line argument " + arg);
				}
			}
		}
		
	}
	
	public String getLogoUrl() {
		return mLogoUrl;
	}
	
	public boolean isBeta() {
		return mBeta;
	}
	
	private String mLogoUrl;
	private boolean mBeta;
	
	private static final Logger LOGGER =Logger.getLogger(CommandLine.class);
}
