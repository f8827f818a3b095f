/**
 * With a 240-pixel-wide, 320-pixel-high screen: tempoBase 59, tempoOffset 260.
 */
interface TimingConstants {

    // Values derived from the dimensions reported by GameUtils
    static final int tempoBase  = (GameUtils.getScreenWidth() >> 1) - 96 + 35;
    static final int tempoOffset = GameUtils.getScreenHeight() - 60;
}
