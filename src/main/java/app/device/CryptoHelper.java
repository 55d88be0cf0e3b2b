/*
 * Provides password-based AES decryption and encryption for streams, files and strings, RSA
 * decryption of header lines with a signature check, and a CRC32-based integrity check. Each AES
 * routine builds both the key and the IV from the MD5 digest of the password bytes, so one
 * password always gives the same 128-bit key and IV. Header text goes from splitAndVerify through
 * splitLines into decryptAndVerifyLines. That method RSA-decrypts every line but the last with the
 * embedded private key and passes the plaintext and the last line to verifySignature.
 * verifyIntegrity reads a hash from the first line and compares it with computeChecksum run over
 * the other lines through LineInputStream.
 */
package app.device;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper used to decrypt table update files, read encrypted lines, and verify signatures.
 */
public class CryptoHelper {

    // RSA private key (modulus and exponent) used to decrypt the header lines
    private static String rsaPrivateModulus = "yEQozaR/PDTFMzAKeDWo9TLHTJBqlhFknuIO2Z70mBWJGphONSKFS2MTTTwzptkqiaPh0D4x/O1z2w2+RNFiZuj4dKw9FKk4j9abrtRl5LvbIpPH+9FZQBuPkA3Xu1PHMvBmrhtwf0Mc4V9l97zQoLk8lYeeZkllm1JKJYCldlnd7B0VH0MXdWF0+i3fKjt7mkfFZ4B+KSNZj4gi6Ec6pNirw2aN1dZRl2k91Q8mQaJogQ8DrVyz9emgM6uarWB56dXfG7UNug+0wbS3e4FHstm1b8NFmoBrzCW+7OFwayvDu0tjkX2RHYj/mvrvznjfqxKHtNashuxZ/A7jwdKRVw==";
    /**
     * Base64 text that decryptAndVerifyLines decodes into an unsigned big-endian BigInteger and
     * pairs with the modulus above to rebuild the private key.
     */
    private static String rsaPrivateExponent = "hUZG2UPloM2FhuErtoAPZs5aL6vUIvaEPfA27cCJCkUaruY49cd5aYgPqlCsFxdi5aJ4frtFTQtBFMB6pRWrJM1Zu1t8cqmDCMZLaPfUr3oNBV/PsNfLS4yL59Qug23nnRC7ZJbCMQ8awylXlJzFQpDDrsdINM4XnlwPGBIbCzzpm8YTh9oDxN71k6hBj+wI7UMPTQuxgBNNHuiotOj6YG+COgMA4LopRU2J2PVSKi/spqx7Q7ZRS8zRb5dw21MuVXSplM8eX/WNYeegpJeCHa+FFRjcQ349kK+o2j1UzZTmVs2mMF7j2CIHfZaIsIOhtLVWLd3qLIfJbPxmswDlMQ==";

    // RSA public key (modulus and exponent) used to verify the header signature
    private static String rsaPublicModulus = "yJg2OTcdEYZvDeLKltc//xzhvfgf3HUISrj8shGKeYcZTgGh3BH8zaXpX6il+Ok9ZPVEtiqxsO3BvFQoLcw53HcSNrQzsIni+VIohxijWB5AdzQQ5UZtjMmiuNNfqLzhugwyGDmTERBPNfzTunldECEhHeR44z/htr+MCau/j/fBIq2McV+VFsaOa91qKCdFWxK8Ca1bVJOc5QozHBcCjA7++pizQYPBsvzgPQIqLEVA1KDyDdOQ8faniqp6n1rqjgxYeqrqJjrVDeiselUKP7ztEQ4pk9oofoMJTMPYQDdwet44NBBCjWnXsFwt7BMfZeSowTXl1TWNNaiAsUP1Jw==";
    /**
     * Base64 text for the public exponent, decoded the same unsigned way as the public modulus in
     * verifySignature.
     */
    private static String rsaPublicExponent = "AQAB";

