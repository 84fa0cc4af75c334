package icecube.daq.domhub.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import sun.misc.CRC16;

/**
 * Sends one file as a YMODEM 1k batch over a SocketChannel: a header block 0, then 1024-byte data
 * blocks with a 16-bit CRC, then EOT, then an all-zero block 0. The channel must be in
 * non-blocking mode because it is registered with selectors.
 */
public class YModem1k {

  /**
   * Time allowed for each expected byte from the receiver; when it runs out, an IOException ends
   * the transfer.
   */
  public static final long YMODEM_TIMEOUT_MSEC = 5000L;

  public static byte ACK =  0x06;
  /**
   * Expected from the receiver before the header, before the first data block, and after the
   * closing block.
   */
  public static byte NAK =  0x43;
  public static byte SOH =  0x01;
  public static byte STX =  0x02;
  public static byte EOT =  0x04;

  /**
   * Used after EOT: the receiver answers EOT with this byte, and the sender sends it back.
   */
  public static byte RNAK = 0x15;  

  public static void sendYMODEM1kFileOnSocket(
          ByteBuffer dataBuffer, 
          String     filename, 
          long       filesize,
          SocketChannel channel)
  throws IOException 
  {
    sendYMODEM1kFileOnSocket(dataBuffer, filename, filesize, channel,
    null, // no JTextArea supplied
    null  // no JProgressBar supplied
    );
  }

  public static void sendYMODEM1kFileOnSocket(
          ByteBuffer dataBuffer, 
          String     filename, 
          long       filesize,
          SocketChannel channel,
          JTextArea  ta)
  throws IOException 
  {
    sendYMODEM1kFileOnSocket(dataBuffer, filename, filesize, channel,
    ta, // JTextArea supplied
    null  // no JProgressBar supplied
    );
  }

  public static void sendYMODEM1kFileOnSocket(
          ByteBuffer dataBuffer, 
          String     filename, 
          long       filesize,
          SocketChannel channel,
          JProgressBar jpb)
  throws IOException 
  {
    sendYMODEM1kFileOnSocket(dataBuffer, filename, filesize, channel,
    null, // no JTextArea supplied
    jpb  // JProgressBar supplied
    );
  }

