/**
 * Pairs a byte array with its usable length and a read position starting at 0.
 */
final class DataBuffer
{
    protected int size;
    protected byte[] data;
    protected int pos;

    protected DataBuffer(byte[] data, int size)
    {
        this.data = data;
        this.size = size;
        this.pos = 0;
    }
}
