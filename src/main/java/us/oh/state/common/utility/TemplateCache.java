/*
 * Holds file contents in memory, keyed by file name, and re-reads a file only when its
 * modification time is newer than at the last read. getContent creates an entry on the first
 * request and checks an existing one for changes on each later request.
 */
package us.oh.state.common.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;

public class TemplateCache {
	Hashtable pageCache = null;
	
	public TemplateCache() {
		pageCache = new Hashtable();
	}
	
	public void addFile(String fileName) {
		if (!pageCache.containsKey(fileName)) {
			pageCache.put(fileName, new Cache(fileName));
		}
	}
	
	public String getContent(String fileName) {
		Cache cache = (Cache)pageCache.get(fileName);
		if (cache == null) {
			addFile(fileName);
			cache = (Cache)pageCache.get(fileName);
			if (cache == null) {
				return null;
			}
		} else {
			cache.update(fileName);
		}
		return cache.getContent();
	}
	
	class Cache {
		long updatedAt = 0;
		String content = null;
		
		Cache(String fileName) {
			update(fileName);
		}
		String getContent() {
			return content;
		}
		void update(String fileName) {
			try {
				File file = new File(fileName);
				long lastMod = file.lastModified();
				// A missing file reports modification time 0, which never exceeds the initial 0,
				// so its content stays null and getContent returns null.
				if (lastMod > updatedAt) {
					content = readContent(fileName);
					updatedAt = lastMod;
				}
			} catch(IOException x) {
				// updatedAt is left unchanged, so the next request tries the read again.
				content = null;
				System.out.println(x.toString());
			}
		}
		private String readContent(String fileName) throws IOException {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			StringWriter writer = new StringWriter();
			String text = null;
			try {
				while((text = reader.readLine()) != null) {
					writer.write(text);
					// Line breaks become spaces, so a file holding the two lines a and b comes
					// back as "a b ".
					writer.write(' ');
				}
			} finally {
				reader.close();
			}
			text = writer.toString();
			writer.close();
			System.err.println(new Date().toString() + " (" + fileName + ")");
			return text;
		}
	}
}
