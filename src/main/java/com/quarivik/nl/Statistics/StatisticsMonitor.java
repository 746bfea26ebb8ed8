/*
 * Runs a background thread that periodically collects the Statistics of every server the
 * WhisperManager holds, keyed by port, and writes one row per port into the stats table. The
 * constructor reads the stats_delay setting and starts the thread only when the delay is positive.
 * run then loops through sleep, collect and store until destroy clears the volatile flag. The flag
 * is checked only after a full cycle, so stopping can take up to one delay. Log messages go to
 * every registered ILogger.
 */
package com.quarivik.nl.Statistics;

import com.quarivik.nl.Core.FlashChatServer;
import com.quarivik.nl.Core.WhisperManager;
import com.quarivik.nl.Database.DBConnection;
import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.Log.Loggable;
import com.quarivik.nl.Settings.QuarivikSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StatisticsMonitor extends Thread implements Loggable {
	private volatile boolean keeprunning = true;
	private Set loggers = new HashSet();
	private int delay = 300000;
	private WhisperManager manager = null;
	private Map stats = new HashMap();
	private DBConnection db;
	private QuarivikSettings settings = null;

	public StatisticsMonitor(WhisperManager theManager) {
		manager = theManager;
		settings = manager.getSettings();
		db = new DBConnection(settings);
		// Falls back to 300 seconds when stats_delay is missing or not an integer; e.g.
		// stats_delay=60 gives a 60000 ms sleep.
		int delayInSeconds = 300;
		
		try {
			delayInSeconds = Integer.parseInt(settings.getProperty("stats_delay"));
		} catch (Exception e) {
			log("STATSMON", "Unable to load settings from config file.", false);
		}
		delay = delayInSeconds * 1000; // delay is in millis		
		
		// A zero or negative delay leaves the thread unstarted, so no statistics are ever stored.
		if (delayInSeconds > 0) {
			start();
		}
	}
	
	public void destroy() {
		keeprunning = false;
	}
	
	public void run() {
		while (keeprunning) {
			try {				
				sleep(delay);
								
				// Rebuilt on every cycle so that ports of servers no longer in the manager drop
				// out.
				stats.clear();
				Map servers = manager.getServers();

				// we loop over all the flashchatserver instances to get their stats
				Iterator i = servers.keySet().iterator();
				while (i.hasNext()) {
					Integer portnr = (Integer) i.next();
					FlashChatServer fcs = (FlashChatServer) servers.get(portnr);
					Statistics stat = fcs.getStatistics();
					
					stats.put(portnr, stat);
				}
				
				Iterator si = stats.keySet().iterator();
				// One timestamp is shared by all rows written in this cycle.
				long time = System.currentTimeMillis();
				// we save all stats into the database
				while (si.hasNext()) {
					Integer port = (Integer) si.next();
					Statistics statistic = (Statistics) stats.get(port);
					
					// Public and private messages are stored as one count, and bytes in and out as
					// one traffic figure; e.g. 10 out plus 4 in gives 14.
					int messagecount = statistic.getTotalMessageOut() + statistic.getTotalPrivateMessageOut(); 
					int datatrafic = statistic.getTotalBytesOut() + statistic.getTotalBytesIn();
					int usersonline = statistic.getTotalUsers();
					int operatorsonline = statistic.getTotalOperators();
					
					// Ports with no users online produce no row.
					if (usersonline > 0) {
						db.update(new StringBuffer("INSERT INTO stats SET port='")
										   .append(port).append("', time='").append(time).append("', messagecount='")
										   .append(messagecount).append("', datatraffic='").append(datatrafic)
										   .append("', usersonline='").append(usersonline).
										   append("', operatorcount='").append(operatorsonline).append("'").
										   toString());
					}
				}
			} catch (Exception e) {
				// Any failure, from the sleep, a server or the database, ends only the current
				// cycle; the loop goes on with the next sleep.
				log("STATSMON", "Error while asleep.", false);
			}
		}
		
		log("STATSMON", "Destruction requested", true);
	}
		
	public void log(String sender, String message, boolean isDetailed) {
		Iterator i = loggers.iterator();
		while (i.hasNext()) {
			ILogger l = (ILogger) i.next();
			l.log(sender, message, isDetailed);
		}
	}

	public void addLogger(ILogger l) {
		loggers.add(l);
	}

	public void removeLogger(ILogger l) {
		loggers.remove(l);
	}
}
