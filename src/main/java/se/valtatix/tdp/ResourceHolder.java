/*
 * Creates and hands out the shared SWT colours, fonts and images for the user interface, each
 * built once as an enum constant on the default display. Images loads every icon file from the
 * classpath under one folder; SizedImages groups four of those images by size, and the nested
 * helper classes pick a numbered badge variant from a count. Fonts derives every size and style
 * from the system font read when the outer class initializes. All objects live until disposeAll
 * releases them, and after that call every getter still returns the disposed objects.
 */
package se.valtatix.tdp;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Holds no instance state; everything is reached through the nested enums and static helpers, and
 * each enum builds all of its constants the first time any one of them is touched.
 */
public class ResourceHolder {
	/**
	 * Absolute classpath folder; each Images file name is appended directly, so
	 * "bubbleboy/queue_28.png" resolves to "/themes/default/icons/bubbleboy/queue_28.png".
	 */
	private static final String IMAGE_PATH = "/themes/default/icons/";

	/**
	 * Named RGB colours, each allocated once on the default display when this enum is first used
	 * and then shared by every caller.
	 */
	public enum Colors {
		SUCCESS(0, 0, 0),
		ERROR(140, 20, 20),
		SELECTED_BLUE(190, 230, 255),
		DARKER_GRAY(80,80,80),
		LINK_BLUE(0,136,204),
		LINK_HOVER(0, 85, 128);
		
		/**
		 * The SWT colour this constant owns; disposeAll releases it, so callers must not dispose
		 * it themselves.
		 */
		private Color mColor;

		/**
		 * Each component must lie in 0 to 255, which SWT checks when the colour is allocated; all
		 * values listed above are in range.
		 */
		private Colors(int r, int g, int b) {
			mColor = new Color(Display.getDefault(), r, g, b);
		}
		
		private Colors(Color color) {
			mColor = color;
		}
		
		/**
		 * Returns the one shared instance; every call for a constant gives the same object.
		 */
		public Color getColor() {
			return mColor;
		}		
	}
	
	/**
	 * System font description used as the base name and height for every Fonts constant, so the
	 * app's text follows the platform's default font.
	 */
	private static final FontData DEFAULT_FONTDATA;
	
	static {
		// Only the first FontData entry is used; its name and height feed all Fonts constants.
		// Display.getDefault() creates the default display on the calling thread if none exists
		// yet.
		DEFAULT_FONTDATA = Display.getDefault().getSystemFont().getFontData()[0];
	}
	
	/**
	 * Fonts derived from the system font by a height offset and an SWT style bit. With a system
	 * height of 9, for example, HUGE is 15, HUGE2 is 21, ENORMOUS is 29, LARGE is 10, LARGER is
	 * 12, SMALL is 8 and TINY is 7.
	 */
	public enum Fonts {
		STANDARD_NORMAL(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight(), SWT.NORMAL),
		STANDARD_BOLD(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight(), SWT.BOLD),
		STANDARD_HUGE(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+6, SWT.NORMAL),
		STANDARD_HUGE2(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+12, SWT.NORMAL),
		STANDARD_ENORMOUS(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+20, SWT.NORMAL),
		STANDARD_ITALIC(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight(), SWT.ITALIC),
		STANDARD_LARGE(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+1, SWT.NORMAL),
		STANDARD_LARGER(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+3, SWT.NORMAL),
		STANDARD_LARGE_BOLD(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()+1, SWT.BOLD),
		STANDARD_SMALL(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-1, SWT.NORMAL),
		STANDARD_SMALL_ITALIC(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-1, SWT.ITALIC),
		STANDARD_SMALL_BOLD(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-1, SWT.BOLD),
		STANDARD_TINY(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-2, SWT.NORMAL),
		STANDARD_TINY_BOLD(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-2, SWT.BOLD),
		STANDARD_TINY_ITALIC(DEFAULT_FONTDATA.getName(), DEFAULT_FONTDATA.getHeight()-2, SWT.ITALIC),
		;
		
		/**
		 * The SWT font this constant owns; disposeAll releases it together with the other fonts.
		 */
		private final Font mFont;
		
		/**
		 * Reading DEFAULT_FONTDATA in the constant list makes sure the outer class's static block
		 * has run before any font is created.
		 */
		private Fonts(String name, int size, int style) {
			mFont = new Font(Display.getDefault(), name, size, style);
		}
		
		/**
		 * Returns the one shared font for this constant; callers should not dispose it.
		 */
		public Font getFont() {
			return mFont;
		}
		
		/**
		 * Gives the system font's face name without creating a new Font, for callers that build
		 * their own fonts in the same face.
		 */
		public static String getDefaultFontName() {
			return DEFAULT_FONTDATA.getName();
		}
	}
	
	/**
	 * Size keys for SizedImages; their declaration order (TINY, SMALL, LARGE, HUGE) is also the
	 * order in which an EnumMap iterates them.
	 */
	public static enum ImageSizes {
		TINY,
		SMALL,
		LARGE,
		HUGE;
	}
	
	/**
	 * Groups four Images constants into one sized family so a view can ask for a size instead of a
	 * specific constant. The images are the same objects held by Images, not copies, so disposing
	 * Images also covers these.
	 */
	public enum SizedImages {
		STATUS_AVAILABLE(Images.STATUS_AVAILABLE_TINY, Images.STATUS_AVAILABLE_SMALL, Images.STATUS_AVAILABLE_LARGE, Images.STATUS_AVAILABLE_HUGE),
		STATUS_BUSY(Images.STATUS_BUSY_TINY, Images.STATUS_BUSY_SMALL, Images.STATUS_BUSY_LARGE, Images.STATUS_BUSY_HUGE),
		STATUS_RINGING(Images.STATUS_RINGING_TINY, Images.STATUS_RINGING_SMALL, Images.STATUS_RINGING_LARGE, Images.STATUS_RINGING_HUGE),
		STATUS_UNAVAILABLE(Images.STATUS_UNAVAILABLE_TINY, Images.STATUS_UNAVAILABLE_SMALL, Images.STATUS_UNAVAILABLE_LARGE, Images.STATUS_UNAVAILABLE_HUGE),
		QUEUE(Images.QUEUE_TINY, Images.QUEUE_SMALL, Images.QUEUE_LARGE, Images.QUEUE_HUGE),
		CALLGROUP(Images.CALLGROUP_TINY, Images.CALLGROUP_SMALL, Images.CALLGROUP_LARGE, Images.CALLGROUP_HUGE),
		IVR(Images.IVR_TINY, Images.IVR_SMALL, Images.IVR_LARGE, Images.IVR_HUGE),
		UNKNOWN_GRAY(Images.UNKNOWN_GRAY_TINY, Images.UNKNOWN_GRAY_SMALL, Images.UNKNOWN_GRAY_LARGE, Images.UNKNOWN_GRAY_HUGE),
		VCARD(Images.VCARD_TINY, Images.VCARD_SMALL, Images.VCARD_LARGE, Images.VCARD_HUGE),
			
