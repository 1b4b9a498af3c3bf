/*
 * Exercises Log against real files in folders under the working directory: writing the day's file,
 * the static GetLastLines text, two instances writing at once to their own folders, and
 * DeleteLogFiles with a retention count of days. Folders are kept between runs, so each test
 * either deletes today's file first or checks only what it appended last.
 */
package CSI.Common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogTest {

	/**
	 * Rebuilds the name the test expects for the file Log writes today, from the current date as
	 * four-digit year, month and day.
	 */
	private static File todaysFile(File folder) {
		return new File(folder, "CDAServices_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".log");
	}

	@Test
	void writesTodaysFileAndGivesLastTenLinesNewestFirst() throws Exception {
		File folder = new File("logtest-write");
		Log log = new Log(folder.getPath());
		for (int i = 1; i <= 12; i++)
			log.LogInformation("line " + i, LogEventIDs.ServiceInfo, Log.GeneralCategory);

		List<String> lines = Files.readAllLines(todaysFile(folder).toPath());
		assertTrue(lines.get(lines.size() - 1).endsWith(" - line 12"));
		String[] last = Log.GetLastLines().split(System.lineSeparator());
		assertEquals(10, last.length);
		assertTrue(last[0].endsWith(" - line 12"));
		assertTrue(last[9].endsWith(" - line 3"));
	}

	@Test
	void logsWritingAtOnceKeepToTheirOwnFolders() throws Exception {
		Thread[] writers = new Thread[2];
		for (int n = 0; n < writers.length; n++) {
			String folder = "logtest-folder" + n;
			// Deleted first so that exactly 500 lines are counted even after earlier runs.
			todaysFile(new File(folder)).delete();
			Log log = new Log(folder);
			// Each writer logs its own folder name as the message, so a line landing in the other
			// folder fails the check on every line's ending.
			writers[n] = new Thread(() -> {
				for (int i = 0; i < 500; i++)
					assertDoesNotThrow(() -> log.WriteToLogFile(folder));
			});
			writers[n].start();
		}
		for (int n = 0; n < writers.length; n++) {
			writers[n].join();
			String folder = "logtest-folder" + n;
			List<String> lines = Files.readAllLines(todaysFile(new File(folder)).toPath());
			assertEquals(500, lines.size());
			assertTrue(lines.stream().allMatch(l -> l.endsWith(" - " + folder)));
		}
	}

	@Test
	void purgesOnlyLogFilesOlderThanTheRetentionDays() throws Exception {
		File folder = new File("logtest-purge");
		new Log(folder.getPath()).LogInformation("kept", LogEventIDs.ServiceInfo, Log.GeneralCategory);
		File other = new File(folder, "notes.txt");
		Files.writeString(other.toPath(), "not a log");
		Files.writeString(new File(folder, "CDAServices_20000101.log").toPath(), "old");

		// Files made today are younger than the cutoff of 0 days back.
		new Log(folder.getPath(), 0).DeleteLogFiles();
		assertTrue(new File(folder, "CDAServices_20000101.log").exists());
		assertTrue(Log.GetLastLines().split(System.lineSeparator())[0].endsWith("Total of 0 log file(s) deleted."));

		// A cutoff of tomorrow makes every .log file old enough; the day's file is written anew.
		new Log(folder.getPath(), -1).DeleteLogFiles();
		assertFalse(new File(folder, "CDAServices_20000101.log").exists());
		assertTrue(other.exists());
		// The count of 2 is today's file and the old-named one, while notes.txt stays for not
		// ending in .log; the summary then opens a fresh day's file, so it is that file's only
		// line once everything up to " - " is cut.
		assertEquals(List.of("Total of 2 log file(s) deleted."),
				Files.readAllLines(todaysFile(folder).toPath()).stream().map(l -> l.substring(l.indexOf(" - ") + 3)).toList());
	}
}