  /**
   * Sends every remaining byte of dataBuffer and leaves its position at its limit. filesize goes
   * only into the header and does not size the transfer. ta and jpb may each be null.
   */
  public static void sendYMODEM1kFileOnSocket(
          ByteBuffer dataBuffer, 
          String     filename, 
          long       filesize,
          SocketChannel channel,
          JTextArea  ta,
          JProgressBar jpb)
  throws IOException 
  {
    CRC16 c1; 
    byte[] block;
    int    blockcount, i, lastBlockLen;

    int myFilesize = dataBuffer.remaining();
    
    // For 2500 remaining bytes, blocks is 2 and partialBlockLength is 452, so blocks 1 and 2 go
    // out full and block 3 is padded from 452 to 1024 bytes with zeros.
    int blocks = myFilesize / 1024;
    int partialBlockLength = myFilesize % 1024;

    log(ta, 
        new StringBuffer().append("File to send has ")
                          .append(myFilesize)
                          .append(" bytes (")
                          .append(blocks)
                          .append(" blocks")
                          .append(" plus ")
                          .append(partialBlockLength).append(" bytes)")
                          .toString());

    if (jpb != null) {
      jpb.setValue(0);
      // The maximum counts full blocks only, so a partial last block does not move the bar.
      jpb.setMaximum(blocks);
    }

    /* get first NAK */
    expectByte(NAK, channel);
    log(ta, "Got first NAK");

    /* Read in all of the input bytes */
    try {
      // Discards whatever the receiver sent after the first NAK. The IOException from a no-wait
      // read that finds no byte is the normal way out of this loop.
      while (true) {
        byte b = getYmodemByte(channel, false);
        log(ta, new StringBuffer().append("Got extra char: ").append(b).toString());
      }
    } catch (IOException ioe) {
      /* Got all of the output from the DOM, so now continue. */
      log(ta, "Got to end of buffered data from DOM");
    }

    /* Send header packet--------------------------------------------*/
    log(ta, "Sending first (header) packet now.");

    /* construct header block */
    block = new byte[1024];
    blockcount = 0;
    c1 = new CRC16();

    
    /* send first packet */
    sendByte(STX, channel);
    sendBlockNum(0, channel);
    
    /* zero out the buffer */
    for (i=0; i<block.length; i++) block[i] = 0;
    
    // copy in the filename
    for (i=0; i<block.length && i < filename.length(); i++) {
      // Each char is cut to its low 8 bits. A name of 1023 chars or more leaves no room for the
      // size.
      block[i] = (byte) filename.charAt(i);
    }
    
    // copy in the filesize
    String tmp = new StringBuffer().append("")
                                   .append(filesize)
                                   .toString();
    // The size starts one byte past the name, leaving a zero between them: name "a.bin" with size
    // 2500 gives "a.bin", 0, "2500", then zeros.
    for (i=filename.length() + 1, blockcount=0; 
         i<block.length &&
         blockcount<tmp.length(); 
         i++, blockcount++) {
      block[i] = (byte) tmp.charAt(blockcount);
    }

    /* header block is just the filename and filesize */

    /* compute CRC value */
    updateByteArrayCRC(block, c1);
    // Two zero bytes go through the CRC after the data and before value is read; every block
    // follows the same order.
    terminateCRC(c1);

    /* Send first block */
    sendByteArray(block, channel);

    log(ta, 
        new StringBuffer().append("Computed CRC value for this block is ")
                          .append(Integer.toHexString(c1.value))
                          .toString());

    sendCRCvalue(c1.value, channel);

    // The header must be acknowledged, and the receiver must ask again, before the data blocks
    // start.
    expectByte(ACK, channel);
    log(ta, "Got ack on first packet!!!");

    expectByte(NAK, channel);

    /* now send the blocks of data... */
    for (blockcount=1; blockcount<blocks+1; blockcount++) {
      log(ta, 
          new StringBuffer().append("Sending block ")
                            .append(blockcount).toString());
      
      sendByte(STX, channel);
      sendBlockNum(blockcount, channel);

      if (jpb != null) jpb.setValue(blockcount);

      /* Compute checksum and reset byte buffer for each block. */
      c1.reset();

      /* Retrieve 1k of data from array of bytes and send it */
      block = new byte[1024];
      // This cannot underflow: blocks was computed from remaining(), and each pass takes exactly
      // 1024 bytes.
      dataBuffer.get(block);

      updateByteArrayCRC(block, c1);
      sendByteArray(block, channel);
      terminateCRC(c1);
      sendCRCvalue(c1.value, channel);

      /* expect ACK */
      expectByte(ACK, channel);
    }

    /* now send any partial blocks */
    if (partialBlockLength != 0) {
      log(ta, "Sending last (partial) block of data");
      log(ta, "STX");
      sendByte(STX, channel);
      sendBlockNum(blocks + 1, channel);

      /* Compute checksum and reset byte buffer for each block. */
      c1.reset();

      /* Retrieve 1k of data from array of bytes and send it */
      block = new byte[1024];
      // Here remaining() equals partialBlockLength, which is between 1 and 1023.
      lastBlockLen = dataBuffer.remaining();
      dataBuffer.get(block, 0, lastBlockLen);
      
      // Pad this short block to 1024 bytes
      for (i=lastBlockLen; i<1024; i++) {
        block[i] = 0;
      }

      updateByteArrayCRC(block, c1);
      sendByteArray(block, channel);
      terminateCRC(c1);
      sendCRCvalue(c1.value, channel);

      /* expect ACK */
      expectByte(ACK, channel);
    }

    /* EOT sequence */
    sendByte(EOT, channel);
    // After EOT the receiver answers RNAK, gets RNAK back, then sends ACK and asks for the next
    // header.
    expectByte(RNAK, channel);
    sendByte(RNAK, channel);
    expectByte(ACK, channel);
    expectByte(NAK, channel);

    /* =======================================================
     * Send last data packet with empty contents
     * ======================================================= */
    log(ta, "last STX");
    // A block 0 of all zeros, which is an empty file name, closes the batch.
    sendByte(STX, channel);
    log(ta, "BLK0");
    sendBlockNum(0, channel);

    /* Compute checksum and reset byte buffer for each block. */
    c1.reset();

    /* Send last set of zeroes */
    block = new byte[1024];
    for (i=0; i<1024; i++) {
      block[i] = 0;
    }
    sendByteArray(block, channel);
    updateByteArrayCRC(block, c1);
    terminateCRC(c1);
    sendCRCvalue(c1.value, channel);
    
    /* expect ACK */
    expectByte(ACK, channel);

    /* expect NAK */
    expectByte(NAK, channel);

    log(ta, "Looks like send was successful.");
  }

  private static void terminateCRC(CRC16 c1)
  {
    c1.update((byte) 0);
    c1.update((byte) 0);
  }

  private static void updateByteArrayCRC(byte[] bytearray, CRC16 c1)
  {
    for (int i = 0; i < bytearray.length; i++)
    {
      c1.update(bytearray[i]);
    }
  }

