/*
 * Sends a byte array to a contactless device through an IsoDep tag, one command at a time. setTag
 * and setData must come first; upload() then selects the application, sends the total length,
 * writes the data in 240-byte chunks at increasing offsets, sends a close-file command and
 * registers the CRC32. launch() sends one further command afterwards. Every command is tried up to
 * four times and is accepted only when the reply's first two bytes are 0x90 0x00. chunkIndex
 * outlives a failed upload, so upload(true) can carry on from the first chunk that was not
 * accepted.
 */
package com.fendario.print.Utils.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/* Class to manage the upload of a stream of data to a device over IsoDep.
 * Set the tag and the data, then call upload() and launch().
 */
public final class IsoDepUploader {

    private IsoDep tag;
    /**
     * CRC32 of the whole payload, sent as the last step of upload().
     */
    private long crc;
    /**
     * Last reply from the tag; when the tag is disconnected only its first byte is zeroed, which
     * is enough to fail the acceptance check.
     */
    private byte[] response = {0x01};
    /**
     * Bytes per write command; the offset of chunk i is chunkSize * i.
     */
    private int chunkSize = 240;
    /**
     * Index of the next chunk to write; it moves forward only after a chunk is accepted, and it
     * survives between calls so that upload(true) can resume from it.
     */
    private int chunkIndex = 0;
    private int bytesSent = 0;
    /**
     * Number of full chunks; the write loop runs up to and including this index, so any remainder
     * goes out as one extra chunk.
     */
    private int chunkCount = 0;
    private int totalLength = 0;
    private byte[] data;

    /**
     * Result of upload() or launch(): CMD_OK, an error naming the step that failed, or
     * CMD_UPLOADBUFFEREXCEPTIONERR when an exception ends the call.
     */
    public enum CommandResult { CMD_OK, CMD_SELECTAPPLIERR, CMD_UPDATESIZEINFERR, CMD_UPLOADBUFFEREXCEPTIONERR,
        CMD_SENDCHUNCKERR, CMD_CLOSEFILEMSGERR, CMD_CRCMSGINGERR, CMD_LAUNCHACTIONERR, CMD_TAGUNREACHABLEERR,
        CMD_STATUSUNKNOWN;

        public static CommandResult parse(String name)
        {
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other string.
            return Enum.valueOf(CommandResult.class, name);
        }

        public static CommandResult[] all()
        {
            return values().clone();
        }
    };

    // Method to set binary data
    public void setData(byte[] bin)
    {
        // The CRC is taken from the array as it is now; data holds the same array rather than a
        // copy, so later edits to it would be sent without being reflected in crc.
        crc = Crc32.compute(bin);
        data = bin;
        totalLength = bin.length;
        // Integer division counts only full chunks: 500 bytes give chunkCount 2 and a 20-byte
        // remainder that is sent as a third chunk.
        chunkCount = totalLength / chunkSize;
    }

    // Method to set the tag type
    public void setTag(IsoDep tag)
    {
        this.tag = tag;
    }

    // Method to reset upload data
    public void reset()
    {
        // Clears progress so that the next upload starts at chunk 0; tag and crc keep their
        // values.
        chunkSize = 240;
        chunkIndex = 0;
        bytesSent = 0;
        chunkCount = 0;
        totalLength = 0;
        data = null;
    }

