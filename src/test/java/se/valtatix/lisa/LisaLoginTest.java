package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import se.valtatix.lisa.mainview.MainView;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.WinLogin.ApplicationError;

/**
 * Lisa.init as the login window calls it, once per attempt on the same Lisa: a wrong password is
 * refused before any session part is built, and the fixture's operator then logs in as the
 * operator's extension.
 */
class LisaLoginTest {

    @Test
    void refusesAWrongPasswordAndThenLogsInTheOperator() {
        Lisa lisa = new Lisa(Display.getDefault(), new CommandLine(new String[0]), null, null, null, null);
        try {
            assertEquals(ApplicationError.LOGIN_FAILURE_AUTHENTICATION, lisa.init("operator", "wrong", "en"));
            assertNull(lisa.findComponent(MainView.class));
            assertNull(lisa.findComponent(ContactDirectory2.class));

            assertEquals(ApplicationError.NO_ERROR, lisa.init("operator", "operator1", "en"));
            assertNotNull(lisa.findComponent(MainView.class));
            assertNotNull(lisa.findComponent(CallNotificationController.class));
            assertEquals("0812345201", lisa.getComponent(OperatorHomeTopClient.class).getHomeUser().getUsername());
        } finally {
            lisa.releaseComponentResources();
        }
    }
}
