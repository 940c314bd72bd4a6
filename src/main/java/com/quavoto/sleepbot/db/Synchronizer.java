/*
 * Holds a comparable record key used to group sleep entries by user and order them by modification
 * time; the sync and file methods have empty bodies.
 */
package com.quavoto.sleepbot.db;

public class Synchronizer {
	public static class Entry implements Comparable<Entry> {
		public long created_date;
		public long modified_date;
		public long sleep;
		public long awake;
		public String user;
		
		
		// returns 0 if the same CD
		@Override
		public int compareTo(Entry another) {
			int sameUser = user.compareTo(another.user);
			
			int differentCreated = (created_date - another.created_date != 0) ? 0 : 1;
			
			// Same user with different creation dates sorts newest modification first; otherwise
			// the user comparison decides, so equal users and equal creation dates give 0.
			if (sameUser == 0 && differentCreated == 0) {
				return Long.compare(another.modified_date, modified_date);
			} else {
				return sameUser;
			}
		}
	}


	
	public void synchronize() {
	}
	
	public void export_to_file() {
		
	}

	
	public void restore_from_file() {
		
	}
}