    // Method to register the file size and upload the data to the device
    public CommandResult upload(boolean resume)
    {
        // Size of the final chunk; it is 0 when totalLength is a multiple of chunkSize, and the
        // last write command then carries a header with no data bytes.
        int lastChunkSize = totalLength%chunkSize;
        CommandResult result = CommandResult.CMD_OK;
        try {
            // Check tag status
            if (!tag.isConnected())
                return CommandResult.CMD_TAGUNREACHABLEERR;

            // Select application
            byte[] select = { (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x10,
                    (byte)0xF0, (byte)0x02, (byte)0x46, (byte)0x57, (byte)0x55, (byte)0x5f,
                    (byte)0x58, (byte)0x58, (byte)0x4f, (byte)0x5f, (byte)0x76, (byte)0x30,
                    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, };

            // runFlag stays 1 until a reply is accepted, and retry counts attempts from 1, so the
            // loop makes at most four attempts and retry reaches 5 only when all four failed.
            int runFlag = 1;
            int retry = 1;

            // If the tag drops out during the loop, zeroing response[0] fails the check and the
            // attempt still counts as a retry.
            do {
                // Do the actual send
                if (tag.isConnected())
                    response = tag.transceive(select);
                else
                    response[0] = 0;
                // Check return string
                if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                    runFlag = 0;
                    break;
                }

                retry++;
            } while (runFlag > 0 && (retry < 5));

            if (retry == 5) {
                return CommandResult.CMD_SELECTAPPLIERR;
            }

            // Check tag status
            if (!tag.isConnected())
                return CommandResult.CMD_TAGUNREACHABLEERR;

            // Upload file size
            byte[] packBytes = HexUtils.intToBytes(totalLength);

            runFlag = 1;
            retry = 1;
            do {
                // The length goes low byte first: 500 gives intToBytes {1, 0xF4}, which is sent as
                // 0xF4 then 0x01.
                byte[] updateSize = { (byte)0xA2, (byte)0x41, (byte)0x80,
                        (byte)0x00, (byte)0x02, packBytes[1], packBytes[0],};

                if (tag.isConnected()) {
                    response = tag.transceive(updateSize);
                }
                else
                    response[0] = 0;
                // Check return string
                if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                    runFlag = 0;
                    break;
                }
                retry++;
            } while (runFlag > 0 && (retry < 5));

            if (retry == 5) {
                return CommandResult.CMD_UPDATESIZEINFERR;
            }

            // Upload data buffer
            if(!resume)
                chunkIndex = 0;

            // Without resume the loop starts again at chunk 0; with resume, accepted chunks are
            // skipped, but the select and length commands above are always sent again. For 500
            // bytes, i=0 writes bytes 0-239 at offset 0, i=1 writes bytes 240-479 at offset 240,
            // and i=2 writes the last 20 bytes at offset 480.
            for (int i = chunkIndex; i <= chunkCount; i++) {
                int dataChunkSize = chunkSize;

                byte[] updateData;
                // The chunk whose index equals the full-chunk count is the remainder, so its
                // buffer is the 5 header bytes plus lastChunkSize.
                if (i == (totalLength /chunkSize)){
                    dataChunkSize = lastChunkSize;
                    updateData = new byte[5+dataChunkSize];
                }
                else{
                    updateData = new byte[5+chunkSize];
                }

                // The offset goes into header bytes 2 and 3, low byte first: chunk 2 has offset
                // 480, intToBytes gives {1, 0xE0}, and the header gets 0xE0 then 0x01.
                byte[] packBytes2 = HexUtils.intToBytes(chunkSize * i);
                updateData[0] = (byte)0x00;
                updateData[1] = (byte)0xD6;
                updateData[2] = packBytes2[1];
                updateData[3] = packBytes2[0];
                // One length byte is enough because no chunk is larger than chunkSize (240).
                updateData[4] = (byte)dataChunkSize;

                for(int j = 0; j < dataChunkSize; j++)
                    updateData[j+5] = data[chunkSize*i+j];

                runFlag = 1;
                retry = 1;
                do {
                    // Do the actual send
                    if (tag.isConnected()) {
                        response = tag.transceive(updateData);
                    }
                    else
                        response[0] = 0;
                    // Check return string
                    if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                        runFlag = 0;
                        // chunkIndex moves past i only after the tag accepts the chunk, which lets
                        // a resumed upload start at the chunk that failed.
                        chunkIndex = i + 1;
                        bytesSent = chunkIndex * chunkSize;
                        if (i == (totalLength /chunkSize)){
                            bytesSent += ( totalLength%chunkSize );
                        }else{
                            bytesSent += chunkSize;
                        }
                        break;
                    }
                    retry++;
                } while (runFlag > 0 && (retry < 5));

                if (retry == 5) {
                    return CommandResult.CMD_SENDCHUNCKERR;
                }
            }
            // The close command uses the same header bytes as the chunk writes, but with 0xFF 0xFF
            // in place of the offset and one data byte; it is sent only after every chunk was
            // accepted.
            int close = 1;
            retry = 1;
            do {
                byte[] closeFile = { (byte)0x00, (byte)0xD6, (byte)0xFF, (byte)0xFF, (byte)0x01, (byte)0xaa, };
                if (tag.isConnected())
                    response = tag.transceive(closeFile);
                else
                    response[0] = 0;
                // Check return string
                if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                    close = 0;
                    break;
                }
                retry++;
            } while (close > 0 && (retry < 5));

            // close is still 1 only when all four attempts failed.
            if (close != 0) {
                return CommandResult.CMD_CLOSEFILEMSGERR;
            }

            // Register CRC32
            close = 1;
            retry = 1;
            do {
                // The CRC goes low byte first: a crc of 0x12345678 is sent as 0x78 0x56 0x34 0x12.
                byte[] regRlt = { (byte)0xA2, (byte)0x42, (byte)0x00, (byte)0x00, (byte)0x04,
                        (byte)(crc & 0x000000FF), (byte)((crc & 0x0000FF00)>>8),
                        (byte)((crc & 0x00FF0000)>>16), (byte)((crc & 0xFF000000)>>24), };

                if (tag.isConnected())
                    response = tag.transceive(regRlt);
                else
                    response[0] = 0;

                if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                    close = 0;
                    break;
                }
                retry++;
            } while (close > 0 && (retry < 5));

            if (close != 0) {
                return CommandResult.CMD_CRCMSGINGERR;
            }
        }
        catch (Exception e) {
            // An exception in any step, such as an IOException from transceive, ends the upload
            // with this code; chunkIndex keeps its progress for a later upload(true).
            return CommandResult.CMD_UPLOADBUFFEREXCEPTIONERR;
        }
        // Reached only when every step was accepted; result is never changed from CMD_OK.
        return result;
    }

    // Method to send the launch message
    public CommandResult launch()
    {
        // Reads no upload state; only the tag has to be set and connected.
        try{
            // Check tag status
            if (!tag.isConnected()){
                return CommandResult.CMD_TAGUNREACHABLEERR;
            }
            int launch = 1;
            int retry = 1;
            do {
                byte[] activeFile = { (byte)0xA2, (byte)0xFE, (byte)0x80, (byte)0x00,
                        (byte)0x02, (byte)0x70, (byte)0x69, };

                if (tag.isConnected())
                    response = tag.transceive(activeFile);
                else
                    response[0] = 0;

                if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                    launch = 0;
                    break;
                }
                retry++;
            } while (launch > 0 && (retry < 5));

            if (launch != 0) {
                return CommandResult.CMD_LAUNCHACTIONERR;
            }
        }
        catch (IOException e) {
            // Only IOException is caught here, and it is reported with the same code that upload()
            // uses for exceptions.
            e.printStackTrace();
            // Error accessing opened tag
            return CommandResult.CMD_UPLOADBUFFEREXCEPTIONERR;
        }

        return CommandResult.CMD_OK;
    }
}
