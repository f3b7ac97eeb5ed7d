/*
 * Builds the texts and launch actions for emailing contacts, and formats caller names and numbers
 * for display. An email starts at sendEmail and takes one of three routes: an in-app email chat, a
 * template email, or a plain mailto with all addresses. Both template routes first collect the
 * caller number and time on a background thread in loadTemplateDataAsync. That thread takes the
 * current incoming call if there is one, else the latest incoming call in the call history.
 * fillInTemplate then fills the template, and launchEmailClient or the chat component receives the
 * result. The helpers keep no state of their own; all settings are read from LisaPreferenceStorage
 * at call time.
 */
package se.valtatix.lisa;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.contacttable.ContactUtils;
import se.valtatix.lisa.gui.settings.EmailTemplateEditor;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.ExtensionTracker;

public class LisaUtil
{
    public static final String normalizeCallerId(String callerId)
    {
        if (callerId == null)
        {
            return null;
        }
        // The match ignores case and finds "unknown" anywhere in the string, so "Unknown" and
        // "UNKNOWN_NUMBER" both become the localized withheld text. Any other value is returned
        // unchanged.
        if (callerId.toLowerCase().indexOf("unknown") != -1)
        {
            return I18nString.Withheld.toString();
        }
        return callerId;
    }

    /**
     * Builds a mailto URI and hands it to the desktop. For example, recipients [a@x, b@y] with
     * subject "Hi there" give "mailto:a@x,b@y?subject=Hi%20there". Null or blank fields add no
     * parameter, and with no parameters no "?" is appended.
     */
    private static final void launchEmailClient(List<String> recipients, String subject, String body, String cc, String bcc)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("mailto:");

        sb.append(Utils.join(",", recipients));

        List<String> params = new ArrayList<String>();

        checkAndAddParam(params, "subject", subject);
        checkAndAddParam(params, "body", body);
        checkAndAddParam(params, "cc", cc);
        checkAndAddParam(params, "bcc", bcc);

