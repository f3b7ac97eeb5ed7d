/*
 * Drives a USB HID headset on its own thread and relays its call-control buttons to a
 * USBController. The constructor opens the device. Once start() runs, the thread resets the
 * headset, switches to blocking reads, and loops reading input reports with a 250 ms timeout.
 * Recognized reports are decoded by subclass hooks into hook, mute and reject flags, forwarded to
 * the controller, and answered with indicator writes built from a HeadsetState. Other threads
 * write either directly through writeSync or by queueing through writeAsync, and the loop drains
 * that queue after every read. stop() clears the running flag, closes the device and waits on a
 * latch that the thread releases after unregistering itself.
 */
package se.valtatix.tdp.usb;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDDeviceNotFoundException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.debug.DataUtil;

/**
 * Subclasses supply only the model-specific parts: the report ID test, input bit decoding and
 * output report layout. The thread, the write queue and the hook timing are shared.
 */
abstract class DeviceController {

	private static final Logger LOGGER = LoggerFactory.getLogger( DeviceController.class );
	/**
	 * Platform line separator, used to split multi-line log messages.
	 */
	private static final String DELIM = System.getProperty( "line.separator" );
	/**
	 * Every read allocates a fresh buffer of this size, so at most 9 bytes of a report are seen.
	 */
	private static final int MAX_REPORT_SIZE = 9;
	/**
	 * writeStateSyncToHeadset compares against this exact value, while the read loop treats any
	 * negative write result as failure.
	 */
	private static final int WRITE_FAILURE = -1;

	protected final HIDDeviceInfo mHIDDeviceInfo;
	protected final HIDDevice mHIDDevice;

	/**
	 * Set by start(), cleared by stop() or by a failed queued write. The loop checks it only at
	 * the end of an iteration, so it can take up to one 250 ms read timeout to notice. While it is
	 * false, I/O errors are not logged.
	 */
	private volatile boolean mIsRunning = false;
	/**
	 * When set, every read and write is hex-dumped at info level.
	 */
	private volatile boolean mDebugEnabled = false;
	/**
	 * Last hook state sent to the headset. The read thread and setHeadsetOffHook callers both
	 * update it, and the loop compares each report against it to detect a change.
	 */
	private final AtomicBoolean mCurrentOffHookState = new AtomicBoolean( false );

	private final Thread mThread;
	private final USBController mUsbController;
	/**
	 * Counted down exactly once, in the thread's finally block; stop() waits on it.
	 */
	private final CountDownLatch mShutdownLatch = new CountDownLatch( 1 );
	/**
	 * FIFO of raw reports guarded by its own monitor. Any thread may add to it, but only the read
	 * thread removes entries.
	 */
	private final LinkedList<byte[]> mOutgoingBuffer = new LinkedList<byte[]>();
	/**
	 * Remembers when the last off-hook write succeeded, so hang-up reports arriving shortly
	 * afterwards can be refused.
	 */
	private HookHandler mHookHandler = new HookHandler();
	private final int mDeviceId;

