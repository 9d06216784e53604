/*
 * Keeps a disk cache of serialized objects and raw streams in a directory on external storage,
 * with an index tree that records each entry's name, save date, save time and priority. The
 * constructor locates the directory, deserializes the index from its file or starts an empty one,
 * drops entries whose files are gone and writes the index back. After that, every add or delete
 * rewrites the index file as well. Reads go through get, which getAsString and getObject wrap, and
 * the bulk deletes walk the index and call delete(name) for each entry. When external storage is
 * not mounted, the storage and index stay null, so callers must check isCacheAccessible before
 * using any other method.
 */
package sk.peltero.android.cache;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.storage.Storage;
import sk.peltero.android.utils.TimeDate;

/** Tato trieda implementuje pracu s vyrovnavacou (cache) paminou. V ted ujeopisane moznosti implementovanej triedy.
 * - pracuje s externou pamatou zariadenia
 * - moznost nastavitaa priority objektu
 * - mozno mazat objekty z cache pamate podla roznych kriterii
 */
public class Cache {
	/**
	 * Priority the two-argument add methods store, and the threshold delOlderThan(Calendar) uses;
	 * entries at or above a threshold are the ones delFromPriority and delOlderThan remove, so a
	 * higher number marks an entry as easier to evict.
	 */
	public final int PRIORITY_DEFAULT = 5;
	/**
	 * Index root named cache; each child is a file node whose name, date, time and priority
	 * parameters hold strings. It is public, so callers see and can change the same tree the
	 * methods persist.
	 */
	public NodeData cachedFiles = null;		//nacitane informacie o cache
	private Storage cacheStorage = null;			//objekt pre cache pamat
	private boolean cacheIsAccessible = false;		//je cache pamat na zariadeni pristupna
	/**
	 * Index file; its parent directory is also the root of cacheStorage, so the index is saved
	 * beside the cached entries under its own name.
	 */
	private File cacheFile = null;					//subor, do ktoreho sa ukladaju informacie o cache pamati
	
