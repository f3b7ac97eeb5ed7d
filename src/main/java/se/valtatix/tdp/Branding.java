/*
 * Reads branding from two system properties. The branding type falls back to UNBRANDED when
 * parsing fails. The logo file is decoded on the default display, and the bundled logo is used
 * when the property is unset, the path is not a regular file or the file cannot be read.
 * logBrandingInfo only logs the raw property values.
 */
package se.valtatix.tdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.dto.BrandingType;

/**
 * Application branding context
 */
public class Branding {

	private static final Logger LOGGER = LoggerFactory.getLogger(Branding.class);
	
	public static final String BRANDING_KEY = "tvx.branding";
	public static final String LOGO_FILE_KEY = "tvx.logofile";
	
	public static final BrandingType DEFAULT_BRANDING = BrandingType.UNBRANDED;
	
	/**
	 * Loaded once when the class initialises, and returned by every fallback path of getLogo.
	 */
	public static final Image DEFAULT_LOGO = ResourceHolder.Images.DESKTOP_NONAME_LOGO.getImage();
	
	public static void logBrandingInfo() {
		
		String branding = System.getProperty(BRANDING_KEY);
		String logoFile = System.getProperty(LOGO_FILE_KEY);
		
		LOGGER.info(String.format("Branding: %s, logo file: %s", 
				branding != null ? branding : "<N/A>",
				logoFile != null ? logoFile : "<N/A>"));
		
	}
	
	public static BrandingType getBrandingType() {
		
		try {
			// Only an IllegalArgumentException leads to the default; an unset property passes null
			// to fromString.
			return BrandingType.fromString(System.getProperty(BRANDING_KEY));
		} catch(IllegalArgumentException iae) {
			return DEFAULT_BRANDING;
		}
		
	}
	
	public static Image getLogo() {
		Image logo = DEFAULT_LOGO;
		
		String logoFile = System.getProperty(LOGO_FILE_KEY);
		
		if(logoFile != null) {
			File f = new File(logoFile);
			
			if(f.exists() && !f.isDirectory()) {
				
				// A FileNotFoundException can still occur if the file vanishes after the exists()
				// check. An IOException from closing the stream arrives after logo has been
				// assigned, so the decoded image is kept.
				try (FileInputStream in = new FileInputStream(f)) {
					logo = new Image(Display.getDefault(), in);
				} catch (FileNotFoundException fnfe) {
					LOGGER.warn("Failed to locate the logo file", fnfe);
				} catch (IOException ioe) {
					LOGGER.warn("Failed to close the logo file", ioe);
				}
				
			} else {
				LOGGER.warn("No valid logo file");
			}
			
		} else {
			LOGGER.warn("No logo file provided via system property");
		}

		return logo;
	}
	
}