  /**
   * Verifies that the next byte received from the DOM matches
   * what is expected.
   * @throws IOException 
   */
  private static void expectByte (byte c, SocketChannel channel)
  throws IOException {
    byte result = ' ';
    result = getYmodemByte(channel, true);
    if (result != c) 
      throw new IOException(
        new StringBuffer().append("expectByte: protocol error (got ")
                          .append(Integer.toHexString(result))
                          .append(", ")
                          .append("wanted ")
                          .append(Integer.toHexString(c))
                          .append(")").toString());
  }

  /**
   * Sends the low 8 bits, then their complement: block 257 goes out as 0x01, 0xFE. Block numbers
   * wrap after 255.
   */
  private static void sendBlockNum(int blocknum, SocketChannel channel)
  throws IOException {
    sendByte((byte) (blocknum & 0xff), channel);
    sendByte((byte) (~(blocknum & 0xff)), channel);
  }

  /**
   * High byte first: 0x1A2B is sent as 0x1A, then 0x2B.
   */
  private static void sendCRCvalue(int crc, SocketChannel channel)
  throws IOException {
    sendByte((byte) ((crc >>> 8) & 0xff), channel);
    sendByte((byte) ( crc & 0xff), channel);
  }

  /**
   * getYmodemByte -- gets a character from the
   * modem stream.
   *
   * If wait = true, blocks until timeout occurs or until a
   * character is available. Returns it if yes and throws IOException if
   * timeout occurs.
   *
   * If wait = false, test to see if there is a character available.
   * If yes, return it. If no, throw IOException.
   * @throws IOException 
   */
  private static byte getYmodemByte(SocketChannel dataChannel, boolean wait)
  throws IOException {
    ByteBuffer inbuffer = ByteBuffer.allocate(1);
    Selector inputSelector = null;
    int result;

    try {
      // Waits at most YMODEM_TIMEOUT_MSEC, 5000 ms, for data. Each call opens and registers a
      // fresh selector.
      if (wait) {
        inputSelector = java.nio.channels.Selector.open();
        dataChannel.register(inputSelector, SelectionKey.OP_READ);
        result = inputSelector.select(YMODEM_TIMEOUT_MSEC);
        if (result == 0)
          throw new IOException("Receiver didn't seem to be ready.");
      }

      // Reading zero bytes throws, and so does the end of the stream (-1), whether after waiting
      // or in no-wait mode.
      result = dataChannel.read(inbuffer);
      if (result <= 0) 
        throw new IOException("Receiver didn't seem to be ready.");
    } finally {
      // closed on every path, the timeouts included
      if (inputSelector != null)
        inputSelector.close();
    }

    byte r = inbuffer.get(0);

    return r;
  }
  
  public static void sendByteArray (byte[] a, SocketChannel dataChannel)
  throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(a.length);
    int result;
    
    Selector outputSelector = Selector.open();
    SocketChannel chan = dataChannel;

    try {
      chan.register(outputSelector, SelectionKey.OP_WRITE);
      // Waits up to 100 ms for the channel to become writable.
      result = outputSelector.select(100L);

      if(result == 0) throw new IOException("Timeout on send");
    
      buffer.put(a).flip();
    
      try {
        // Only one write is tried; a partial write throws instead of retrying.
        result = chan.write(buffer);
      } catch (Exception e) {
      throw new
        IOException(
          new StringBuffer().append("sendByte: write failed: ")
                            .append(e).toString());
      }
    
      if(result != a.length) 
        throw new IOException(
          new StringBuffer().append("Send failed (")
                            .append(result)
                            .append(" bytes written)").toString());
    } finally {
      outputSelector.close();
    }
  }
  
  
  public static void sendByte (byte b, SocketChannel dataChannel)
  throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(1);
    int result;
    
    Selector outputSelector = java.nio.channels.Selector.open();
    SocketChannel chan = dataChannel;

    try {
      chan.register(outputSelector, SelectionKey.OP_WRITE);
      result = outputSelector.select(100L);
        
      if(result == 0) throw new IOException("Timeout on send");
    
      buffer.put(b).flip();
    
      try {
        result = chan.write(buffer);
      } catch (Exception e) {
      throw new
        IOException(
          new StringBuffer().append("sendByte: write failed: ")
                            .append(e).toString());
      }
    
      if(result != 1) 
        throw new IOException(
            new StringBuffer().append("Send failed (")
                              .append(result)
                              .append(" bytes written)").toString());
    } finally {
      outputSelector.close();
    }
  }

  public static void log(JTextArea ta, String s)
  {
    // With no text area, logging does nothing.
    if (ta == null) return;
    ta.append(new StringBuffer().append(s).append("\n").toString());
    // Moves the caret to the end so that new lines scroll into view.
    ta.setCaretPosition(ta.getText().length());
  }

}
