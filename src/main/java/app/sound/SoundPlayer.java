/*
 * Loads a sound resource into memory once and plays it on demand without blocking callers. The
 * constructor decodes the audio into format and audioData, or clears available if that fails. The
 * first play call starts one virtual thread, and each play call then puts a token into a bounded
 * queue, which that thread takes one at a time before starting an idle clip. Both sides share the
 * available flag: any load or playback failure clears it, and later play calls return at once.
 */
package app.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import lombok.extern.slf4j.Slf4j;

/**
 * Plays a notification sound loaded from a classpath resource.
 * 
 * <p>Play requests are queued and handled by a single virtual thread,
 * which reuses up to two {@link Clip} instances and restarts each clip
 * from its first frame.</p>
 */
@Slf4j
public class SoundPlayer {
	
	/**
	 * Queue elements carry no data; this single shared object stands for one play request.
	 */
	private static final Object TRIGGER_TOKEN = new Object();
	
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final AtomicBoolean available = new AtomicBoolean(true);
	private final AtomicBoolean running = new AtomicBoolean(false);
	private final List<Clip> clipPool = new ArrayList<>();
	/**
	 * Holds at most 10 pending requests, and offer in play fails rather than waits when the queue
	 * is full, so a burst beyond that is dropped.
	 */
	private final BlockingQueue<Object> triggerQueue = new LinkedBlockingQueue<>(10);
	private AudioFormat format;
	private byte[] audioData;
	private Thread processorThread;

	public SoundPlayer(String resourcePath) {
		try {
			InputStream is = getClass().getResourceAsStream(resourcePath);
			if (is == null) {
				log.error("Sound resource not found: {}", resourcePath);
				available.set(false);
				return;
			}
			
			try (
				BufferedInputStream bis = new BufferedInputStream(is);
				AudioInputStream ais = AudioSystem.getAudioInputStream(bis);
			) {
				this.format = ais.getFormat();
				this.audioData = ais.readAllBytes();
				
				log.info("Loaded sound file: {} bytes, format: {}", audioData.length, format);
			}
		} catch (UnsupportedAudioFileException e) {
			log.error("Unsupported audio file format: {}", resourcePath, e);
			available.set(false);
		} catch (IOException e) {
			log.error("Error reading audio file: {}", resourcePath, e);
			available.set(false);
		} catch (Exception e) {
			log.error("Unexpected error loading audio file: {}", resourcePath, e);
			available.set(false);
		}
	}

	public final void play() {
		// The processor thread starts lazily on the first play, and only if loading succeeded;
		// with missing data the player is disabled instead.
		if (!started.get() && available.get()) {
			if (audioData == null || format == null) {
				log.warn("Cannot start audio - no valid audio data loaded");
				available.set(false);
			} else {
				running.set(true);
				started.set(true);

				processorThread = Thread.ofVirtual()
												.name("notification-sound-player")
												.start(this::processTriggers);
				
				log.info("Sound processor thread started");
			}
		}
		
		if (!started.get() || !available.get() || audioData == null) {
			return;
		}
		
		// Try to add trigger, but don't block the caller
		if (!triggerQueue.offer(TRIGGER_TOKEN)) {
			log.warn("Trigger queue full - sound trigger skipped");
		}
	}
	
	private void processTriggers() {
		log.info("Sound processor started");
		
		while (running.get()) {
			try {
				// take blocks until a request arrives, so the thread idles without polling and
				// handles requests in arrival order.
				triggerQueue.take();
				playNextClip();
			} catch (InterruptedException e) {
				// If the thread is interrupted while running is still true, the interrupt flag is
				// restored; either way the loop ends and the thread stops.
				if (running.get()) {
					Thread.currentThread().interrupt();
					log.warn("Processor thread interrupted");
				}
				break;
			}
		}
		
		log.info("Sound processor stopped");
	}

	private void playNextClip() {
		try {
			Clip clip;

			synchronized (clipPool) {
				clip = clipPool.stream()
						.filter(c -> !c.isActive())
						.findFirst()
						.orElse(null);
				
				// At most two clips ever exist; when both are still playing, clip stays null and
				// this request makes no sound.
				if (clip == null && clipPool.size() < 2) {
					clip = AudioSystem.getClip();
					clip.open(format, audioData, 0, audioData.length);
					
					if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
						FloatControl gain = (FloatControl) 
							clip.getControl(FloatControl.Type.MASTER_GAIN);
						// MASTER_GAIN is measured in decibels, so each new clip plays 20 dB below
						// its default level.
						gain.setValue(-20.0f);
					}
					
					clipPool.add(clip);
					log.debug("Created new clip, pool size: {}", clipPool.size());
				}
			}
			
			if (clip != null) {
				// Rewinding to frame 0 lets a clip that has finished replay the whole sound.
				clip.setFramePosition(0);
				clip.start();
			}
		} catch (LineUnavailableException e) {
			log.error("Audio line unavailable", e);
			available.set(false);
		} catch (Exception e) {
			log.error("Error playing sound", e);
			available.set(false);
		}
	}
}