        if (!params.isEmpty())
        {
            sb.append("?");
            sb.append(Utils.join("&", params));
        }
        // On Unix the URI is passed to xdg-open as a process; elsewhere SWT's Program.launch opens
        // it with the registered handler. A failed exec is only logged, so the caller gets no
        // error.
        if (OSDetect.isUnix())
        {
            try
            {
                Runtime.getRuntime().exec("xdg-open " + sb.toString());
            } catch (IOException ex)
            {
                LOGGER.warn("Failed to launch email client", ex);
            }
        } else
        {
            Program.launch(sb.toString());
        }
    }

    private static final void checkAndAddParam(List<String> params, String name, String value)
    {
        // Blank values are skipped so that empty "subject=" or "cc=" parameters never reach the
        // mail client. The value that gets encoded is the untrimmed one.
        if (Utils.trimToNull(value) != null)
        {
            params.add(formatParam(name, value));
        }
    }

    private static final String formatParam(String name, String value)
    {
        try
        {
            // URLEncoder uses form encoding, which turns spaces into '+'; mailto clients expect
            // %20 instead. A literal '+' in the input is already encoded as %2B, so this replace
            // only affects spaces: "a b+c" becomes "a%20b%2Bc".
            return name + "=" + URLEncoder.encode(value, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex)
        {
            return null;
        }
    }

    /**
     * Replaces each placeholder pattern from EmailTemplateEditor.TemplatePart in a fixed order.
     * replaceAll treats each pattern as a regular expression. The first and last name come from
     * viewableContact, the receiver, and default to "". The caller name comes from anumberContact,
     * the contact found for the calling number.
     */
    private static String fillInTemplate(String template,
            String anumber,
            Date time,
            ViewableContact viewableContact,
            ViewableContact anumberContact)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // A missing time falls back to now, so DATETIME is always filled in the "yyyy-MM-dd HH:mm"
        // format, e.g. "2020-03-01 14:05".
        time = time != null ? time : new Date();

        String msg = template.replaceAll(EmailTemplateEditor.TemplatePart.ANUMBER.mPattern, Matcher.quoteReplacement(anumber != null ? anumber : ""));
        msg = msg.replaceAll(EmailTemplateEditor.TemplatePart.FIRSTNAME.mPattern,
                Matcher.quoteReplacement(viewableContact.getValueForColumn(Contact.CommonFields.FIRSTNAME, "")));
        msg = msg.replaceAll(EmailTemplateEditor.TemplatePart.LASTNAME.mPattern,
                Matcher.quoteReplacement(viewableContact.getValueForColumn(Contact.CommonFields.LASTNAME, "")));
        msg = msg.replaceAll(EmailTemplateEditor.TemplatePart.DATETIME.mPattern, dateFormat.format(time));
        msg = msg.replaceAll(EmailTemplateEditor.TemplatePart.CALLER_NAME.mPattern, Matcher.quoteReplacement(anumberContact.getFormattedName()));
        return msg;
    }

    private static void templateEmail(String anumber,
            Date time,
            ViewableContact viewableContact,
            ViewableContact anumberContact,
            String templateSubject,
            String templateBody,
            String cc,
            String bcc)
    {
        // Subject and body are filled from the same data, so both mention the same caller and
        // time.
        String subject = fillInTemplate(templateSubject, anumber, time, viewableContact, anumberContact);
        String body = fillInTemplate(templateBody, anumber, time, viewableContact, anumberContact);
        List<String> recipients = new ArrayList<String>();
        // The receiver is the single recipient; a contact without an email gives an empty address
        // rather than null.
        recipients.add(viewableContact.getValueForColumn(Contact.CommonFields.EMAIL, ""));
        launchEmailClient(recipients, subject, body, cc, bcc);
    }

    /**
     * Holds the caller number and time to put into a template. Both stay null when there is
     * neither a current incoming call nor an incoming entry in the history.
     */
    public static class TemplateData
    {
        String anumber;
        Date time;
    }

    private interface TemplateDataLoaded
    {
        void onTemplateDataLoaded(TemplateData templateData);
    }

    public interface TemplateMailComposed
    {
        void onFinishedComposing(String msg);
    }

    /**
     * Collects TemplateData on a daemon thread, so a slow history request cannot keep the
     * application from exiting. The callback runs on that background thread, not the UI thread,
     * and it runs even when loading the history failed.
     */
    private static void loadTemplateDataAsync(final Lisa lisa, final TemplateDataLoaded callback)
    {
        Thread t = new Thread()
        {
            {
                setDaemon(true);
            }

            @Override
            public void run()
            {
                TemplateData data = new TemplateData();
                LisaExtensionTracker ext = lisa.getComponent(LisaExtensionTracker.class);
                CallData incoming = ext.getIncomingCall();
                if (incoming != null)
                {
                    data.anumber = incoming.getCall().getCallerId();
                    // A current call has no start time here, so the moment of loading is used.
                    data.time = new Date();
                }
                // No current incoming call: fall back to the latest incoming call in the call history
                if (data.anumber == null)
                {
                    OperatorHomeTopClient homeTopClient = lisa.getComponent(OperatorHomeTopClient.class);
                    try
                    {
                        List<CDR> cdrs = homeTopClient.getHomeUser().getCDRs();
                        // The first INCOMING entry in list order is used; entries of other
                        // directions are skipped.
                        for (CDR c : cdrs)
                        {
                            if (c.getDirection() == CDR.Direction.INCOMING)
                            {
                                data.anumber = c.getNumber();
                                data.time = c.getDateTime();
                                break;
                            }
                        }
                    } catch (HomeClient.HomeClientAuthenticationException ex)
                    {
                        // Authentication failures go to the client's handleError, which in
                        // OperatorHomeTopClient shuts the application down. Other client errors
                        // are only logged and leave the data empty.
                        homeTopClient.handleError(ex);
                    } catch (HomeClient.HomeClientException ex)
                    {
                        LOGGER.warn("Failed to load cdrs", ex);
                    }
                }
                callback.onTemplateDataLoaded(data);
            }
        };
        t.start();
    }

    /**
     * With templates disabled, which is the default, the callback gets "" at once on the calling
     * thread. Otherwise it runs later on the loader thread. Only the body template is used here;
     * subject, cc and bcc are ignored.
     */
    private static void composeTemplateEmail(final Lisa lisa, final ViewableContact receiver, final TemplateMailComposed callback)
    {
        final LisaPreferenceStorage prefs = lisa.getComponent(LisaPreferenceStorage.class);
        if (prefs.useEmailTemplates.get(false))
        {
            loadTemplateDataAsync(lisa, new TemplateDataLoaded()
            {
                @Override
                public void onTemplateDataLoaded(LisaUtil.TemplateData data)
                {
                    String template = prefs.mailTemplateBody.get("");
                    // The calling number is looked up in the contact directory to get the caller's
                    // contact for the CALLER_NAME placeholder.
                    ViewableContact viewableContact = lisa.getComponent(ViewableContactDirectory.class).getBestCallerContact(null, null, data.anumber);
                    String msg = fillInTemplate(template, data.anumber, data.time, receiver, viewableContact);
                    callback.onFinishedComposing(msg);
                }
            });
        } else
        {
            callback.onFinishedComposing("");
        }
    }

    private static void startEmailChat(final Lisa lisa, ViewableContact contact)
    {
        final String email = contact.getValueForColumn(Contact.CommonFields.EMAIL, null);
        // A contact without an email address opens no chat at all, and the caller is not told.
        if (email == null)
        {
            return;
        }
        final ChatResources mChatResources = lisa.getComponent(ChatResources.class);
        LisaUtil.composeTemplateEmail(lisa, contact, new LisaUtil.TemplateMailComposed()
        {
            @Override
            public void onFinishedComposing(String message)
            {
                mChatResources.switchToEmailChat(email, message);
            }
        });
    }

    /**
     * Sends nothing when no caller number could be found. The subject, body, cc and bcc
     * preferences are read when the data arrives, not when the call is made.
     */
    private static void sendTemplateEmailAsync(final Lisa lisa, final ViewableContact receiver, final LisaPreferenceStorage prefs)
    {
        loadTemplateDataAsync(lisa, new TemplateDataLoaded()
        {
            @Override
            public void onTemplateDataLoaded(TemplateData templateData)
            {
                if (templateData.anumber != null)
                {
                    String subject = prefs.mailTemplateSubject.get();
                    String body = prefs.mailTemplateBody.get();
                    String cc = prefs.mailTemplateCC.get();
                    String bcc = prefs.mailTemplateBCC.get();
                    ViewableContact viewableContact = lisa.getComponent(ViewableContactDirectory.class).getBestCallerContact(null, null, templateData.anumber);
                    templateEmail(templateData.anumber, templateData.time, receiver, viewableContact, subject, body, cc, bcc);
                }
            }
        });
    }

    public static void sendEmail(Lisa lisa, List<ViewableContact> contacts)
    {
        LisaPreferenceStorage prefs = lisa.getComponent(LisaPreferenceStorage.class);
        // Nothing happens unless every selected contact has an email field.
        if (ContactUtils.allHasField(contacts, Contact.CommonFields.EMAIL))
        {
            // Routes a single contact: in multi-tenant mode it opens an in-app email chat,
            // otherwise with templates enabled it sends a template email. Several contacts, or
            // neither setting, give a plain mailto with all addresses and no subject or body.
            if (contacts.size() == 1 && lisa.getRuntimeConfig().multiTenantMode.get())
            {
                LisaUtil.startEmailChat(lisa, contacts.get(0));
            } else if (contacts.size() == 1 && prefs.useEmailTemplates.get())
            {
                sendTemplateEmailAsync(lisa, contacts.get(0), prefs);
            } else
            {
                launchEmailClient(ContactUtils.extract(contacts, Contact.CommonFields.EMAIL), null, null, null, null);
            }
        }
    }

    public static String formatCallerNameAndNumber(ContactAdapter contact, String callerid)
    {
        String name = null;

        if (contact != null)
        {
            name = contact.getFormattedName();
        }

        callerid = LisaUtil.normalizeCallerId(callerid);

        // A name equal to the localized "unknown caller" text counts as no name, so the number is
        // shown in its place.
        if (Utils.trimToNull(name) == null || I18nString.Unknown_Caller.toString().equals(name))
        {
            // no name to display, only display caller number, as is
            if (callerid != null)
            {
                name = callerid;
            } else
            {
                name = I18nString.Unknown_Caller.toString();
            }
        } else
        {
            // we have a name to display, append the caller number if it differs
            if (callerid != null && !name.equals(callerid))
            {
                name += " (" + callerid + ")";
            }
        }

        return name;
    }

    /**
     * Returns the number unchanged unless it belongs to a known extension. In that case the
     * extension's own number is internationalized relative to this user's extension number and
     * sanitized. That result replaces the input only if it passes validCallableAnumber.
     */
    public static String getCallableNumber(String number, ExtensionTracker extensionTracker, ExtensionHandler extensionHandler)
    {
        String callableNumber = number;
        final Extension extension = extensionHandler.getExtension(number);
        if (extension != null)
        {
            final String internationalizedNumber = Utils.getInternationalizedNumber(
                    extension.getAnumber(),
                    extensionTracker.getExtension().getAnumber());
            String sanitizedNumber = Utils.getSanitizedCallableNumber(internationalizedNumber);
            if (Utils.validCallableAnumber(sanitizedNumber))
            {
                callableNumber = sanitizedNumber;
            }
        }
        return callableNumber;
    }

    private static Logger LOGGER = Logger.getLogger(LisaUtil.class);
}
