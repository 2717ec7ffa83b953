package cn.norlator.supervisor;

/** User-visible device state with its display label. */
public enum NativeSpeechDeviceState {
    /**
     * Labels are the user-visible text and are returned unchanged by label().
     */
    GPU("显卡加速"),
    CPU_FALLBACK("CPU 回退"),
    UNAVAILABLE("不可用");

    private final String label;

    NativeSpeechDeviceState(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