	/**
	 * Opens the device immediately, so a constructed controller always holds an open handle. The
	 * thread is created but not started; start() must be called before any reports are read.
	 */
	public DeviceController( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
			throws HIDDeviceNotFoundException, IOException {

		mUsbController = usbController;
		mDeviceId = deviceid;
		mHIDDeviceInfo = hidDeviceInfo;
		mHIDDevice = mHIDDeviceInfo.open();
		if (mHIDDevice == null) {
			// toString() is usable here because mHIDDeviceInfo has already been assigned.
			LOGGER.warn( "Error opening device: " + DELIM + toString() );
			throw new IOException( "Failed to open HID device" );
		}
		mThread = createReportInterruptThread();
		mThread.setName( "usb-thread-" + Integer.toHexString( System.identityHashCode(this)) );
		// A daemon thread, so a read blocked on the device cannot keep the JVM alive.
		mThread.setDaemon( true );
	}

	private Thread createReportInterruptThread() {
		return new Thread() {
			public void run() {

				LOGGER.debug( "Starting USB device " + mHIDDeviceInfo.getProduct_string() );

				try {
					// Clears all indicators before the first read. This runs on the read thread,
					// before blocking mode is enabled.
					reset();
					// In blocking mode readTimeout waits up to 250 ms instead of returning at
					// once. The boolean result is ignored, so a failure here only logs.
					setBlocking( true );
					// Mute toggle state known only to this thread. It starts unmuted every time
					// the thread runs and is not updated by setHeadsetMute.
					final AtomicBoolean call_muted = new AtomicBoolean( false );
					while( true ) {
						// A new array is needed each time because the parsed report keeps a
						// reference to it. Bytes beyond the read length stay zero.
						final byte[] buffer = new byte[MAX_REPORT_SIZE];
						// A timeout returns 0, so the queue flush and the running check below
						// still happen at least every 250 ms when the headset is idle.
						final int length = mHIDDevice.readTimeout( buffer, 250 );

						if( length > 0 ) {
							if( mDebugEnabled ) {
								LOGGER.info( "Device " + mDeviceId + " got incoming data of length " + length +
										DELIM + DataUtil.hexdump( buffer, length ) );
							}

							if( isHeadsetReport( buffer ) ) {
								final HeadsetInputReport report = parseHeadsetInputReport( buffer );
								logInputReport( buffer, length, report );

								// Reject is tested before the hook bit. It only sends an on-hook
								// notification, and leaves mCurrentOffHookState and the indicators
								// untouched.
								if( report.isRejectCall() ) {
									LOGGER.info(
											String.format( "Call is rejected by headset (deviceId: %d)", mDeviceId ) );
									notifyHeadsetHook( false );
								} else {
									// Example: the stored state is false and the report has hook
									// bit 1, so hookChanged is true. If the controller then
									// accepts, the state becomes true and an off-hook, ring-off
									// report is written. If the controller refuses, nothing is
									// recorded, so the next report with the same bit asks again.
									final boolean hookChanged = mCurrentOffHookState.get() != report.isHookSwitch();

									if( hookChanged && notifyHeadsetHook( report.isHookSwitch() ) ) {
										final HeadsetState hs = new HeadsetState();
										hs.setOffHook( report.isHookSwitch() );
										hs.setRing( false );
										// Recorded before the write, so later reports with the
										// same hook bit are not treated as a new change.
										mCurrentOffHookState.set( report.isHookSwitch() );
										writeStateSyncToHeadset( hs );
									}

									// Toggle mute state when the controller accepts the mute press
									if( report.isPhoneMute() && mUsbController.notifyHeadsetMute( !call_muted.get() ) ) {
										call_muted.set( !call_muted.get() );
										respondToMuteInputReport(call_muted.get());
									}
								}
							} else {
								LOGGER.warn( "Device " + mDeviceId + " got unrecognized event" + DELIM +
										DataUtil.hexdump( buffer, length ) );
							}
						}
						// Queued writes run while holding the queue monitor, so a writeAsync
						// caller blocks until the drain finishes.
						synchronized( mOutgoingBuffer ) {
							while( !mOutgoingBuffer.isEmpty() ) {
								// A failed write stops the loop after this drain. The remaining
								// queued entries are still attempted first.
								if( writeSync( mOutgoingBuffer.remove() ) < 0 ) {
									mIsRunning = false;
								}
							}
						}
						// Checked after reading and flushing pending writes
						if (!mIsRunning) {
							break;
						}
					}
				} catch( Exception e ) {
					if( mIsRunning ) {
						LOGGER.warn( "Error communicating with device", e );
					}
				} finally {
					// Runs on every exit path, normal or exceptional. The latch is released last,
					// so a waiting stop() returns only after unregistration was attempted.
					if( !mUsbController.stopDeviceController( DeviceController.this ) ) {
						LOGGER.warn( "Error unregistering stopped device" );
					}
					mShutdownLatch.countDown();
				}
			}
		};
	}

	/**
	 * Off-hook is forced on together with the microphone flag, so the off-hook indicator stays lit
	 * in the same report.
	 */
	protected void respondToMuteInputReport(boolean currentMuteState) {
		final HeadsetState hs = new HeadsetState();
		hs.setOffHook(true);
		hs.setMicrophone(currentMuteState);
		writeStateSyncToHeadset( hs );
	}

	/**
	 * Formats only the hook and mute flags; the reject flag is not shown.
	 */
	final String decodeToString( HeadsetInputReport r ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "{" ).append( DELIM );
		sb.append( String.format( "  hook-switch: %b,", r.isHookSwitch() ) ).append( DELIM );
		sb.append( String.format( "  phone-mute: %b,", r.isPhoneMute() ) ).append( DELIM );
		sb.append( "}" );
		return sb.toString();
	}

