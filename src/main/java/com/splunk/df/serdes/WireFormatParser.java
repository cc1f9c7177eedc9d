package com.splunk.df.serdes;

import com.splunk.df.search.CsvSplunkEventIterable;
import com.splunk.df.search.SplunkEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A class used to read SplunkEvents from a byte input stream which
 * is in the wire format.
 *
 */
public class WireFormatParser implements Iterable<SplunkEvent> {
    static final Logger logger = Logger.getLogger(WireFormatParser.class);

    private BufferedInputStream bos;
    private WireFormatRecord header;

    /**
     * Constructs a WireFormatParser on a BufferedInputStream. The BufferredInputStream
     * should be open. The first record of the stream is read as the header.
     *
     * @param bos BufferedInputStream
     */
    WireFormatParser(BufferedInputStream bos) throws IOException {
        this.bos = bos;
        // The header is the first record read, so the iterator only ever sees the records after
        // it.
        header = nextRec();

        //Assert that 'the wire format must have atlease one header'
        if (header == null) {
            logger.error("Wire format header cannot be empty");
            throw new RuntimeException("Unable to retrieve any header from wire format stream");
        }
    }

    /**
     * For testing only: constructs a wire format file from a CSV file
     *
     * @throws IOException
     */
    private static void createWireFormatFile() throws IOException {
        String root = System.getenv("DFS_HOME");
        String csvFile = root + "/2008_0.csv";
        String wireFile = root + "/2008_0.wireformat";

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(wireFile, false));

        CsvSplunkEventIterable csvIter = new CsvSplunkEventIterable(br);
        Iterator<SplunkEvent> i = csvIter.iterator();
        boolean first = true;

        int batchCount = 0;
        int totalEvents = 0;

        while (i.hasNext()) {
            SplunkEvent event = i.next();

            // The first event also writes a header record built from its keys, so the file starts
            // with field names followed by one value record per event.
            if (first) {
                first = false;
                WireFormatRecord rec = new WireFormatRecord(event, true);
                rec.writeBytes(bos);
            }

            WireFormatRecord rec = new WireFormatRecord(event, false);
            rec.writeBytes(bos);
            batchCount++;
            totalEvents++;

            // This only prints a blank line every 81 events and has no effect on the file written.
            if (batchCount > 80) {
                batchCount = 0;
                System.out.println();
            }
        }

        bos.flush();
        bos.close();

    }

    /**
     * For Testing only: constructs SplunkEvents from a WireFormatFile
     *
     * @throws IOException
     */
    private static void readWireFormatFile() throws IOException {
        String wireFile = System.getenv("DFS_HOME") + "/2008_0.wireformat";

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(wireFile));
        Iterator<SplunkEvent> i = (new WireFormatParser(bis)).iterator();

        while (i.hasNext()) {
            SplunkEvent event = i.next();
            System.out.println(event.toString());
        }

    }

    public static void main(String[] args) throws Exception {
        readWireFormatFile();
    }

    /**
     * @return The header record
     */
    public WireFormatRecord getHeader() {
        return header;
    }

    /**
     * @return The next record in the byte stream
     * @throws IOException
     */
    private WireFormatRecord nextRec() throws IOException {

        // Every record read depends on the stream, so a null stream fails here before any read is
        // tried.
        if (bos == null) {
            logger.error("Wire format input stream is null");
            throw new RuntimeException("Wire format input stream cannot be null");
        }

        ArrayList<String> recStrings = new ArrayList<String>();
        byte[] intb = new byte[4];

        while (true) {

            // The buffer is cleared before each read so that no bytes from the previous prefix can
            // be left in it.
            Arrays.fill(intb, (byte) 0);
            // A single read may return fewer than 4 bytes even when more data follows, so reading
            // continues until the prefix is complete or the stream ends.
            int bytesRead = bos.read(intb);
            while (bytesRead > 0 && bytesRead < 4) {
                int n = bos.read(intb, bytesRead, 4 - bytesRead);
                if (n <= 0) {
                    break;
                }
                bytesRead += n;
            }

            // A read of 0 or -1 ends the stream; any strings already collected for a record that
            // was never terminated are dropped.
            if (bytesRead > 0) {

                if (bytesRead != 4) {
                    logger.error("Expected 4 bytes from the stream but got: " + bytesRead);
                    throw new RuntimeException("Expected 4 bytes from stream but got " + bytesRead + " bytes");
                }

                // get the string length
                int strLen = ByteBuffer.wrap(intb, 0, bytesRead).getInt();

                // A negative length marks the end of the record
                if (strLen < 0) {
                    WireFormatRecord rec = new WireFormatRecord(recStrings);
                    return rec;
                }

                if (strLen > Integer.MAX_VALUE) {
                    logger.error("Str bytes length corrupt: " + strLen);
                    throw new RuntimeException("Str bytes length corrupt: " + strLen);
                }

                // read the string
                byte strBytes[] = readBytes(strLen);
                // readBytes returns fewer bytes than asked for only when the stream ends partway
                // through a string.
                bytesRead = strBytes.length;

                if (bytesRead != strLen) {
                    logger.error("Expected a string of byte length " + strLen + " but recieved " + bytesRead);
                    throw new RuntimeException("Expected a string of byte length: " + strLen + " but received: " + bytesRead);
                }

                // This decodes with the platform default charset, and the writer encodes with the
                // same default, so both ends must share it.
                String str = new String(strBytes);
                recStrings.add(str);
            } else {
                logger.warn("Could not read any more bytes hence assuming no records left in the stream");
                return null;
            }
        }
    }

    /**
     * Reads up to len bytes from the stream, growing the buffer only as data arrives.
     *
     * @return The bytes read, which may be fewer than len if the stream ends
     * @throws IOException
     */
    private byte[] readBytes(int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int total = 0;

        while (total < len) {
            int n = bos.read(buf, 0, Math.min(buf.length, len - total));
            // A read returning 0 or -1 stops the loop, so the caller has to compare the length it
            // gets back.
            if (n <= 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }

        return out.toByteArray();
    }

    /**
     * @return An iterator on the SplunkEvents in the wire format
     */
    @Override
    public Iterator<SplunkEvent> iterator() {
        return new Iterator<SplunkEvent>() {
            private SplunkEvent nextEvent;

            @Override
            public boolean hasNext() {

                if (nextEvent != null) {
                    return true;
                }

                try {
                    WireFormatRecord rec = nextRec();

                    if (rec == null) {
                        return false;
                    }


                    //Assert that 'all records must have the same number of fields, as the header'
                    if (rec.numFields != header.numFields) {
                        logger.error("Wire format contains records which have more fields than the header;"
                            + " header num fields: " + header.numFields +
                            ", rec num fields: " + rec.numFields);

                        throw new RuntimeException("Wire format contains records which have more fields than the header;"
                            + " header num fields: " + header.numFields +
                            ", rec num fields: " + rec.numFields);
                    }


                    nextEvent = new SplunkEvent(header.getFields(), rec.getFields());
                    return true;
                } catch (IOException e) {
                    // Iterator methods cannot throw checked exceptions, so I/O failures are
                    // wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public SplunkEvent next() {
                // next returns null if hasNext was not called first or returned false; it does not
                // throw NoSuchElementException.
                SplunkEvent ret = nextEvent;
                nextEvent = null;
                return ret;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
