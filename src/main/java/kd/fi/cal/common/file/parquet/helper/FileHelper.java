/*
 * Loads a whole tab-separated text file into an in-memory data set whose values are all strings or
 * null. The result can optionally be narrowed to some columns.
 */
package kd.fi.cal.common.file.parquet.helper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;

/**
 * Reads the module's data files. No served package reads the columnar format, so a data file here
 * is kept in its plainest form: UTF-8 text, the column names on the first line, then one line per
 * row, values separated by tabs, an empty value standing for null.
 */
public class FileHelper {

    /**
     * The rows of the file as a data set of text values; with fields, only those columns.
     */
    public static DataSet readAsDataSet(String path, String[] fields) {
        List<String> lines;
        try {
            // The whole file is held in memory at once, and a read failure escapes as an
            // UncheckedIOException.
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A file with no lines at all, not even a header, gives null rather than an empty data
        // set, so callers must check for null.
        if (lines.isEmpty()) {
            return null;
        }
        // The limit of -1 keeps trailing empty strings, so a header or row that ends in a tab
        // keeps its last empty column.
        String[] names = lines.get(0).split("\t", -1);
        List<Object[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Blank lines are skipped rather than read as all-null rows.
            if (line.isEmpty()) {
                continue;
            }
            // copyOf pads a short row with nulls or cuts a long one to the header's width. With
            // three names, "a\tb" becomes {a, b, null} and "a\tb\tc\td" becomes {a, b, c}.
            Object[] row = Arrays.copyOf(line.split("\t", -1), names.length, Object[].class);
            for (int i = 0; i < row.length; i++) {
                row[i] = row[i] == null || "".equals(row[i]) ? null : row[i];
            }
            rows.add(row);
        }
        DataSet ds = MemDataSet.of(names, rows);
        // Passing null fields keeps every column; otherwise select narrows the set to the named
        // columns.
        return fields == null ? ds : ds.select(fields);
    }
}
