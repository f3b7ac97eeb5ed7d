/*
 * Stand-in for the maker's API library (not the maker's code): the chat attachments resource.
 */
package se.valtatix.api.internal.resource;

import java.io.InputStream;

public interface AttachmentResource {

    /** The attachment's content. */
    InputStream fetchAttachment(String uuid);
}