	//vytvori instanciu objektu v mode: pri vytvoreni objektu sa nastavi umiestnenie cache pamati vyrovnavacej pamate
	public Cache(File cachePath) {	
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheIsAccessible = false;
		} else {
			File externalDir = Environment.getExternalStorageDirectory();
			// The absolute form of cachePath is appended to the external storage root, e.g. a
			// cachePath of /app/cache/index gives the external root followed by /app/cache/index,
			// and the parent directory of that becomes the storage root.
			cacheFile = new File(externalDir.getAbsolutePath() + cachePath.getAbsolutePath());
			cacheStorage = new Storage(new File(cacheFile.getParent() + File.separator));
			if(cacheFile.exists()) {
				try {
					InputStream cacheTable = cacheStorage.load(cacheFile.getName());
					try {
						// The index is read with Java serialization; any failure here, such as a
						// corrupt file or a NodeData class that no longer matches, falls to the
						// catch and starts an empty index instead of failing the constructor.
						cachedFiles = (NodeData) new ObjectInputStream(cacheTable).readObject();
					} finally {
						cacheTable.close();
					}
				} catch (Exception e) {
					cachedFiles = new NodeData(null, "cache", "");
				}
			} else {
				cachedFiles = new NodeData(null, "cache", "");
			}
			// Marked accessible before pruning; pruning also writes the index file, which creates
			// it on the first run.
			cacheIsAccessible = true;
			delMissingFilesFromCacheTable();
		}		
	}
	
	//vrati true, ak je cache pamat dostupna a pouziteľná
	public boolean isCacheAccessible() {
		return cacheIsAccessible;
	}
	
	//vrati true, ak subor name je ulozeny v cache pamati
	public boolean isCached(String name) {
		// Checks only the in-memory index, not whether the file is still on disk; entries without
		// a name parameter are skipped.
		boolean ret = false;
		for(NodeData file : cachedFiles.innerNodes) {
			if(file.parameters.containsKey("name")) {
				if(file.parameters.get("name").parameterValue.equals(name)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	//odstrani zo zoznamu nacitanych informacii o cache subory, ktore uz v cache pamati neexistuju
	private void delMissingFilesFromCacheTable() {
		File testFile = null;	//subor, na testovanie existencie suboru v cache
		NodeData cachedFile = null;	//momentalne testovany subor v cache
		try {
			for(int i = 0; i < cachedFiles.innerNodes.size(); i++) {
				cachedFile = cachedFiles.innerNodes.get(i);
				if(cachedFile.parameters.containsKey("name")) {
					// An entry's file path is the storage directory plus the stored name.
					testFile = new File(cacheStorage.getStorageDirectory().getAbsolutePath() + File.separator + cachedFile.parameters.get("name").parameterValue);
					if(!testFile.exists()) {
						// Removing shifts later entries down by one, so the counter steps back to
						// test the entry that moved into this slot.
						cachedFiles.innerNodes.remove(i);
						i--;
					}
				}
			}
		} catch(Exception e) {
			// Any error while walking the index discards it entirely and starts an empty one.
			cachedFiles = new NodeData(null, "cache", ""); 
		}
		
		try {
			// Save failures are ignored, leaving the pruned index only in memory until the next
			// successful save.
			cacheStorage.save(cachedFiles, cacheFile.getName());
		} catch(IOException eio) {}
	}
	
	//prida do cache pamati objekt
	public void add(Object obj, String objectName) throws IOException {
		// Stores the entry with PRIORITY_DEFAULT.
		add(obj, objectName, PRIORITY_DEFAULT);		
	}
	public void add(Object obj, String objectName, int priority) throws IOException {
		// The payload is written before the index is touched, so if saving it throws IOException
		// the index stays unchanged.
		NodeData cacheTree = createObjectCacheNode(obj, objectName, priority);	//strom, ktory sa ulozi do nacitanych dat o cache
		addNodeToCacheTree(cacheTree, objectName);	//prida vzniknuty strom do nacitanych dat o cache
		// The index is rewritten after every add; an IOException here reaches the caller while the
		// in-memory index already holds the new entry.
		cacheStorage.save(cachedFiles, cacheFile.getName());
	}
	private NodeData createObjectCacheNode(Object obj, String objectName, int priority) throws IOException {
		cacheStorage.save(obj, objectName);			//skopiruje objekt do cache pamati
		NodeData cacheNode = new NodeData(cachedFiles, "file", "");
		cacheNode.parameters.put("name", new NodeParameter("name", objectName, ""));
		// Date and time are stored as two strings in TimeDate's formats; delOlderThan joins and
		// parses them as HH:mm:ss dd.MM.yyyy, so these formats must keep that shape.
		cacheNode.parameters.put("date", new NodeParameter("date", TimeDate.calendar2String(Calendar.getInstance()), ""));
		cacheNode.parameters.put("time", new NodeParameter("time", TimeDate.time2String(Calendar.getInstance()), ""));
		cacheNode.parameters.put("priority", new NodeParameter("priority", Integer.toString(priority), ""));					
		return cacheNode;
	}//vytvori strom NodeData s informaciami o cache subore
	
	//prida do cache pamati stream
	public void add(InputStream inputStream, String streamName) throws IOException {
		add(inputStream, streamName, PRIORITY_DEFAULT);
	}
	public void add(InputStream inputStream, String streamName, int priority) throws IOException {
		NodeData cacheTree = createStreamCacheNode(inputStream, streamName, priority);	//strom, ktory sa ulozi do nacitanych dat o cache
		addNodeToCacheTree(cacheTree, streamName);	//prida vzniknuty strom do nacitanych dat o cache
		cacheStorage.save(cachedFiles, cacheFile.getName());
	}
	private NodeData createStreamCacheNode(InputStream inputStream, String streamName, int priority) throws IOException {
		// Copies the stream into storage under streamName; the index node is then built exactly as
		// for objects.
		cacheStorage.save(inputStream, streamName);	//skopiruje stream do cache pamati
		NodeData cacheNode = new NodeData(cachedFiles, "file", "");
		cacheNode.parameters.put("name", new NodeParameter("name", streamName, ""));
		cacheNode.parameters.put("date", new NodeParameter("date", TimeDate.calendar2String(Calendar.getInstance()), ""));
		cacheNode.parameters.put("time", new NodeParameter("time", TimeDate.time2String(Calendar.getInstance()), ""));
		cacheNode.parameters.put("priority", new NodeParameter("priority", Integer.toString(priority), ""));
		return cacheNode;
	}//vytvori strom NodeData s informaciami o cache subore	
	
	//prida do stromu cache subor (priradeny do file2Cache) so zadanym menom name, stary zaznam s rovnakym menom nahradi
	private void addNodeToCacheTree(NodeData file2Cache, String name) {
		NodeData cachedFile = null;		//aktualne kontrolovany cachovany subor
		for(int cacheFilePos = 0; cacheFilePos < cachedFiles.innerNodes.size(); cacheFilePos++) {
			cachedFile = cachedFiles.innerNodes.get(cacheFilePos);
			if(cachedFile.parameters.containsKey("name")) {
				// Only the first entry with the same name is removed before the new node is
				// appended, so re-adding a name moves it to the end of the index.
				if(cachedFiles.innerNodes.get(cacheFilePos).parameters.get("name").parameterValue.equals(name)) {
					cachedFiles.innerNodes.remove(cacheFilePos); //vymaze sa stary subor z cache tabulky
					break;
				}
			}
		}
		cachedFiles.innerNodes.add(file2Cache); //vlozenie noveho cacheoveho suboru nakoniec zoznamu	
	}
	
	//vrati vstupny stream suboru zo zadanym menom z cache pamati
	//vrati null, ak taky subor v cache nie je alebo nastane chyba
	public InputStream get(String name) {
		InputStream retStream = null;
		for(NodeData file : cachedFiles.innerNodes) {
			try {
				if(!file.parameters.get("name").parameterValue.equals(name)) {
					continue;
				}
				// The stream of the first entry with a matching name is returned; a load failure
				// is swallowed and yields null. The caller owns the stream and must close it.
				retStream =  cacheStorage.load(name);
			} catch (Exception e) {}
			break;
		}
		return retStream;		
	}
	//vrati subor ako String
	public String getAsString(String name) {
		InputStream is = null;
		String ret = "";
		try {
			is = this.get(name);
			if(is != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();
				// Reading fixed chunks of Storage.BUFFER chars instead of lines keeps the line
				// breaks; bytes are decoded with the platform default charset.
				char[] chunk = new char[Storage.BUFFER];	//cita sa po kusoch, aby ostali konce riadkov
				int length;
				while ((length = r.read(chunk)) != -1) {
					total.append(chunk, 0, length);
				}
				is.close();
				ret = total.toString();			
			}
		} catch(Exception e) {
		} finally {
			try {
				if(is != null) is.close();
			} catch(IOException eio) {}
		}
		// Empty string both when the name is not cached and when reading fails, so callers cannot
		// tell the two apart.
		return ret;
	}
	//vrati subor ako objekt (ktoreho trieda musi byt serializable)
	public Object getObject(String name) {
		Object ret = null;
		InputStream is = null;
		try {
			is = this.get(name);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();		//docasny byte buffer
			int nRead;
			byte[] data = new byte[8192];
			// When get returns null this read throws and the catch returns null, so a missing
			// entry and an unreadable one look the same.
			while((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}			
			buffer.flush();
			// The whole entry is buffered in memory before deserializing, so memory use grows with
			// the entry's size.
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());			
			// The stored class must be Serializable and loadable here; otherwise readObject throws
			// and null is returned.
			ret = new ObjectInputStream(bais).readObject();			
			buffer.close();
			bais.close();
			is.close();			
		} catch (Exception e) {
			ret = null;
		} finally {
			try {
				if(is != null) is.close();
			} catch(IOException eio) {}
		}
		return ret;
	}
	
	//vymaze objekt s nazvom name
	public void delete(String name) {
		// Deletes the first listed file whose name matches exactly, then the first index entry
		// with that name, then persists the index; a missing file or entry is skipped without
		// error.
		File[] cacheContent = cacheStorage.list();	//subory v cache pamati
		for(int cacheContentNumber = 0; cacheContentNumber < cacheContent.length; cacheContentNumber++) {
			if(cacheContent[cacheContentNumber].getName().equals(name)) {
				cacheContent[cacheContentNumber].delete();
				break;
			}
		}				
		for(int cachedFileNumber = 0; cachedFileNumber < cachedFiles.innerNodes.size(); cachedFileNumber++) {
			if(cachedFiles.innerNodes.get(cachedFileNumber).parameters.containsKey("name")) {
				if(cachedFiles.innerNodes.get(cachedFileNumber).parameters.get("name").parameterValue.equals(name)) {
					cachedFiles.innerNodes.remove(cachedFileNumber);
					break;
				}
			}
		}
		try {
			// Save failures are ignored here, as in delete().
			cacheStorage.save(cachedFiles, cacheFile.getName());
		} catch(IOException eio) {}
	}	
	
	//vymaze vsetko z cache pamati a vyprazdni strom cache objektov
	public void delete() {
		// Removes every file the storage lists, then replaces the index with an empty root and
		// writes it.
		File[] cacheContent = cacheStorage.list();		
		for(int cacheContentNumber = 0; cacheContentNumber < cacheContent.length; cacheContentNumber++) {
			cacheContent[cacheContentNumber].delete();
		}		
		cachedFiles = new NodeData(null, "cache", "");
		try {
			cacheStorage.save(cachedFiles, cacheFile.getName());
		} catch(IOException eio) {}
	}
	
	//objekty s prioritou rovnou, alebo vyssou ku priorite priority budu zmazane
	public void delFromPriority(int priority) {
		// Iterates by index because delete(name) removes the current entry from this same list.
		// E.g. with priorities 5, 2, 7 and a threshold of 5, the entries with 5 and 7 are deleted
		// and the one with 2 remains.
		for(int cachedFileNumber = 0; cachedFileNumber < cachedFiles.innerNodes.size(); cachedFileNumber++) {
			if(cachedFiles.innerNodes.get(cachedFileNumber).parameters.containsKey("priority")) {
				try {
					if(Integer.parseInt(cachedFiles.innerNodes.get(cachedFileNumber).parameters.get("priority").parameterValue) >= priority) {
						if(cachedFiles.innerNodes.get(cachedFileNumber).parameters.containsKey("name")) {
							delete(cachedFiles.innerNodes.get(cachedFileNumber).parameters.get("name").parameterValue);
							// Steps back so the entry that shifted into this slot is tested next.
							cachedFileNumber--;
						}
					}
				} catch(NumberFormatException en) {
					// A priority that is not a number makes the entry deletable as well.
					if(cachedFiles.innerNodes.get(cachedFileNumber).parameters.containsKey("name")) {
						delete(cachedFiles.innerNodes.get(cachedFileNumber).parameters.get("name").parameterValue);
						cachedFileNumber--;
					}				
				}
			}
		}		
	}	
	
	//z cache pamati vymaze pozadovane objekty starsie, ako je olderThan s prioritou 5 alebo vyssou
	public void delOlderThan(Calendar olderThan) {
			// Threshold is PRIORITY_DEFAULT, so entries with priority 5 or more qualify.
			delOlderThan(olderThan, PRIORITY_DEFAULT);
	}
	
	//z cache pamati vymaze pozadovane objekty starsie, ako je olderThan, s prioritou rovnou alebo vyssou ako je fromPriority
	public void delOlderThan(Calendar olderThan, int fromPriority) {
		// One Calendar is reused to hold each entry's parsed save time.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
		try {
			if((cachedFiles != null) && (cachedFiles.innerNodes != null)) {
				NodeData actualCachedFile = null;
				for(int cachedFileNumber = 0; cachedFileNumber < cachedFiles.innerNodes.size(); cachedFileNumber++) {
					actualCachedFile = cachedFiles.innerNodes.get(cachedFileNumber);
					// Entries missing time, date or priority are never removed by this sweep.
					if((actualCachedFile.parameters.containsKey("time")) && (actualCachedFile.parameters.containsKey("date")) && (actualCachedFile.parameters.containsKey("priority"))) {
						if(Integer.parseInt(actualCachedFile.parameters.get("priority").parameterValue) >= fromPriority) { 
							// Time and date are joined with a space to match the pattern above.
							cal.setTime(sdf.parse(actualCachedFile.parameters.get("time").parameterValue + " " + actualCachedFile.parameters.get("date").parameterValue));
							// E.g. an entry saved ten days ago with priority 5 is deleted when
							// olderThan is seven days back and fromPriority is 5; the same entry
							// with priority 3 stays.
							if(cal.getTimeInMillis() < olderThan.getTimeInMillis()) {
								if(actualCachedFile.parameters.containsKey("name")) {
									delete(actualCachedFile.parameters.get("name").parameterValue);
									// Steps back because delete(name) removed this entry from the
									// list being walked.
									cachedFileNumber--;
								}
							}
						}
					}
				}
			}
		} catch(ParseException e) {}
	}
}
