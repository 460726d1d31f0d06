// Stand-in servers: reads their data file (stubs/server/standin-data.txt): [sections] of
// comma-separated records, '#' comments.
package com.lz.zs.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInData {
    /** where the data file is, from the project's root */
    static final String DEFAULT_FILE = "stubs/server/standin-data.txt";

    private final Map<String, List<String[]>> sections = new LinkedHashMap<String, List<String[]>>();

    static StandInData read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return read(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    static StandInData read(Reader reader) throws IOException {
        StandInData data = new StandInData();
        BufferedReader in = new BufferedReader(reader);
        List<String[]> current = null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ArrayList<String[]>();
                data.sections.put(line.substring(1, line.length() - 1).trim(), current);
            } else if (current != null) {
                String[] fields = line.split(",", -1);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].trim();
                }
                current.add(fields);
            }
        }
        return data;
    }

    /** the records of a section; none when it is missing */
    List<String[]> section(String name) {
        List<String[]> s = sections.get(name);
        return s == null ? new ArrayList<String[]>() : s;
    }
}
