/*
 * Stand-in for the app's SOAP backend (its maker's server cannot be had): the data folder.
 * Each table is a tab-separated text file NAME.tsv: "#" comment lines, a header line of column
 * names, then one record per line (\t, \n, \r and \\ escaped with a backslash). Tables are read once and
 * written back whole on every change (comments are not kept). Not a database: no indexes, no transactions.
 */
package com.obrovio.stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class Store {

	private final File mDir;
	private final Map<String, List<Map<String, String>>> mTables = new HashMap<>();

	Store(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	File getDir() {
		return mDir;
	}

	/** Records of a table (a live list: change it only through add/update). Missing file = empty. */
	synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> rows = mTables.get(table);
		if (rows == null) {
			rows = read(new File(mDir, table + ".tsv"));
			mTables.put(table, rows);
		}
		return rows;
	}

	/** Records whose columns equal the values (column, value, column, value...; a null value matches none). */
	synchronized List<Map<String, String>> find(String table, String... columnValues) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : rows(table)) {
			boolean match = true;
			for (int i = 0; i + 1 < columnValues.length; i += 2)
				match &= columnValues[i + 1] != null && columnValues[i + 1].equals(r.get(columnValues[i]));
			if (match)
				out.add(r);
		}
		return out;
	}

	synchronized Map<String, String> first(String table, String... columnValues) {
		List<Map<String, String>> l = find(table, columnValues);
		return l.isEmpty() ? null : l.get(0);
	}

	synchronized void add(String table, Map<String, String> row) throws IOException {
		rows(table).add(row);
		write(table);
	}

	/** Removes the given records; true when any was there. */
	synchronized boolean remove(String table, List<Map<String, String>> gone) throws IOException {
		boolean removed = rows(table).removeAll(gone);
		if (removed)
			write(table);
		return removed;
	}

	/** Rewrites the table after records returned by rows/find were changed in place. */
	synchronized void update(String table) throws IOException {
		write(table);
	}

	/** 1 + the greatest numeric value of the column. */
	synchronized long nextId(String table, String column) {
		long max = 0;
		for (Map<String, String> r : rows(table)) {
			try {
				max = Math.max(max, Long.parseLong(r.get(column)));
			} catch (NumberFormatException e) {
				// not numeric: ignored
			}
		}
		return max + 1;
	}

	/** A sub-folder of the data folder (created). */
	File folder(String name) {
		File f = new File(mDir, name);
		f.mkdirs();
		return f;
	}

	private List<Map<String, String>> read(File file) {
		List<Map<String, String>> rows = new ArrayList<>();
		if (!file.exists())
			return rows;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = r.readLine();
			while (line != null && line.startsWith("#"))
				line = r.readLine();
			if (line == null)
				return rows;
			String[] header = line.split("\t", -1);
			while ((line = r.readLine()) != null) {
				if (line.isEmpty())
					continue;
				String[] cells = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < header.length && i < cells.length; i++)
					row.put(header[i], unescape(cells[i]));
				rows.add(row);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
		return rows;
	}

	private void write(String table) throws IOException {
		List<Map<String, String>> rows = rows(table);
		LinkedHashSet<String> header = new LinkedHashSet<>();
		for (Map<String, String> r : rows)
			header.addAll(r.keySet());
		File file = new File(mDir, table + ".tsv");
		file.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			w.write(String.join("\t", header));
			w.write("\n");
			for (Map<String, String> r : rows) {
				List<String> cells = new ArrayList<>();
				for (String h : header)
					cells.add(r.get(h) == null ? "" : escape(r.get(h)));
				w.write(String.join("\t", cells));
				w.write("\n");
			}
		}
	}

	private static String escape(String v) {
		return v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String v) {
		if (v.indexOf('\\') < 0)
			return v;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				char n = v.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
