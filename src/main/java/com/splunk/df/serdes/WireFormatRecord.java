package com.splunk.df.serdes;

import com.splunk.df.search.SplunkEvent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A class which represents a record in the wire format. A record is a string list.
 * A header is a string list of fieldNames. Once a row which is has the same length of the header
 * is read then it is converted within a WireFormatParser based on the content (fieldNames/fieldValues)
 * to a SplunkEvent.
 *
 */
public class WireFormatRecord {

    public final int numFields;
    private final List<String> fields;

    /**
     * Construct record from list of strings
     *
     * @param fields
     */
    public WireFormatRecord(List<String> fields) {
        // The list is kept as given, not copied, so later changes by the caller show through this
        // record.
        this.fields = fields;
        numFields = fields.size();
    }

    /**
     * Construct record from SplunkEvent
     *
     * @param event      SplunkEvent which will be converted to a WireformatRecord
     * @param fromHeader Boolean to indicate whether the record should be constructed from the header or
     *                   the values in the event, if true then the header is used
     */
    public WireFormatRecord(SplunkEvent event, boolean fromHeader) {
        fields = new ArrayList<String>();

        Collection<String> input;
        if (fromHeader) {
            input = event.keySet();
        } else {
            input = event.values();
        }

        fields.addAll(input);
        numFields = fields.size();
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Writes the record to the supplied stream. Format is: int for length of string then the string
     * repeated
     *
     * @throws IOException
     */
    public void writeBytes(BufferedOutputStream bos) throws IOException {
        Iterator<String> i = fields.iterator();

        while (i.hasNext()) {
            String field = i.next();
            byte strBytes[] = field.getBytes();
            byte lenBytes[] = ByteBuffer.allocate(4).putInt(strBytes.length).array();

            bos.write(lenBytes);
            bos.write(strBytes);
        }

        //Write -1 to indicate end of Wireformat row.
        bos.write(ByteBuffer.allocate(4).putInt(-1).array());
    }

    @Override
    public String toString() {
        return fields.toString();
    }

}
