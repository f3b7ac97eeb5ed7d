/*
 * Tags SWT widgets with ids for SWTBot lookup by storing id.toString(), "_" and the instance id
 * under the SWTBot widget key, so two instances of one UI get distinct ids; for example, LOGIN
 * with instance 2 becomes "LOGIN_2". createInstrumenter stores the instrumenter in the shell's
 * data, and getInstrumenter returns null for a shell that never had one.
 */
package se.valtatix.tdp;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Assigns SWTBot id:s to SWT widgets
 *
 */

public final class BotInstrumenter {

	public interface SWTBotID {

	}

	private static final String INSTANCE = "se.valtatix.tdp.botinstrumenter.instance";
	private static final String KEY = "org.eclipse.swtbot.widget.key";

	private final int mInstanceId;
	
	private BotInstrumenter(int instanceId) {
		this.mInstanceId = instanceId;
	}
	
	public void setId(Widget widget, SWTBotID id) {
		widget.setData(KEY, id.toString() + "_" + mInstanceId);
	}
	
	public String getId(SWTBotID id) {
		return id.toString() + "_" + mInstanceId;
	}
	
	public static BotInstrumenter createInstrumenter(Shell shell, int instanceId) {
		BotInstrumenter botInstrumenter = new BotInstrumenter(instanceId);
		shell.setData(INSTANCE, botInstrumenter);
		return botInstrumenter;
	}
	
	public static BotInstrumenter getInstrumenter(Shell shell) {
		return (BotInstrumenter) shell.getData(INSTANCE);
	}

}