    /**
     * Streams input through AES-CBC decryption into output in 2048-byte chunks and returns true
     * only if the whole stream is read without an exception. The cipher stream and output are both
     * closed in finally, so the caller cannot write to output afterwards. A wrong password or
     * truncated data normally fails when the last padded block is processed, which is logged and
     * yields false.
     */
    public static boolean decryptStream(InputStream input, OutputStream output, String password) {
        boolean result = false;
        Cipher cipher = null;
        MessageDigest md5 = null;
        CipherInputStream decryptStream = null;

        try {
            byte[] inputBytes = StringUtils.toBytes(password);

            // The MD5 digest is 16 bytes, exactly an AES-128 key, and the same bytes are reused
            // below as the CBC IV.
            md5 = MessageDigest.getInstance("MD5");
            md5.update(inputBytes, 0, inputBytes.length);

            byte[] md5Digest = new byte[md5.getDigestLength()];
            // digest() returns its own new 16-byte array, so the array allocated on the line above
            // is replaced, not filled.
            md5Digest = md5.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(md5Digest, "AES");

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(md5Digest));

            decryptStream = new CipherInputStream(input,cipher);

            cipher.getBlockSize();
            byte[] buf = new byte[2048];
            int bytesRead = 1;
            while(bytesRead > -1) {
                // CipherInputStream decrypts as it reads, and -1 marks the end after the final
                // block has been unpadded.
                bytesRead = decryptStream.read(buf);
                if (bytesRead < 0) {
                    break;
                }
                output.write(buf, 0, bytesRead);
            }
            result = true;
        } catch (Exception e) {
            Services.fileOptions.logError(1, "Error in EncryptionImpl::decryptStream " ,e);
            result = false;
        }
        finally {
            // Closing the CipherInputStream also closes the underlying input stream.
            if (decryptStream != null) try { if (decryptStream != null) decryptStream.close(); } catch (Exception e) {}
            if (output != null) try { output.flush(); output.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Reads the whole input into memory as Base64 text, decodes it, and decrypts it with one
     * doFinal call. The plaintext is written to output as UTF-8. Bytes are taken straight from
     * input rather than through decryptStream, so the cipher processes the decoded data exactly
     * once, in doFinal. result starts true, and only an exception turns it false. Output is closed
     * before returning.
     */
    public static boolean decryptTableUpdateStream(InputStream input, OutputStream output, String password) {
        boolean result = true;
        Cipher cipher = null;
        MessageDigest md5 = null;
        CipherInputStream decryptStream = null;

        try {
            byte[] inputBytes = StringUtils.toBytes(password);

            md5 = MessageDigest.getInstance("MD5");
            md5.update(inputBytes, 0, inputBytes.length);

            byte[] md5Digest = new byte[md5.getDigestLength()];
            md5Digest = md5.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(md5Digest, "AES");

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(md5Digest));

            decryptStream = new CipherInputStream(input,cipher);

            cipher.getBlockSize();
            byte[] buf = new byte[2048];
            int bytesRead = 1;
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            while(bytesRead > -1) {
                // The raw text is buffered whole because it must be Base64-decoded in one piece
                // before doFinal can run.
                bytesRead = input.read(buf);
                if (bytesRead < 0) {
                    break;
                }
                encoded.write(buf, 0, bytesRead);
            }
            byte[] b = cipher.doFinal(Base64.decode(encoded.toByteArray(), Base64.DEFAULT));
            System.out.println(StringUtils.fromBytes(b));
            // The plaintext goes through StringUtils.fromBytes and is then re-encoded, so output
            // always holds UTF-8 text.
            output.write(StringUtils.fromBytes(b).getBytes("UTF-8"));
            Services.fileOptions.logError(3, "%%%%%%%%%%%%%%%%%%%Successfully Decrypted in EncryptionImpl::decryptTableUpdateFile %%%%%%%%%%%%%%%%%%%%%%%%%%", null);
        } catch (Exception e) {
            Services.fileOptions.logError(1, "Error in EncryptionImpl::decryptTableUpdateFile " ,e);
            result = false;
        }
        finally {
            if (decryptStream != null) try { if (decryptStream != null) decryptStream.close(); } catch (Exception e) {}
            if (output != null) try { output.flush(); output.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Resolves input_file under the app repository at location, Base64-decodes it while reading,
     * and AES-decrypts it chunk by chunk with cipher.update and a final doFinal. Each plaintext
     * piece is converted from UTF-16LE to UTF-8 and written to the app-private file
     * tempDecrypt.txt. Returns true on success; any failure is logged and returns false.
     */
    public static boolean decryptUpdateFile(String input_file, String password, StorageLocation location) {
        boolean result = true;
        String temp_file = "";
        String decrypt_file = "";
        FileInputStream inputStream = null;
        FileOutputStream tempStream = null;
        Cipher cipher = null;
        MessageDigest md5 = null;

        try {
            byte[] inputBytes = StringUtils.toBytes(password);

            md5 = MessageDigest.getInstance("MD5");
            md5.update(inputBytes, 0, inputBytes.length);

            byte[] md5Digest = new byte[md5.getDigestLength()];
            md5Digest = md5.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(md5Digest, "AES");

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(md5Digest));

            String input_path = FileStorage.getFullPath(AppMain.appRepository, input_file, location);
            temp_file = FileStorage.getFullPath(AppMain.appRepository, "tempDecrypt.txt", location);
            decrypt_file = "";

            inputStream = new FileInputStream(input_path);

            DataOutputStream temp = null;
            try {
                tempStream = new FileOutputStream(temp_file);
                DataInputStream decryptStream = new DataInputStream(new Base64InputStream(inputStream, Base64.DEFAULT));
                // Removes any earlier private copy of tempDecrypt.txt before it is opened again
                // for writing.
                AppMain.context.deleteFile("tempDecrypt.txt");
                temp = new DataOutputStream(AppMain.context.openFileOutput("tempDecrypt.txt", Context.MODE_PRIVATE));
                byte[] buf = new byte[2048];
                int bytesRead = 1;
                while(bytesRead > -1) {
                    bytesRead = decryptStream.read(buf);
                    if (bytesRead < 0) {
                        break;
                    }
                    // update returns null while the input is still shorter than one AES block, so
                    // only non-null results are written.
                    byte[] enc = cipher.update(buf, 0, bytesRead);
                    if (enc != null)
                        temp.write(StringUtils.utf16LeToUtf8(enc));
                }

                if (bytesRead < 0) {
                    // doFinal decrypts the held-back last block and strips the PKCS5 padding; a
                    // wrong password usually fails here with a padding exception.
                    byte[] finalBlock = cipher.doFinal();
                    if ((finalBlock != null) && (finalBlock.length > 0))
                        temp.write(StringUtils.utf16LeToUtf8(finalBlock));
                }

                temp.flush();
                temp.close();
                decryptStream.close();

            } catch (Exception e) {
                result = false;
                if (temp != null) try { temp.close(); } catch (Exception ce) {}
                // Rethrown so the outer handler logs the failure and returns false after the temp
                // stream has been closed.
                throw e;
            }


            return result;
        } catch (Exception e) {
            Services.fileOptions.logError(3, "Decrypt failed " + input_file + e.getMessage(), null);
            return false;
        }
        finally{
            if (inputStream != null) try { inputStream.close(); } catch (Exception e) {}
            if (tempStream != null) try { tempStream.close(); } catch (Exception e) {}
            File tempDecrypt = new File(decrypt_file);
            if (tempDecrypt.exists())
                tempDecrypt.delete();
            File decrypte = new File(decrypt_file);
            if(decrypte.exists())
                decrypte.renameTo(new File(decrypt_file));
        }
    }

    /**
     * Encrypts value as UTF-16LE bytes with AES-CBC, using the MD5-derived key and IV, and returns
     * the ciphertext as Base64. Base64.DEFAULT wraps the encoded text with line breaks. On any
     * exception the original value is returned unchanged, so the result alone does not show
     * whether encryption happened.
     */
    public static String encryptString(String value, String password)  {

        try {

            byte[] inputBytes = StringUtils.toUtf16LeBytes(value);
            byte[] passwordBytes = StringUtils.toBytes(password);

            MessageDigest md5 = null;

            md5 = MessageDigest.getInstance("MD5");
            md5.update(passwordBytes, 0, passwordBytes.length);

            byte[] md5Digest = new byte[md5.getDigestLength()];
            md5Digest = md5.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(md5Digest, "AES");

            Cipher cipher = null;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(md5Digest));

            byte[] encryptedAsBytes = cipher.doFinal(inputBytes);

            String encryptedAsString = Base64.encodeToString(encryptedAsBytes, Base64.DEFAULT);

            return encryptedAsString;

        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Turns each pair of hex digits into one byte, so "0aff" gives {0x0A, (byte)0xFF}. Returns
     * null for null or empty input and for any parse error. With an odd length such as "abc", the
     * last substring runs past the end and throws, which also gives null.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = null;
        try {
            if ((hex != null) && (hex.length() > 0)) {
                int len = hex.length();
                byte[] bytes = new byte[len / 2];
                for (int i = 0; i < len; i+=2) {
                    int val = Integer.parseInt(hex.substring(i, i+2), 16);
                    bytes[i/2] = (byte) val;
                }
                result = bytes;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Base64-decodes value, AES-decrypts it with the MD5-derived key and IV, and turns the
     * plaintext into a String through StringUtils.fromBytes. Any failure, such as input that is
     * not valid Base64 ciphertext for this password, returns value itself unchanged.
     */
    public static String decryptString (String value, String password)  {

        try {

            byte[] inputBytes = Base64.decode(StringUtils.toBytes(value),Base64.DEFAULT);
            byte[] passwordBytes = StringUtils.toBytes(password);

            MessageDigest md5 = null;

            md5 = MessageDigest.getInstance("MD5");
            md5.update(passwordBytes, 0, passwordBytes.length);


            byte[] md5Digest = new byte[md5.getDigestLength()];
            md5Digest = md5.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(md5Digest, "AES");

            Cipher cipher = null;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(md5Digest));

            byte[] plainText = cipher.doFinal(inputBytes);

            String plainTextString = StringUtils.fromBytes(plainText);

            return plainTextString;
        } catch (Exception e) {
        }

        return value;
    }


    /**
     * Builds the secret key from the hardcoded pieces.
     */
    public static String getSecretKey(){
        // The pieces are joined into the same fixed password on every call; extractHash passes it
        // to decryptString.
        return "9ebb6" + "c54a" + "476d" + "de5704" + "5c8ca" + "427c8374";
    }

    /**
     * Rebuilds the RSA private key from the Base64 modulus and exponent and decrypts each hex line
     * except the last into output. It then returns whatever verifySignature reports for output,
     * using the last line as the signature. output is cleared on entry and again on any exception,
     * so a failure leaves it empty and returns false. With a single line nothing is decrypted, and
     * that line is checked as a signature over an empty text.
     */
    public static boolean decryptAndVerifyLines(String[] lines, ArrayList<String> output) {

        output.clear();
        boolean result = false;
        int i = 0;
        try {
            //The private key which decrypts the encrypted lines
            BigInteger modulus = null;
            BigInteger exponent = null;

            byte[] decodedModulus = Base64.decode(rsaPrivateModulus.getBytes(), Base64.DEFAULT);
            byte[] decodedExponent = Base64.decode(rsaPrivateExponent.getBytes(), Base64.DEFAULT);
            // Signum 1 makes the decoded bytes a positive number even when the first byte has its
            // top bit set.
            modulus = new BigInteger(1, decodedModulus);
            exponent = new BigInteger(1, decodedExponent);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            PrivateKey pvt = kf.generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
            cipher.init(Cipher.DECRYPT_MODE, pvt);

            // decrypt the header lines
            while (i < lines.length) {
                if (i==lines.length-1)
                    break;
                // Each line must be one RSA block in hex. doFinal removes the PKCS#1 padding, and
                // a null from hexToBytes makes doFinal throw, which empties output.
                byte[] dec = cipher.doFinal(hexToBytes(lines[i]));
                output.add(StringUtils.fromBytes(dec));
                i++;
            }

            // After the loop, i points at the last line, which is the signature text.
            return verifySignature(output, ((i<lines.length) ? lines[i]: ""));

        } catch (Exception e) {
            output.clear();
        }
        return result;
    }

    //Splits and verifies the string
    public static boolean splitAndVerify(String encryptedHeader, ArrayList<String> updates) {
        // Splits encryptedHeader into non-empty lines and passes them as an array to
        // decryptAndVerifyLines, which fills updates.
        Vector<String> vct = new Vector<String>();
        // If any CRLF is present, the text is split only on CRLF, so in mixed text a bare LF stays
        // inside a line; otherwise LF is used.
        String seperator = (encryptedHeader.indexOf("\r\n")>-1)?"\r\n":"\n";
        splitLines(encryptedHeader, seperator, vct);
        String[] lines  = new String[vct.size()];
        vct.toArray(lines);
        return decryptAndVerifyLines(lines, updates);
    }

    /**
     * Verifies the signature of the input string list.
     * @param lines is the ArrayList of Strings to verify
     * @param sig is the hex-encoded signature to verify with
     * @return true if verified
     */
    private static boolean verifySignature(ArrayList<String> lines, String sig) {
        if (lines == null) return false;
        StringBuilder builder = new StringBuilder();
        //Loop the lines and build a string of the header
        int loop = lines.size();
        for (int i = 0; i < loop; i++) {
            // Lines are joined with single LF separators and no trailing newline, so ["a","b"]
            // becomes "a\nb"; the signature must cover exactly this text.
            if (builder.length() > 0) builder.append("\n");
            builder.append(lines.get(i));
        }
        //Verify the signature for the header
        boolean b = false;
        try {
            BigInteger modulus = null;
            BigInteger exponent = null;

            byte[] decodedModulus = Base64.decode(rsaPublicModulus.getBytes(), Base64.DEFAULT);
            byte[] decodedExponent = Base64.decode(rsaPublicExponent.getBytes(), Base64.DEFAULT);
            modulus = new BigInteger(1, decodedModulus);
            exponent = new BigInteger(1, decodedExponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKey pblc = (RSAPublicKey)kf.generatePublic(new RSAPublicKeySpec(modulus, exponent));
            // The joined header is checked as the bytes from builderToUtf16LeBytes, so the signer
            // must have used the same encoding.
            byte[] msg = StringUtils.builderToUtf16LeBytes(builder);
            byte[] signature = hexToBytes(sig);
            Signature s = Signature.getInstance("SHA1withRSAEncryption");
            s.initVerify(pblc);
            s.update(msg);
            // Any exception, for example a null signature from an empty or malformed hex string,
            // is caught and leaves b false.
            b = s.verify(signature);
            return b;
        } catch (Exception e) { }
        return b;
    }
    /**
     * Adds to updates each non-empty piece of line between occurrences of splitString, plus any
     * tail after the last one. For example, "a\n\nb" split on "\n" gives "a" then "b": the empty
     * piece between the two separators is skipped. A null updates returns without doing anything.
     */
    private static void splitLines(String line, String splitString, Vector<String> updates) {

        if (updates == null) return;

        int currentIndex = 0;
        int length = splitString.length();
        // substring(0) is the whole line, so this first index is already absolute, like the
        // indexOf results inside the loop.
        int lastIndex = line.substring(currentIndex).indexOf(splitString);

        while (lastIndex > -1) {

            String record = line.substring(currentIndex, lastIndex);
            if (record.length() > 0)
              updates.addElement(record);

            currentIndex = lastIndex + length;
            lastIndex = line.indexOf(splitString, currentIndex);


        }

        if (lastIndex == -1 && currentIndex < line.length())
            updates.addElement(line.substring(currentIndex));
    }



    /**
     * Reads input in 4096-byte blocks and appends each block's CRC32 as 8 uppercase hex digits.
     * The return value is the CRC32 of that hex string's UTF-16LE bytes, also as 8 uppercase hex
     * digits. Reading stops after the first read shorter than a full block. Null input returns
     * null. Empty input gives the CRC of no bytes, which is zero, so the result is "00000000".
     */
    private static String computeChecksum(InputStream input) throws IOException {
        if (input == null) return null;
        StringBuilder builder = new StringBuilder();
        byte[] readBuffer = new byte[4096];
        CRC32 crc32 = new CRC32();
        int readCount = readBuffer.length;
        int checksumInt;
        ByteBuffer buffer;

        while (readCount == readBuffer.length) {
            readBuffer = new byte[4096];
            readCount = input.read(readBuffer, 0, readBuffer.length);
            if (readCount <= 0) break;
            // Each CRC covers the whole 4096-byte array, which is freshly zeroed, so a short final
            // block is counted with zero bytes after its data.
            crc32.reset(); crc32.update(readBuffer, 0, readBuffer.length);
            checksumInt = (int)crc32.getValue();
            // ByteBuffer is big-endian, so 0x1A2B3C4D is written high byte first and becomes
            // "1A2B3C4D".
            buffer = ByteBuffer.allocate(4);
            buffer.putInt(checksumInt); byte[] checksumBytes = buffer.array();

            for (byte b : checksumBytes) {
                // Masking turns the signed byte into 0–255, so -1 gives "FF", and the padding
                // gives "0A" for 10.
                int i = b & 0xFF;
                String an = Integer.toHexString(i);
                an = an.toUpperCase(); an = StringUtils.padLeftChar(an,2,'0');
                builder.append(an);
            }
        }

        // checksum over the hex string of the block checksums
        crc32.reset(); crc32.update(StringUtils.builderToUtf16LeBytes(builder));
        checksumInt = (int)crc32.getValue();
        builder.setLength(0);
        buffer = ByteBuffer.allocate(4);
        buffer.putInt(checksumInt); byte[] checksumBytes = buffer.array();

        for (byte b : checksumBytes) {
            int i = b & 0xFF;
            String an = Integer.toHexString(i);
            an = an.toUpperCase(); an = StringUtils.padLeftChar(an,2,'0');
            builder.append(an);
        }
        return builder.toString();
    }

    private static String extractHash(String line) {
        // Lines starting with "app," or "script," are read as plain text; any other line is first
        // decrypted with getSecretKey, and decryptString hands back the line itself if that fails.
        String decr = !(line.startsWith("app,") || line.startsWith("script,")) ? CryptoHelper.decryptString(line, CryptoHelper.getSecretKey()) : line;
        // Returns the word characters after the first "hash:", so "app,hash:AB12,x" gives "AB12";
        // returns null when there is no match.
        Pattern p = Pattern.compile("hash:(\\w*)");
        Matcher m = p.matcher(decr);
        if (m.find())
            return m.group(1);
        return null;
    }

    /**
     * Compares the hash from the first line, case-sensitively, with computeChecksum over the
     * remaining lines. Because the checksum is uppercase hex, a stored hash in lowercase never
     * matches. Returns false for a null or empty list, a first line without a hash, or an I/O
     * error.
     */
    public static boolean verifyIntegrity(ArrayList<String> lines) {
        if ((lines == null) || (lines.size() < 1)) return false;
        boolean result = false;
        String hash = null;
        if ((hash = extractHash(lines.get(0))) != null) {
            LineInputStream lineInput = new LineInputStream(lines);
            try {
                result = hash.equals(computeChecksum(lineInput));
            } catch (IOException e){e.printStackTrace();}
        }
        return result;
    }


    /**
     * Presents the lines after index 0 as one byte stream, each line followed by CRLF and encoded
     * as UTF-16LE. readAyte holds bytes of lines that have been converted but not yet handed out.
     * lineIndex starts at 0 and is pre-incremented before each use, so the hash line is skipped.
     */
    private static class LineInputStream extends InputStream {

        private ArrayList<String> lines = null;
        private int lineIndex = 0;
        private byte[] readAyte = null;

        public LineInputStream(ArrayList<String> lines) {
            this.lines = lines;
            this.readAyte = null;
        }

        @Override
        public int read() throws UnsupportedEncodingException {
            byte[] aByte = new byte[1];
            int result = read(aByte, 0,1);
            return (result>0) ? (int)aByte[0] : -1;
        }
        @Override
        public int read(byte[] b, int pos, int len) throws UnsupportedEncodingException {
            int resultCount = 0;
            if (this.readAyte != null) {
                int thisCount = Math.min(len, this.readAyte.length);
                System.arraycopy(this.readAyte,0,b,pos, thisCount);
                // A partly copied buffer keeps its unread tail in a new, shorter array for the
                // next call.
                if (thisCount == this.readAyte.length) this.readAyte = null;
                else {
                    byte[] newReadAyte = new byte[readAyte.length - thisCount];
                    System.arraycopy(this.readAyte, thisCount, newReadAyte, 0, newReadAyte.length);
                    this.readAyte = newReadAyte;
                }
                resultCount += thisCount;
            }
            if (resultCount < len) {
                int remainder = len-resultCount;
                // Each UTF-16LE character is 2 bytes, so remainder/2+1 characters always cover
                // remainder bytes; for example, 7 bytes need 4 characters, which give 8 bytes.
                int moreLines = (remainder/2)+1;
                StringBuilder builder = new StringBuilder();
                while ((builder.length() < moreLines) && (lineIndex+1 < lines.size())) {
                    String line = lines.get(++lineIndex);
                    builder.append(line);
                    builder.append("\r\n");
                }
                if (builder.length() > 0) {
                    this.readAyte = builder.toString().getBytes("UTF-16LE");
                    int newResultCount = read(b, pos+resultCount, remainder);
                    resultCount += newResultCount;
                }
            }

            return resultCount;
        }


    }

    /**
     * All members are static, so an instance carries no state.
     */
    public CryptoHelper () {

    }

}
