/*
 * Turns record bytes into text, either through ByteDisplay's display string or as a hex dump.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages;

import app.kafka.ByteDisplay;

/**
 * Raw record bytes as text: readable text, a number or hex, or a hex dump of 16 bytes a line.
 */
public final class MessageBytes {

  private MessageBytes() {
  }

  public static String decode(byte[] bytes) {
    return ByteDisplay.toDisplayString(bytes);
  }

  /** Lines of offset, hex bytes and printable ASCII; null gives "". */
  public static String toHexDump(byte[] bytes) {
    if (bytes == null) {
      return "";
    }
    final var sb = new StringBuilder();
    for (int line = 0; line < bytes.length; line += 16) {
      final var ascii = new StringBuilder();
      sb.append(String.format("%08X  ", line));
      for (int i = line; i < line + 16; i++) {
        if (i < bytes.length) {
          // Masking turns a signed byte into the range 0 to 255, so byte -1 prints as "FF". Only
          // 0x20 to 0x7E show as characters; all other values show as '.'.
          final int b = bytes[i] & 0xFF;
          sb.append(String.format("%02X ", b));
          ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        } else {
          // Pads each missing byte of a short last line with three spaces so the ASCII column
          // lines up. For example, 20 bytes give four hex pairs and 12 pads on the second line.
          sb.append("   ");
        }
      }
      sb.append(" |").append(ascii).append("|\n");
    }
    return sb.toString();
  }
}
