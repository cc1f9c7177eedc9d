// Stand-in for the programs that wrote the inputs of three first-commit tools: the old search
// service's chunk recording (Utils.recordChunk), the wire-format writer and a dataset export.
// Writes into $DFS_HOME: recording/chunk-<code>-<n>-<millis> (3 events), 2008_0.wireformat (the
// same events) and lhs.dump/rhs.dump (airline rows; rhs has one row changed and one added).
package standin;

import com.splunk.df.search.SplunkEvent;
import com.splunk.df.search.SplunkEventChunk;
import com.splunk.df.search.compute.DatasetExport;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.serdes.WireFormatRecord;
import com.splunk.df.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ToolInputs {
	public static void main(String[] args) throws Exception {
		String home = System.getenv("DFS_HOME");
		List<SplunkEvent> events = new ArrayList<SplunkEvent>();
		for (int i = 1; i <= 3; i++) {
			SplunkEvent e = SplunkEvent.newEvent("_time", String.valueOf(1460000000 + i));
			e.put("host", "web" + i);
			e.put("x", String.valueOf(i * 5));
			events.add(e);
		}
		new File(home, "recording").mkdirs();
		Utils.recordChunk(home + "/recording", new SplunkEventChunk("events", events, "", "a1", true));

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(home + "/2008_0.wireformat"))) {
			new WireFormatRecord(events.get(0), true).writeBytes(bos);
			for (SplunkEvent e : events) {
				new WireFormatRecord(e, false).writeBytes(bos);
			}
		}

		String[][] lhs = { { "100", "1230", "55" }, { "101", "1400", "60" }, { "102", "1515", "45" } };
		String[][] rhs = { { "100", "1230", "55" }, { "101", "1405", "60" }, { "102", "1515", "45" }, { "103", "1600", "70" } };
		export(home + "/lhs.dump", lhs);
		export(home + "/rhs.dump", rhs);
	}

	private static void export(String file, String[][] rows) {
		FieldMeta[] fields = { FieldMeta.newFieldMeta("FlightNum"), FieldMeta.newFieldMeta("L.ArrTime"),
				FieldMeta.newFieldMeta("R.AirTime") };
		List<SearchResult> srs = new ArrayList<SearchResult>();
		for (String[] row : rows) {
			srs.add(SearchResultFactory.getInstance().createSearchResult(fields, row));
		}
		new DatasetExport(srs.iterator()).exportToFile(file);
	}
}