		VCARD_GLOBAL(Images.GLOBAL_TINY, Images.GLOBAL_SMALL, Images.GLOBAL_LARGE, Images.GLOBAL_HUGE);
		/**
		 * One entry per ImageSizes value, all filled in the constructor; EnumMap keeps them in
		 * size order.
		 */
		private final EnumMap<ImageSizes, Image> images = new EnumMap<ImageSizes, Image>(ImageSizes.class);
		
		/**
		 * Calling getImage on the Images constants here makes the first use of SizedImages
		 * initialize Images, which loads every icon file.
		 */
		private SizedImages(Images tiny, Images small, Images large, Images huge) {
			images.put(ImageSizes.TINY, tiny.getImage());
			images.put(ImageSizes.SMALL, small.getImage());
			images.put(ImageSizes.LARGE, large.getImage());
			images.put(ImageSizes.HUGE, huge.getImage());
		}
		
		/**
		 * Looks up the image for a size; every size is filled in the constructor, so any non-null
		 * size finds an image.
		 */
		public synchronized Image getImage(ImageSizes size) {			
			return images.get(size);
		}
		
		/**
		 * Returns a new array ordered TINY, SMALL, LARGE, HUGE, because EnumMap values follow the
		 * key enum's declaration order.
		 */
		public Image[] toArray() {
			return images.values().toArray(new Image[images.size()]);
		}
	}
	
	/**
	 * Static lookup from a queue entry count to its badge image; the private constructor keeps it
	 * from being instantiated.
	 */
	public static final class QueueEntry {
		private QueueEntry() {
		}
		
		/**
		 * Counts 0 to 9 each have their own image, and 0 uses the plain queue icon with no number.
		 * Any other value, including 10 or more and any negative count, falls through to the
		 * single overflow image.
		 */
		public static Image getImage(int count) {
			switch (count) {
			case 0: return Images.QUEUE_ENTRY_0.getImage();
			case 1: return Images.QUEUE_ENTRY_1.getImage();
			case 2: return Images.QUEUE_ENTRY_2.getImage();
			case 3: return Images.QUEUE_ENTRY_3.getImage();
			case 4: return Images.QUEUE_ENTRY_4.getImage();
			case 5: return Images.QUEUE_ENTRY_5.getImage();
			case 6: return Images.QUEUE_ENTRY_6.getImage();
			case 7: return Images.QUEUE_ENTRY_7.getImage();
			case 8: return Images.QUEUE_ENTRY_8.getImage();
			case 9: return Images.QUEUE_ENTRY_9.getImage();
			// The overflow case covers every count outside 0 to 9, so for example 12 and -1 both
			// give QUEUE_ENTRY_X.
			default:return Images.QUEUE_ENTRY_X.getImage(); 
			}  
		}		
	}
	
	/**
	 * Picks the calls tab image for a tab state and a badge count; the private constructor keeps
	 * it from being instantiated.
	 */
	public static final class CallListIcons {
		
		private CallListIcons() {
		}
		
		public static Image getSelected(int count) {			
			return Images.NEW_TABITEM_CALLS_SELECTED.getImage();
		}
		
		/**
		 * Unselected calls tab: 0 gives the plain tab, 1 to 9 the matching numbered badge, and
		 * every other count, negatives included, the overflow badge.
		 */
		public static Image getUnselected(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_CALLS.getImage();
			case 1: return Images.NEW_TABITEM_CALLS_1.getImage();
			case 2: return Images.NEW_TABITEM_CALLS_2.getImage();
			case 3: return Images.NEW_TABITEM_CALLS_3.getImage();
			case 4: return Images.NEW_TABITEM_CALLS_4.getImage();
			case 5: return Images.NEW_TABITEM_CALLS_5.getImage();
			case 6: return Images.NEW_TABITEM_CALLS_6.getImage();
			case 7: return Images.NEW_TABITEM_CALLS_7.getImage();
			case 8: return Images.NEW_TABITEM_CALLS_8.getImage();
			case 9: return Images.NEW_TABITEM_CALLS_9.getImage();
			// Counts of 10 or more, and negative counts, land here; for example 25 gives
			// NEW_TABITEM_CALLS_x.
			default: return Images.NEW_TABITEM_CALLS_x.getImage();
			}
		}
		