	/**
	 * Returns true when any write failed, not on success. All reports are written in order even
	 * after a failure. Both the read thread and other threads reach this method.
	 */
	boolean writeStateSyncToHeadset( final HeadsetState state ) {
		boolean writeFailure = false;
		for( final HeadsetOutputReport report : newHeadsetOutputReport( state ) ) {
			logOutputReport( state, report.getData() );
			if( writeSync( report.getData() ) == WRITE_FAILURE )
				writeFailure = true;
		}
		return writeFailure;
	}

	/**
	 * Sets device to blocking/non-blocking mode.
	 *
	 * @param blocking  true if blocking
	 * @return true if the mode was set
	 */
	protected boolean setBlocking( boolean blocking ) {
		try {
			if( blocking ) mHIDDevice.enableBlocking();
			else mHIDDevice.disableBlocking();
			return true;
		} catch( IOException e ) {
			LOGGER.warn( "Error setting device to " + ( blocking ? "blocking" : "non-blocking" ) + " mode", e );
		}
		return false;
	}

	/**
	 * Starts the USB read thread
	 *
	 * @return true if thread was started by this call
	 */
	protected synchronized boolean start() {
		// stop() interrupts the thread, so a start() that still sees the interrupt flag refuses to
		// run.
		if( mThread.isInterrupted() ) throw new IllegalStateException( "Device has already been stopped" );
		if( !mIsRunning && !mThread.isAlive() ) {
			// The flag is set before the thread starts, so the loop's first running check already
			// sees true.
			mIsRunning = true;
			mThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Stops the USB thread
	 *
	 * @return true if device was successfully closed
	 */
	protected synchronized boolean stop() {
		// Cleared first so that errors caused by the close below are not logged and the loop exits
		// at its next check.
		mIsRunning = false;
		boolean success = false;
		try {
			// The device is closed before waiting, so the thread's next read or write on it fails,
			// or its running check ends the loop.
			mHIDDevice.close();
			success = true;
		} catch( IOException e ) {
			LOGGER.warn( "Error closing device", e );
		}
		if( mThread != null && mThread.isAlive() ) {
			mThread.interrupt();
			try {
				// Waits at most 500 ms, which is two read timeouts. On timeout this method returns
				// anyway and the thread may still be finishing.
				if( !mShutdownLatch.await( 500, TimeUnit.MILLISECONDS ) ) {
					LOGGER.warn( "USB device did not shut down within permitted timeout" );
				}
			} catch( InterruptedException e ) {
				LOGGER.warn( "Interrupted while waiting for device to shut down", e );
			}
		}
		// Reflects only whether close succeeded, not whether the thread ended.
		return success;
	}

	protected void setDebugEnabled( boolean debugEnabled ) {
		mDebugEnabled = debugEnabled;
	}

	/**
	 * Queues a byte array to be written to the device by the USB thread.
	 *
	 * @param data  bytes to be written
	 */
	protected void writeAsync( byte[] data ) {
		// The array is queued by reference and written only after the thread's current read
		// returns or times out, so delivery can lag by up to about 250 ms. Nothing is written
		// unless the thread is running.
		synchronized( mOutgoingBuffer ) {
			mOutgoingBuffer.add( data );
		}
	}

	/**
	 * Posts a byte array to the HID device.
	 * Returns -1 on error.
	 *
	 * @param data bytes to be written
	 */
	int writeSync( byte[] data ) {
		// Called directly from any thread, and from the read thread while it drains the queue.
		if( mDebugEnabled ) {
			LOGGER.info( "Writing to device " + mDeviceId + DELIM + DataUtil.hexdump( data ) );
		}
		try {
			return mHIDDevice.write( data );
		} catch( IOException e ) {
			if( mIsRunning ) {
				LOGGER.warn( "Error writing to device", e );
			}
		}
		// Also returned silently once mIsRunning is false.
		return WRITE_FAILURE;
	}

	/**
	 * Controls the ringtone on headset
	 *
	 * @param active ringtone on if true
	 */
	protected void setHeadsetRingtone(boolean active) {
		// Only the ring field is set. Unset fields leave their bits zero in the fresh report, so
		// this report also carries cleared off-hook, mute and microphone bits.
		final HeadsetState hs = new HeadsetState();
		hs.setRing( active );
		writeStateSyncToHeadset( hs );
	}

	/**
	 * Activates/deactivates offhook led on headset
	 *
	 * @param offHook offhook led on if true
	 */
	protected void setHeadsetOffHook( boolean offHook ) {
		final HeadsetState hs = new HeadsetState();
		hs.setOffHook( offHook );
		hs.setRing( false );
		// Updated before the write, so the read loop does not treat the headset echoing the new
		// state as a button press.
		mCurrentOffHookState.set( offHook );
		boolean writeFailure = writeStateSyncToHeadset( hs );
		// Temporarily disable hook-on after a successful off-hook write
		if (offHook && !writeFailure) {
			mHookHandler.temporaryDisableHookOn();
		}
	}

	/**
	 * Activates/deactivates mute on headset
	 *
	 * @param mute microphone mute on if true
	 */
	protected void setHeadsetMute( boolean mute ) {
		// Off-hook is forced on so the call indicator stays lit in the same report.
		final HeadsetState hs = new HeadsetState();
		hs.setMicrophone(mute);
		hs.setOffHook(true);
		writeStateSyncToHeadset( hs );
	}

	/**
	 * Returns true only if the controller accepted. Example, with an off-hook write at t=0: an
	 * on-hook report at t=1500 ms is refused; at t=2500 ms it is forwarded with a suspicion
	 * warning; at t=3500 ms it is forwarded with no warning.
	 */
	private boolean notifyHeadsetHook( boolean offhook ) {
		if (mHookHandler.isPossibleUnwantedHookOn(offhook)) {
			LOGGER.warn( "Suspected unwanted hook-on detected" );
		}
		if (!offhook && !mHookHandler.getHookOnAllowed()) {
			LOGGER.warn( "Headset trying to hangup call during hook-on timeout" );
			return false;
		}
		return mUsbController.notifyHeadsetHook(offhook);
	}

	/**
	 * Resets the headset to startup state
	 */
	protected void reset() {
		// All four fields are set false explicitly, so every flag bit in the resulting report is
		// zero.
		final HeadsetState hs = new HeadsetState();
		hs.setOffHook( false );
		hs.setMute( false );
		hs.setMicrophone(false);
		hs.setRing( false );
		writeStateSyncToHeadset( hs );
	}

	/**
	 * Returns an array so a model may need several reports; writeStateSyncToHeadset writes them in
	 * array order.
	 */
	abstract HeadsetOutputReport[] newHeadsetOutputReport( final HeadsetState state );

	/**
	 * Receives the whole 9-byte buffer. Every model here tests only byte 0, the report ID.
	 */
	abstract boolean isHeadsetReport( byte[] data );

	/**
	 * The returned report wraps the same buffer without copying it.
	 */
	abstract HeadsetInputReport parseHeadsetInputReport( byte[] data );

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "          vendor_id = " ).append( mHIDDeviceInfo.getVendor_id() ).append( DELIM );
		sb.append( "manufacturer_string = " ).append( mHIDDeviceInfo.getManufacturer_string() ).append( DELIM );
		sb.append( "         product_id = " ).append( mHIDDeviceInfo.getProduct_id() ).append( DELIM );
		sb.append( "     product_string = " ).append( mHIDDeviceInfo.getProduct_string() ).append( DELIM );
		sb.append( "     release_number = " ).append( mHIDDeviceInfo.getRelease_number() ).append( DELIM );
		sb.append( "      serial_number = " ).append( mHIDDeviceInfo.getSerial_number() ).append( DELIM );
		sb.append( "               path = " ).append( mHIDDeviceInfo.getPath() ).append( DELIM );
		sb.append( "   interface_number = " ).append( mHIDDeviceInfo.getInterface_number() ).append( DELIM );
		sb.append( "              usage = " ).append( mHIDDeviceInfo.getUsage() ).append( DELIM );
		sb.append( "         usage_page = " ).append( mHIDDeviceInfo.getUsage_page() );
		return sb.toString();
	}

