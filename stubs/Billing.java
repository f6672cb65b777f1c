/**
 * Stand-in for the operator's SMS billing SDK, which can't be had here. It sends nothing and
 * answers unpaid. Only the tests set paid.
 */
public final class Billing {
  static boolean paid;

  /**
   * Requests one payment for the service code and number. Returns true when it went through.
   */
  public static boolean pay(String serviceCode, String serviceNumber) {
    return paid;
  }
}
