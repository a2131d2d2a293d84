/**
 * Small integer helpers.
 */
final class MathUtil
{
    /**
     * Returns 1 for positive, -1 for negative and 0 for zero.
     */
    static final int sign(int value)
    {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }
}