	/**
	 * Always logged at info level, whatever the debug flag says. The hex string ends in a space
	 * followed by a backspace character.
	 */
	protected void logOutputReport( HeadsetState hs, byte[] data ) {

		StringBuilder hex = new StringBuilder();
		for( byte b : data ) {
			hex.append( String.format( "%02x ", b ) );
		}
		hex.append( "\b" );
		LOGGER.info( String.format( "Sending headset output report (%s, deviceId=%d): %s:%s%s",
				mHIDDeviceInfo.getProduct_string(), mDeviceId, hex.toString(), DELIM, hs.toString() ) );
	}

	/**
	 * Only the first dataLen bytes are shown, although the buffer holds 9.
	 */
	private void logInputReport( byte[] data, int dataLen, HeadsetInputReport hir ) {

		StringBuilder hex = new StringBuilder();
		for( int i = 0; i < dataLen; i++ ) {
			hex.append( String.format( "%02x ", data[i] ) );
		}
		hex.append( "\b" );
		LOGGER.info( String.format( "Decoded headset input report (%s, deviceId=%d): %s:%s%s",
				mHIDDeviceInfo.getProduct_string(), mDeviceId, hex.toString(), DELIM, decodeToString( hir ) ) );
	}

	/**
	 * Opens the 2 s hang-up guard without writing anything to the headset.
	 */
	void temporaryDisableHookOn() {
		mHookHandler.temporaryDisableHookOn();
	}

