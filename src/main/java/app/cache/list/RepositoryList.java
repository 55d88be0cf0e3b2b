/*
 * Keeps an in-memory map of repository files, keyed by lower-cased base name, that is loaded from
 * RepositoryList.txt at construction and written back by saveToFile whenever the modified flag is
 * set. Server lists are merged into that map: per app, "COMMON", "ALL", or a caret-separated text
 * block. A name not seen before is added, and a higher version or a different extension replaces
 * the entry after the old file's content is deleted. Download methods then fetch every file whose
 * exists() is false, either one by one with retry prompts or as a single "repo.gz" archive that is
 * extracted into the repository and other storage folders. Progress goes to an optional
 * ProgressCallback as a fraction. The modified flag is the shared state: merges and save() set it,
 * and a completed saveToFile clears it.
 */
package app.cache.list;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.list.SessionTracer.TraceCategory;
import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Provides access to the collection of files that are available for downloading
 * as part of the current session.<br>
 * The RepositoryList class is used to store the device's currently available
 * objects as well as information about the objects available by the server.<br>
 * The class provides methods for synchronizing the collection of available
 * resources.<br>
 * This provides the device with mechanisms for updating its cached resources.
 *
 */
public final class RepositoryList
{
    /**
     * Dirty flag checked by saveToFile: nothing is written while it is false, and it is cleared
     * only after every entry has been written, so a failed write leaves it set for the next save.
     */
    private boolean modified;
    /**
     * Keys come from getLowerBaseName(), so names that differ only in case share one entry;
     * refreshList swaps this map for the server's map after a successful "ALL" request.
     */
    private HashMap<String, RepositoryFile> entries;

    // ----------------------------
    // Progress callback
    // ----------------------------

    public interface ProgressCallback
    {
        /**
         * Receives a fraction of the work done rather than a percentage, e.g. 0.25 after the first
         * of four files in count-based progress.
         */
        void onProgress(double percentDone);
    }

    // ----------------------------
    // Constructor
    // ----------------------------

    /**
     * Creates an instance of class RepositoryList, based on the current
     * collection of repository files (at the time of its instantiation)
     * 
     * @see RepositoryFile
     */
    public RepositoryList(ClientSession session)
    {
        // The list starts unmodified because loadFromFile only reflects what is already on disk,
        // so an untouched list is not rewritten.
        this.modified = false;

        this.entries = new HashMap<String, RepositoryFile>();

        // Reads the shared list file; a missing or unreadable file leaves the map empty rather
        // than failing construction.
        loadFromFile(session);
    }

    // ----------------------------
    // Static helpers
    // ----------------------------

