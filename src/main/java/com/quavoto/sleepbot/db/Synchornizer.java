package com.quavoto.sleepbot.db;

public class Synchornizer {
	public static class Entry implements Comparable<Entry> {
		public long created_date;
		public long modified_date;
		public long sleep;
		public long awake;
		public String user;
		
		
		// returns 0 if the same CD
		@Override
		public int compareTo(Entry another) {
			int sameUser = (user.equals(another.user)) ? 0 : 1; 
			
			int differentCreated = (created_date - another.created_date != 0) ? 0 : 1;
			
			if (sameUser == 0 && differentCreated == 0) {
				return (modified_date -another.modified_date < 0) ? 1 : -1 ;
			} else {
				return 0;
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
