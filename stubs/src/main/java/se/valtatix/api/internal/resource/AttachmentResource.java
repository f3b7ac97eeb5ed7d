/*
 * Stand-in for the maker's API library (not the maker's code): the chat attachments resource.
 */
package se.valtatix.api.internal.resource;

import java.io.InputStream;

import se.valtatix.api.internal.dto.AttachmentDTO;

public interface AttachmentResource {

    /** The attachment's content. */
    InputStream fetchAttachment(String uuid);

    /** Stores a file to be attached to a chat message; returns it with its uuid. */
    AttachmentDTO uploadAttachment(String fileName, InputStream data);
}
