/*
 * IOException that records the step that failed, the tree URI's authority and the requested intent
 * flags, and keeps the original failure as both its cause and its message.
 */
package app.update;

import java.io.IOException;

public final class FolderAccessException extends IOException {
    public final String operation;
    public final String authority;
    public final int flags;

    public FolderAccessException(String operation, String authority, int requestedFlags, Exception cause) {
        super(cause.getMessage(), cause);
        this.operation = operation;
        this.authority = authority;
        this.flags = requestedFlags;
    }
}
