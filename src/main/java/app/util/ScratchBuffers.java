/*
 * Keeps one shared instance holding three StringBuilders created with zero initial capacity. Each
 * synchronized getter returns its same builder, typed as Object, on every call.
 */
package app.util;

public final class ScratchBuffers
{
    private static final ScratchBuffers INSTANCE = new ScratchBuffers();

    private final StringBuilder primaryBuffer = new StringBuilder(0);

    private final StringBuilder secondaryBuffer = new StringBuilder(0);

    private final StringBuilder tertiaryBuffer = new StringBuilder(0);

    private ScratchBuffers()
    {
    }

    public static ScratchBuffers getInstance()
    {
        return INSTANCE;
    }

    /**
     * Synchronization covers only the handoff; callers that get a builder then share it with every
     * other caller.
     */
    public synchronized Object getPrimaryBuffer()
    {
        return primaryBuffer;
    }

    public synchronized Object getSecondaryBuffer()
    {
        return secondaryBuffer;
    }

    public synchronized Object getTertiaryBuffer()
    {
        return tertiaryBuffer;
    }
}