    public static void writeCustomList(String commonList)
    {
        // Static, so it never touches an instance map: each non-empty protocol-delimited entry
        // becomes one RepositoryFile line in the list file, and any instance loaded earlier keeps
        // its old entries until it is reloaded.
        String[] lines = StringUtils.splitByChar(commonList, ProtocolUtil.getDelimiter());
        String token[] = null;
        RepositoryFile file = null;
        BufferedWriter writer = null;

        try
        {
            // FileWriter without the append flag truncates the list file, so afterwards it holds
            // only the entries from commonList.
            File repositoryListFile = getListFile();
            writer = new BufferedWriter(new FileWriter(repositoryListFile));

            for (int count = 0; count < lines.length; count++)
            {
                String commonFileInfo = lines[count];
                if (!StringUtils.isEmpty(commonFileInfo))
                {
                    // Each entry carries '+'-separated fields, the same "name+version+extension"
                    // layout the protected constructor reads; an exception here stops the loop,
                    // but lines already written are kept because the writer is closed in the
                    // finally block.
                    token = StringUtils.splitByChar(commonFileInfo, '+');
                    file = new RepositoryFile(token);
                    file.writeTo(writer);
                    writer.newLine();
                }
            }
        }
        catch (Exception ex)
        {
            Services.fileOptions.logError(1, "RepositoryList :createListForCustomApp Failed ", ex);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (Exception exc1)
                {
                    Services.fileOptions.logError(1, "RepositoryList :createListForCustomApp Failed ", exc1);
                }

            }
        }

    }

    /**
     * Returns null for empty input instead of an empty array; addFileInfo relies on this to skip
     * parsing and return a null file name.
     */
    private String[] splitCommaList(String s)
    {
        String[] arr = null;

        if (!StringUtils.isEmpty(s))
        {
            arr = StringUtils.splitByChar(s, ',');
        }

        return arr;
    }

    /**
     * Adds file information to the list of available resources, based on info
     * supplied by the server.
     * 
     * @param inp
     *            the input string received from the server.
     * @return the file name parsed from the input.
     */
    public String addFileInfo(String inp, boolean isFirstInstallation)
    {
        // The returned name is the raw first field (before stripWrapper), returned even when the
        // rest of the input fails to parse or the entry is not merged.
        String fileName = null;
        RepositoryFile file = null;
        RepositoryFile tmpFile = null;

        // Expected layout is name,version,extension; e.g. "logo,3,png" gives fileName "logo" and
        // version 3.
        String info[] = splitCommaList(inp);
        if (info != null)
        {
            fileName = info[0];
            if (info.length > 1)
            {
                try
                {
                    // A non-numeric version or an input with only two fields (info[2] out of
                    // range) throws here and goes to the catch below.
                    file = new RepositoryFile(RepositoryFile.stripWrapper(info[0]), Integer.valueOf(info[1]).intValue(), info[2]);

                    // Only versions above zero are merged on this path; a version-0 entry is
                    // parsed and then dropped, while the other merge paths accept 0.
                    if (file.getVersion() > 0)
                    {
                        tmpFile = this.entries.get(file.getLowerBaseName());
                        if (tmpFile == null)
                        {
                            putEntry(file);
                        }
                        else
                        {
                            // An equal or lower version keeps the existing entry; unlike
                            // getListForApp, a different extension alone does not trigger
                            // replacement here.
                            if (tmpFile.getVersion() < file.getVersion())
                            {
                                AppMain.appRepository.tracer.traceFormatted(TraceCategory.File,
                                        "AddFileInfoToList:Deleting Repository File %s , since a current version %s is older than latest version %s", file.getFileName(),
                                        Integer.valueOf(tmpFile.getVersion()), Integer.valueOf(file.getVersion()));

                                // The outdated content is removed before the new entry is stored,
                                // so the next download sees the file as missing and fetches the
                                // new version.
                                tmpFile.delete();
                                putEntry(file);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Failed
                    AppMain.appRepository.configStore.setInitialized(isFirstInstallation);
                }
            }
            else
            {
                // A bare name with no version or extension fields takes the same path as a parse
                // failure.
                AppMain.appRepository.configStore.setInitialized(isFirstInstallation);
            }
        }
        return fileName;
    }

    // ----------------------------
    // Constructor from a comma separated list
    // ----------------------------

    /**
     * Creates a list from comma separated "name+version+extension" entries
     * and writes it to disk.
     */
    protected RepositoryList(String inp, ClientSession session)
    {
        // Unlike the public constructor, this one ignores the file on disk and builds the list
        // only from inp, then saves it over the list file.
        this.modified = false;
        this.entries = new HashMap<String, RepositoryFile>();

        String item[] = StringUtils.splitByChar(inp, ',');
        RepositoryFile file;

        // One scratch array is reused for every item; splitIntoArray reports the field count, and
        // only items with exactly three fields, e.g. "logo+3+png", become entries.
        String[] tmp = new String[3];
        for (int i = 0; i < item.length; i++)
        {
            if (StringUtils.splitIntoArray(item[i], '+', tmp) == 3)
            {
                file = new RepositoryFile(tmp);
                // Negative versions are skipped; version 0 is kept here.
                if (file.getVersion() >= 0)
                {
                    this.entries.put(file.getLowerBaseName(), file);
                    // Marking modified is what lets saveToFile below write; if no item is valid
                    // the flag stays false and the existing list file is left as it was.
                    this.modified = true;
                }
            }
        }
        saveToFile(session);
    }

    // ----------------------------
    // Internal helpers
    // ----------------------------

    private void putEntry(RepositoryFile file)
    {
        // Every insertion through this helper marks the list dirty so the next saveToFile writes
        // it.
        this.entries.put(file.getLowerBaseName(), file);
        this.modified = true;
    }

    /**
     * Sums getSize() over the map; downloadEntries uses a zero total, including an empty map, to
     * fall back to counting files for progress.
     */
    private double totalSize(HashMap<String, RepositoryFile> files)
    {
        double total = 0;
        RepositoryFile rf;

        if (!files.isEmpty())
        {
            Collection<RepositoryFile> col = files.values();
            Iterator<RepositoryFile> it = col.iterator();

            while (it.hasNext())
            {
                rf = it.next();
                total = total + rf.getSize();
            }
        }

        return total;
    }

    /**
     * Marks the repository list as modified and writes it to disk.
     */
    public void save()
    {
        // Forcing the flag makes this write even when no merge changed anything; errors are traced
        // through the application-wide session.
        this.modified = true;
        saveToFile(AppMain.appRepository);
    }

    private void saveToFile(ClientSession session)
    {
        // Skips the disk write entirely when nothing changed since the last load or save.
        if (this.modified != false)
        {
            File listFile = getListFile();

            BufferedWriter writer = null;

            try
            {
                // The whole map is rewritten each time, one line per entry, in HashMap iteration
                // order, since the append flag is false.
                writer = new BufferedWriter(new FileWriter(listFile, false));

                RepositoryFile file;
                Iterator<Map.Entry<String, RepositoryFile>> it = this.entries.entrySet().iterator();

                while (it.hasNext())
                {
                    file = it.next().getValue();
                    file.writeTo(writer);
                    writer.newLine();
                }
                // Cleared only here, after the last entry is written; any exception above leaves
                // the list dirty.
                this.modified = false;
            }
            catch (Exception ex)
            {
                // A failure mid-loop can leave the file holding only the entries written before
                // it.
                session.tracer.traceFormatted(TraceCategory.File, "Error writing repository file information.  %s", ex.toString());
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Retrieves the list of files available for the specified application, and
     * updates the local list with the entries that are new or changed.
     * 
     * @param appName
     *            the name of the application for which to retrieve the list.
     * @param session
     *            the current session.
     * @param hashtable
     *            the map that receives the retrieved files.
     * @param strOut
     *            receives output of the request.
     * @return a server status value indicating the success or failure of the
     *         operation.
     * 
     * @see ServerStatus
     */
    public ServerStatus getListForApp(String appName, ClientSession session, HashMap<String, RepositoryFile> hashtable, ArrayList<String> strOut)
    {
        RepositoryFile tmpFile = null;
        RepositoryFile newFile = null;
        ArrayList<String[]> list = new ArrayList<String[]>();
        ServerStatus status = ServerStatus.CannotConnect;

        // The client fills list with one field array per server file and strOut with request
        // output.
        status = session.client.getAssetListForApp(appName, list, strOut);
        // Connection failures and timeouts return at once; any other non-OK status also skips
        // merging but is still returned to the caller.
        if ((status != ServerStatus.CannotConnect) && (status != ServerStatus.CommTimeOut))
        {
            if (status == ServerStatus.OK)
            {
                for (int count = 0; count < list.size(); count++)
                {
                    newFile = new RepositoryFile(list.get(count));
                    // Entries with no base name or a negative version are ignored and are not
                    // added to hashtable either.
                    if ((newFile.getBaseName() != null) && (newFile.getVersion() >= 0))
                    {
                        // because there may be mixed cases, the processing is:
                        // - if a previous entry exists for the current file
                        // - if the new version is higher then assign it
                        // - or else same version but different extension then
                        // assign as well
                        String fileName = newFile.getLowerBaseName();
                        // Every valid server entry goes into the caller's map whether or not the
                        // local entry changes, so refreshList receives the full server list.
                        hashtable.put(fileName, newFile);
                        tmpFile = this.entries.get(fileName);

                        if (tmpFile == null)
                        {
                            this.entries.put(fileName, newFile);
                            this.modified = true;
                        }
                        else
                        {
                            // Replaces on a higher version or any extension difference
                            // (case-sensitive); e.g. local v3 "png" and server v2 "jpg" is
                            // replaced through the extension test, while local v3 "png" and server
                            // v2 "png" keeps the local entry.
                            if ((newFile.getVersion() > tmpFile.getVersion() || !newFile.getExtension().equals(tmpFile.getExtension())))
                            {
                                if (newFile.getVersion() > tmpFile.getVersion())
                                    AppMain.appRepository.tracer.traceFormatted(TraceCategory.File,
                                            "GetListForApp:Deleting Repository File %s , since a current version %s is older than latest version %s", newFile.getFileName(),
                                            Integer.valueOf(tmpFile.getVersion()), Integer.valueOf(newFile.getVersion()));
                                else
                                    AppMain.appRepository.tracer.traceFormatted(TraceCategory.File,
                                            "GetListForApp:Deleting Repository File %s , since a current extension %s is different from the latest extension %s",
                                            newFile.getFileName(), tmpFile.getExtension(), newFile.getExtension());

                                // The old content is deleted before the entry is swapped, so
                                // buildRequestList and downloadFile treat the new version as not
                                // yet present.
                                tmpFile.delete();
                                this.entries.put(fileName, newFile);
                                this.modified = true;
                            }
                        }
                    }
                }
            }
        }
        // The status is returned even when merging was skipped, so callers must check it before
        // trusting hashtable.
        return status;
    }

    /**
     * Retrieves the full path/filename of the repository file.
     * 
     * @return the full path/filename of the repository file.
     */
    private static File getListFile()
    {
        // The base URL is used directly as a path prefix, so it must already end with a path
        // separator for the file to land inside that folder; both the static writer and the
        // instance load/save share this file.
        return new File(Services.serverUrl.getBaseUrl() + "RepositoryList.txt");
    }

    public boolean parseRepositoryList(StringBuilder builder, HashMap<String, RepositoryFile> list, String previousRev)
    {
        String tmpRepoList[] = null;

        // An empty builder leaves the array null, which returns false below without touching the
        // map.
        if (builder.length() > 0)
        {
            // Only the first '^'-separated segment is used.
            tmpRepoList = StringUtils.splitByChar(builder.toString(), '^');
        }

        boolean repoListChanged = false;
        if (tmpRepoList == null)
        {
            return repoListChanged;
        }
        String strOut = tmpRepoList[0];

        // The whole first segment acts as the revision: identical text to previousRev means no
        // merge at all and a false result.
        String newRev = strOut.toString();

        if (!newRev.equals(previousRev))
        {
            repoListChanged = true;

            ArrayList<String[]> arrayList = new ArrayList<String[]>();
            String[] lines = StringUtils.splitByChar(newRev.toString(), ProtocolUtil.getDelimiter());

            for (String item : lines)
            {
                if (!StringUtils.isEmpty(item))
                {
                    arrayList.add(StringUtils.splitByChar(item, '\u001f'));
                }
            }

            RepositoryFile newFile = null;
            RepositoryFile tmpFile = null;

            for (int count = 0; count < arrayList.size(); count++)
            {
                newFile = new RepositoryFile(arrayList.get(count));
                // The merge rules match getListForApp: new names are added, and a higher version
                // or different extension replaces the entry, here without tracing.
                if ((newFile.getBaseName() != null) && (newFile.getVersion() >= 0))
                {
                    // because there may be mixed cases, the processing is:
                    // - if a previous entry exists for the current file
                    // - if the new version is higher then assign it
                    // - or else same version but different extension then
                    // assign as well
                    String fileName = newFile.getLowerBaseName();
                    list.put(fileName, newFile);
                    tmpFile = this.entries.get(fileName);

                    if (tmpFile == null)
                    {
                        this.entries.put(fileName, newFile);
                        this.modified = true;
                    }
                    else
                    {
                        if ((newFile.getVersion() > tmpFile.getVersion() || !newFile.getExtension().equals(tmpFile.getExtension())))
                        {
                            // first delete the old file
                            tmpFile.delete();
                            this.entries.put(fileName, newFile);
                            this.modified = true;
                        }
                    }
                }
            }
        }
        // True whenever the text differed from previousRev, even if no entry was actually added or
        // replaced.
        return repoListChanged;
    }

    /**
     * Retrieves the common list from the server and stores it in a map.
     * 
     * @param session
     *            the current session.
     * @param hashtable
     *            the map that receives the retrieved files.
     * @param strOut
     *            receives output of the request.
     * 
     * @return a server status value indicating the success or failure of the
     *         operation.
     * 
     * @see ServerStatus
     */
    public ServerStatus getCommonList(ClientSession session, HashMap<String, RepositoryFile> hashtable, ArrayList<String> strOut)
    {
        // Same merge and status handling as getListForApp, for the list named "COMMON".
        return getListForApp("COMMON", session, hashtable, strOut);
    }

    // ----------------------------
    // Refresh / download operations
    // ----------------------------

    /**
     * Fetches the latest list of available resources from the server.
     * 
     * @return a server status value indicating the success or failure of the
     *         operation.
     * 
     * @see ServerStatus
     */
    public ServerStatus refreshList(ClientSession session, ArrayList<String> strOut)
    {
        ServerStatus result;
        HashMap<String, RepositoryFile> newList = new HashMap<String, RepositoryFile>();

        // A null strOut is replaced only locally, so a caller passing null never sees the request
        // output.
        if (strOut == null)
            strOut = new ArrayList<String>();

        // Besides filling newList, this call already merges new and changed entries into the
        // current map and deletes outdated content.
        result = getListForApp("ALL", session, newList, strOut);

        // check if the new list was successfully retrieved
        if (result == ServerStatus.OK)
        {
            ArrayList<String> toDelete = new ArrayList<String>();
            RepositoryFile file;

            // check all files for deletion
            Iterator<String> deletions = this.entries.keySet().iterator();
            // Local names missing from the server list are collected first and removed in a second
            // loop, because removing from the map while iterating its key set would throw
            // ConcurrentModificationException.
            while (deletions.hasNext())
            {
                String dfilename = deletions.next();
                if (!newList.containsKey(dfilename))
                {
                    toDelete.add(dfilename);
                }
            }

            // delete marked files
            Iterator<String> delit = toDelete.iterator();
            // Each removed entry's content is deleted from disk; afterwards the map is replaced by
            // the server map, so local-only names are gone from memory as well.
            while (delit.hasNext())
            {
                file = this.entries.remove(delit.next());
                if (file != null)
                {
                    file.delete();
                    this.modified = true;
                }
            }

            // replace list with the new list
            this.entries = newList;

            // Iterate over the newly downloaded list
            Iterator<String> it = newList.keySet().iterator();
            while (it.hasNext())
            {
                String filename = it.next();
                if (this.entries.containsKey(filename))
                {
                    RepositoryFile newFile = newList.get(filename);
                    RepositoryFile oldFile = this.entries.get(filename);
                    if (newFile.getVersion() != oldFile.getVersion())
                    {
                        // update the version of the existing file
                        this.entries.put(filename, newFile);
                        this.modified = true;
                    }
                }
                else
                {
                    // put the new file in the list
                    this.entries.put(filename, newList.get(filename));
                    this.modified = true;
                }
            }
        }
        // On any non-OK result the local map and files are left as getListForApp left them, with
        // no deletions.
        return result;
    }

    /**
     * Fetches, one by one, all files in the given map which are not available
     * locally.
     */
    public void downloadAll(HashMap<String, RepositoryFile> files, ClientSession session)
    {
        // Uses per-file downloads with showMessage set and no prompts: each missing file is tried
        // once, a server error counts as done and the loop moves on, and only a connection failure
        // or timeout stops the run; the status and output are discarded.
        downloadEntries(files, session, false, true, new ArrayList<String>(), false, null);
    }

    public ServerStatus downloadList(HashMap<String, RepositoryFile> files, ClientSession session, boolean doLog, ArrayList<String> strOut, boolean consolidate,
            ProgressCallback callback)
    {
        // Passes showMessage as false, so in per-file mode a non-connection error stops the run
        // unless doLog lets the user continue or the retry loop in downloadFile succeeds.
        return downloadEntries(files, session, doLog, false, strOut, consolidate, callback);
    }

    private ArrayList<String> buildRequestList(HashMap<String, RepositoryFile> entries)
    {
        ArrayList<String> requests = new ArrayList<String>();
        Iterator<Map.Entry<String, RepositoryFile>> it = entries.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<String, RepositoryFile> entry = it.next();
            RepositoryFile file = entry.getValue();

            if (!file.exists())
            {
                requests.add(new StringBuffer(file.getBaseName()).append('\u001f').append(file.getExtension()).toString());
            }
        }
        return requests;
    }

    private ServerStatus requestRepoArchive(ArrayList<String> requests, boolean doLog, boolean showMessage, ArrayList<String> strOut, ProgressCallback callback)
    {
        ServerStatus result = ServerStatus.CannotConnect;
        int count = 0;

        // doLog also serves as the loop flag; it is cleared after the second connection failure
        while (doLog)
        {
            // Output from a previous attempt is dropped so strOut reflects only the last request.
            strOut.clear();
            count++;
            String commList[] = requests.toArray(new String[requests.size()]);
            // All missing files go to the server in one command, joined by the protocol delimiter,
            // and come back as one archive named "repo.gz".
            String commandStr = StringUtils.join(String.valueOf(ProtocolUtil.getDelimiter()), commList);
            result = AppMain.appRepository.client.getAppAsset(commandStr, "repo.gz", strOut);

            if (result == ServerStatus.OK)
            {
                // Extraction errors are only printed, so the result stays OK even if some files
                // were not written.
                extractArchive(callback);
                break;
            }
            // A server-side error asks the user; declining ends the loop with that status, and
            // accepting sends the same request again.
            if ((result != ServerStatus.OK) && (result != ServerStatus.CannotConnect) && (result != ServerStatus.CommTimeOut))
            {
                if (!AppMain.appRepository.ask(StringUtils.format("{0}\n{1}?",
                        new String[] { StatusMessages.getDeviceStatusText(result), Messages.getMessage("Continue") })))
                {
                    break;
                }
            }
            else if (count >= 2)
            {
                doLog = false;
            }
        }
        return result;
    }

    private void extractArchive(ProgressCallback callback)
    {

        try
        {
            // The archive is read twice: streamed through ZipInputStream for content and opened as
            // a ZipFile only to get the entry count for progress.
            String filea = FileStorage.getFullPath(AppMain.appRepository, "repo.gz", StorageLocation.REPOSITORY);
            FileInputStream fis = new FileInputStream(filea);
            ZipInputStream zipFile = new ZipInputStream(new BufferedInputStream(fis));
            ZipFile zp = null;
            byte[] buffer = new byte[1024];
            int c;
            FileOutputStream fos;
            ZipEntry entry;
            File nf;
            File fo;
            zp = new ZipFile(filea);
            // Containment bases are the folders holding repo.gz in the repository and other
            // locations, resolved to absolute parents.
            File repoBase = new File(filea).getAbsoluteFile().getParentFile();
            File otherBase = new File(FileStorage.getFullPath(AppMain.appRepository, "repo.gz", StorageLocation.OTHER)).getAbsoluteFile().getParentFile();
            // i counts every entry, including directories and skipped ones, so progress can jump
            // past files that were not written.
            int i = 0;
            try
            {
                while ((entry = zipFile.getNextEntry()) != null)
                {
                    i++;
                    String zn = entry.getName();
                    // Each entry name is resolved against repository storage before any write.
                    String al = FileStorage.getFullPath(AppMain.appRepository, zn, StorageLocation.REPOSITORY);

                    nf = new File(al);
                    // Entry names that resolve outside the repository folder, for example through
                    // "..", are skipped without writing anything.
                    if (!isWithinFolder(repoBase, nf))
                    {
                        continue;
                    }
                    if (entry.isDirectory())
                    {
                        nf.mkdirs();
                    }
                    else
                    {
                        fo = nf.getParentFile();
                        // Parent folders are created because archive entries may arrive without
                        // separate directory entries.
                        if (!fo.exists())
                            fo.mkdirs();
                        // Files ending in ".wire", in any case, are written to the other storage
                        // location instead, with the same containment check against that folder.
                        if (nf.getName().toLowerCase().endsWith(".wire"))
                        {
                            String wirePath = FileStorage.getFullPath(AppMain.appRepository, zn, StorageLocation.OTHER);
                            if (!isWithinFolder(otherBase, new File(wirePath)))
                            {
                                continue;
                            }
                            fos = new FileOutputStream(wirePath);
                        }
                        else
                        {
                            fos = new FileOutputStream(al);
                        }

                        try
                        {
                            // Copies in 1 KB chunks; the finally block closes each output even
                            // when a read fails.
                            while ((c = zipFile.read(buffer)) != -1)
                            {
                                fos.write(buffer, 0, c);
                                fos.flush();
                            }
                        }
                        finally
                        {
                            fos.close();
                        }

                        if (callback != null)
                            callback.onProgress((double) i / (double) zp.size());
                    }
                }
            }
            catch (IOException e)
            {
                // A read error ends extraction of the remaining entries; files already written
                // stay in place.
                e.printStackTrace();
            }
            finally
            {
                zipFile.close();
                zp.close();
                // The archive is deleted whether or not extraction finished, so a failed run has
                // to download it again.
                FileStorage.deleteFile("repo.gz", StorageLocation.REPOSITORY);
            }
        }
        catch (IOException e)
        {
            // Errors opening the archive are only printed; the caller still sees the OK status
            // from the request.
            e.printStackTrace();
        }

    }

    private static boolean isWithinFolder(File base, File target) throws IOException
    {
        // A null base, e.g. a path with no parent, counts as outside.
        if (base == null)
        {
            return false;
        }
        // Canonical paths resolve ".." and symbolic links, so the check compares real locations.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling folder with a longer name from matching; e.g.
        // base "/data/repo" must not accept "/data/repository/x".
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    private ServerStatus fetchBatch(HashMap<String, RepositoryFile> files, ClientSession session, boolean doLog, boolean showMessage, ArrayList<String> strOut,
            ProgressCallback callback)
    {
        ServerStatus result = ServerStatus.OK;

        ArrayList<String> requests = buildRequestList(files);

        // When every file already exists no request is made and OK is returned.
        if (requests.size() > 0)
        {
            result = requestRepoArchive(requests, doLog, showMessage, strOut, callback);
        }

        return result;
    }

    private ServerStatus downloadFile(RepositoryFile file, ClientSession session, boolean doLog, boolean showMessage, ArrayList<String> strOut)
    {
        ServerStatus result = ServerStatus.OK;
        // A file that already exists locally is skipped and reported as OK without contacting the
        // server.
        if (!file.exists())
        {
            result = ServerStatus.CannotConnect;
            String logMessage = null;
            // result starts as CannotConnect, so the loop runs at least once. Connection failures
            // end the loop after one attempt. Without showMessage and doLog, other errors are
            // retried until fetchContent returns OK.
            while (doLog || (result != ServerStatus.OK))
            {
                strOut.clear();
                String action = "Trying to download  File %s of version %d ";
                logMessage = String.format(action, file.getFileName(), Integer.valueOf(file.getVersion()));
                // Each attempt is traced and also logged through fileOptions at level 3, so
                // retries appear once per try.
                AppMain.appRepository.tracer.traceFormatted(TraceCategory.Operations, logMessage);

                Services.fileOptions.logError(3, logMessage, null);

                result = file.fetchContent(session, strOut);
                // With doLog set, a server-side error prompts the user: declining returns that
                // error, and accepting runs the loop again because doLog keeps its condition true.
                if (doLog && (result != ServerStatus.OK) && (result != ServerStatus.CannotConnect) && (result != ServerStatus.CommTimeOut))
                {
                    if (!AppMain.appRepository.ask(StringUtils.format("{0}\n{1}?",
                            new String[] { StatusMessages.getDeviceStatusText(result), Messages.getMessage("Continue") })))
                    {
                        break;
                    }
                }
                else if (showMessage || (result == ServerStatus.OK) || (result == ServerStatus.CannotConnect) || (result == ServerStatus.CommTimeOut))
                {
                    break;
                }
            }
        }
        return result;
    }

    private ServerStatus downloadEntries(HashMap<String, RepositoryFile> files, ClientSession session, boolean doLog, boolean showMessage, ArrayList<String> strOut,
            boolean consolidate, ProgressCallback callback)
    {
        ServerStatus result = ServerStatus.OK;

        // fileSize includes files that already exist; they return OK at once and still advance
        // count-based progress.
        int fileSize = files.size();
        double perc = 0;
        double total = totalSize(files);
        double totalProgress = 0;
        RepositoryFile file;

        // Consolidated mode hands all missing files to a single archive request, and progress then
        // comes from extraction instead of the loop below.
        if (consolidate)
        {
            result = fetchBatch(files, session, doLog, showMessage, strOut, callback);
        }
        else
        {
            Iterator<Map.Entry<String, RepositoryFile>> fit = files.entrySet().iterator();

            while (fit.hasNext())
            {
                Map.Entry<String, RepositoryFile> entry = fit.next();
                file = entry.getValue();
                result = downloadFile(file, session, doLog, showMessage, strOut);

                // The loop continues when the file succeeded, or when showMessage is set and the
                // error is not a connection failure or timeout; that error is then recorded as OK.
                if ((result != ServerStatus.CannotConnect) && (result != ServerStatus.CommTimeOut) && ((result == ServerStatus.OK) || showMessage))
                {
                    result = ServerStatus.OK;
                    if (callback != null)
                    {
                        // With no size information progress counts files, e.g. four files report
                        // 0.25, 0.5, 0.75, 1.0.
                        if (total == 0)
                        {
                            perc++;

                            callback.onProgress(perc / (double) fileSize);
                        }
                        else
                        {
                            // Otherwise progress is weighted by size; e.g. sizes 100 and 300
                            // report 0.25 and then 1.0 in that iteration order.
                            totalProgress += file.getSize();

                            callback.onProgress(totalProgress / total);
                        }
                    }
                }
                else
                {
                    // The first failing file ends the run with its status, and the remaining files
                    // are not attempted.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the repository file stored under the specified name
     * (case-insensitive).<br>
     * 
     * @param extension
     *            the name of the file object to retrieve.
     * @return the repository file, or null if there is none.
     */
    public RepositoryFile getEntry(String extension)
    {
        // Null or empty names return null before the lookup.
        if(extension == null || extension.length() == 0)
        {
            return null ;
        }
        RepositoryFile file = null;

        // Lower-cases with Locale.US to match the lower-cased keys, so lookups ignore case.
        file = entries.get(extension.toLowerCase(Locale.US));

        return file;
    }

    // ----------------------------
    // Loading from file
    // ----------------------------

    private void loadFromFile(ClientSession session)
    {
        File listFile = getListFile();

        RepositoryFile file;
        BufferedReader reader = null;
        String line = null;

        // clear the hashtable
        entries.clear();
        // read the file only if it exists
        if (listFile.exists())
        {
            try
            {
                // The file holds one RepositoryFile per line, in the form written by writeTo.
                reader = new BufferedReader(new FileReader(listFile));

                while ((line = reader.readLine()) != null)
                {
                    // Lines that parse returns as null are skipped, so malformed lines drop out
                    // without stopping the load.
                    file = RepositoryFile.parse(line);
                    if (file != null)
                    {
                        // When two lines share a lower-cased name, the later line wins.
                        this.entries.put(file.getLowerBaseName(), file);
                    }
                }
            }
            catch (Exception ex)
            {
                // A read error keeps the entries read so far; the tracer is checked because this
                // runs from the constructor, possibly before the session's tracer exists.
                if (session.tracer != null)
                    session.tracer.traceFormatted(TraceCategory.File, "Error reading repository file information.  %s", ex.toString());
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
        }
    }
}
