package unnamed;

public final class ByteData implements DataSource {
    private byte[] data;

    public ByteData(byte[] data){
        // Throws NullPointerException on a null array before any copy is made.
        this(data, data.length);
    }

    /**
     * Copies specified number of bytes - from beginning of data.
     */
    private ByteData(byte[] data, int len){
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    public final byte[] getData(){
        return data;
    }
}
