/*
 * Watches one path for create, delete, close-after-write and moved-in events through Android's
 * FileObserver; the handler prints a fixed marker for close-write and moved-in events and ignores
 * the rest. Events arrive only after startWatching is called.
 */
package me.dalvorix.app.utils;

import android.os.FileObserver;

import java.io.File;

public class Observer {
	static final String DEBUG_TAG = "Observer";
	public static class delFileObserver extends FileObserver {
	   static final String TAG = "FileObserver: ";
	   // onEvent looks for files written or moved in, so those events are watched too.
	   static final int mask = (FileObserver.CREATE | FileObserver.DELETE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
	   
	   public delFileObserver(String path) {
	      super(path, mask);
	      if(!path.endsWith(File.separator))
	         path += File.separator;
	   }
	   
	   @Override
	   public void onEvent(int event, String path) {
	      // Flags are tested with & because one event value can carry several bits.
	      if((event & FileObserver.CLOSE_WRITE) > 0)
	         System.out.print("fd");
	      if((event & FileObserver.MOVED_TO) > 0)
	         System.out.print("fd");
	   }
	   
	   public void close() {
	      super.finalize();
	   };

	   public void onFinish() {
	      System.out.print("fd");
	   }
	}
}
