/*
 * Reads a local CSV file into a code-to-name map, taking the file path and parsing options from a
 * URI. loadOrThrow reads the query parameters sep, skip, fields and picklist, then puts each line
 * into referenceMap and, in picklist mode, into pickList; getReferenceOrThrow answers from that
 * map. load runs the same parse but only prints failures, keeping whatever was read before the
 * error.
 */
package io.fennovo.inventory.data.reference;

import android.net.Uri;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CsvFileReferenceMap extends ReferenceMap {

    /**
     * Never cleared by loadOrThrow, so a second load adds to or overwrites earlier codes; a
     * repeated code keeps its last name.
     */
    public HashMap<String, String> referenceMap = new HashMap<>();
    public PickEntry[] pickList = new PickEntry[]{};
    public boolean isPicklist = false;

    public CsvFileReferenceMap(String uri) {
        super(uri);
    }

    @Override
    public void load() {
        try {
            loadOrThrow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPicklist() {
        return isPicklist;
    }

    @Override
    public PickEntry[] getPickList() {
        return pickList;
    }

    @Override
    public HashMap<String, String> getFullMap() {
        return referenceMap;
    }

    public final void loadOrThrow() throws IOException, CsvValidationException {

        Uri uri = Uri.parse(this.uri);
        if (uri == null || uri.getPath() == null) {
            throw new IOException("Unsupported URI format");
        }

        // extract parameters
        String separator = uri.getQueryParameter("sep");
        if (separator == null) {
            // Defaults are a comma, no skipped lines and two fields; the parser uses only the
            // first character of sep.
            separator = ",";
        }

        String skip = uri.getQueryParameter("skip");
        int skipVal = 0;
        if (skip != null) {
            skipVal = Integer.parseInt(skip);
        }

        String countFields = uri.getQueryParameter("fields");
        int fields = 2;
        if (countFields != null) {
            fields = Integer.parseInt(countFields);
        }

        String picklist = uri.getQueryParameter("picklist");
        // The picklist flag is read only when fields is also given; otherwise isPicklist keeps its
        // current value.
        if(countFields != null) {
            isPicklist = "1".equals(picklist);
        }

        File file = new File(uri.getPath());
        // A missing or unreadable file is not an error: the map stays as it was.
        if (!file.exists() || !file.canRead()) {
            return;
        }

        // parse with the configured separator
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(separator.charAt(0))
                .build();
        ArrayList<PickEntry> picklistData = new ArrayList<>();
        CSVReader reader = new CSVReaderBuilder(new FileReader(file))
                .withSkipLines(skipVal > 0 ? skipVal : 0)
                .withCSVParser(parser)
                .build();

        String[] nextLine;
        while ((nextLine = reader.readNext()) != null) {
            // With fields=3, a two-column line stops the load with an IOException.
            if (nextLine.length < fields) {
                throw new IOException("Unsupported content. Require at least two values per line");
            }
            // if receiving string only, both code and name
            if (fields < 2) {
                referenceMap.put(nextLine[0], nextLine[0]);
            } else if(fields == 2 || !isPicklist) {
                referenceMap.put(nextLine[0], nextLine[1]);
            } else {
                referenceMap.put(nextLine[0], nextLine[1]);
                // The third column must parse as an int, or a NumberFormatException ends the load.
                picklistData.add(new PickEntry(nextLine[0], nextLine[1], Integer.parseInt(nextLine[2])));
            }
        }

        // An empty picklist keeps the previous pickList array.
        if(isPicklist && picklistData.size() > 0) {
            pickList = picklistData.toArray(new PickEntry[0]);
        }

        reader.close();
    }

    @Override
    public String getReferenceOrThrow(String ref) throws ReferenceNotFoundException {
        if (referenceMap.containsKey(ref)) {
            return referenceMap.get(ref);
        }

        throw new ReferenceNotFoundException();
    }
}
