/*
 * Supplies contact avatar images. A cached image or the unknown-contact placeholder is returned at
 * once, and when the contact has an uncached avatar, a task on a pool of three daemon threads
 * downloads it, decodes it on the UI thread, caches it and passes it to the callback on the UI
 * thread. The cache holds at most ten images, ordered newest first in an eviction list, and
 * evicted images are disposed. The map and the list are changed together under the map's monitor.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.resource.ContactsResource;
import se.valtatix.eventbus.DaemonThreadFactory;

/**
 * The avatar cache
 * 
 *
 */
public class ContactAvatarCache implements Application.ApplicationComponent {

	public interface AvatarCallback {
		public void onAvatar(Image avatar);
	}

	private static final int MAX_THREADS = 3;
	private static final int MAX_CACHE_SIZE = 10; // Max number of images to keep cached

	private final HashMap<String, Image> mAvatarImageCache = new HashMap<>();
	/**
	 * Keys in the order they were stored, newest at index 0, so the last element is the next to be
	 * evicted.
	 */
	private final ArrayList<String> mEvictionList = new ArrayList<>();

	private ApiClient mApiClient;
	private final ExecutorService mExecutorService;

	public ContactAvatarCache(ApiClient apiClient) {
		mApiClient = apiClient;
		mExecutorService = new ExecutorWrapper(Executors.newScheduledThreadPool(MAX_THREADS, new DaemonThreadFactory("avatarcache")));
	}

	/**
	 * Returns the cached avatar if there is one, otherwise the unknown contact image. If the contact has an avatar
	 * that is not cached, it is downloaded and passed to the callback.
	 * @param contactKey
	 * @param avatarCallback
	 * @param hasAvatar
	 * @return
	 */
	public Image retrieveAvatar(final ContactEntityKey contactKey, final AvatarCallback avatarCallback, boolean hasAvatar) {

		// Without a callback or a key nothing is downloaded, and the placeholder is returned.
		if (avatarCallback == null || contactKey == null) {
			return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
		}

		synchronized (mAvatarImageCache) {
			if (mAvatarImageCache.containsKey(contactKey.toString())) {
				return mAvatarImageCache.get(contactKey.toString());
			}
		}

		// Every uncached call submits a new task, so repeated requests before the first download
		// finishes each queue their own download.
		if (hasAvatar && !mExecutorService.isShutdown()) {
			mExecutorService.submit(new Runnable() {

				@Override
				public void run() {
					try {

						Image downloadAvatar = downloadAvatar(contactKey);

						if (downloadAvatar != null) {
							UI.asyncExec(new UI.UIRunnable() {
								@Override
								public void run() {
									avatarCallback.onAvatar(downloadAvatar);
								}
							});
						} else {
							LOGGER.warn("Failed to retrieve contact avatar for contact " + contactKey.getId());
						}
					} catch (Exception e) {
						LOGGER.warn("Error retrieving contact avatar", e);
					}
				}
			});
		}

		return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
	}

	/**
	 * Synchronized on the cache object, so downloads run one at a time even though the pool has
	 * three threads; each one blocks on the API future.
	 */
	private synchronized Image downloadAvatar(final ContactEntityKey contactKey) {

		byte[] imageData = null;
		try {

			imageData = mApiClient.execute(new ApiClient.InternalApiRunnable<ContactsResource, byte[]>() {

				@Override
				public byte[] run(ContactsResource resource) {

					return resource.getAvatarData(contactKey);
				}

				@Override
				public void onResult(byte[] result) {

				};

				public void onError(ApiClient.ApiClientException e) {

					LOGGER.warn("Failed to retrieve image", e);
				}
			}).get();

		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when fetching image data", e);
		} catch (ExecutionException e) {
			LOGGER.warn("When fetching image data", e);
		}

		final AtomicReference<Image> imageRef = new AtomicReference<>();

		// Null covers an API error or an interrupt as well as a missing response.
		if (imageData == null || imageData.length <= 0) {
			LOGGER.warn("Invalid avatar image data for contact " + contactKey.getId());
			return null;
		}

		final byte[] data = imageData;

		// The image is decoded on the UI thread while this thread waits for it.
		UI.syncExec(new UI.UIRunnable() {

			@Override
			public void run() {
				try {
					imageRef.set(Utils.createImageFromBytes(data));
				} catch (SWTException e) {
					LOGGER.warn("Failed to create image from downloaded avatar", e);
					imageRef.set(null);
				}

			}
		});

		if (imageRef.get() != null) {
			synchronized (mAvatarImageCache) {
				// An image already stored for this key is kept.
				if (!mAvatarImageCache.containsKey(contactKey.toString())) {
					mAvatarImageCache.put(contactKey.toString(), imageRef.get());
				} else {
					imageRef.get().dispose();
				}
				// Re-storing a key moves it to the front. A new key arriving when the list is full
				// evicts the element at index 9, the oldest; for example, ten keys plus a new K
				// leaves ten keys with K first.
				if (!mEvictionList.remove(contactKey.toString())) { // not in the list yet
					if (mEvictionList.size() >= MAX_CACHE_SIZE) { // evict the oldest entry to make room
						evict(mEvictionList.get(MAX_CACHE_SIZE - 1));
					}
				}

				mEvictionList.add(0, contactKey.toString());

				// Returns the cached image, which is the earlier one if the key was already
				// stored.
				return mAvatarImageCache.get(contactKey.toString());
			}
		}

		return null;
	}

	/**
	 * Eviction disposes the image, so holders of the returned Image must not use it afterwards.
	 */
	public boolean evict(ContactEntityKey contactKey) {
		return evict(contactKey.toString());
	}

	/**
	 * Returns <code>true</code> if the avatar was successfully evicted from the cache or <code>false</code> if not.
	 * @param contactKey
	 */
	private boolean evict(String contactKey) {
		synchronized (mAvatarImageCache) {
			if (mAvatarImageCache.containsKey(contactKey)) {
				// An avatar is removed only when its key is in both the map and the eviction list.
				if (mEvictionList.remove(contactKey)) {
					Image removed = mAvatarImageCache.remove(contactKey);
					if (removed != null) {
						removed.dispose();
					} else {
						LOGGER.warn("Failed to remove avatar from cache");
					}
					return true;
				} else {
					LOGGER.warn("Error evicting avatar (" + mEvictionList.size() + ", " + mAvatarImageCache.size() + ")");
				}
			} else {
				LOGGER.warn("Avatar was not found when evicting (" + mEvictionList.size() + ", " + mAvatarImageCache.size() + ")");
			}

			return false;
		}
	}

	@Override
	public void releaseApplicationResources() {
		// Stops queued and running downloads first, then empties both collections under the lock
		// and disposes the images after the lock is released.
		mExecutorService.shutdownNow();
		
		ArrayList<Image> cloned = new ArrayList<>(mAvatarImageCache.size());

		synchronized (mAvatarImageCache) {
			cloned.addAll(mAvatarImageCache.values());

			mAvatarImageCache.clear();
			mEvictionList.clear();
		}

		for (Image i : cloned) {
			if (i != null) {
				i.dispose();
			}
		}
	}

	@Override
	public boolean hasApplicationResources() {
		// Stays true until the pool's threads have terminated, which may be after
		// releaseApplicationResources returns.
		return !mExecutorService.isTerminated();
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ContactAvatarCache.class);

}