		/**
		 * Pressed calls tab, following the same 0, 1 to 9 and overflow rule as getUnselected, so
		 * the badge stays the same while the tab is held down.
		 */
		public static Image getPressed(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_CALLS_PRESSED.getImage();
			case 1: return Images.NEW_TABITEM_CALLS_PRESSED_1.getImage();
			case 2: return Images.NEW_TABITEM_CALLS_PRESSED_2.getImage();
			case 3: return Images.NEW_TABITEM_CALLS_PRESSED_3.getImage();
			case 4: return Images.NEW_TABITEM_CALLS_PRESSED_4.getImage();
			case 5: return Images.NEW_TABITEM_CALLS_PRESSED_5.getImage();
			case 6: return Images.NEW_TABITEM_CALLS_PRESSED_6.getImage();
			case 7: return Images.NEW_TABITEM_CALLS_PRESSED_7.getImage();
			case 8: return Images.NEW_TABITEM_CALLS_PRESSED_8.getImage();
			case 9: return Images.NEW_TABITEM_CALLS_PRESSED_9.getImage();
			default: return Images.NEW_TABITEM_CALLS_PRESSED_x.getImage();
			}
		}
	}
	
	/**
	 * Chooses the chat tab image for a tab state and an unread count; the private constructor
	 * keeps it from being instantiated.
	 */
	public static final class ChatHistoryTabIcons {
		private ChatHistoryTabIcons() {
		}
		/**
		 * Selected chat tab: 0 gives the tab with no badge, 1 to 9 the numbered badge, and
		 * anything else, such as 10 or -3, the overflow badge.
		 */
		public static Image getSelected(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_CHATS_SELECTED.getImage();
			case 1: return Images.NEW_TABITEM_CHATS_SELECTED_1.getImage();
			case 2: return Images.NEW_TABITEM_CHATS_SELECTED_2.getImage();
			case 3: return Images.NEW_TABITEM_CHATS_SELECTED_3.getImage();
			case 4: return Images.NEW_TABITEM_CHATS_SELECTED_4.getImage();
			case 5: return Images.NEW_TABITEM_CHATS_SELECTED_5.getImage();
			case 6: return Images.NEW_TABITEM_CHATS_SELECTED_6.getImage();
			case 7: return Images.NEW_TABITEM_CHATS_SELECTED_7.getImage();
			case 8: return Images.NEW_TABITEM_CHATS_SELECTED_8.getImage();
			case 9: return Images.NEW_TABITEM_CHATS_SELECTED_9.getImage();
			default: return Images.NEW_TABITEM_CHATS_SELECTED_x.getImage();
			}
		}
		
		/**
		 * Unselected chat tab, using the same count rule as getSelected so switching tabs keeps
		 * the same badge number.
		 */
		public static Image getUnselected(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_CHATS.getImage();
			case 1: return Images.NEW_TABITEM_CHATS_1.getImage();
			case 2: return Images.NEW_TABITEM_CHATS_2.getImage();
			case 3: return Images.NEW_TABITEM_CHATS_3.getImage();
			case 4: return Images.NEW_TABITEM_CHATS_4.getImage();
			case 5: return Images.NEW_TABITEM_CHATS_5.getImage();
			case 6: return Images.NEW_TABITEM_CHATS_6.getImage();
			case 7: return Images.NEW_TABITEM_CHATS_7.getImage();
			case 8: return Images.NEW_TABITEM_CHATS_8.getImage();
			case 9: return Images.NEW_TABITEM_CHATS_9.getImage();
			default: return Images.NEW_TABITEM_CHATS_x.getImage();
			}
		}
		
		/**
		 * Pressed chat tab, with the same count rule; for example count 4 gives
		 * NEW_TABITEM_CHATS_PRESSED_4 and count 11 gives the overflow image.
		 */
		public static Image getPressed(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_CHATS_PRESSED.getImage();
			case 1: return Images.NEW_TABITEM_CHATS_PRESSED_1.getImage();
			case 2: return Images.NEW_TABITEM_CHATS_PRESSED_2.getImage();
			case 3: return Images.NEW_TABITEM_CHATS_PRESSED_3.getImage();
			case 4: return Images.NEW_TABITEM_CHATS_PRESSED_4.getImage();
			case 5: return Images.NEW_TABITEM_CHATS_PRESSED_5.getImage();
			case 6: return Images.NEW_TABITEM_CHATS_PRESSED_6.getImage();
			case 7: return Images.NEW_TABITEM_CHATS_PRESSED_7.getImage();
			case 8: return Images.NEW_TABITEM_CHATS_PRESSED_8.getImage();
			case 9: return Images.NEW_TABITEM_CHATS_PRESSED_9.getImage();
			default: return Images.NEW_TABITEM_CHATS_PRESSED_x.getImage();
			}
		}
	}
	
	/**
	 * Chooses the voicemail tab image for a tab state and a message count; the private constructor
	 * keeps it from being instantiated.
	 */
	public static final class VoicemailMWI {		
		private VoicemailMWI() {
		}
		
		/**
		 * Selected voicemail tab: 0 gives the unbadged tab, 1 to 9 the numbered badge, and every
		 * other count the overflow badge.
		 */
		public static Image getSelected(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_VOICEMAILS_SELECTED.getImage();
			case 1: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_1.getImage();
			case 2: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_2.getImage();
			case 3: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_3.getImage();
			case 4: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_4.getImage();
			case 5: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_5.getImage();
			case 6: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_6.getImage();
			case 7: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_7.getImage();
			case 8: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_8.getImage();
			case 9: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_9.getImage();
			default: return Images.NEW_TABITEM_VOICEMAILS_SELECTED_x.getImage();
			}
		}
		
		/**
		 * Unselected voicemail tab with the same count rule, so a count of 7 gives
		 * NEW_TABITEM_VOICEMAILS_7 and 15 gives NEW_TABITEM_VOICEMAILS_x.
		 */
		public static Image getUnselected(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_VOICEMAILS.getImage();
			case 1: return Images.NEW_TABITEM_VOICEMAILS_1.getImage();
			case 2: return Images.NEW_TABITEM_VOICEMAILS_2.getImage();
			case 3: return Images.NEW_TABITEM_VOICEMAILS_3.getImage();
			case 4: return Images.NEW_TABITEM_VOICEMAILS_4.getImage();
			case 5: return Images.NEW_TABITEM_VOICEMAILS_5.getImage();
			case 6: return Images.NEW_TABITEM_VOICEMAILS_6.getImage();
			case 7: return Images.NEW_TABITEM_VOICEMAILS_7.getImage();
			case 8: return Images.NEW_TABITEM_VOICEMAILS_8.getImage();
			case 9: return Images.NEW_TABITEM_VOICEMAILS_9.getImage();
			default: return Images.NEW_TABITEM_VOICEMAILS_x.getImage();
			}
		}
		
		/**
		 * Pressed voicemail tab with the same count rule as the other two states, so only the tab
		 * background changes between states.
		 */
		public static Image getPressed(int count) {
			switch (count) {
			case 0: return Images.NEW_TABITEM_VOICEMAILS_PRESSED.getImage();
			case 1: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_1.getImage();
			case 2: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_2.getImage();
			case 3: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_3.getImage();
			case 4: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_4.getImage();
			case 5: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_5.getImage();
			case 6: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_6.getImage();
			case 7: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_7.getImage();
			case 8: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_8.getImage();
			case 9: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_9.getImage();
			default: return Images.NEW_TABITEM_VOICEMAILS_PRESSED_x.getImage();
			}
		}		
	}
	
	/**
	 * Every icon the UI uses, each loaded from a file under IMAGE_PATH when this enum is first
	 * touched. Because all constants are built together, one missing file stops the whole enum
	 * from initializing; Java then reports ExceptionInInitializerError on that first use and
	 * NoClassDefFoundError on later ones.
	 */
	public enum Images {
		STATUS_AVAILABLE_TINY("bubbleboy/greenbubbleboy_16.png"),
		STATUS_AVAILABLE_SMALL("bubbleboy/greenbubbleboy_28.png"),
		STATUS_AVAILABLE_LARGE("bubbleboy/greenbubbleboy_48.png"),
		STATUS_AVAILABLE_HUGE("bubbleboy/greenbubbleboy_337.png"),
		
		STATUS_BUSY_TINY("bubbleboy/redbubbleboy_16.png"),
		STATUS_BUSY_SMALL("bubbleboy/redbubbleboy_28.png"),
		STATUS_BUSY_LARGE("bubbleboy/redbubbleboy_48.png"),
		STATUS_BUSY_HUGE("bubbleboy/redbubbleboy_337.png"),
		
		STATUS_RINGING_TINY("bubbleboy/yellowbubbleboy_16.png"),
		STATUS_RINGING_SMALL("bubbleboy/yellowbubbleboy_28.png"),
		STATUS_RINGING_LARGE("bubbleboy/yellowbubbleboy_48.png"),
		STATUS_RINGING_HUGE("bubbleboy/yellowbubbleboy_337.png"),
		
		STATUS_UNAVAILABLE_TINY("bubbleboy/graybubbleboy_16.png"),
		STATUS_UNAVAILABLE_SMALL("bubbleboy/graybubbleboy_28.png"),
		STATUS_UNAVAILABLE_LARGE("bubbleboy/graybubbleboy_48.png"),
		STATUS_UNAVAILABLE_HUGE("bubbleboy/graybubbleboy_337.png"),
		
		/**
		 * VCARD and VCARD_SMALL name the same file, but each constant loads its own Image, so they
		 * are separate objects and each is disposed separately.
		 */
		VCARD("bubbleboy/vcardbubbleboy_28.png"),
		VCARD_TINY("bubbleboy/vcardbubbleboy_16.png"),
		VCARD_SMALL("bubbleboy/vcardbubbleboy_28.png"),
		VCARD_LARGE("bubbleboy/vcardbubbleboy_48.png"),
		VCARD_HUGE("bubbleboy/vcardbubbleboy_337.png"),
		
		/**
		 * UNKNOWN_GRAY uses its own file, while the sized UNKNOWN_GRAY_* constants use a different
		 * set of files, and SizedImages.UNKNOWN_GRAY draws on those sized ones.
		 */
		UNKNOWN_GRAY("bubbleboy/unknownbubbleboy_28.png"),
		UNKNOWN_GRAY_TINY("bubbleboy/flatbubbleboy_16.png"),
		UNKNOWN_GRAY_SMALL("bubbleboy/flatbubbleboy_28.png"),
		UNKNOWN_GRAY_LARGE("bubbleboy/flatbubbleboy_48.png"),
		UNKNOWN_GRAY_HUGE("bubbleboy/flatbubbleboy_337.png"),
		
		GLOBAL_TINY("bubbleboy/globalflatbubbleboy_16.png"),
		GLOBAL_SMALL("bubbleboy/globalflatbubbleboy_28.png"),
		GLOBAL_LARGE("bubbleboy/globalflatbubbleboy_48.png"),
		GLOBAL_HUGE("bubbleboy/globalflatbubbleboy_337.png"),
		
		CALL_INCOMING("icon_incoming.png"),
		CALL_OUTGOING("outgoing_call.png"),
		CALL_MISSED("icon_missed.png"),
		
		SEARCH("sok16.png"),
		
		DELETE_SMALL("delete.png"),
		
		DESKTOP_NONAME_LOGO("desktop_noname_logo.png"),
		OPERATOR_NONAME_LOGO("operator_noname_logo.png"),
		
		SPLASH("toptray.png"),

		/**
		 * Transparent images come in fixed pixel sizes that match their names; the file chosen
		 * decides the size of the image returned.
		 */
		TRANSPARENT_64x64("transparent_64.png"),
		TRANSPARENT_16x16("transparent_16.png"),
		TRANSPARENT_22x22("transparent_22x22.png"),
		TRANSPARENT_24x24("transparent_24x24.png"),
		TRANSPARENT_31x31("transparent_31x31.png"),
		TRANSPARENT_45x45("transparent_45x45.png"),
		TRANSPARENT_48x48("transparent_48x48.png"),
		TRANSPARENT_37x30("transparent_37x30.png"),
		TRANSPARENT_37x22("transparent_37x22.png"),
		
		BACKGROUND_LIGHT("backdrop.png"),
		HIGHLIGHT("highlight.png"),
		
		TRAY_ICON("statusbar_ikon_konturer.png"),
		
		PHONE_ANSWER("green_phone.png"),
		PHONE_ANSWER_22x22("green_phone_22x22.png"),
		PHONE_ANSWER_PRESSED("green_phone_click.png"),

		PHONE_ANSWER_INACTIVE("gray_phone.png"),
		PHONE_ANSWER_INACTIVE_22x22("gray_phone_22x22.png"),
		PHONE_ANSWER_INACTIVE_PRESSED("gray_phone_click.png"),

		PHONE_HANGUP("red_phone.png"),
		PHONE_HANGUP_PRESSED("red_phone_click.png"),
		
		PHONE_MUTE("call/mute.png"),
		PHONE_MUTE_ACTIVE("call/mute_active.png"),
		PHONE_MUTE_PRESSED("call/mute_press.png"),
		
		PHONE_TOGGLE("call/toggle.png"),
		PHONE_TOGGLE_PRESSED("call/toggle_press.png"),
		
		PHONE_KEYPAD("call/dial.png"),
		PHONE_KEYPAD_ACTIVE("call/dial_active.png"),
		PHONE_KEYPAD_PRESSED("call/dial_press.png"),
		
		PHONE_PAUSE("call/pause.png"),
		PHONE_PAUSE_ACTIVE("call/pause_active.png"),
		PHONE_PAUSE_PRESSED("call/pause_press.png"),
		
		PHONE_INFO("call/info.png"),
		PHONE_INFO_PRESSED("call/info_press.png"),
		
		KEYPAD_0("keypad/0.png"),
		KEYPAD_1("keypad/1.png"),
		KEYPAD_2("keypad/2.png"),
		KEYPAD_3("keypad/3.png"),
		KEYPAD_4("keypad/4.png"),
		KEYPAD_5("keypad/5.png"),
		KEYPAD_6("keypad/6.png"),
		KEYPAD_7("keypad/7.png"),
		KEYPAD_8("keypad/8.png"),
		KEYPAD_9("keypad/9.png"),
		KEYPAD_POUND("keypad/pound.png"),
		KEYPAD_STAR("keypad/star.png"),
		
		KEYPAD_0_PRESSED("keypad/0_press.png"),
		KEYPAD_1_PRESSED("keypad/1_press.png"),
		KEYPAD_2_PRESSED("keypad/2_press.png"),
		KEYPAD_3_PRESSED("keypad/3_press.png"),
		KEYPAD_4_PRESSED("keypad/4_press.png"),
		KEYPAD_5_PRESSED("keypad/5_press.png"),
		KEYPAD_6_PRESSED("keypad/6_press.png"),
		KEYPAD_7_PRESSED("keypad/7_press.png"),
		KEYPAD_8_PRESSED("keypad/8_press.png"),
		KEYPAD_9_PRESSED("keypad/9_press.png"),
		KEYPAD_POUND_PRESSED("keypad/pound_press.png"),
		KEYPAD_STAR_PRESSED("keypad/star_press.png"),
		
		VOICEMAIL_NEW("green_voicemessage.png"),
		VOICEMAIL_OLD("gray_voicemessage.png"),
		
		VOICEMAIL_PLAY("play_voicemessage.png"),
		VOICEMAIL_STOP("stop_voicemessage.png"),		
		
		VOICEMAIL_REMOVE("remove.png"),
		
		/**
		 * QUEUE_GRAY_TINY loads the same file as STATUS_UNAVAILABLE_TINY, and QUEUE_SMALL the same
		 * as QUEUE_ENTRY_0, each as its own Image.
		 */
		QUEUE_TINY("bubbleboy/queue_16.png"),
		QUEUE_GRAY_TINY("bubbleboy/graybubbleboy_16.png"),
		QUEUE_SMALL("bubbleboy/queue_28.png"),
		QUEUE_LARGE("bubbleboy/queue_48.png"),
		QUEUE_LARGER("bubbleboy/queue_64.png"),
		QUEUE_GRAY_LARGER("bubbleboy/grayqueue_64.png"),
		QUEUE_HUGE("bubbleboy/queue_337.png"),
		
		IVR_TINY("bubbleboy/ivr_16.png"),
		IVR_SMALL("bubbleboy/ivr_28.png"),
		IVR_LARGE("bubbleboy/ivr_48.png"),
		IVR_HUGE("bubbleboy/ivr_337.png"),

		IVR_CLOSED_SMALL("bubbleboy/ivr_closed_28.png"),
		
		CALLGROUP_TINY("bubbleboy/callgroup_16.png"),
		CALLGROUP_SMALL("bubbleboy/callgroup_28.png"),
		CALLGROUP_LARGE("bubbleboy/callgroup_48.png"),
		CALLGROUP_HUGE("bubbleboy/callgroup_337.png"),
		
		QUEUE_CLOSED_SMALL("bubbleboy/queue_closed_28.png"),
		
		/**
		 * Count badges for QueueEntry.getImage: index 0 reuses the plain small queue file, 1 to 9
		 * have numbered files, and X covers every other count.
		 */
		QUEUE_ENTRY_0("bubbleboy/queue_28.png"),
		QUEUE_ENTRY_1("bubbleboy/queue/queue_incoming_28_1.png"),
		QUEUE_ENTRY_2("bubbleboy/queue/queue_incoming_28_2.png"),
		QUEUE_ENTRY_3("bubbleboy/queue/queue_incoming_28_3.png"),
		QUEUE_ENTRY_4("bubbleboy/queue/queue_incoming_28_4.png"),
		QUEUE_ENTRY_5("bubbleboy/queue/queue_incoming_28_5.png"),
		QUEUE_ENTRY_6("bubbleboy/queue/queue_incoming_28_6.png"),
		QUEUE_ENTRY_7("bubbleboy/queue/queue_incoming_28_7.png"),
		QUEUE_ENTRY_8("bubbleboy/queue/queue_incoming_28_8.png"),
		QUEUE_ENTRY_9("bubbleboy/queue/queue_incoming_28_9.png"),
		/**
		 * Returned by QueueEntry for any count outside 0 to 9.
		 */
		QUEUE_ENTRY_X("bubbleboy/queue/queue_incoming_28_x.png"),
		
		CALLGROUP_GREEN_SMALL("bubbleboy/callgroup/greencallgroup_28.png"),
		CALLGROUP_GREY_SMALL("bubbleboy/callgroup/greycallgroup_28.png"),
		
		GROUP_TINY("group_blue.png"),
		
		TICK("tick.png"),
		CHECK("check_16.png"),
		
		CHAT_BUBBLE("comment.png"),
		EMAIL("email.png"),
		MOBILE("mobile.png"),
		FOLDER_OPEN("fold_open.png"),
		FOLDER_OPEN_SMALL("fold_open_small.png"),
		FOLDER_CLOSED("fold_closed.png"),
		
		GROUP_GRADIENT_LIGHT("group_gradient_light.png"),
		GROUP_GRADIENT_DARK("group_gradient_dark.png"),
		
		BUBBLEBOY_SANTA("bubbleboy/greenbubbleboy_santa_337.png"),
		BUBBLEBOY_EASTER("bubbleboy/greenbubbleboy_easter_337.png"),
		
		TABITEM_COLLEAGUES("tabmenu/colleagues_btn.png"),
		TABITEM_COLLEAGUES_ACTIVE("tabmenu/colleagues_btn_down.png"),
		TABITEM_COLLEAGUES_PRESSED("tabmenu/colleagues_btn_active.png"),
		
		TABITEM_CDR("tabmenu/cdr_btn.png"),
		TABITEM_CDR_ACTIVE("tabmenu/cdr_btn_down.png"),
		TABITEM_CDR_PRESSED("tabmenu/cdr_btn_active.png"),
		
		TABITEM_VOICEMAIL("tabmenu/voicemail_btn.png"),
		TABITEM_VOICEMAIL_SUNKEN("tabmenu/voicemail_btn_down.png"),
		TABITEM_VOICEMAIL_PRESSED("tabmenu/voicemail_btn_active.png"),
		
		NEW_TABITEM_COLLEAGUES("tabmenu/tabfolder-colleagues.png"),
		NEW_TABITEM_COLLEAGUES_PRESSED("tabmenu/tabfolder-colleagues-pressed.png"),
		NEW_TABITEM_COLLEAGUES_SELECTED("tabmenu/tabfolder-colleagues-selected.png"),
		
		NEW_TABITEM_CHATS("tabmenu/tabfolder-chats.png"),
		NEW_TABITEM_CHATS_PRESSED("tabmenu/tabfolder-chats-pressed.png"),
		NEW_TABITEM_CHATS_SELECTED("tabmenu/tabfolder-chats-selected.png"),
		
		NEW_TABITEM_CALLS("tabmenu/tabfolder-calls.png"),
		NEW_TABITEM_CALLS_PRESSED("tabmenu/tabfolder-calls-pressed.png"),
		NEW_TABITEM_CALLS_SELECTED("tabmenu/tabfolder-calls-selected.png"),
		
		NEW_TABITEM_VOICEMAILS("tabmenu/tabfolder-voicemails.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED("tabmenu/tabfolder-voicemails-pressed.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED("tabmenu/tabfolder-voicemails-selected.png"),
		
		NEW_TABITEM_DIALPAD("tabmenu/tabfolder-dialpad.png"),
		NEW_TABITEM_DIALPAD_PRESSED("tabmenu/tabfolder-dialpad-pressed.png"),
		NEW_TABITEM_DIALPAD_SELECTED("tabmenu/tabfolder-dialpad-selected.png"),
		
		EMOTICON_EVILGRIN("famfamfam/emoticon_evilgrin.png"),
		EMOTICON_GRIN("famfamfam/emoticon_grin.png"),
		EMOTICON_HAPPY("famfamfam/emoticon_happy.png"),
		EMOTICON_SMILE("famfamfam/emoticon_smile.png"),
		EMOTICON_SURPRISED("famfamfam/emoticon_surprised.png"),
		EMOTICON_TONGUE("famfamfam/emoticon_tongue.png"),
		EMOTICON_UNHAPPY("famfamfam/emoticon_unhappy.png"),
		EMOTICON_WAII("famfamfam/emoticon_waii.png"),
		EMOTICON_WINK("famfamfam/emoticon_wink.png"),
		EMOTICON_YES("famfamfam/thumb_up.png"),
		EMOTICON_NO("famfamfam/thumb_down.png"),
		
		/**
		 * Numbered voicemail tab badges in three states (plain, selected, pressed), each with 1 to
		 * 9 and an overflow file, matching the cases in VoicemailMWI.
		 */
		NEW_TABITEM_VOICEMAILS_1("tabmenu/notifications/tabfolder-voicemails-1.png"),
		NEW_TABITEM_VOICEMAILS_2("tabmenu/notifications/tabfolder-voicemails-2.png"),
		NEW_TABITEM_VOICEMAILS_3("tabmenu/notifications/tabfolder-voicemails-3.png"),
		NEW_TABITEM_VOICEMAILS_4("tabmenu/notifications/tabfolder-voicemails-4.png"),
		NEW_TABITEM_VOICEMAILS_5("tabmenu/notifications/tabfolder-voicemails-5.png"),
		NEW_TABITEM_VOICEMAILS_6("tabmenu/notifications/tabfolder-voicemails-6.png"),
		NEW_TABITEM_VOICEMAILS_7("tabmenu/notifications/tabfolder-voicemails-7.png"),
		NEW_TABITEM_VOICEMAILS_8("tabmenu/notifications/tabfolder-voicemails-8.png"),
		NEW_TABITEM_VOICEMAILS_9("tabmenu/notifications/tabfolder-voicemails-9.png"),
		NEW_TABITEM_VOICEMAILS_x("tabmenu/notifications/tabfolder-voicemails-x.png"),
		
		NEW_TABITEM_VOICEMAILS_SELECTED_1("tabmenu/notifications/tabfolder-voicemails-selected-1.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_2("tabmenu/notifications/tabfolder-voicemails-selected-2.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_3("tabmenu/notifications/tabfolder-voicemails-selected-3.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_4("tabmenu/notifications/tabfolder-voicemails-selected-4.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_5("tabmenu/notifications/tabfolder-voicemails-selected-5.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_6("tabmenu/notifications/tabfolder-voicemails-selected-6.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_7("tabmenu/notifications/tabfolder-voicemails-selected-7.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_8("tabmenu/notifications/tabfolder-voicemails-selected-8.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_9("tabmenu/notifications/tabfolder-voicemails-selected-9.png"),
		NEW_TABITEM_VOICEMAILS_SELECTED_x("tabmenu/notifications/tabfolder-voicemails-selected-x.png"),
		
		NEW_TABITEM_VOICEMAILS_PRESSED_1("tabmenu/notifications/tabfolder-voicemails-pressed-1.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_2("tabmenu/notifications/tabfolder-voicemails-pressed-2.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_3("tabmenu/notifications/tabfolder-voicemails-pressed-3.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_4("tabmenu/notifications/tabfolder-voicemails-pressed-4.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_5("tabmenu/notifications/tabfolder-voicemails-pressed-5.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_6("tabmenu/notifications/tabfolder-voicemails-pressed-6.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_7("tabmenu/notifications/tabfolder-voicemails-pressed-7.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_8("tabmenu/notifications/tabfolder-voicemails-pressed-8.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_9("tabmenu/notifications/tabfolder-voicemails-pressed-9.png"),
		NEW_TABITEM_VOICEMAILS_PRESSED_x("tabmenu/notifications/tabfolder-voicemails-pressed-x.png"),
		
		NEW_TABITEM_CHATS_1("tabmenu/notifications/tabfolder-chats-1.png"),
		NEW_TABITEM_CHATS_2("tabmenu/notifications/tabfolder-chats-2.png"),
		NEW_TABITEM_CHATS_3("tabmenu/notifications/tabfolder-chats-3.png"),
		NEW_TABITEM_CHATS_4("tabmenu/notifications/tabfolder-chats-4.png"),
		NEW_TABITEM_CHATS_5("tabmenu/notifications/tabfolder-chats-5.png"),
		NEW_TABITEM_CHATS_6("tabmenu/notifications/tabfolder-chats-6.png"),
		NEW_TABITEM_CHATS_7("tabmenu/notifications/tabfolder-chats-7.png"),
		NEW_TABITEM_CHATS_8("tabmenu/notifications/tabfolder-chats-8.png"),
		NEW_TABITEM_CHATS_9("tabmenu/notifications/tabfolder-chats-9.png"),
		NEW_TABITEM_CHATS_x("tabmenu/notifications/tabfolder-chats-x.png"),
				
		NEW_TABITEM_CHATS_SELECTED_1("tabmenu/notifications/tabfolder-chats-selected-1.png"),
		NEW_TABITEM_CHATS_SELECTED_2("tabmenu/notifications/tabfolder-chats-selected-2.png"),
		NEW_TABITEM_CHATS_SELECTED_3("tabmenu/notifications/tabfolder-chats-selected-3.png"),
		NEW_TABITEM_CHATS_SELECTED_4("tabmenu/notifications/tabfolder-chats-selected-4.png"),
		NEW_TABITEM_CHATS_SELECTED_5("tabmenu/notifications/tabfolder-chats-selected-5.png"),
		NEW_TABITEM_CHATS_SELECTED_6("tabmenu/notifications/tabfolder-chats-selected-6.png"),
		NEW_TABITEM_CHATS_SELECTED_7("tabmenu/notifications/tabfolder-chats-selected-7.png"),
		NEW_TABITEM_CHATS_SELECTED_8("tabmenu/notifications/tabfolder-chats-selected-8.png"),
		NEW_TABITEM_CHATS_SELECTED_9("tabmenu/notifications/tabfolder-chats-selected-9.png"),
		NEW_TABITEM_CHATS_SELECTED_x("tabmenu/notifications/tabfolder-chats-selected-x.png"),
		
		NEW_TABITEM_CHATS_PRESSED_1("tabmenu/notifications/tabfolder-chats-pressed-1.png"),
		NEW_TABITEM_CHATS_PRESSED_2("tabmenu/notifications/tabfolder-chats-pressed-2.png"),
		NEW_TABITEM_CHATS_PRESSED_3("tabmenu/notifications/tabfolder-chats-pressed-3.png"),
		NEW_TABITEM_CHATS_PRESSED_4("tabmenu/notifications/tabfolder-chats-pressed-4.png"),
		NEW_TABITEM_CHATS_PRESSED_5("tabmenu/notifications/tabfolder-chats-pressed-5.png"),
		NEW_TABITEM_CHATS_PRESSED_6("tabmenu/notifications/tabfolder-chats-pressed-6.png"),
		NEW_TABITEM_CHATS_PRESSED_7("tabmenu/notifications/tabfolder-chats-pressed-7.png"),
		NEW_TABITEM_CHATS_PRESSED_8("tabmenu/notifications/tabfolder-chats-pressed-8.png"),
		NEW_TABITEM_CHATS_PRESSED_9("tabmenu/notifications/tabfolder-chats-pressed-9.png"),
		NEW_TABITEM_CHATS_PRESSED_x("tabmenu/notifications/tabfolder-chats-pressed-x.png"),
		
		NEW_TABITEM_CALLS_1("tabmenu/notifications/tabfolder-calls-1.png"),
		NEW_TABITEM_CALLS_2("tabmenu/notifications/tabfolder-calls-2.png"),
		NEW_TABITEM_CALLS_3("tabmenu/notifications/tabfolder-calls-3.png"),
		NEW_TABITEM_CALLS_4("tabmenu/notifications/tabfolder-calls-4.png"),
		NEW_TABITEM_CALLS_5("tabmenu/notifications/tabfolder-calls-5.png"),
		NEW_TABITEM_CALLS_6("tabmenu/notifications/tabfolder-calls-6.png"),
		NEW_TABITEM_CALLS_7("tabmenu/notifications/tabfolder-calls-7.png"),
		NEW_TABITEM_CALLS_8("tabmenu/notifications/tabfolder-calls-8.png"),
		NEW_TABITEM_CALLS_9("tabmenu/notifications/tabfolder-calls-9.png"),
		/**
		 * Overflow badge for the calls tab, returned by CallListIcons for counts outside 0 to 9.
		 */
		NEW_TABITEM_CALLS_x("tabmenu/notifications/tabfolder-calls-more.png"),
		
		NEW_TABITEM_CALLS_PRESSED_1("tabmenu/notifications/tabfolder-calls-pressed-1.png"),
		NEW_TABITEM_CALLS_PRESSED_2("tabmenu/notifications/tabfolder-calls-pressed-2.png"),
		NEW_TABITEM_CALLS_PRESSED_3("tabmenu/notifications/tabfolder-calls-pressed-3.png"),
		NEW_TABITEM_CALLS_PRESSED_4("tabmenu/notifications/tabfolder-calls-pressed-4.png"),
		NEW_TABITEM_CALLS_PRESSED_5("tabmenu/notifications/tabfolder-calls-pressed-5.png"),
		NEW_TABITEM_CALLS_PRESSED_6("tabmenu/notifications/tabfolder-calls-pressed-6.png"),
		NEW_TABITEM_CALLS_PRESSED_7("tabmenu/notifications/tabfolder-calls-pressed-7.png"),
		NEW_TABITEM_CALLS_PRESSED_8("tabmenu/notifications/tabfolder-calls-pressed-8.png"),
		NEW_TABITEM_CALLS_PRESSED_9("tabmenu/notifications/tabfolder-calls-pressed-9.png"),
		NEW_TABITEM_CALLS_PRESSED_x("tabmenu/notifications/tabfolder-calls-pressed-more.png"),
		
		/**
		 * Voicemail button badges numbered 1 to 10 in plain, selected and active forms; like every
		 * constant, they are loaded when the enum initializes.
		 */
		TABITEM_VOICEMAIL_MWI_1("tabmenu/notifications/voicemail_btn_1.png"),
		TABITEM_VOICEMAIL_MWI_2("tabmenu/notifications/voicemail_btn_2.png"),
		TABITEM_VOICEMAIL_MWI_3("tabmenu/notifications/voicemail_btn_3.png"),
		TABITEM_VOICEMAIL_MWI_4("tabmenu/notifications/voicemail_btn_4.png"),
		TABITEM_VOICEMAIL_MWI_5("tabmenu/notifications/voicemail_btn_5.png"),
		TABITEM_VOICEMAIL_MWI_6("tabmenu/notifications/voicemail_btn_6.png"),
		TABITEM_VOICEMAIL_MWI_7("tabmenu/notifications/voicemail_btn_7.png"),
		TABITEM_VOICEMAIL_MWI_8("tabmenu/notifications/voicemail_btn_8.png"),
		TABITEM_VOICEMAIL_MWI_9("tabmenu/notifications/voicemail_btn_9.png"),
		TABITEM_VOICEMAIL_MWI_10("tabmenu/notifications/voicemail_btn_10.png"),
		
		TABITEM_VOICEMAIL_MWI_SELECTED_1("tabmenu/notifications/voicemail_btn_down_1.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_2("tabmenu/notifications/voicemail_btn_down_2.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_3("tabmenu/notifications/voicemail_btn_down_3.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_4("tabmenu/notifications/voicemail_btn_down_4.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_5("tabmenu/notifications/voicemail_btn_down_5.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_6("tabmenu/notifications/voicemail_btn_down_6.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_7("tabmenu/notifications/voicemail_btn_down_7.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_8("tabmenu/notifications/voicemail_btn_down_8.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_9("tabmenu/notifications/voicemail_btn_down_9.png"),
		TABITEM_VOICEMAIL_MWI_SELECTED_10("tabmenu/notifications/voicemail_btn_down_10.png"),
		
		TABITEM_VOICEMAIL_MWI_ACTIVE_1("tabmenu/notifications/voicemail_btn_active_1.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_2("tabmenu/notifications/voicemail_btn_active_2.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_3("tabmenu/notifications/voicemail_btn_active_3.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_4("tabmenu/notifications/voicemail_btn_active_4.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_5("tabmenu/notifications/voicemail_btn_active_5.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_6("tabmenu/notifications/voicemail_btn_active_6.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_7("tabmenu/notifications/voicemail_btn_active_7.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_8("tabmenu/notifications/voicemail_btn_active_8.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_9("tabmenu/notifications/voicemail_btn_active_9.png"),
		TABITEM_VOICEMAIL_MWI_ACTIVE_10("tabmenu/notifications/voicemail_btn_active_10.png"),
		
		CHAT_HEART("famfamfam/heart.png"),
		
		LINK_URL("famfamfam/link.png"),
		LINK_EMAIL("famfamfam/email.png"),
		
		ATTACHMENT_LINK("famfamfam/attach.png"),
		
		EDIT_CONTACT("edit_pen.png"),
		UNKNOWN_CONTACT("unknown_profile.png"),
		
		POSITION_ICON("position.png"), CALENDAR_ICON("calendar.png"), PROFILE_ICON("profile.png"), COMPANY_ICON("company.png"), CONTACT_ICON("contact.png"),
		
		OPERATOR_NOTE("operator_note.png"),
		
		SETTINGS("ic_settings_gray_24px.png"),
		
		WARNING("warning.png");
		
		/**
		 * The SWT image this constant owns; disposeAll releases it, and SizedImages hands out
		 * these same objects.
		 */
		private final Image mImage;

		/**
		 * Runs once per constant while the enum initializes, so every file is read at startup of
		 * the enum rather than on first getImage.
		 */
		private Images(String filename) {
			
			// The leading slash in IMAGE_PATH makes the lookup start at the classpath root, not at
			// this class's package.
			InputStream is = this.getClass().getResourceAsStream(IMAGE_PATH+ filename);
			// A null stream means the file is not on the classpath; throwing here names the
			// missing file instead of letting SWT fail on a null stream.
			if (is==null) {
				throw new IllegalStateException("Image file '" + filename + "' could not be located");
			}
			// Decodes the stream into a device image on the default display, creating that display
			// on this thread if none exists yet.
			try {
				mImage = new Image(Display.getDefault(), is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing more to release once closing fails.
				}
			}
		}
		
		/**
		 * Returns the one shared image for this constant; callers must not dispose it, since
		 * disposeAll does.
		 */
		public Image getImage() {
			return mImage;
		}
	}

	/**
	 * Releases every colour, image and font held by the enums. Call it once at shutdown, after
	 * which none may be drawn. It first forces each enum to initialize, so an enum never used
	 * before is built here and then disposed, and a missing image file makes this call throw.
	 */
	public static void disposeAll() {
		// Colours are released first; the loop touches every constant, so each Colors value must
		// have been allocated.
		for (Colors color : Colors.values()) {
			color.getColor().dispose();
		}
		
		// Covers the images reached through SizedImages too, since those are the same objects held
		// here.
		for (Images image : Images.values()) {
			if (image.mImage != null) {
				image.mImage.dispose();
			}
		}
		
		// Fonts are released last; their base size came from the system font, which is not created
		// here and so is not disposed.
		for (Fonts font : Fonts.values()) {
			if (font.mFont != null) {
				font.mFont.dispose();
			}
		}
	}
}
