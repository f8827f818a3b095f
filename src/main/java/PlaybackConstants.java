interface PlaybackConstants {

    // Two values offset from TimingConstants.tempoBase
    static final int offsetA = TimingConstants.tempoBase + 96 - 76 - 8;
    /**
     * With tempoBase 59, offsetA is 71 (base plus 12) and offsetB 233 (base plus 174).
     */
    static final int offsetB = TimingConstants.tempoBase + 96 + 78;
}
