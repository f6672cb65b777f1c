/**
 * Fixed game data: font sheet names, glyph sets, the name alphabet, the rows of the pause-menu
 * labels in the word images, and the numbers of each level's fight.
 */
public final class LevelData {
  // Base name of the bitmap font sheets. "L", "XL", "1" and "L1" name its other cuts.
  public static final String[] fontImageNames = {"font"};
  // Characters of the bitmap font, in cell order, per glyph set.
  public static final String[] glyphChars = {"abcdefghijklmnopqrstuvwxyz0123456789"};
  public static final String[] nameAlphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
      "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
  // Row in word44 / word411 of each pause-menu label: resume, help, settings, quit level.
  public static final int[] wordRows = {9, 4, 3, 7};
  // BattleScene, by level id: the opponent's health (hits to win; each of the three bouts of level 13).
  public static final int[] battleHealth = {9, 8, 9, 8, 7, 6, 9, 7, 8, 6, 9, 7, 6, 6};
  // BattleScene, by level id: frames the opponent winds up an attack before it strikes.
  public static final int[] battleWindup = {13, 15, 12, 13, 16, 18, 11, 17, 14, 20, 12, 15, 19, 14};
  // BattleScene, by level id: points for a hit (a block earns half); sized to that level's top five.
  public static final int[] battlePoints = {85, 94, 114, 53, 54, 116, 63, 15, 9, 119, 530, 63, 21, 16};
  // BattleScene, by level id: side of the opponent's attacks, bit n (mod 8) for attack n, 1 high, 0 low.
  public static final int[] battlePatterns = {178, 105, 212, 45, 154, 89, 228, 54, 165, 77, 114, 156, 75, 169};
  // BattleScene, by level id: backdrop colour; the ground is drawn at half its brightness.
  public static final int[] battleColors = {8890568, 13152392, 10272928, 11575496, 13672576, 8960216, 11057296,
      13146264, 10004664, 9221340, 14205056, 9486520, 12105912, 12611664};
}