	/**
	 * Each field is tri-state: null means "not specified". setUsage skips null, leaving that bit
	 * zero in a freshly built report.
	 */
	static final class HeadsetState {
		private volatile Boolean offhook = null;
		private volatile Boolean mute = null;
		private volatile Boolean microphone = null;
		private volatile Boolean ring = null;

		Boolean getOffHook() {
			return offhook;
		}

		void setOffHook( Boolean b ) {
			offhook = b;
		}

		Boolean getMute() {
			return mute;
		}

		void setMute( Boolean b ) {
			mute = b;
		}

		Boolean getMicrophone() {
			return microphone;
		}

		void setMicrophone( Boolean b ) {
			microphone = b;
		}

		Boolean getRing() {
			return ring;
		}

		void setRing( Boolean b ) {
			ring = b;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( "{" ).append( DELIM );
			// Each volatile field is read once into a local, so the null check and the printed
			// value agree.
			Boolean offhook = this.offhook;
			Boolean mute = this.mute;
			Boolean microphone = this.microphone;
			Boolean ring = this.ring;
			sb.append( String.format( "  offhook: %s,", offhook != null ? offhook : "null" ) ).append( DELIM );
			sb.append( String.format( "  mute: %s,", mute != null ? mute : "null" ) ).append( DELIM );
			sb.append( String.format( "  microphone: %s,", microphone != null ? microphone : "null" ) ).append( DELIM );
			sb.append( String.format( "  ring: %s", ring != null ? ring : "null" ) ).append( DELIM );
			sb.append( "}" );
			return sb.toString();
		}
	}

