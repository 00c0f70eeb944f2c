package app.data;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements DataRewinder {
    private final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
        // Nothing to clean up
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public static class Factory implements DataRewinder.Factory {
        @Override
        public DataRewinder build(Object model) {
            // This throws ClassCastException for a model that is not a ByteBuffer.
            return createFetcher((ByteBuffer) model);
        }

        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        public DataRewinder createFetcher(ByteBuffer buffer) {
            return new ByteBufferFetcher(buffer);
        }
    }
}
