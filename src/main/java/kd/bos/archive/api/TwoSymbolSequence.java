/*
 * Maps numbers to base-36 codes over 0-9a-z and back: toString(long) offsets by 370 so that 0
 * yields aa, skips ai, am and pk, and rejects results past zz; toLong reads a code through the
 * values lookup table; next adds one without offset, skip or bound.
 */
package kd.bos.archive.api;

/**
 * 2位任意组合字符序列 如：aa ab ac zx zy zz 【0-9亦可】
 */
public class TwoSymbolSequence {

  // 有效字符
  private static final char chars[] = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
  // 字符序列的基
  private static final int radix = chars.length;
  // 字符到数值的映射表，下标为字符
  private static final int values[] = new int[chars[radix - 1] + 1];

  static {
    // -1无效字符
    for (int i = 0; i < chars[radix - 1]; i++) {
      values[i] = -1;
    }

    int seq = 0;
    for (char chr : chars) {
      values[chr] = seq++;
    }
  }

  /**
   * 转为字符序列
   *
   * @param num 长整型数值
   * @return 字符序列
   */
  public static String toString(long num) {
    // 验证合法性
    return toString(num, true);
  }

  // 校验后首字母不可能为数字
  private static String toString(long num, boolean validating) {

    if (validating) {
      // Example: 0 becomes 370, which is aa; 8 becomes 378, which is ai, and moves on to aj. The
      // largest accepted input is 922, giving zz.
      num = getValidatedLong(num);
    }

    StringBuilder sb = new StringBuilder(2);
    do {
      sb.append(chars[(int) (num % radix)]);
      num /= radix;
    } while (num != 0);
    return sb.reverse().toString();
  }

  public static String next(String curSeq) {
    // Unvalidated, so next("ah") returns ai and next("zz") returns 100.
    return toString(toLong(curSeq) + 1, false);
  }

  /**
   * 过滤不合法的序列
   *
   * @param num 序列的长整型数值
   * @return 合法的序列对应的长整型数值
   */
  private static long getValidatedLong(long num) {

    // 从 "aa" 开始编号
    num += 370L;

    // 跳过 ai、am、pk 三个序列
    if (toLong("ai") <= num) {
      num += 1;
    }
    if (toLong("am") <= num) {
      num += 1;
    }
    if (toLong("pk") <= num) {
      num += 1;
    }

    // 边界判断
    if (0L <= num && num < 370L || num > 1295L) {
      throw new UnsupportedOperationException("Over head zz symbol sequence.");
    }

    return num;
  }

  // 字符序列转为长整型数值
  private static long toLong(String seq) {

    try {
      long value = 0;
      for (char chr : seq.toCharArray()) {
        int one = values[chr];
        if (one == -1) {
          throw new IllegalArgumentException("Sequence " + seq + " has unrecognized character: " + chr);
        }
        value = value * radix + one;
      }
      return value;
    } catch (IndexOutOfBoundsException e) {
      // Characters above z fall outside the values table and end here; upper-case letters map to
      // -1 and fail above.
      throw new IllegalArgumentException("Sequence " + seq + " has unrecognized character", e);
    }
  }
}
