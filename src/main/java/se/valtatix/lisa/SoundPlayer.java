/*
 * Loads one notification clip at construction from a classpath resource named by an option,
 * replays it from the start on demand, and stops and closes it on release. Any loading failure is
 * logged, not thrown. It can leave the clip null, or obtained but unopened, which
 * hasApplicationResources reports as false.
 */
package se.valtatix.lisa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;

import se.valtatix.tdp.Application;
import se.valtatix.tdp.Options;

public class SoundPlayer implements Application.ApplicationComponent {

    private Clip mPlingSoundClip;

    SoundPlayer() {
        loadSoundFile();
    }

    private void loadSoundFile() {
        // Without this option no clip is loaded, and playPling does nothing.
        String soundFileName = Options.getInstance().getOption("lisa.qc_0_to_1", null);
        if (soundFileName != null) {
            InputStream in = null;
            try {
                in = Lisa.class.getResourceAsStream(soundFileName);

                Line.Info linfo = new Line.Info(Clip.class);
                // getLine throws IllegalArgumentException, caught below, when no Clip line is
                // supported.
                Line line = AudioSystem.getLine(linfo);
                // The clip is assigned before it is opened, so a later failure leaves it set but
                // not open.
                mPlingSoundClip = (Clip) line;

                // Buffer the resource in memory before decoding it.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len;
                byte[] buff = new byte[1024];
                // Copies the whole resource into memory. A resource that getResourceAsStream
                // cannot find gives a null stream, and the NullPointerException is caught below.
                while ((len = in.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }

                // ByteArrayInputStream supports mark and reset, which AudioSystem uses to probe
                // the audio format.
                ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                AudioInputStream as = AudioSystem.getAudioInputStream(bis);
                mPlingSoundClip.open(as);
            } catch (IllegalArgumentException e) {
                mLogger.warn("Couldn't open " + soundFileName + ", no clip line", e);
            } catch (IOException ioe) {
                mLogger.warn("Couldn't open " + soundFileName + " as sound for callcount 0 -> 1!", ioe);
            } catch (NullPointerException npe) {
                mLogger.warn("Can't open nullfile as sound for callcount 0 -> 1!");
            } catch (UnsupportedAudioFileException e) {
                mLogger.warn("Can't read sound from format " + e.getMessage());
            } catch (LineUnavailableException e) {
                mLogger.warn("LineUnavailable Exception ", e);
            } finally {
                // The resource stream is closed whether or not loading succeeded.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        mLogger.warn("Failed to close input stream", e);
                    }
                }
            }
        }
    }

    public void playPling() {
        mLogger.debug("Playing 'pling' with: "+mPlingSoundClip);
        if (mPlingSoundClip != null) {
            // Rewinds so every call plays from the first frame.
            mPlingSoundClip.setFramePosition(0);
            mPlingSoundClip.start();
        }
    }

    public void shutdown() {
        if (mPlingSoundClip != null) {
            mPlingSoundClip.stop();
            mPlingSoundClip.close();
        }
    }

    @Override
    public void releaseApplicationResources() {
        shutdown();
    }

    @Override
    public boolean hasApplicationResources() {
        // True only when a clip was obtained and successfully opened.
        return mPlingSoundClip != null && mPlingSoundClip.isOpen();
    }

    private final Logger mLogger = Logger.getLogger(getClass());
}
