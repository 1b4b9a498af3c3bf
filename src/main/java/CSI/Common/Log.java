package CSI.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

/**
 * Appends to one file per day, named CDAServices_yyyyMMdd.log, in logFolder.
 */
public class Log 
	{
		private String logFolder;
		private int logRetentionDays;

		public Log(String logFolder)
		{
			this(logFolder, 7); //Default to 7 days of logs
		}

		public Log(String logFolder, int logRetentionDays)
		{
			this.logFolder = logFolder;
			this.logRetentionDays = logRetentionDays;

			File theDir = new File(logFolder);
			// if the directory does not exist, create it
			if (!theDir.exists()) {
			    // Also creates missing parent folders.
			    theDir.mkdirs();
			}
		}

		public static String GeneralCategory = "General";
		public static String DataAccessCategory = "Data Access";
		public static String RawCommunicationsCategory = "Raw Communications";
		public static String UrgentCategory = "Urgent";
		/**
		 * Static, so all Log instances share it, and it is set and written under the lock on the Log
		 * class. The most recent WriteToLogFile call decides which file GetLastLines and
		 * CheckIfFileInUse read.
		 */
		private static String logFilePath = "";
		private static boolean IsRunning = false;
		
		
		public String WriteToLogFile(String msg) throws Exception 
		{ 
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
			
			// The lock is on the class, so separate Log objects exclude each other too.
			synchronized (Log.class) 
			{
				// Rebuilt on every write, so writes after midnight go to the new day's file.
				logFilePath = GetCombinedPath(logFolder, "CDAServices_" + dtf.format(LocalDateTime.now()) + ".log");
				
				// While IsRunning is set, the message is dropped but "success" is still returned.
				if (IsRunning) 
				{
					return "success";
				}
			
				try 
						{
							// wait up to 10 seconds until the log file is writable
							for (int tries = 0; tries < 10 && CheckIfFileInUse(); tries++) 
								Thread.sleep(1000);

							File logFile = new File(logFilePath);
							
							try (Writer fileWriter = new FileWriter(logFile,true)) { //Set true for append mode
				            fileWriter.append(LocalDateTime.now() + " - " + msg + System.lineSeparator());
							fileWriter.flush();
							}

							return "success"; 
						} 
						catch (Exception ex) 
						{ 
							ex.printStackTrace();
							
							// Appends the failure message to the same file, then rethrows. If this
							// write also fails, its exception is the one thrown.
							File logFile = new File(logFilePath);

							try (Writer fileWriter = new FileWriter(logFile,true)) { //Set true for append mode
				            fileWriter.append(LocalDateTime.now() + " - Possible error in ICD.ini file. " + ex.getMessage() + System.lineSeparator());
				            fileWriter.flush();
							}
							throw ex;
						} 
			}
		}

		@SuppressWarnings("unused")
		public void LogInformation(String loginfo, LogEventIDs eventid, String category) throws Exception 
		{
			WriteToLogFile(loginfo);
		}

		@SuppressWarnings("unused")
		public void LogWarning(String loginfo, LogEventIDs eventid, String category) 
		{
		}

		@SuppressWarnings("unused")
		public void LogError(String loginfo, LogEventIDs eventid, String category) throws Exception 
		{
			WriteToLogFile(loginfo);
		}

		@SuppressWarnings("unused")
		public void LogVersion(String loginfo, LogEventIDs eventid, String category) throws Exception 
		{
			WriteToLogFile(loginfo);
		}

       /**
         Answers the last 10 lines of the log file
       
      */
		public static String GetLastLines()
				
		{
			String arrangedLines = "";

			// A missing file yields an empty string.
			File file = new File(logFilePath);

			try (Scanner fileReader = new Scanner(file))
			{
				  Queue<String> queue = new LinkedList<String>();
			      while (fileReader.hasNextLine()) {
			    	    // Keeps at most 10 lines: once 10 are held, the oldest is dropped before
			    	    // the next one is added.
			    	    if (queue.size() > 9)
			  	          queue.poll();
			    	  
			          if(!queue.offer(fileReader.nextLine()))
			              break;
			      }
			      Object[] arr = queue.toArray();
			      // Joined newest first, so a 12-line file gives lines 12 down to 3.
			      for(int i = arr.length - 1; i >= 0; i--){
			    	  if (arrangedLines.equals(""))
			    		  arrangedLines = (String) arr[i];
			    	  else
			    		  arrangedLines = arrangedLines + System.lineSeparator() + arr[i];
			      }
			} 
			catch (FileNotFoundException ex)
			{
			}
			return arrangedLines;
		}

		/**
		 Deletes log files older than a particular number of days which stored in the private logRetentionDays field
		
		*/
		public void DeleteLogFiles() throws Exception 
				
		{
			WriteToLogFile("Purging log files.");

			// Cutoff is 00:00:01 on the day logRetentionDays back. With 7 days on the 10th, .log
			// files created before the 3rd at 00:00:01 are removed.
			LocalDateTime deleteDate = LocalDateTime.now().toLocalDate().minusDays(logRetentionDays).atTime(00, 00, 01);

			int totalDeleted = 0;

			File dir = new File(logFolder);
			File[] directoryListing = dir.listFiles();
			  if (directoryListing != null) {
			    for (File child : directoryListing) {
			    	if (child.getName().toLowerCase().endsWith(".log")) 
					{
			            BasicFileAttributes attr = Files.readAttributes(child.toPath(), BasicFileAttributes.class);
						// Age comes from creation time, not last-modified time.
						LocalDateTime fileCreatedDate = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
						if (fileCreatedDate.isBefore(deleteDate)) 
						{
							child.delete();
							// Counted whether or not delete succeeded.
							totalDeleted++; 
						}
					}
			    }
			  }

			WriteToLogFile("Total of " + totalDeleted + " log file(s) deleted.");
		}

		
		/**
		 * A missing file counts as not in use.
		 */
		public static boolean CheckIfFileInUse()
		{
			File logFile = new File(logFilePath);
			
			if (!logFile.exists()) { 
				return false; 
				} 
			else 
			{ 
				//If it is not able to write, it is put to use
				return ! logFile.canWrite(); 
			} 
		}

		
		private static String GetCombinedPath(String path1, String path2) throws Exception 
		{ 
			String osType = System.getProperty("os.name");

			// Windows, Mac OS and Linux names are accepted. On any other platform this throws, and
			// so does every write. On Mac OS and Linux backslashes become slashes.
			if (osType.toLowerCase().contains("windows")) 
			{
				return CombinedPaths(path1, path2);
			} 
			else if (osType.toLowerCase().contains("mac os") || osType.toLowerCase().contains("linux"))
			{
				return CombinedPaths(path1.replace("\\", "/"), path2.replace("\\", "/"))  ;
			}
			else 
			{
				throw new Exception("Unknown OS Platform detected to get a combined Path");
			}
		}

		private static String CombinedPaths(String path1, String path2) 
		{
			return Paths.get(path1).resolve(path2).toString();
		}
	
	}
