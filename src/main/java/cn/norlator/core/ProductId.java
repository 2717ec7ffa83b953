package cn.norlator.core;

/** The two desktop products; the names travel to the worker and back in its handshake. */
public enum ProductId {
    /**
     * These names must match product= in the worker's ready line exactly; any other value is
     * refused.
     */
    STUDENT,
    CAPTION
}
