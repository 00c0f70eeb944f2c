package app.data;

import util.Preconditions;

import engine.Resource;

public class ByteArrayResource implements Resource {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        // A null array is rejected here, so get and getSize never see null.
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public void cleanup() {
        // Nothing to clean up
    }

    @Override
    public Class getDataClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        // This returns the same array instance that was stored, not a copy.
        return data;
    }

    @Override
    public int getSize() {
        // The size is the array length in bytes.
        return data.length;
    }
}
