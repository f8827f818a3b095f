/**
 * Constant fields are computed once, from Screen's width and height, when the interface
 * initializes.
 */
interface LayoutConstants {
  int primaryOffset = Screen.getWidth() - 20;
  int[] separatorCodes = { 46, 43, 32 };
  int halfPrimary = Screen.getWidth() >> 1;
  int halfPrimaryPadded = (Screen.getWidth() >> 1) - 16;
  /**
   * Works out to half the width plus 32, since 16 is already subtracted.
   */
  int paddedOffset = LayoutConstants.halfPrimaryPadded + 48;
  int halfSecondary = Screen.getHeight() >> 1;
  int halfSecondaryAlt = Screen.getHeight() >> 1;
}
