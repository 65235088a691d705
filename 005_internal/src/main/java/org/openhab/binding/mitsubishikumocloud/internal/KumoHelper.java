/*
 * Static helpers that turn openHAB commands into numeric types, round temperature setpoints, and
 * compute a request token. generateToken hashes the Base64-decoded password together with the
 * UTF-8 data. It then packs that hash into an 88-byte buffer with the constant W_PARAM, the two
 * bytes B, thirteen zero bytes and a reordered part of the hex-decoded crypto serial, and returns
 * the SHA-256 of that buffer as hex. The static initializer must succeed before any method runs;
 * an exception thrown there fails class initialization.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.util.Arrays;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KumoHelper {

  public static final Logger log = LoggerFactory.getLogger(KumoHelper.class);
  /**
   * Shared by every token call; generateToken reads it only through slice(0, 32), so the shared
   * buffer's own position never moves and concurrent calls do not disturb each other.
   */
  public static ByteBuffer W_PARAM;
  public static byte[] B;
  public static byte[] THIRTEEN_NULLS;

  static {
      // constant parameter 'W' of the token algorithm
      try {
          W_PARAM = ByteBuffer.wrap(Hex.decodeHex("44c73283b498d432ff25f5c8e06a016aef931e68f0a00ea710e36e6338fb22db".toCharArray()));
      } catch (DecoderException e) {
          throw new RuntimeException(e);
      }

      // fixed bytes 0x08 0x40 of the token input
      try {
          B = Hex.decodeHex("0840".toCharArray());
      } catch (DecoderException e) {
          throw new RuntimeException(e);
      }

      byte[] thirteenNulls = new byte[13];
      Arrays.fill(thirteenNulls, (byte)0);
      THIRTEEN_NULLS = thirteenNulls;
  }

  static public <U extends Quantity<U>> QuantityType<U> commandToQuantityType(Command command, Unit<U> uTemperatureUnit) {
      QuantityType result;
      // A QuantityType command is returned as is, not converted to uTemperatureUnit; any other
      // command is parsed from its toString, so a DecimalType 21.5 becomes 21.5 in the given unit,
      // while a non-numeric command such as ON throws NumberFormatException.
      if (command instanceof QuantityType) {
          result = (QuantityType)command;
      } else {
          result = new QuantityType(new BigDecimal(command.toString()), uTemperatureUnit);
      }
      return result;
  }

  static public DecimalType commandToDecimalType(Command command) {
      DecimalType result;
      // Same parsing rule as commandToQuantityType: non-numeric command text throws
      // NumberFormatException.
      if (command instanceof DecimalType) {
          result = (DecimalType)command;
      } else {
          result = new DecimalType(new BigDecimal(command.toString()));
      }
      return result;
  }

  public static BigDecimal quantityToRoundedTemperature(QuantityType<Temperature> setTemperature, Unit<Temperature> unit) throws IllegalArgumentException {
    // Rounds to steps of 0.5 in Celsius and to whole degrees in other units.

    QuantityType<Temperature> temperatureQuantity = setTemperature.toUnit(unit);

    // When the conversion yields null, the value comes back unrounded and in its own unit.
    if (temperatureQuantity == null) {
      return setTemperature.toBigDecimal();
    } else {
      BigDecimal value = temperatureQuantity.toBigDecimal();
      BigDecimal increment;
      if (SIUnits.CELSIUS == unit) {
          increment = new BigDecimal("0.5");
      } else {
          increment = new BigDecimal("1");
      }

      // Divides to a whole number of steps and multiplies back: 21.3 °C gives 42.6, then 43 steps,
      // then 21.5; 21.25 gives exactly 42.5, which HALF_UP turns into 43, so also 21.5; 71.5 °F
      // gives 72.
      BigDecimal quotient = value.divide(increment, 0, RoundingMode.HALF_UP);
      return quotient.multiply(increment);
    }
  }

  static public String generateToken(String data, String password, String cryptoSerial) {
      // The password is treated as Base64 and decoded to raw bytes, not encoded as text.
      byte[] bPassword = Base64.decodeBase64(password);
      byte[] bData = data.getBytes(StandardCharsets.UTF_8);

      DigestUtils sha256Digest = new DigestUtils("SHA-256"); // SHA-256 (32 bytes)
      MessageDigest digest = sha256Digest.getMessageDigest();
      // First hash is SHA-256 over the password bytes followed by the data bytes, giving 32 bytes.
      digest.update(bPassword);
      digest.update(bData);
      ByteBuffer data_hash = ByteBuffer.wrap(digest.digest());

      ByteBuffer crypto = null;
      try {
          // The serial must be valid hex and decode to at least 9 bytes, because byte 8 is read
          // below; a shorter serial throws IndexOutOfBoundsException, and bytes after index 8 are
          // ignored.
          crypto = ByteBuffer.wrap(Hex.decodeHex(cryptoSerial));
      } catch (DecoderException e) {
          log.warn("Error decoding cryptoSerial: " + e.getMessage());
          throw new RuntimeException(e);
      }

      // 32 + 32 + 2 + 13 + 1 + 4 + 4 = 88, so the puts fill the buffer exactly; resizing any part
      // without changing this length causes a BufferOverflowException or leaves trailing zeros in
      // the hash input.
      byte[] backing = new byte[88];

      ByteBuffer intermediate = ByteBuffer.wrap(backing);
      intermediate.put(W_PARAM.slice(0, 32)); // 32
      intermediate.put(data_hash.slice(0, 32)); // 32
      intermediate.put(B); // 2
      intermediate.put(THIRTEEN_NULLS); // 13: 79 bytes so far
      // The absolute get and the slices leave crypto's position alone, so the serial bytes are
      // taken in the order 8, 4 to 7, 0 to 3.
      intermediate.put(crypto.get(8)); // 1: byte 8 of crypto serial
      intermediate.put(crypto.slice(4, 4)); // 4: bytes 4..7
      intermediate.put(crypto.slice(0, 4)); // 4: bytes 0..3, 88 bytes in total
      log.debug("buffer has remaining " + intermediate.remaining());

      DigestUtils token = new DigestUtils("SHA-256"); // SHA-256 (32 bytes)
      // array() returns the whole backing array regardless of position; the token is 64 lowercase
      // hex characters.
      String result = token.digestAsHex(intermediate.array());

      log.debug("Token generated");

      return result;
  }
}
