/*
 * Applies a named encoding or digest to a string. encode finds a Scheme by case-insensitive label
 * and dispatches to a private helper, and an unknown label is logged and the input returned
 * unchanged. Each digest helper hashes the bytes of the platform default charset and returns
 * lowercase hex, zero-padded to the digest's length. If the algorithm is missing, the helper logs
 * it and returns the input unchanged.
 */
package com.obsavio.android.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class EncodeUtil
{
   enum Scheme
   {
      BASE64("base64"),
      HTML("html"),
      MD5("md5"),
      ROT13("rot13"),
      SHA1("sha1"),
      SHA256("sha256"),
      URL("url");

      private final String label;

      Scheme(String aLabel)
      {
         label = aLabel;
      }

      /**
       * This is a linear search over the constants; equalsIgnoreCase is false for null, so a null
       * label also gives null.
       */
      static Scheme fromLabel(String label)
      {
         for (Scheme s : Scheme.values())
         {
            if (s.label.equalsIgnoreCase(label))
               return s;
         }

         return null;
      }

      @Override
      public String toString()
      {
         // Returning the label makes the warning in encode list the accepted names, such as
         // [base64, html, md5, ...].
         return label;
      }
   }

   public static String encode(String scheme, String value)
   {
      String encodedValue = null;

      Scheme schemeEnum = Scheme.fromLabel(scheme);

      if (schemeEnum == null)
      {
         Logger2.warn("EncodeUtil", "Invalid encode scheme %s...  must be one of: %s", scheme, Arrays.toString(Scheme.values()));
         // An unknown scheme acts as a no-op instead of failing, so callers get the input back.
         return value;
      }
      switch (schemeEnum)
      {
         case BASE64:
            encodedValue = encodeBase64(value);
            break;
         case HTML:
            encodedValue = encodeHtml(value);
            break;
         case MD5:
            encodedValue = encodeMd5(value);
            break;
         case ROT13:
            encodedValue = encodeRot13(value);
            break;
         case SHA1:
            encodedValue = encodeSha1(value);
            break;
         case SHA256:
            encodedValue = encodeSha256(value);
            break;
         case URL:
            encodedValue = encodeUrl(value);
            break;
         // Reached only if a constant is added to Scheme without a matching case.
         default:
            Logger2.warn("EncodeUtil", "No handler written for scheme %s.", scheme);
            encodedValue = value;
            break;
      }

      return encodedValue;
   }

   private static String encodeHtml(String value)
   {
      return TextUtils.htmlEncode(value);
   }

   private static String encodeMd5(String value)
   {
      MessageDigest digester;

      try
      {
         digester = MessageDigest.getInstance("MD5");
         // getBytes uses the default charset, so the digest of non-ASCII text depends on the
         // platform.
         byte[] bytes = value.getBytes();
         digester.update(bytes, 0, bytes.length);
      }
      catch (NoSuchAlgorithmException e)
      {
         Logger2.warn("EncodeUtil", "MD5 isn't supported by the MessageDigest.");
         return value;
      }

      // BigInteger's hex form drops leading zeros, so it is padded back to MD5's full 32 hex
      // digits.
      return String.format("%032x", new BigInteger(1, digester.digest()));
   }

   private static String encodeRot13(String value)
   {
      int i;
      String s = "";
      int len = value.length();

      for (i = 0; i < len; i++)
      {
         int c = value.charAt(i);
         // ASCII letters A–M and a–m move forward 13 and N–Z and n–z move back 13, so 'a' becomes
         // 'n' and 'z' becomes 'm'. All other characters pass through, and applying the method
         // twice gives back the input.
         if (((c >= 'A') && (c <= 'M')) || ((c >= 'a') && (c <= 'm')))
            s += (char) (c += 13);
         else if (((c > 'M') && (c <= 'Z')) || ((c > 'm') && (c <= 'z')))
            s += (char) (c -= 13);
         else
            s += (char) c;
      }
      return s;
   }

   private static String encodeSha1(String value)
   {
      MessageDigest digester;

      try
      {
         digester = MessageDigest.getInstance("SHA-1");
         byte[] bytes = value.getBytes();
         digester.update(bytes, 0, bytes.length);
      }
      catch (NoSuchAlgorithmException e)
      {
         Logger2.warn("EncodeUtil", "SHA-1 isn't supported by the MessageDigest.");
         return value;
      }

      // SHA-1 gives 160 bits, which is 40 hex digits once leading zeros are restored.
      return String.format("%040x", new BigInteger(1, digester.digest()));
   }


   private static String encodeSha256(String value)
   {
      MessageDigest digester;

      try
      {
         digester = MessageDigest.getInstance("SHA-256");
         byte[] bytes = value.getBytes();
         digester.update(bytes, 0, bytes.length);
      }
      catch (NoSuchAlgorithmException e)
      {
         Logger2.warn("EncodeUtil", "SHA-256 isn't supported by the MessageDigest.");
         return value;
      }

      // SHA-256 gives 256 bits, which is 64 hex digits.
      return String.format("%064x", new BigInteger(1, digester.digest()));
   }

   private static String encodeUrl(String value)
   {
      try
      {
         value = URLEncoder.encode(value, "UTF-8");
         // URLEncoder writes spaces as '+', and those are turned into %20 here. A literal '+' is
         // already %2B, so it is untouched: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
         value = value.replaceAll("\\+", "%20");
      }
      catch (UnsupportedEncodingException e)
      {
         // On failure, the value as it stood is returned.
         Logger2.warn("EncodeUtil", e, "Unsupported encoding: %s.", "UTF-8");
      }

      return value;
   }

   private static String encodeBase64(String value)
   {
      // NO_WRAP leaves out line breaks, so the result is one unbroken line.
      byte[] b64Bytes = Base64.encode(value.getBytes(), Base64.NO_WRAP);
      return new String(b64Bytes);
   }
}