	/**
	 * Byte 0 holds the report ID and byte 1 holds the flag bits. Any further bytes stay zero.
	 * Models use size 2 or 3.
	 */
	static class HeadsetOutputReport {

		private final byte[] mData;

		HeadsetOutputReport( int size, byte reportId ) {
			mData = new byte[size];
			mData[0] = reportId;
		}

		/**
		 * Example: with n=3, true sets 0x08 in byte 1, false clears it, and null leaves it
		 * untouched. n must be 0 to 7 to stay within byte 1.
		 */
		void setUsage( int n, Boolean v ) {
			if (v != null) {
				if( v ) mData[1] |= ( 1 << n );
				else mData[1] &= ~( 1 << n );
			}
		}

		byte[] getData() {
			return mData;
		}
	}

	/**
	 * Holds the read buffer by reference. Flags come from byte 1; reject comes from bit 4 of byte
	 * 2.
	 */
	static abstract class HeadsetInputReport {
		private final byte[] mData;

		HeadsetInputReport( byte[] data ) {
			mData = data;
		}

		abstract boolean isHookSwitch();

		protected boolean getUsage( int n ) {
			// Example: byte 1 = 0x05 sets bits 0 and 2, so getUsage(0) and getUsage(2) are true
			// and getUsage(1) is false.
			return ( mData[1] & ( 1 << n ) ) != 0;
		}

		abstract boolean isPhoneMute();

		protected final boolean isRejectCall() {
			// The read loop always passes a 9-byte array, so byte 2 exists there even for shorter
			// reports. It then reads as zero, because the buffer is fresh for each read.
			if( mData.length > 2 ) {
				return ( mData[2] & ( 1 << 4 ) ) != 0;
			} else {
				return false;
			}
		}
	}

	/**
	 * Report ID 2 with a 3-byte output report. Output bits are off-hook 0, mute 2, ring 3 and
	 * microphone 5. Input bits are hook 0 and mute 4.
	 */
	static final class JabraLink360 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int LED_USAGE_OFFHOOK = 0; // off-hook
		private static final int LED_USAGE_MUTE = 2; // mute
		private static final int LED_USAGE_RING = 3; // ring
		private static final int LED_USAGE_MICROPHONE = 5; // microphone

		private static final int TELEPHONY_USAGE_HOOK_SWITCH = 0;
		private static final int TELEPHONY_USAGE_MUTE = 4;

		JabraLink360( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( LED_USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( LED_USAGE_MUTE, state.getMute() );
			hr.setUsage( LED_USAGE_MICROPHONE, state.getMicrophone());
			hr.setUsage( LED_USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( TELEPHONY_USAGE_HOOK_SWITCH );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( TELEPHONY_USAGE_MUTE );
				}
			};
		}

