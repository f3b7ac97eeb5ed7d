/*
 * Creates and deletes server-side presence notifications between the logged-in extension and
 * target extensions, and tracks which targets have one in a static list of key strings. Creation
 * records the key in the result callback, not before the call. Deletion removes the key first and
 * puts it back if the server call fails. Because the list is static, all instances share it, and
 * hasNotification reads it without an instance.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ExtensionsResource;

public class PresenceNotificationHandler implements Application.ApplicationComponent {

  private ApiClient mApiClient;
  private Application mApplication;
  
  public PresenceNotificationHandler(Application application, ApiClient apiClient) {
    mApiClient = apiClient;
    mApplication = application;
  }
  
  private static List<String> reachablePushListeners = new ArrayList<String>();

  private static final Logger LOG = LoggerFactory.getLogger(PresenceNotificationHandler.class);

  /**
   * onError is run without a null check, so callers must pass one. The logged-in extension is
   * looked up inside run, at the time the call executes.
   */
  public void createPresenceNotification(final ExtensionEntityKey targetExtensionKey, final Runnable onError) {

    mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, Void>() {
      @Override
      public Void run(ExtensionsResource resource) {
        final ExtensionDTO ownExtension = mApplication
            .getComponent(ContactDirectory2.class).getLoggedInExtension();
        resource.createPresenceNotification(ownExtension.getKey(), targetExtensionKey);
        return null;
      }

      @Override
      public void onResult(Void result) {
        // Creating twice for one target adds its key twice. A single delete then removes only one
        // copy, so hasNotification stays true.
        reachablePushListeners.add(targetExtensionKey.toString());

      }

      public void onError(ApiClient.ApiClientException e) {
        LOG.warn("Failed to create presence notification", e);

        onError.run();
      }
    });
  }

  public void deletePresenceNotification(final ExtensionEntityKey targetExtensionKey, boolean onlyLocally, final Runnable onError) {
    // The local entry is removed first, even when onlyLocally is false. The server delete is sent
    // only if the key was in the list, so an untracked target sends nothing.
    boolean removed = reachablePushListeners.remove(targetExtensionKey.toString());
    if (!onlyLocally) {

      final ExtensionDTO ownExtension = mApplication.getComponent(ContactDirectory2.class).getLoggedInExtension();

      if (removed) {
        mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, Void>() {
          @Override
          public Void run(ExtensionsResource resource) {
            resource.deletePresenceNotification(ownExtension.getKey(), targetExtensionKey);
            return null;
          }

          public void onError(ApiClient.ApiClientException e) {
            // Puts the entry back so the list again reflects the notification that still exists
            // after a failed delete.
            reachablePushListeners.add(targetExtensionKey.toString());
            LOG.warn("Failed to delete presence notification", e);
            if (onError != null) {
              onError.run();
            }
          }
        });
      }
    }
  }

  public static boolean hasNotification(ExtensionDTO extension) {
    return reachablePushListeners.contains(extension.getKey().toString());
  }

  @Override
  public void releaseApplicationResources() {
      // Empties the shared list for every instance, not just this one.
      reachablePushListeners.clear();
  }

  @Override
  public boolean hasApplicationResources() {
      return !reachablePushListeners.isEmpty();
  }
}
