package cn.norlator.supervisor;

/** Lifecycle state of the native speech runtime. */
public enum NativeSpeechRuntimeState {
    STOPPED,
    STARTING,
    /**
     * The ready states show whether ASR, translation, or both are usable.
     */
    READY_ASR_ONLY,
    READY_TRANSLATION_ONLY,
    READY,
    MODEL_MISSING,
    FAILED
}