		@Override
		protected void setHeadsetOffHook(boolean offHook) {
			// Ring is cleared in a separate report written before the off-hook report, so two
			// writes reach the device.
			super.setHeadsetRingtone(false); //Dont allow ring when off-hooking
			super.setHeadsetOffHook(offHook);
		}
	}

	/**
	 * Report ID 2 with a 3-byte output report. Output bits are 0, 1, 2 and 4. Input mute is read
	 * from bit 2, the same position that output uses for ring.
	 */
	static final class JabraEvolve65 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_RING = 2; // ring
		private static final int USAGE_MICROPHONE = 4; // microphone

		JabraEvolve65( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 2 );
				}
			};
		}
	}

	/**
	 * Same output bits as the model above, but with a 2-byte output report. Input mute is read
	 * from bit 2.
	 */
	static final class JabraLink26x extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_RING = 2; // ring
		private static final int USAGE_MICROPHONE = 4; // microphone

		private static final int TELEPHONY_USAGE_HOOK_SWITCH = 0;
		private static final int TELEPHONY_USAGE_MUTE = 2;

		JabraLink26x( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 2, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( TELEPHONY_USAGE_HOOK_SWITCH );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( TELEPHONY_USAGE_MUTE );
				}
			};
		}
	}

	/**
	 * Report ID 2 with a 2-byte output report. Output bits are 0, 1, 2 and 4; input hook is bit 0
	 * and mute is bit 2.
	 */
	static final class JabraEvolveLink extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_RING = 2; // ring
		private static final int USAGE_MICROPHONE = 4; // microphone

		public JabraEvolveLink( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 2, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 2 );
				}
			};
		}
	}

	/**
	 * Report ID 3, and not final. Output bits are off-hook 0, mute 1, microphone 2 and ring 3.
	 * Input mute is read from bit 3.
	 */
	static class JabraLink280 extends DeviceController {

		// HidDevice structure has reportId = 3
		private static final byte HEADSET_REPORT_ID = 0x03;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_MICROPHONE = 2; // microphone
		private static final int USAGE_RING = 3; // ring

		public JabraLink280( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 3 );
				}
			};
		}
	}

	/**
	 * Report ID 3, with the same 3-byte layout and input bits as the report ID 2 model with LED
	 * and telephony constants above.
	 */
	static final class JabraSpeak510 extends DeviceController {

		// HidDevice structure has reportId = 3
		private static final byte HEADSET_REPORT_ID = 0x03;

		private static final int LED_USAGE_OFFHOOK = 0; // off-hook
		private static final int LED_USAGE_MUTE = 2; // mute
		private static final int LED_USAGE_RING = 3; // ring
		private static final int LED_USAGE_MICROPHONE = 5; // microphone

		private static final int TELEPHONY_USAGE_HOOK_SWITCH = 0;
		private static final int TELEPHONY_USAGE_MUTE = 4;

		public JabraSpeak510( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( LED_USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( LED_USAGE_MUTE, state.getMute() );
			hr.setUsage( LED_USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( LED_USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {
			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( TELEPHONY_USAGE_HOOK_SWITCH );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( TELEPHONY_USAGE_MUTE );
				}
			};
		}
	}

	/**
	 * Input and output use different report IDs, 8 and 9. isHeadsetReport accepts only the input
	 * ID. Input mute is read from bit 2, the microphone position.
	 */
	static final class Jabra750a extends DeviceController {

		// HidDevice structure has reportId = 8
		private static final byte HEADSET_INPUT_REPORT_ID = 0x08;
		// HidDevice structure has reportId = 9
		private static final byte HEADSET_OUTPUT_REPORT_ID = 0x09;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_RING = 1; // ring
		private static final int USAGE_MICROPHONE = 2; // microphone
		private static final int USAGE_MUTE = 3; // mute

		public Jabra750a( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_INPUT_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 2, HEADSET_OUTPUT_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_RING, state.getRing() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( USAGE_MICROPHONE );
				}
			};
		}
	}

	/**
	 * Report ID 11 in both directions. The state's microphone field drives output bit 2 and its
	 * mute field is never written. Input mute is read from bit 2.
	 */
	static final class Jabra750aMSMono extends DeviceController {

		// HidDevice structure has reportId = 11 (0x0b)
		private static final byte HEADSET_REPORT_ID = 0x0b;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_RING = 1; // ring
		private static final int USAGE_MICROPHONE = 2; // microphone

		public Jabra750aMSMono( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return ( data[0] == HEADSET_REPORT_ID );
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 2, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( USAGE_MICROPHONE );
				}
			};
		}
	}

	/**
	 * Report ID 2 with a 2-byte output report. Input mute is read from bit 1, the same bit that
	 * output uses for mute.
	 */
	static final class Jabra750 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_MICROPHONE = 2; // microphone
		private static final int USAGE_RING = 3; // ring

		public Jabra750( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 2, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( USAGE_MUTE );
				}
			};
		}
	}

	/**
	 * Report ID 2 with a 3-byte output report. Output bits are 0, 2, 3 and 5; input mute is read
	 * from bit 4.
	 */
	static final class Jabra930 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 2; // mute
		private static final int USAGE_RING = 3; // ring
		private static final int USAGE_MICROPHONE = 5; // microphone

		public Jabra930( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 4 );
				}
			};
		}
	}

	/**
	 * Report ID 2 with a 3-byte output report. Output bits are off-hook 0, mute 1, ring 3 and
	 * microphone 5; input mute is read from bit 4.
	 */
	static final class Jabra9450 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 1; // mute
		private static final int USAGE_RING = 3; // ring
		private static final int USAGE_MICROPHONE = 5; // microphone

		public Jabra9450( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			hr.setUsage( USAGE_RING, state.getRing() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 4 );
				}
			};
		}
	}

	/**
	 * Report ID 2 with a 3-byte output report and bits 0, 2, 3 and 5. The order of the setUsage
	 * calls does not matter because the bits are distinct. Input mute is read from bit 4.
	 */
	static final class Jabra9470 extends DeviceController {

		// HidDevice structure has reportId = 2
		private static final byte HEADSET_REPORT_ID = 0x02;

		private static final int USAGE_OFFHOOK = 0; // off-hook
		private static final int USAGE_MUTE = 2; // mute
		private static final int USAGE_RING = 3; // ring
		private static final int USAGE_MICROPHONE = 5; // microphone

		public Jabra9470( USBController usbController, int deviceid, HIDDeviceInfo hidDeviceInfo )
				throws HIDDeviceNotFoundException, IOException {
			super( usbController, deviceid, hidDeviceInfo );
		}

		@Override
		boolean isHeadsetReport(byte[] data) {
			return data[0] == HEADSET_REPORT_ID;
		}

		@Override
		HeadsetOutputReport[] newHeadsetOutputReport(final HeadsetState state) {

			final HeadsetOutputReport hr = new HeadsetOutputReport( 3, HEADSET_REPORT_ID );
			hr.setUsage( USAGE_OFFHOOK, state.getOffHook() );
			hr.setUsage( USAGE_MUTE, state.getMute() );
			hr.setUsage( USAGE_RING, state.getRing() );
			hr.setUsage( USAGE_MICROPHONE, state.getMicrophone() );
			return new HeadsetOutputReport[] { hr };
		}

		@Override
		HeadsetInputReport parseHeadsetInputReport(byte[] data) {

			return new HeadsetInputReport( data ) {
				@Override
				boolean isHookSwitch() {
					return getUsage( USAGE_OFFHOOK );
				}

				@Override
				boolean isPhoneMute() {
					return getUsage( 4 );
				}
			};
		}
	}

	/**
	 * An inner class, one per controller. It holds only the timestamp of the last off-hook write.
	 */
	private class HookHandler {
		private static final long HOOK_ON_DISABLED_TIMEOUT_MS = 2000; // Time during which a hook-on is not accepted
		private static final long SUSPECTED_UNWANTED_HOOK_ON_DETECTION_TIME_MS = 3000;
		/**
		 * Starts at 0, so hang-ups are allowed and never suspected until temporaryDisableHookOn is
		 * first called.
		 */
		private volatile long mHookOffTime;

		private boolean getHookOnAllowed() {
			// The comparison is strict, so a hang-up exactly 2000 ms after the off-hook write is
			// still refused.
			return System.currentTimeMillis() - mHookOffTime > HOOK_ON_DISABLED_TIMEOUT_MS;
		}

		private void temporaryDisableHookOn() {
			mHookOffTime = System.currentTimeMillis();
		}

		private boolean isPossibleUnwantedHookOn(boolean offHook) {
			if (offHook)
				return false;

			long timeSinceHookOff = System.currentTimeMillis() - mHookOffTime;
			// Flags hang-ups that arrive more than 2000 ms but less than 3000 ms after the
			// off-hook write. Such hang-ups are still forwarded; they are only logged.
			return timeSinceHookOff > HOOK_ON_DISABLED_TIMEOUT_MS && timeSinceHookOff < SUSPECTED_UNWANTED_HOOK_ON_DETECTION_TIME_MS;
		}
	}


}
