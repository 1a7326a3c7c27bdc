/*
 * Static helpers shared by the UI. The global world, save store, alert handler and prompt dialog
 * must be assigned by other code before the dialog, prompt or sound methods run. The class
 * validates user names and passwords, and converts text between Java strings and a zero-terminated
 * byte form: bytes 0–127 are single characters, and a set high bit starts a two-byte code. A
 * string cache is parsed from stringTable on the first getTableString call and supplies labels
 * such as a player's rank. Smaller helpers hash and compare byte strings, format hex, read the
 * MIDlet version and decode little-endian UTF-16.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;
import room.PlayerRecord;

public class AppUtil {

  /**
   * Supplies the display used by playAlertSound and PromptDialog, so it must be set before either
   * runs.
   */
  public static GLWorld world = null;

  public static SaveStore gameState = null;

  public static MessageScreens alertHandler;

  public static PromptDialog promptDialog;

  public static boolean ready = false;

  private AppUtil() {
  }

  /**
   * Comma-separated entry list parsed by initStringTable; while it is null, getTableString returns
   * null and nothing is parsed.
   */
  public static byte[] stringTable = null;
  /**
   * Filled once by initStringTable; tableMax records how many of its 256 slots hold entries.
   */
  public static String[] stringCache = null;
  private static int tableMax = 0;

  public static void playAlertSound() {
    if (SaveStore.soundEnabled) {
      AlertType.INFO.playSound(world.display);
    }
  }

  public static boolean matchesHash(byte[] pw) {
    // Zero means the two byte strings matched up to a terminator, as decided by compareStrings.
    return 0 == AppUtil.compareStrings(AppUtil.gameState.getUserNameData(), pw);
  }

  public static Integer hashString(byte[] pwd) {
    int i, size, sum = 0;

    // Requires a zero byte inside the array; size ends as the count of bytes before it.
    for (size = 0; pwd[size++] != 0; )
      ;
    if (--size == 0) return new Integer(0);

    for (i = 0; i < size; i++) {
      // Polynomial hash over signed bytes with int wraparound: {'a','b',0} gives 97*31 + 98 =
      // 3105.
      sum += (pwd[i]) * power(31, size - 1 - i);
    }
    return new Integer(sum);
  }

  // return a^b
  public static int power(int a, int b) {
    // Checked before the exponent, so a zero base gives 0 even for exponent 0.
    if (a == 0) return 0;
    if (b == 0) return 1;
    int i, temp = 1;
    for (i = 0; i < b; i++) {
      temp *= a;
    }
    return temp;
  }

  public static int compareStrings(byte[] a1, byte[] a2) {
    int i = 0;
    try {
      // Stops at a1's terminator or the first differing byte, so the result is negative, zero or
      // positive by that byte's difference.
      while (a1[i] != 0 && a1[i] == a2[i]) {
        i++;
      }
      return a1[i] - a2[i];
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      System.out.println("!Exception cmpStr out array bound i=" + i);
      // If either array ends before a terminator or mismatch, the bytes just before that index are
      // compared instead.
      return a1[i - 1] - a2[i - 1];
    }
  }

  public static boolean bytesEqual(byte a1[], byte a2[]) {
    if (a1.length != a2.length) return false;
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] != a2[i]) return false;
    }
    return true;
  }

  public static void showAlert(String txt, String title, int type, Displayable next) {
    alertHandler.showWait(txt, title, type, next);
  }

  public static void showAlert(String txt, String title, int type) {
    alertHandler.showWait(txt, title, type, null);
  }

  public static void showInfo(String txt, String title) {
    alertHandler.showWait(txt, title, 1, null);
  }

  public static void showMessage(String msg) {
    alertHandler.showWait(null, msg, 1, null);
  }

  public static void showPrompt(String msg, PairListener resultListener, int id, int option) {
    promptDialog.configure(msg, resultListener, id, option, null, null);
  }

  public static void showDialog(String title, String txt) {
    alertHandler.showInfo(title, txt);
  }

  public static void showNotice(String txt, String title) {
    // A null title falls back to a fixed help title; with a real title but null text nothing is
    // shown.
    if (title == null)
      AppUtil.showDialog("帮助", txt);
    else {
      if (txt != null) AppUtil.showDialog(title, txt);
    }
  }

  public static void showUserInfo(PlayerRecord u, boolean self, String prefix) {
    if (null == u) return;
    // The prefix text is appended after the description, not placed before it.
    if (prefix != null)
      showUserMessage(describeUser(u, self) + prefix);
    else
      showUserInfoOnly(u, self);
  }

  public static void showUserInfoOnly(PlayerRecord u, boolean self) {
    if (null == u) return;
    showUserMessage(describeUser(u, self));
  }

  public static void showUserMessage(String info) {
    showDialog("用户信息", info);
  }

  public static String describeUser(PlayerRecord u, boolean self) {
    String infoStr = self ? "自己:" : "用户:";
    // kind 11 gets the first label and every other value the second.
    infoStr += (u.getUserName()) + "\n昵称:" + (u.nickName) + "\n类型:" + (u.clientType == 11 ? "手机用户" : "PC机用户");
    String rank = getTableString(u.levelIndex);
    if (rank != null)
      infoStr += "\n级别:" + (rank);
    // Integer division: rating 1234 shows as 12%.
    return infoStr + "\n积分:" + (u.score) + "\n局数:" + (u.totalGames()) + "\n胜率:" + (u.winRate()) + "%" + "\n断线:" + (u.rating
        / 100) + "%\n";
  }

  /**
   * 检查用户名的合法性，长度不超过19，只能由ASCII字符组成；严格模式下只能由小写英文字母、数字、或下划线组成
   */
  public static String checkUserName(String userN, boolean isStrict) {
    int un, i;
    char c;
    boolean right = true;

    if ((un = userN.length()) == 0) {
      return "用户名必须填写";
    }
    // Accepts 1–19 characters. Every character must be ASCII; strict mode narrows this to
    // lowercase letters, digits and '_'. Returns null when valid, or an error message otherwise.
    if (un <= 15 + 4) {//用户名长度可超过15字符
      for (i = 0; i < un; i++) {
        c = userN.charAt(i);
        if (c > '\u007f') {
          right = false;
          break;
        }
        if (isStrict && ((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z'))
            && c != '_')
        {
          right = false;
          break;
        }
      }
      if (right) {
        return null;
      }
    }
    return "用户名只能由英文字母、数字、或下划线组成，长度不能超过19个字符。";
  }

  /**
   * 检查密码是否合法。检查项目：长度不能超过15个字符，不能为空，不能有中文或控制字符，严格模式下不能有特殊字符（' ;）
   */
  public static String checkPassword(String pName, boolean isStrict) {
    int pn, i;
    char c;
    boolean right = true;

    if ((pn = pName.length()) == 0) {
      return "密码必须填写";
    }
    // Length must be 3–15, or 5–15 in strict mode; characters must lie in 32–127, and strict mode
    // also rejects ' and ;. Null means valid.
    if ((!isStrict || (pn >= 5 && pn <= 15)) && (pn >= 3 && pn <= 15)) {
      for (i = 0; i < pn; i++) {
        c = pName.charAt(i);
        if ((c > '\u007f') || (c < 32)) {
          right = false;
          break;
        }
        if (isStrict && (c == '\'' || c == ';'))//考虑密码更严格的校验
        {
          right = false;
          break;
        }
      }
      if (right) {
        return null;
      }
    }

    if (isStrict)
      return "密码的长度必须在5-15之间，密码中不能有中文或下面两个字符\' ;";
    else
      return "密码的长度必须在3-15之间，密码中不能有中文或下面两个字符\' ;";
  }

  /**
   * length of the text once encoded;
   *
   * @param text the String to measure
   * @return characters above U+007F count as 2 byte units, all others as 1
   */
  public static int encodedLength(String text) {
    int textLen = text.length();
    if (textLen == 0) return textLen;
    int len = 0, i;
    for (i = 0; i < textLen; i++) {
      // Matches encodeString's layout, so encodedLength + 1 is exactly the buffer size it needs.
      len += (text.charAt(i) > 127) ? 2 : 1;
    }
    return len;
  }

  /**
   * 计算编码后的String的字符数，字节的高端位为1是双字节字符。将输入当做已编码格式，计算其中的字符个数，遇到0结束。
   *
   * @param ddata
   * @param pos
   * @return the number of characters from pos; bytes with the high bit set start a 2 byte character, others take 1
   * byte
   */
  public static int countEncodedChars(byte[] ddata, int pos) {
    int cc = 0;
    for (; pos < ddata.length && ddata[pos] != 0; cc++) {
      // A two-byte character advances pos by 2 but counts once; scanning stops at a zero byte or
      // the array end.
      if ((ddata[pos] & 0x80) == 0x80) pos += 2;// 双字节编码的字符
      else
        pos++;// 其它的字符一个字节编码
    }
    return cc;
  }

  public static synchronized byte[] newZeroBytes(int newLen) {
    byte[] p = new byte[newLen];
    for (int i = 0; i < newLen; i++)
      p[i] = 0;
    return p;
  }

  public static String toHex8(int v) {
    char[] buf = new char[8];
    int i;
    for (i = 0; i < 8; i++) {
      // Takes nibbles from most to least significant, so 255 becomes "000000FF".
      buf[i] = (char) ((v >> ((8 - 1 - i) * 4)) & 0xf);
      if (buf[i] < 10)
        buf[i] += '0';
      else
        buf[i] += 'A' - 10;
    }
    return new String(buf);

  }

  public static synchronized String getTableString(int itemId) {
    if (null == stringTable) {
      return null;
    }
    if (null == stringCache) {
      initStringTable();
    }
    // Ids past the last entry are clamped: with 10 entries, id 15 returns entry 9.
    if (itemId >= tableMax) {
      itemId = tableMax - 1;
    }
    return stringCache[itemId];
  }

  public static void initStringTable() {
    if (stringCache != null) return;
    int i, j = 0;
    int cnt = 0;
    stringCache = new String[256];
    byte[] onestring = new byte[32];
    int p = 0;
    // Entries are separated by ',' and the list ends at a zero byte; cnt counts entries as they
    // are produced.
    while (stringTable[p] != 0 && p < stringTable.length) {
      if ('[' == stringTable[p]) {
        // range entry: first and last number in brackets, then a template
        p++;
        i = p;
        while (stringTable[p] >= '0' && stringTable[p] <= '9') {
          p++;
        } // first number of the range
        int fisrt = Integer.parseInt(new String(stringTable, i, p - i));
        // Skips the single separator byte between the two numbers.
        p++;
        i = p;
        while (stringTable[p] != ']') {
          p++;
        } // last number of the range
        int last = Integer.parseInt(new String(stringTable, i, p - i));
        p++;// skip ]
        i = p;// get template string
        while (stringTable[p] != 0 && stringTable[p] != ',') {
          p++;
        }
        // The range runs in either direction, inclusive: "[3-1]Lv%d" yields "Lv3", "Lv2", "Lv1".
        int step = (last > fisrt) ? 1 : -1;
        int ticket = fisrt;
        while (true) {
          stringCache[cnt++] = expandTemplate(stringTable, i, p - i, ticket);
          if (ticket == last) break;
          ticket += step;
        }
        if (',' == stringTable[p]) p++;
        continue;
      }
      j = 0; // chars count;
      while ((stringTable[p] != 0) && (stringTable[p] != ',') && p < stringTable.length) {
        // Plain entries are copied into a 32-byte buffer and zero-terminated before decoding.
        onestring[j++] = stringTable[p++];
      } // get String;
      onestring[j] = 0;
      if (',' == stringTable[p]) {
        p++;
      }
      stringCache[cnt] = decodeString(onestring);
      cnt++;
    }
    tableMax = cnt;
  }

  private static String expandTemplate(final byte[] sourceStr, int offset, int count, int sub) {
    String resultStr = null;
    String sumStr = null;
    String subStr;
    byte[] data = new byte[0x100];
    int p = offset, p2 = 0;
    while ((p < sourceStr.length) && (p < offset + count) && (sourceStr[p] != '%')) {
      data[p2++] = sourceStr[p++];
    } // get String;
    // Without a '%' in the range, the raw bytes are returned as a String without two-byte
    // decoding.
    if (p >= sourceStr.length || p >= offset + count) return new String(sourceStr, offset, count);
    data[p2] = 0;
    sumStr = AppUtil.decodeString(data);
    // Skips the '%' and the byte after it; the range number is placed between the decoded prefix
    // and suffix.
    p += 2;// skip %d
    p2 = 0;
    while ((p < sourceStr.length) && (p < offset + count)) {
      data[p2++] = sourceStr[p++];
    } // get String;
    data[p2] = 0;
    subStr = AppUtil.decodeString(data);
    resultStr = sumStr + sub + subStr;
    return resultStr;
  }

  public static String decodeString(byte[] endata) {
    return decodeStringAt(endata, 0);
  }

  public static String decodeStringAt(byte[] endata, int start) {
    // Returns null when start is past the end; otherwise the array is sized by countEncodedChars
    // so each decoded character fills one slot.
    if (start >= endata.length) return null;
    int cnt = countEncodedChars(endata, start);
    char[] ret = new char[cnt];
    for (int i = start, j = 0; i < endata.length && endata[i] != 0; i++, j++) {
      if ((endata[i] & 0x80) == 0x80) {
        // The high byte and low byte form a 16-bit code, which decodeChar maps back to a
        // character.
        ret[j] = (char) ((((char) endata[i] & 255) << 8));
        i++;
        ret[j] |= ((char) endata[i] & 255);
        ret[j] = AppUtil.decodeChar(ret[j]);
      } else
        ret[j] = (char) (endata[i]);
    }
    return new String(ret);
  }

  // encode to the zero-terminated two-byte form read by decodeString
  public static byte[] encodeString(String text) {
    int sz = encodedLength(text) + 1;
    byte[] endata = new byte[sz];

    char code;
    char c;
    int d = 0;
    int j = 0;
    int len = text.length();

    for (int i = 0; i < len; i++) {
      c = text.charAt(i);
      if (c > 127) {
        // Each non-ASCII character becomes two bytes, high byte first, and j then moves past both.
        code = encodeChar(c);
        d = ((code >> 8) & 0xff);
        endata[j++] = (byte) d;
        d = (code & 0xff);
        endata[j] = (byte) d;
      } else {
        code = c;
        d = (code & 0xff);// one byte character U+0000-U+007f;
        endata[j] = (byte) d;
      }
      j++;
    }
    endata[j] = 0;
    return endata;
  }

  // 按区段偏移把16位Unicode字符映射为双字节编码
  private static char encodeChar(char ch) {
    if (ch <= 127) return ch;
    char c = 0;
    ch &= 0xffff;
    // Each range is shifted by a fixed offset into a code with its high bit set: 0x4e00 + 0x4040
    // gives 0x8e40, the start of decodeChar's matching range.
    if (ch >= 0x00a0 && ch <= 0x045f) {
      c = (char) (ch + 0x7f70);
    } else if (ch >= 0x2010 && ch <= 0x23ff) {
      c = (char) (ch + 0x63c0);
    } else if (ch >= 0x2460 && ch <= 0x26ff) {
      c = (char) (ch + 0x6360);
    } else if (ch >= 0x3000 && ch <= 0x33df) {
      c = (char) (ch + 0x5a60);
    } else if (ch >= 0x4e00 && ch <= 0x9faf) {
      c = (char) (ch + 0x4040);
    } else if (ch >= 0xe000 && ch <= 0xe8ff) {
      c = ch;
    } else if (ch >= 0xf8f0 && ch <= 0xfaff) {
      c = (char) (ch - 0x0fe0);
    } else if (ch >= 0xfe30 && ch <= 0xffff) {
      c = (char) (ch - 0x1300);
    } else {
      return '\u8901';
    }
    return c;
  }

  private static char decodeChar(char code) {// reverse of encodeChar
    if (code <= 255) return code;
    char c = 0;
    code &= 0xffff;
    if (code >= 0x8010 && code <= 0x83cf) {
      c = (char) (code - 0x7f70);
    } else if (code >= 0x83d0 && code <= 0x87bf) {
      c = (char) (code - 0x63c0);
    } else if (code >= 0x87c0 && code <= 0x8a5f) {
      c = (char) (code - 0x6360);
    } else if (code >= 0x8a60 && code <= 0x8e3f) {
      c = (char) (code - 0x5a60);
    } else if (code >= 0x8e40 && code <= 0xdfef) {
      c = (char) (code - 0x4040);
    } else if (code >= 0xe000 && code <= 0xe8ff) {
      c = code;
    } else if (code >= 0xe910 && code <= 0xeb1f) {
      c = (char) (code + 0x0fe0);
    } else if (code >= 0xeb30 && code <= 0xecff) {
      c = (char) (code + 0x1300);
    } else
      return '\u25A1';
    return c;
  }

  public static int getVersionCode(final MIDlet m) {
    int res;
    String vStr1 = m.getAppProperty("MIDlet-Version");// "1.2.4"
    if (null == vStr1) return 0;
    int j = '.', ph, len = vStr1.length() - 1;

    res = 0;
    do {
      ph = vStr1.lastIndexOf(j, len);
      // Parses components from right to left, shifting earlier ones down: "1.2.4" ends as
      // 0x01020400, with the major number in the top byte.
      res = (res >> 8) | (0xff000000 & ((Integer.parseInt(vStr1.substring(ph + 1, len + 1))) << 24));
      len = ph - 1;
    } while (len >= 0 && ph != -1);
    return res;
  }

  /**
   * decodes little-endian UTF-16 text, stopping at a zero character
   *
   * @param txtU
   * @param pd
   * @param count in Bytes
   */
  public static String decodeUnicode(final byte[] txtU, int pd, int count) {
    char[] chs = new char[count / 2];
    int p = 0, n = 0;
    final int pEnd = pd + count;
    for (; pd < pEnd && pd < txtU.length; pd += 2) {
      // A zero pair ends the text early; each pair is low byte first, so 0x41,0x00 gives 'A'.
      if (0 == txtU[pd] && 0 == txtU[pd + 1]) break;
      p = (txtU[pd + 1] << 8) & 0xff00;
      p |= (txtU[pd]) & 0xff;
      chs[n++] = (char) p;
    }
    return new String(chs, 0, n);
  }
}
