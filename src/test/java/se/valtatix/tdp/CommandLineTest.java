/*
 * Parses a command line with a --LogoUrl value that contains '=' and a --betaversion flag. The
 * beta flag also sets the global Utils.IS_BETA, which the test restores afterwards.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandLineTest {

    @Test
    void logoUrlAndBetaFlagAreParsed() {
        boolean wasBeta = Utils.IS_BETA;
        try {
            // The logo value keeps its own '=', as the next assertion shows; the unknown --other
            // is ignored.
            CommandLine line = new CommandLine(new String[] { "--LogoUrl=http://logo/a=b.png", "--betaversion=true", "--other" });
            assertEquals("http://logo/a=b.png", line.getLogoUrl());
            assertTrue(line.isBeta());
            assertTrue(Utils.IS_BETA);

            // The flag spelled --BetaVersion is not read as beta.
            assertFalse(new CommandLine(new String[] { "--BetaVersion=true" }).isBeta());
        } finally {
            Utils.IS_BETA = wasBeta;
        }
    }
}
