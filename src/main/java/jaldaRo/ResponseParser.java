package jaldaRo;

/**
 * Reads the portal's XML answer: each lookup gives the text between the first <name> and its
 * </name>. A null answer (the request failed) has no nodes.
 */
public class ResponseParser
{
   private final String text;

   public ResponseParser(byte[] response)
   {
      text = (response == null) ? "" : new String(response);
   }

   public String getString(String name) throws NodeNotFoundException
   {
      String open = "<" + name + ">";
      int start = text.indexOf(open);
      if (start < 0)
      {
         throw new NodeNotFoundException();
      }
      start += open.length();
      int end = text.indexOf("</" + name + ">", start);
      if (end < 0)
      {
         throw new NodeNotFoundException();
      }
      return text.substring(start, end);
   }

   public byte[] getBytes(String name) throws NodeNotFoundException
   {
      return getString(name).getBytes();
   }

   public int getInt(String name) throws NodeNotFoundException
   {
      return Integer.parseInt(getString(name));
   }

   /**
    * Decodes base64 from src into dst; '=' ends the data.
    */
   public static void decodeBase64(byte[] src, byte[] dst)
   {
      int bits = 0;
      int count = 0;
      int out = 0;
      for (int i = 0; i < src.length && src[i] != '='; i++)
      {
         int c = src[i];
         int v;
         if (c >= 'A' && c <= 'Z') v = c - 'A';
         else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
         else if (c >= '0' && c <= '9') v = c - '0' + 52;
         else if (c == '+') v = 62;
         else v = 63;
         bits = (bits << 6) | v;
         count += 6;
         if (count >= 8)
         {
            count -= 8;
            dst[out++] = (byte) (bits >> count);
         }
      }
   }
}
