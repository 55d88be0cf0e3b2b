package app.flow.step;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.list.StorageLocation;
import app.device.FileOpener;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.FileMode;
import app.util.IntHolder;
import app.util.LongHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Keeps a table of fixed-length text records in one file, held wholly in memory by FileStore and
 * written back on flush or close. The file starts with a byte order mark and a header line giving
 * an optional version, recordCount and sortedCount. Rows of currentData plus CRLF follow, all in
 * UTF-16LE. Each field of type 3 in the schema gets its own child RecordSet and file, opened,
 * flushed, emptied and closed together with this one. Sorting and binary search work on key bytes
 * chosen by setKeyFields.
 */
public final class RecordSet
  {
    /**
     * Flow item whose label appears in open's error messages when the file name or extension is
     * missing; lookupRecordSet hands it back through srcH.
     */
    public FlowItem source;

    /**
     * Number of rows in the file; it must agree with the file size or open offers to reset the
     * table.
     */
    public long recordCount;
    /**
     * Length of the leading run of rows known to be in key order. search only looks inside it,
     * addRecord leaves it unchanged, updateRecord can shrink it and sort raises it to recordCount.
     */
    public long sortedCount;
    /**
     * Key field names as given to setKeyFields, empty entries included; buildCompareIndexes skips
     * the empty ones.
     */
    public String[] fieldNames;
    /**
     * Column value returned by findFieldOffsets for each non-empty key, packed from the start of
     * the array.
     */
    public int[] fieldOffsets;

    /**
     * Total characters over all key fields; zero means no key, and sort then returns complete at
     * once.
     */
    private int keyLength;
    private int compareLength;
    /**
     * Byte positions within a row's UTF-16LE bytes that compareKeys visits, two per key character;
     * built lazily and reset to null whenever the keys change.
     */
    private int[] compareIndexes;
    /**
     * Set when rows are written and cleared by writeHeader or a successful save; flush and close
     * rewrite the header only when it is set.
     */
    private boolean dirty;

    /**
     * Bytes taken by the CRLF ending each row, two UTF-16LE characters of two bytes each.
     */
    private int lineEndSize;

    public String fileName;
    public String fileExtension;

    /**
     * In-memory copy of the file; null means the set is closed, which isOpen reports.
     */
    private FileStore store;

    /**
     * Dotted name of this set, extended by openChildren with each child's field name.
     */
    public String path = "";

    public ColumnSet schema;
    public String version;
    public FileMode openMode;
    /**
     * Byte order mark bytes that prefix the file; set in open.
     */
    private byte[] header;
    /**
     * Scratch buffer of dataOffset bytes that writeHeader fills with the mark and the encoded
     * header text.
     */
    private byte[] headerBuffer;
    /**
     * Byte offset of row 0, equal to the mark length plus twice the header text length; every row
     * starts at dataOffset + row*recordSize.
     */
    private int dataOffset;

    /**
     * Row that currentData belongs to, or -1 when there is none; sort keeps it pointing at the
     * same record when rows are swapped.
     */
    public long currentIndex;
    /**
     * Current record text, recordLength+1 characters after the setters: a leading status character
     * followed by the field data.
     */
    public String currentData;
    private byte[] recordBytes;
    /**
     * Bytes per row: twice the length of currentData plus lineEndSize, so a recordLength of 20
     * gives 21*2+4 = 46.
     */
    private int recordSize;

    /**
     * Child sets keyed by the value of each type-3 field, looked up case-insensitively.
     */
    public Map<String, RecordSet> children;

    public enum ResultCode
      {
      undefined, complete, found, notFound, fileError
      }

    public enum StorageMode
      {
      file, memory, either
      }

    /**
     * Result of matchCriteria; almost tells search to keep checking the following rows.
     */
    private enum MatchResult
      {
      no, almost, yes
      }

    /**
     * Builds the set and, recursively, a child set for each type-3 field using that field's own
     * format; nothing is opened here.
     */
    public RecordSet(ColumnSet fn)
      {
      schema = fn;

      version = "";
      openMode = FileMode.Create;
      header = null;
      headerBuffer = null;
      dataOffset = 0;
      currentIndex = -1;
      currentData = "";
      currentData = StringUtils.padRight("",schema.recordLength+1);
      recordBytes = null;
      recordSize = 0;

      // children has no initializer, so in the constructor this creates the map.
      if (children == null)
        children = new TreeMap<String, RecordSet> (String.CASE_INSENSITIVE_ORDER);

      for (int index = 0; index < fn.fields.size(); index++)
        {
        VariableValue vv = fn.fields.get(index);

        // record-typed field
        if (vv.type == 3)
          {
          RecordSet rs = new RecordSet(vv.format);
          children.put(vv.value,rs);
          }
        }
      }

    /**
     * Compares only the key bytes, in compareIndexes order, over len entries. Bytes are compared
     * unsigned, so a byte of 0x80 or more sorts after 0x00 to 0x7F.
     */
    private int compareKeys(byte[] d1, byte[] d2, int len)
      {
      for (int i = 0; i < len; i ++)
        {
        int b1 = d1[compareIndexes[i]] & 0xFF;
        int b2 = d2[compareIndexes[i]] & 0xFF;

        if (b1 < b2)
          return -1;
        
        if (b1 > b2)
          return 1;
        }
      return 0;
      }

    /**
     * Tests each condition in turn against one record, with data1 the search text and data2 the
     * record. Code 6 needs equal fields, 8 needs the record field smaller, 9 larger, 10 not larger
     * and 11 not smaller; other codes are not tested. A failing condition returns no if no range
     * condition (8 to 11) has passed yet and almost otherwise; yes means every tested condition
     * held.
     */
    private MatchResult matchCriteria(char[] data1, char[] data2, ArrayList<CellPosition> val)
      {
      MatchResult mr = MatchResult.no;

      for (int b = 0; b < val.size(); b++)
        {
        CellPosition cp = val.get(b);

        int icf = compareField(data1, data2, cp);

        switch (cp.sheet)
          {
          case 6:
            {
            if (icf != 0)
              return mr;

            break;
            }
          case 8:
            {
            if (icf != 1)
              return mr;
            
            mr = MatchResult.almost;

            break;
            }
          case 9:
            {
            if (icf != -1)
              return mr;

            mr = MatchResult.almost;

            break;
            }
          case 10:
            {
            if (icf == -1)
              return mr;

            mr = MatchResult.almost;

            break;
            }
          case 11:
            {
            if (icf == 1)
              return mr;

            mr = MatchResult.almost;

            break;
            }
          }
        }
      
      return MatchResult.yes;
      }

    // Builds the byte positions of the key characters in a record, high byte first
    private void buildCompareIndexes()
      {
      IntHolder ch = new IntHolder();
      IntHolder fsH = new IntHolder();
      IntHolder lH = new IntHolder();
      IntHolder iH = new IntHolder();

      // Two bytes per key character; with keys of 3 and 2 characters this gives 10 indexes.
      compareLength = keyLength * 2;
      compareIndexes = new int[compareLength];

      int hh = 0;

      for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++)
        {
        String name = fieldNames[fieldIndex];

        if (StringUtils.isEmpty(name))
          continue;

        schema.findFieldOffsets(name, ch, iH, fsH, lH);

        // Turns the character start into a byte offset within the UTF-16LE row.
        fsH.value = fsH.value * 2;

        while (lH.value > 0)
          {
          // Stores the high byte (offset+1) before the low byte, because UTF-16LE puts the low
          // byte first; a field starting at char 3 with length 2 yields 7, 6, 9, 8, so byte
          // comparison follows character code order.
          for (int i = 2; i > 0; i--)
            {
            compareIndexes[hh] = fsH.value + i - 1;
            hh++;
            }
          fsH.value = fsH.value + 2;
          lH.value--;
          }
        }
      }

    private String buildHeader()
      {
      // Builds the header line; with no version, recordCount 5 and sortedCount 3 it is "count:"
      // then "5" and "3" each left-padded to 10, then CRLF, 28 characters. The fixed count width
      // keeps the line length, and so dataOffset, unchanged while counts fit in 10 digits.
      StringBuilder sb = new StringBuilder();
      
      String s = "";
      String countTitle = "count";
      String verTitle = "ver";

      // Adds "ver:", the version and a comma only for a non-empty version; open reads the version
      // back between "ver:" and the first comma.
      if (StringUtils.isEmpty(version) == false)
        {
        sb.append(verTitle).append(':').append(version);
        sb.append(',');
        }

      sb.append(countTitle).append(':');
      s = StringUtils.padLeft(String.valueOf(recordCount), 10);
      sb.append(s);
      s = StringUtils.padLeft(String.valueOf(sortedCount), 10);
      sb.append(s);
      sb.append("\r\n");

      return sb.toString();
      }

    private boolean closeChildren(ClientSession session)
      {
      // Stops at the first child that fails, leaving later children in the map's name order
      // untouched; emptyChildren and flushChildren below follow the same rule.
      Collection<RecordSet> cc = children.values();

      for (RecordSet rs : cc)
        {
        boolean ok = rs.close(session);

        if (ok == false)
          return false;
        }
      
      return true;
      }

    private boolean emptyChildren(ClientSession session)
      {
      Collection<RecordSet> cc = children.values();

      for (RecordSet rs : cc)
        {
        boolean ok = rs.empty(session);

        if (ok == false)
          return false;
        }
      
      return true;
      }

    private boolean flushChildren(ClientSession session)
      {
      Collection<RecordSet> cc = children.values();

      for (RecordSet rs : cc)
        {
        boolean ok = rs.flush(session);

        if (ok == false)
          return false;
        }
      
      return true;
      }

    /**
     * Writes the header first if rows changed, then saves the buffer, then flushes the children. A
     * header write failure returns false before saving; a failed save is only logged and does not
     * change the result.
     */
    public boolean flush(ClientSession session)
      {
      boolean ok = true;

      if (store != null)
        {
        if (dirty)
          {
          ok = writeHeader(session);

          if (!ok)
            {
            session.addErrorLine(Messages.get(0,"ClosingRecSet"));
            return false;
            }
          }

        try
          {
          store.save();
          dirty = false;
          }
        catch (Exception ex)
          {
          Services.fileOptions.logError(1, "error in recordsetAccess.flushRecordSet",ex);
          }
        }

      if (children != null)
        return flushChildren(session);
      
      return true;
      }

    public boolean isOpen()
      {
      return store != null;
      }

    // Sorts the records in the file by the key fields (iterative quicksort)
    public ResultCode sort(ClientSession session)
      {
      // Without key fields there is nothing to compare, so the order is left as is.
      if (keyLength == 0)
        return ResultCode.complete;

      if (recordCount == 0)
        return ResultCode.complete;

      // A single row is sorted by itself; only the header needs the new sortedCount.
      if (recordCount == 1)
        {
        sortedCount = recordCount;

        if (writeHeader(session))
          return ResultCode.complete;

        session.addErrorLine(Messages.get(0,"SortingRecords"));
        return ResultCode.fileError;
        }

      byte[] low = new byte[recordSize];
      byte[] pivot = new byte[recordSize];
      byte[] high = new byte[recordSize];

      // Compare indexes are built on first use after setKeyFields reset them.
      if (compareIndexes == null)
        buildCompareIndexes();

      // When the header claims the whole file is sorted, reads rows pairwise from row 0 and stops
      // at the first pair whose earlier key is greater; if none is found the sort ends without
      // rewriting anything.
      if (sortedCount == recordCount)
        {
        // check whether the records are still in key order
        long row;

        try
          {
          store.seek(dataOffset, 0);
          store.read(low, 0, recordSize);
          row = 1;
          }
        catch (Exception ex)
          {
          session.addErrorLine(ex.getMessage());
          session.addErrorLine(Messages.get(0,"SortingRecords"));
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          return ResultCode.fileError;
          }

        for (; row < recordCount; row++)
          {
          try
            {
            store.read(high, 0, recordSize);
            }
          catch (Exception ex)
            {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get(0,"SortingRecords"));
            Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
            return ResultCode.fileError;
            }

          if (compareKeys(low, high, compareLength) == 1)
            break;

          StringUtils.copyBytes(high, low);
          }

        if (row == recordCount)
          return ResultCode.complete;
        }

      // Pending inclusive row ranges kept on two parallel stacks instead of recursion; each pop
      // takes a matching start and end.
      Stack<Long> startStack = new Stack<Long>();
      Stack<Long> endStack = new Stack<Long>();
      startStack.push(0L);
      endStack.push(recordCount - 1);

      while (startStack.size() > 0)
        {
        long start = startStack.pop();
        long end = endStack.pop();
        // Span 0 is a single row; span 1 is two rows handled by one compare and swap.
        long span = end - start;

        if (span == 0)
          continue;

        if (span == 1)
          {
          try
            {
            store.seek(dataOffset + recordSize*start, 0);
            store.read(low, 0, recordSize);
            store.seek(dataOffset + recordSize*end, 0);
            store.read(high, 0, recordSize);
            }
          catch (Exception ex)
            {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get(0,"SortingRecords"));
            Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
            return ResultCode.fileError;
            }

          if (compareKeys(low, high, compareLength) == 1)
            {
            try
              {
              store.seek(dataOffset + recordSize*start, 0);
              store.write(high, 0, recordSize);
              store.seek(dataOffset + recordSize*end, 0);
              store.write(low, 0, recordSize);
              }
            catch (Exception ex)
              {
              session.addErrorLine(ex.getMessage());
              session.addErrorLine(Messages.get(0,"SortingRecords"));
              Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
              return ResultCode.fileError;
              }

            // Keeps currentIndex pointing at the record it referred to before the swap.
            if (currentIndex == start)
              currentIndex = end;
            else if (currentIndex == end)
              currentIndex = start;
            }
          }
        else
          {
          // The middle row is copied into pivot, so later swaps don't change the value compared
          // against; for rows 0 to 9 the pivot is row 4.
          long middle = (end + start) / 2;

          try
            {
            store.seek(dataOffset + middle*recordSize, 0);
            store.read(pivot, 0, recordSize);
            }
          catch (Exception ex)
            {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get(0,"SeekingToRec"));
            Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
            }

          long left = start;
          long right = end;

          while (left < right)
            {
            try
              {
              store.seek(dataOffset + recordSize*left, 0);
              store.read(low, 0, recordSize);
              }
            catch (Exception ex)
              {
              session.addErrorLine(ex.getMessage());
              session.addErrorLine(Messages.get(0,"SortingRecords"));
              Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
              return ResultCode.fileError;
              }

            int leftResult;

            // Moves left forward past rows whose key is below the pivot, rereading low each step,
            // and stops at right.
            for (leftResult = compareKeys(low, pivot, compareLength); leftResult == -1 && left < right; leftResult = compareKeys(low, pivot, compareLength))
              {
              try
                {
                left++;
                store.seek(dataOffset + recordSize*left, 0);
                store.read(low, 0, recordSize);
                }
              catch (Exception ex)
                {
                session.addErrorLine(ex.getMessage());
                session.addErrorLine(Messages.get(0,"SortingRecords"));
                Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
                return ResultCode.fileError;
                }
              }

            try
              {
              store.seek(dataOffset + recordSize*right, 0);
              store.read(high, 0, recordSize);
              }
            catch (Exception ex)
              {
              session.addErrorLine(ex.getMessage());
              session.addErrorLine(Messages.get(0,"SortingRecords"));
              Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
              return ResultCode.fileError;
              }

            int rightResult;

            // Moves right back past rows whose key is above the pivot, stopping at left.
            for (rightResult = compareKeys(high, pivot, compareLength); rightResult == 1 && right > left; rightResult = compareKeys(high, pivot, compareLength))
              {
              try
                {
                right--;
                store.seek(dataOffset + recordSize*right, 0);
                store.read(high, 0, recordSize);
                }
              catch (Exception ex)
                {
                session.addErrorLine(ex.getMessage());
                session.addErrorLine(Messages.get(0,"SortingRecords"));
                Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
                return ResultCode.fileError;
                }
              }

            if (left < right)
              {
              // Swaps the two rows unless both equal the pivot, where a swap would not change key
              // order; low and high then hold the records now at right and left.
              if (leftResult != 0 || rightResult != 0)
                {
                try
                  {
                  store.seek(dataOffset + recordSize*left, 0);
                  store.write(high, 0, recordSize);
                  store.seek(dataOffset + recordSize*right, 0);
                  store.write(low, 0, recordSize);
                  }
                catch (Exception ex)
                  {
                  session.addErrorLine(ex.getMessage());
                  session.addErrorLine(Messages.get(0,"SortingRecords"));
                  Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
                  return ResultCode.fileError;
                  }

                if (currentIndex == left)
                  currentIndex = right;
                else if (currentIndex == right)
                  currentIndex = left;
                }

              // Steps both ends inward; right only moves while it stays above left, so the
              // pointers meet rather than cross.
              left++;

              if (right > left)
                right--;

              // When the pointers meet after the step, rereads that row and compares it with the
              // pivot, since leftResult still describes the record before the swap.
              if (left == right)
                {
                try
                  {
                  store.seek(dataOffset + recordSize*left, 0);
                  store.read(low, 0, recordSize);
                  }
                catch (Exception ex)
                  {
                  session.addErrorLine(ex.getMessage());
                  session.addErrorLine(Messages.get(0,"SortingRecords"));
                  Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
                  return ResultCode.fileError;
                  }

                leftResult = compareKeys(low, pivot, compareLength);
                }
              }

            // Splits the range around the meeting row by its key against the pivot: a smaller key
            // stays in the left part, an equal key is left out of both parts, and a larger key
            // starts the right part. Ranges that would be empty are not pushed.
            if (left == right)
              {
              if (leftResult == -1)
                {
                startStack.push(start);
                endStack.push(left);

                if (right < end)
                  {
                  startStack.push(right + 1);
                  endStack.push(end);
                  }
                }
              else if (leftResult == 0)
                {
                if (left > start)
                  {
                  startStack.push(start);
                  endStack.push(left - 1);
                  }

                if (right < end)
                  {
                  startStack.push(right + 1);
                  endStack.push(end);
                  }
                }
              else if (leftResult == 1)
                {
                if (left > start)
                  {
                  startStack.push(start);
                  endStack.push(left - 1);
                  }

                startStack.push(right);
                endStack.push(end);
                }
              }
            }
          }
        }

      // Every row is now in key order, so the whole file counts as sorted and the header records
      // it.
      sortedCount = recordCount;

      if (!writeHeader(session))
        {
        session.addErrorLine(Messages.get(0,"SortingRecords"));
        return ResultCode.fileError;
        }

      return ResultCode.complete;
      }

    /**
     * Gives search a direction: 1 moves the lower bound up, anything else moves the upper bound
     * down. Code 8 or 10 at a condition returns -1 without comparing; otherwise the first
     * differing field decides, and an equal field under code 9 or 11 returns 1 or -1 before later
     * conditions are checked. All equal returns 0.
     */
    private int compareRecords(char[] data1, char[] data2, ArrayList<CellPosition> val)
    {
      for (int b = 0; b < val.size(); b++)
        {
        CellPosition cp = val.get(b);

        if (cp.sheet == 8 || cp.sheet == 10)
          return -1;

        int icf = compareField(data1, data2, cp);

        if (icf != 0)
          return icf;

        if (cp.sheet == 9)
          return 1;

        if (cp.sheet == 11)
          return -1;
        }
      
      return 0;
      }

    /**
     * Compares cp.column characters from index cp.row; returns 1 when the record (data2) has the
     * smaller character at the first difference, -1 when it has the larger, 0 when all match.
     * Search text "AC" against record "AB" gives 1.
     */
    private int compareField(char[] data1, char[] data2, CellPosition cp)
      {
      int index = cp.row;
      int j = cp.column;

      for (int i = j; i > 0; i --)
        {
        if (data2[index] < data1[index])
          {
          return 1;
          }
        
        if (data2[index] > data1[index])
          {
          return -1;
          }
        
        index++;
        }
      
      return 0;
      }

    /**
     * Replaces the leading status character of currentData; a one-character prefix keeps the
     * length recordLength+1 that recordSize assumes. Only memory changes until updateRecord writes
     * the row.
     */
    public boolean setPrefix(ClientSession session, String prefix)
      {
      currentData = prefix + currentData.substring(1,currentData.length());

      return true;
      }

    /**
     * Walks a dotted name through the schema. A record-typed segment hands the rest of the name to
     * that child; a type-2 segment makes later segments resolve in its format. Returns the set
     * holding the field with the name to use in nameH, the named child with an empty name when the
     * path ends at a record-typed field, or null with an empty name when a segment is unknown.
     * With addr record-typed, "addr.city" is passed on as "city" to the addr child.
     */
    private RecordSet resolveChild(ClientSession session, String name, StringHolder nameH)
      {
      int idx = name.indexOf('.');
      String fieldName;
      String remainder;
      ColumnSet fn = schema;
      
      StateHolder fU = new StateHolder();
      
      boolean found = false;

      if (idx == -1)
        {
        fieldName = name;
        remainder = "";
        }
      else
        {
        fieldName = name.substring(0, idx);
        remainder = name.substring(idx + 1);
        }

      found = fn.resolveFieldPath(fieldName, fU);

      if (found == false)
        {
        nameH.value = "";
        return null;
        }

      while (idx > -1)
        {
        if (fU.state.type == 3)
          {
          RecordSet rs = children.get(fieldName);
          return rs.resolveChild(session, remainder, nameH);
          }
        
        if (fU.state.type == 2)
          fn = fU.state.format;

        idx = remainder.indexOf('.');

        if (idx == -1)
          {
          fieldName = remainder;
          remainder = "";
          }
        else
          {
          fieldName = remainder.substring(0, idx);
          remainder = remainder.substring(idx + 1);
          }

        found = fn.resolveFieldPath(fieldName, fU);

        if (found == false)
          {
          nameH.value = "";
          return null;
          }
        }
      
      if (fU.state.type == 3)
        {
        nameH.value = "";
        return children.get(fieldName);
        }

      // The path stays inside this set's own record, so the caller gets the full dotted name to
      // read here.
      nameH.value = name;

      return this;
      }

    /**
     * Opens each child under names derived from this set: fileName "cust" and field "addr" give
     * file "cust_addr" with the same extension, and path gains ".addr". The first failure stops
     * the rest.
     */
    private boolean openChildren(ClientSession session, ColumnSet fn, StorageMode mode)
      {
      for (int index = 0; index < fn.fields.size(); index++)
        {
        VariableValue vv = fn.fields.get(index);

        if (vv.type == 3)
          {
          RecordSet rs = children.get(vv.value);
          rs.fileName = fileName + "_" + vv.value;
          rs.fileExtension = fileExtension;
          rs.path = path + "." + vv.value;
          rs.openMode = openMode;
          boolean ok = rs.open(session, mode);

          if (ok == false)
            return false;
          }
        }

      return true;
      }

    /**
     * Rebuilds the header from the current counts and overwrites the first dataOffset bytes; open
     * must have set header, headerBuffer and dataOffset. The text must keep the length open
     * measured, which the fixed-width counts ensure while the version stays the same.
     */
    public boolean writeHeader(ClientSession session)
      {
      String s = buildHeader();

      try
        {
        // Puts the mark at the start of the buffer; the encoded text follows it at header.length.
        StringUtils.copyBytes(header, headerBuffer);
        byte[] sbbb = StringUtils.toUtf16LeBytes(s);
        StringUtils.copyBytesAt(sbbb, headerBuffer, header.length);
        store.seek(0,0);
        store.write(headerBuffer, 0, dataOffset);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"WritingHeader"));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return false;
        }

      dirty = false;

      return true;
      }

    public int[] getFieldOffsets()
      {
      return fieldOffsets;
      }

    /**
     * Writes currentData over the row at currentIndex, then shrinks the sorted prefix when
     * currentData compares out of order with a neighbour. The change stays in memory until flush
     * or close.
     */
    public boolean updateRecord(ClientSession session)
      {
      try
        {
      store.seek(dataOffset + currentIndex*recordSize, 0);
      store.writeString(currentData);
      store.writeString("\r\n");
      }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"UpdatingRec"));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return false;
        }

      dirty = true;

      // Only a row inside the sorted prefix can break it; rows at or past sortedCount are already
      // outside it.
      if (currentIndex < sortedCount)
        {
        byte[] curr = new byte[recordSize];
        byte[] own = StringUtils.toUtf16LeBytes(currentData);

        if (compareIndexes == null)
          buildCompareIndexes();

        int compareResult;

        // Row 0 has no predecessor to compare with.
        if (currentIndex > 0)
          {
          try
            {
            store.seek(dataOffset + (currentIndex-1) * recordSize,0);
            store.read(curr, 0, recordSize);
            }
          catch (Exception ex)
            {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get(0,"UpdatingRec"));
            Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
            return false;
            }

          compareResult = compareKeys(own, curr, compareLength);

          if (compareResult == -1) // which means current key is smaller than the key of the previous record
            {
            // Rows before this one are still in order, so the prefix ends here; with sortedCount
            // 10 and currentIndex 4 it becomes 4 and search no longer sees rows 4 to 9.
            sortedCount = currentIndex;

            boolean ok = writeHeader(session);

            if (!ok)
              {
              session.addErrorLine(Messages.get(0,"UpdatingRec"));
              return false;
              }
            }
          }

        // Uses sortedCount after the first check, so if the prefix already ended at this row the
        // next-row test is skipped.
        if (currentIndex < sortedCount-1)
          {
          try
            {
            store.seek(dataOffset + (currentIndex+1) * recordSize,0);
            store.read(curr, 0, recordSize);
            }
          catch (Exception ex)
            {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(Messages.get(0,"UpdatingRec"));
            Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
            return false;
            }

          compareResult = compareKeys(own, curr, compareLength);

          if (compareResult == 1)
            {
            // The row still follows its predecessor, so the prefix now ends just after it:
            // currentIndex 4 gives sortedCount 5.
            sortedCount = currentIndex + 1;

            boolean ok = writeHeader(session);

            if (!ok)
              {
              session.addErrorLine(Messages.get(0,"UpdatingRec"));
              return false;
              }
            }
          }
        }

      return true;
      }

    /**
     * Initializes a record set that is already defined.
     */

    public boolean open(ClientSession session, StorageMode mode)
      {
      // Opening an open set does nothing.
      if (store != null)
        return true;

      boolean found = false;

      try
        {
        if (StringUtils.isEmpty(fileName))
          {
          session.addErrorLine(StringUtils.formatString(Messages.text("ValidErr_NoFileNameDefined"), source.getLabel()));
          return false;
          }

        if (StringUtils.isEmpty(fileExtension))
          {
          session.addErrorLine(StringUtils.formatString(Messages.text("ValidErr_NoFileExtDefined"), source.getLabel()));
          return false;
          }

        String pathName = fileName + "." + fileExtension;
        
        // The file name is joined to session.emptyText as the directory.
        String fullDbPath = session.emptyText;

        String dbPathName = StringUtils.joinPath(fullDbPath, pathName);

        found = FileStorage.fileExists(dbPathName, StorageLocation.OTHER);

        // found was taken before this delete; a deleted file yields an empty store, so the size
        // checks below treat it as a new file.
        if (mode == StorageMode.memory || openMode == FileMode.Create)
          FileStorage.deleteFile(dbPathName, StorageLocation.OTHER);

        store = new FileStore(session, dbPathName);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return false;
        }

      // Checks the stored version: the text after "ver:" up to the first comma. When no comma
      // follows with at least one character between, the user is asked whether to reset; declining
      // marks the session cancelled and returns true with the store left open. A different version
      // truncates the file so it is rebuilt below.
      if (found && store.getSize() > 0)
        {
        String content = store.readLine();

        store.seek(0, 0);

        int i = content.indexOf("ver");

        if (i > -1)
          {
          i = i + 4;
          int j = content.indexOf(',');

          if (j < i+1)
            {
            boolean deleteTable = session.ask(StringUtils.formatString(Messages.text("TableContentWrong"), fileName) + "  " + Messages.text("TableReset"));

            if (!deleteTable)
              {
              session.cancelled = true;
              return true;
              }

            store.truncate(0);
            }
          else
            {
            String vv = content.substring(i, i+j-i);

            if (!vv.equals(version))
              {
              String[] args = {fileName, vv, version};

              store.truncate(0);
              }
            }
          }
        }

      String s = buildHeader();

      try
        {
        header = FileOpener.byteOrderMark;
        // Header size in bytes: the mark plus two bytes per character, e.g. the mark length plus
        // 56 for the 28-character header with no version.
        dataOffset = header.length + s.length()*2;
        headerBuffer = new byte[dataOffset];
        lineEndSize = 2*2;
        // currentData already has recordLength+1 characters from the constructor or close, so this
        // is the row size every offset uses.
        recordSize = currentData.length()*2 + lineEndSize;
        recordBytes = new byte[recordSize];
        }
      catch (Exception ex)
        {
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        }

      // Character index just past "count:" in the header this set would write: 6 without a
      // version, 12 with "ver:2,".
      int j = s.indexOf("count");
      j = j + 5 + 1;
      
      // An existing non-empty file has its header read back over the same byte count; a new or
      // emptied one gets a fresh header in the else branch.
      if (found && store.getSize() != 0)
        {
        try
          {
          store.read(headerBuffer, 0, dataOffset);
          s = new String(headerBuffer, header.length, dataOffset - header.length, "UTF-16LE");
          }
        catch (Exception ex)
          {
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          }
        
        int i = s.indexOf("count");
        i = i + 5 + 1;
        
        // A different position means the stored layout differs, e.g. a header stored without a
        // version has it at 6 while "ver:2," expects 12, so the table is emptied and a fresh
        // header written.
        if (i != j)
          {
          store.truncate(0);
          recordCount = 0;
          sortedCount = 0;
          writeHeader(session);
          }
        else
          {
          // Parses the two 10-character count fields; "count:         5         3" gives
          // recordCount 5 and sortedCount 3.
          String str = s.substring(i, i+10);
          str = StringUtils.trimSpaces(str);
          recordCount = Integer.parseInt(str);
          i = i + 10;
          str = s.substring(i, i+10);
          str = StringUtils.trimSpaces(str);
          sortedCount = Integer.parseInt(str);

          if (recordCount > 0)
            {
            try
              {
              // The cursor sits at dataOffset after the header read, so this loads row 0 as the
              // current record before rewinding.
              store.read(recordBytes, 0, recordSize);
              currentData = StringUtils.utf16LeBytesToString(recordBytes, 0, recordSize - lineEndSize);
              currentIndex = 0;
              store.seek(0, 0);
              }
            catch (Exception ex)
              {
              session.addErrorLine(ex.getMessage());
              session.addErrorLine(Messages.get(0,"ReadingNewRec"));
              }
            
            // The file must hold exactly the header plus recordCount whole rows; if dataOffset
            // were 60 and recordSize 46, three rows need 198 bytes. Any other size asks the user
            // whether to reset; declining cancels the session and returns true.
            if ((dataOffset + recordCount*recordSize) != store.getSize())
              {
              boolean deleteTable = session.ask(StringUtils.formatString(Messages.get(0, "TableContentWrong"), fileName) + "  " + Messages.get(0, "TableReset"));

              if (!deleteTable)
                {
                session.cancelled = true;
                return true;
                }

              store.truncate(0);
              recordCount = 0;
              sortedCount = 0;
              writeHeader(session);

              currentIndex = -1;
              currentData = StringUtils.padRight("",schema.recordLength+1);
              }
            }
          }
        }
      else
        {
        // A new, deleted or truncated file starts with zero rows and a header written now.
        recordCount = 0;
        sortedCount = 0;
        writeHeader(session);
        }

      dirty = false;

      if (children == null)
        children = new TreeMap<String, RecordSet> (String.CASE_INSENSITIVE_ORDER);

      return openChildren(session, schema, mode);
      }

    /**
     * Pads s with spaces to recordLength+1 characters or rejects it when longer; with recordLength
     * 20, "Aabc" becomes 21 characters. The file is not touched.
     */
    public boolean setCurrentData(ClientSession session, String s)
      {
      if (s.length() > schema.recordLength+1)
        {
        session.addErrorLine(Messages.get(0,"NewRecordTooLong"));
        return false;
        }

      int length = schema.recordLength;

      if (s.length() < length + 1)
        s = StringUtils.padRight(s, length+1);

      currentData = s;
      
      return true;
      }

    public String[] getFieldNames()
      {
      return fieldNames;
      }

    /**
     * Drops every row but keeps the header, now with zero counts, then empties the children;
     * returns false for a closed set. The change reaches the disk on flush or close.
     */
    public boolean empty(ClientSession session)
      {
      if (store == null)
        return false;

      recordCount = 0;
      sortedCount = 0;

      writeHeader(session);

      currentIndex = -1;
      currentData = StringUtils.padRight("",schema.recordLength+1);

      try
        {
        // Cuts the buffer back to the header so the file size again equals dataOffset.
        store.truncate(dataOffset);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"EmptyingDS"));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return false;
        }
      
      if (children != null)
        return emptyChildren(session);

      return true;
      }

    /**
     * Finds the set named by the part before the first dot, first among the client state's
     * properties and only when absent there in session.recordSets. srcH receives the set's source
     * and nameH the rest of the name; for an open set with a dotted name, resolveChild picks the
     * child and sets nameH again. "orders.total" looks up "orders" and passes "total".
     */
    public static RecordSet lookupRecordSet(ClientSession session, String name, ObjectHolder srcH, StringHolder nameH)
      {
      RecordSet rs = null;
      nameH.value = "";
      String remainder = "";
      int idx = name.indexOf('.');
      String rsName = "";

      if (idx == -1)
        {
        rsName = name;
        }
      else
        {
        rsName = name.substring(0, idx);
        remainder = name.substring(idx + 1);
        }

      Object obj = session.clientState.properties.get(rsName);

      if (obj != null)
        {
        // A property with this name that isn't a RecordSet is an error, and session.recordSets is
        // not tried.
        if (obj instanceof RecordSet == false)
          {
          session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), name));
          srcH.value = null;
          return null;
          }

        rs = (RecordSet)obj;
        }
      else
      {
       obj = session.recordSets.get(rsName);
       if (obj == null)
         {
         session.addErrorLine (name + Messages.get(0, "LoadFailed"));
         srcH.value = null;
         return null;
         }

       if (obj instanceof RecordSet == false)
         {
         session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), name));
         srcH.value = null;
         return null;
         }

       rs = (RecordSet)obj;
      }

      srcH.value = rs.source;
      nameH.value = remainder;

      // A closed set can't resolve children, so it is returned with the raw remainder.
      if (rs.isOpen() == false)
        return rs;

      if (idx == -1)
        return rs;

      return rs.resolveChild(session, remainder, nameH);
      }

    /**
     * Writes the header if rows changed, saves the buffer to the file, then resets counts and the
     * current row; children are closed even when this set was not open. On a failure it returns
     * false with the store still set.
     */
    public boolean close(ClientSession session)
      {
      if (store != null)
        {
        if (dirty)
          {
          boolean ok = writeHeader(session);

          if (!ok)
            {
            session.addErrorLine(Messages.get(0,"ClosingRecSet"));
            return false;
            }
          }

        try
          {
          store.close();
          }
        catch (Exception ex)
          {
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          session.addErrorLine(Messages.get(0,"ClosingRecSet"));
          return false;
          }

        // Counts are cleared because open reads them again from the header.
        store = null;

        recordCount = 0;
        sortedCount = 0;
        currentIndex = -1;
        currentData = StringUtils.padRight("",schema.recordLength+1);
        }

      if (children != null)
        return closeChildren(session);
      
      return true;
      }

    public ColumnSet getSchema()
      {
      return schema;
      }

    /**
     * Resolves a dotted name like resolveChild, but a prefix that isn't a field grows to the next
     * dot, so "a.b.c" can match a field named "a.b". Nested segments add their length to sum,
     * which offsets the final field's start in currentData. A closed set reads as an empty string
     * with true.
     */
    public boolean readField(ClientSession session, String name, StringHolder dataHolder)
      {
      int idx = name.indexOf('.');
      String fieldName = name;
      ColumnSet fn = schema;
      int sum = 0;

      StateHolder fU = new StateHolder();
      
      while (idx > -1)
        {
        boolean found = false;
        fieldName = name.substring(0, idx);

        while (found == false)
          {
          // On failure, extends fieldName to the next dot or to the whole name; when even the
          // whole name fails the read fails.
          found = fn.resolveFieldPath(fieldName, fU);

          if (found == false)
            {
            if (idx == -1)
              {
              dataHolder.value = "";
              return false;
              }

            int i = idx + 1;
            idx = name.indexOf('.', i);

            if (idx == -1)
              fieldName = name;
            else 
              fieldName = name.substring(0, idx);
            }
          }

        if (idx == -1)
          break;

        // A record-typed segment hands the rest of the name to its child, which reads its own
        // current record.
        if (fU.state.type == 3)
          {
          RecordSet rs = children.get(fieldName);
          return rs.readField(session, name.substring(idx+1), dataHolder);
          }

        idx++;
        name = name.substring(idx);
        fn = fU.state.format;
        sum = sum + fU.state.length;

        idx = name.indexOf('.');
        }

      IntHolder fieldColHolder = new IntHolder();
      IntHolder fieldStartHolder = new IntHolder();
      IntHolder fieldLengthHolder = new IntHolder();
      IntHolder fieldTypeHolder = new IntHolder();

      dataHolder.value = "";
      
      if (isOpen() == false)
        return true;

      boolean found = fn.findFieldOffsets(name, fieldColHolder, fieldTypeHolder, fieldStartHolder, fieldLengthHolder);

      if (found == false)
       {
       session.addErrorLine(StringUtils.formatString(Messages.get(0, "CantFindField"), name));
       return false;
       }

      // Types 1 and 2 are slices of currentData; type 3 is the child's current record without its
      // status character. Other types leave the value empty.
      switch (fieldTypeHolder.value)
        {
        case 1:
        case 2:
          {
          dataHolder.value = StringUtils.substringLength(currentData, sum + fieldStartHolder.value, fieldLengthHolder.value);
          break;
          }
        case 3:
          {
          RecordSet rs = children.get(name);
          dataHolder.value = rs.currentData.substring(1);
          break;
          }
        }

      return true;
      }

    /**
     * Walks the name as readField does and splices the value into currentData in memory;
     * updateRecord or addRecord writes it. Longer values fail and shorter ones are padded: "ab"
     * for a 4-character field at start 5 replaces characters 5 to 8 with "ab  ".
     */
    public boolean writeField(ClientSession session, String name, String data)
      {
      int idx = name.indexOf('.');
      String fieldName = name;
      ColumnSet fn = schema;
      int sum = 0;

      StateHolder fU = new StateHolder();
      
      while (idx > -1)
        {
        boolean found = false;
        fieldName = name.substring(0, idx);

        while (found == false)
          {
          found = fn.resolveFieldPath(fieldName, fU);

          if (found == false)
            {
            if (idx == -1)
              {
              return false;
              }

            int i = idx + 1;
            idx = name.indexOf('.', i);

            if (idx == -1)
              fieldName = name;
            else
              fieldName = name.substring(0, idx);
            }
          }

        if (idx == -1)
          break;

        if (fU.state.type == 3)
          {
          RecordSet rs = children.get(fieldName);
          return rs.writeField(session, name.substring(idx+1), data);
          }

        idx++;
        name = name.substring(idx);
        fn = fU.state.format;
        sum = sum + fU.state.length;

        idx = name.indexOf('.');
        }

      IntHolder fieldColHolder = new IntHolder();
      IntHolder fieldStartHolder = new IntHolder();
      IntHolder fieldLengthHolder = new IntHolder();
      IntHolder fieldTypeHolder = new IntHolder();

      boolean found = fn.findFieldOffsets(name, fieldColHolder, fieldTypeHolder, fieldStartHolder, fieldLengthHolder);

      if (found == false)
        {
        session.addErrorLine(StringUtils.formatString(Messages.get(0, "CantFindField"), name));
        return false;
        }

      if (data.length() > fieldLengthHolder.value)
        {
        session.addErrorLine(StringUtils.formatString(Messages.get(0, "DataTooLongForField"), name));
        return false;
        }

      if (data.length() < fieldLengthHolder.value)
        data = StringUtils.padRight(data, fieldLengthHolder.value);

      switch (fieldTypeHolder.value)
        {
        case 1:
        case 2:
          {
          currentData = currentData.substring(0, sum + fieldStartHolder.value) + data + currentData.substring(sum + fieldStartHolder.value + fieldLengthHolder.value);
          break;
          }
        case 3:
          {
          // A type-3 field sets the child's current record instead.
          RecordSet rs = children.get(name);
          rs.setCurrentData(session, data);
          break;
          }
        }
      return true;
      }

    /**
     * Appends a row at the end of the file, padded to recordLength+1 characters; longer data
     * fails. sortedCount is not changed, so the new row stays outside the searchable prefix until
     * sort runs. The first row added becomes the current record.
     */
    public boolean addRecord(ClientSession session, String data)
      {
      if (data.length() > schema.recordLength+1)
        {
        session.addErrorLine(Messages.get(0,"NewRecTooLong"));
        session.addErrorLine(Messages.get(0,"AddingNewRec"));
        return false;
        }

      int length = schema.recordLength;

      if (data.length() < length+1)
        data = StringUtils.padRight(data, length+1);

      if (data.charAt(0) == '*')
        {
        session.addErrorLine(Messages.get(0, "CannotUseAllStatus"));
        session.addErrorLine(Messages.get(0, "AddingNewRec"));
        }

      try
        {
        // nFrom 2 seeks from the end, so the row lands after the last one.
        store.seek(0, 2);
        store.writeString(data);
        store.writeString("\r\n");
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"AddingNewRec"));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return false;
        }

      dirty = true;

      recordCount++;
      
      if (recordCount == 1)
        {
        currentData = data;
        currentIndex = 0;
        }

      return true;
      }

    /**
     * Sets the fields whose bytes sort and updateRecord compare, in the given order; null or no
     * keys clears the key. keyLength sums the field lengths, so keys of 3 and 2 characters give 5.
     * An unknown name fails and clears fieldOffsets.
     */
    public boolean setKeyFields(ClientSession session, String[] keys)
      {
      keyLength = 0;
      compareIndexes = null;

      if (keys == null || keys.length < 1)
        return true;

      IntHolder ch = new IntHolder();
      IntHolder fsH = new IntHolder();
      IntHolder lH = new IntHolder();
      IntHolder iH = new IntHolder();
      int pp = 0;

      // Sized for every key, but empty names are skipped, so trailing entries stay zero.
      fieldOffsets = new int[keys.length];

      for (int i = 0; i < keys.length; i++)
        {
        String name = keys[i];

        if (StringUtils.isEmpty(name))
          continue;

        boolean found = schema.findFieldOffsets(name, ch, iH, fsH, lH);

        if (found == false)
          {
          session.addErrorLine(StringUtils.formatString(Messages.get(0, "CantFindField"), name));
          fieldOffsets = null;
          return false;
          }

        keyLength += lH.value;
        fieldOffsets[pp] = ch.value;
        pp++;
        }

      fieldNames = new String[keys.length];
      StringUtils.copyArray(keys, fieldNames);

      return true;
      }

    /**
     * Positions the cursor at the row and makes it current without reading it; readRecord then
     * loads it. Row 3 with recordSize 46 seeks to dataOffset + 138.
     */
    public ResultCode seekRecord(ClientSession session, long row)
      {
      if (row >= recordCount)
        {
        session.addErrorLine(Messages.get(0,"RecNumBeyondCount"));
        session.addErrorLine(StringUtils.formatString(Messages.get(0,"JumpToRec"), String.valueOf(row)));
        return ResultCode.fileError;
        }

      long offset = dataOffset + row*recordSize;

      try
        {
        store.seek(offset, 0);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(StringUtils.formatString(Messages.get(0,"JumpToRec"), String.valueOf(row)));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return ResultCode.fileError;
        }

      currentIndex = row;

      return ResultCode.complete;
      }

    /**
     * Reads one row at the cursor, drops the CRLF and makes it currentData; currentIndex is not
     * advanced, so repeated calls walk the file through the cursor alone.
     */
    public ResultCode readRecord(ClientSession session, StringHolder dataH)
      {
      int bytesRead = 0;
      
      try
        {
        bytesRead = store.read(recordBytes, 0, recordSize);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"ReadingRec"));
        dataH.value = "";
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return ResultCode.fileError;
        }

      // A partial row, or none at the end of the data, reports notFound.
      if (bytesRead < recordSize)
        {
        session.addErrorLine(Messages.get(0,"RecNotRead"));
        dataH.value = "";
        return ResultCode.notFound;
        }

      try
        {
        dataH.value = StringUtils.utf16LeBytesToString(recordBytes, 0, recordSize - lineEndSize);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"ReadingRec"));
        dataH.value = "";
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return ResultCode.fileError;
        }
      
      currentData = dataH.value;

      return ResultCode.complete;
      }

    /**
     * Scans forward for the first row whose status character equals all, or any row when all is
     * '*', and makes it current. value 0 starts at row 0; any other value starts after
     * currentIndex, so currentIndex 2 starts at row 3. With no rows and currentIndex -1 it returns
     * notFound at once.
     */
    public ResultCode findNext(ClientSession session, int value, char all)
      {
      long row;
      ResultCode epsV = ResultCode.undefined;

      try
        {
        if (value == 0)
          {
          row = 0;
          store.seek(dataOffset,0);
          }
        else
          {
          if (currentIndex == recordCount-1)
            return ResultCode.notFound;

          row = currentIndex+1;

          long rowOffset = dataOffset+row*recordSize;

          store.seek(rowOffset ,0);
          }
          
        while (epsV == ResultCode.undefined)
          {
          int bytesRead = store.read(recordBytes, 0, recordSize);

          // Nothing left to read means the scan passed the last row.
          if (bytesRead <= 0)
            {
            epsV = ResultCode.notFound;
            break;
            }

          if (bytesRead < recordSize)
            {
            session.addErrorLine(Messages.get(0,"RecNotRead"));
            session.addErrorLine(Messages.get(0,"ReadingNextRec"));
            return ResultCode.fileError;
            }

          String r = StringUtils.utf16LeBytesToString(recordBytes, 0, recordSize - lineEndSize);

            if (all == '*' || r.charAt(0) == all)
            {
              currentIndex = row;
              epsV = ResultCode.found;
              currentData = r;
            }
          row++;
          }
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"ReadingNextRec"));
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        epsV = ResultCode.fileError;
        }
      return epsV;
      }

    /**
     * Binary-searches rows 0 to sortedCount-1 with compareRecords, checks the row it lands on with
     * matchCriteria and steps forward while the result is almost. offsetH gets the matching row
     * number, or -1. Rows past sortedCount are never looked at and the current record is not
     * changed.
     */
    public ResultCode search(ClientSession session, String data, ArrayList<CellPosition> conditions, LongHolder offsetH)
      {
      long fixedMin = 0;

      if (sortedCount == 0)
        {
        offsetH.value = -1;
        return ResultCode.notFound;
        }

      if (conditions.size() == 0)
        {
        offsetH.value = -1;
        return ResultCode.notFound;
        }

      long fixedMax = sortedCount - 1;

      byte[] r = new byte[recordSize];
      char[] data2;

      long currentOffset;
      char[] data1 = data.toCharArray();

      // A row compareRecords places before the search text raises fixedMin, any other lowers
      // fixedMax. With bounds 0 and 1 the midpoint is 0; if that row sorts before, fixedMin jumps
      // to 1, since setting it to 0 again would not narrow the range.
      while (fixedMax > fixedMin)
        {
        currentOffset = (fixedMax + fixedMin) / 2;

        long rowOffset = dataOffset+currentOffset*recordSize;

        try
          {
          store.seek(rowOffset,0);
          store.read(r, 0, recordSize);
          data2 = StringUtils.bytesToChars(r);
          }
        catch (Exception ex)
          {
          session.addErrorLine(ex.getMessage());
          session.addErrorLine(Messages.get(0,"SeekingRec"));
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          offsetH.value = -1;
          return ResultCode.fileError;
          }

        int icr = compareRecords(data1, data2, conditions);

        if (icr == 1)
          {
          if (fixedMin == currentOffset)
            {
            fixedMin = fixedMax;
            }
          else
            {
            fixedMin = currentOffset;
            }
          }
        else
          {
          fixedMax = currentOffset;
          }
        }

      long rowOffset = dataOffset+fixedMin*recordSize;

      try
        {
        store.seek(rowOffset,0);
        store.read(r, 0, recordSize);
        data2 = StringUtils.bytesToChars(r);
        }
      catch (Exception ex)
        {
        session.addErrorLine(ex.getMessage());
        session.addErrorLine(Messages.get(0,"SeekingRec"));
        offsetH.value = -1;
        Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
        return ResultCode.fileError;
        }

      MatchResult mr = matchCriteria(data1, data2, conditions);

      // Stops at the first row that gives yes or no, or at the end of the sorted prefix.
      while (mr == MatchResult.almost && fixedMin < sortedCount - 1)
        {
        fixedMin++;

        rowOffset = dataOffset+fixedMin*recordSize;

        try
          {
          store.seek(rowOffset,0);
          store.read(r, 0, recordSize);
          data2 = StringUtils.bytesToChars(r);
          }
        catch (Exception ex)
          {
          session.addErrorLine(ex.getMessage());
          session.addErrorLine(Messages.get(0,"SeekingRec"));
          offsetH.value = -1;
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          return ResultCode.fileError;
          }
        mr = matchCriteria(data1, data2, conditions);
        }
      if (mr == MatchResult.yes)
        {
        offsetH.value = fixedMin;
        return ResultCode.found;
        }

      offsetH.value = -1;

      return ResultCode.notFound;
      }

    /**
     * Counts rows whose status character equals epsAll (any row for '*') and, when a formula is
     * given, whose formula result is not zero. Rows are read through readRecord, so currentData
     * holds each in turn; afterwards the former row and its data are restored. Errors go to the
     * application session, and -1 means failure.
     */
    public long countRecords(char epsAll, FormulaParser formulaObject)
      {
      long prevIndex = currentIndex;
      String prevData = currentData;
      StringHolder dataH = new StringHolder();
      PageHolder pageH = new PageHolder();
      long row = 0;
      long recCount;

      if (recordCount > 0)
        {
        try
          {
          seekRecord(AppMain.appRepository, 0);
          recCount = 0;

          while (row < recordCount)
            {
            ResultCode epsV = readRecord(AppMain.appRepository, dataH);

            if (epsV == ResultCode.fileError)
              {
              AppMain.appRepository.addErrorLine(Messages.text("ReadingFromSource"));
              return -1;
              }

            // Each path increments row once, because the continue statements skip the increment
            // below.
            if (epsAll == '*' || dataH.value.charAt(0) == epsAll)
              {
              if (formulaObject == null)
                {
                row++;
                recCount++;
                continue;
                }

              int n = formulaObject.calculate(AppMain.appRepository, pageH);

              if (n != 0)
                {
                String ed = String.format(Messages.text("EvalFormulaErr"), Messages.text("FormulaFilter"));
                AppMain.appRepository.addErrorLine(ed);
                return -1;
                }

              if (pageH.page.number != 0.0)
                {
                row++;
                recCount++;
                continue;
                }
              }

            row++;
            }

          // seekRecord doesn't read, so the saved text is put back with setCurrentData.
          seekRecord(AppMain.appRepository, prevIndex);
          setCurrentData(AppMain.appRepository,prevData);
          }
        catch (Exception ex)
          {
          AppMain.appRepository.addErrorLine(ex.getMessage());
          AppMain.appRepository.addErrorLine(Messages.get(0,"CountingRecs"));
          Services.fileOptions.logError(1, "error in recordsetAccess.openRecordSet",ex);
          recCount = -1;
          }
        }
      else
        {
        recCount = 0;
        }

      return recCount;
      }

      /**
       * The file's bytes live in buffer, whose first size bytes are the content. cursor is the one
       * read/write position shared by every call, so each access needs a seek first unless it
       * continues from the last one. Changes reach the disk only in save.
       */
      private class FileStore
      {

      private boolean modified = false; // if the content has been modified

      private int cursor = 0; // current read/write position

      /**
       * May be longer than size; write grows it.
       */
      private byte[] buffer;
      private int size;

      private String filePath;

      // Loads the whole file into memory, or starts an empty buffer
      public FileStore(ClientSession session, String filename)
      {
      FileInputStream fi = null;

      try
        {
        filePath = FileStorage.getFullPath(session, filename, StorageLocation.OTHER);
        File f= new File(filePath);

        if (f.exists())
          {
          fi = new FileInputStream(f);
          buffer = new byte[(int)f.length()];
          int offset=0;

          while (offset < buffer.length)
            {
            int read = fi.read(buffer, offset, buffer.length - offset);

            if (read>0)
              offset+=read;
            }

          size = buffer.length;
          modified = false;
          }
        else
          {
          // A missing file counts as modified so the first save creates it even if nothing is
          // written.
          modified = true;
          buffer = new byte[5*1024];
          size = 0;
          }
        }
      catch(Exception e)
        {
        Services.fileOptions.logError(1, "Unable to open the file", e);
        throw new IllegalStateException(e);
        }
      finally
        {
        if (fi != null)
          {
          try
            {
            fi.close();
            }
          catch (Exception e)
            {
            }
          }
        }
      }

      // Saves a modified file
      private void save() throws IOException
      {
      // Replaces the whole file with the first size bytes; an unmodified buffer is not written.
      if (modified)
        {
        FileOutputStream fo=null;

        try
          {
          File f = new File(filePath);
          if (f.exists())
            f.delete();
          f.createNewFile();
          fo = new FileOutputStream(f);
          fo.write(buffer, 0, size);
          fo.flush();
          modified = false;
          }
        catch (IOException e)
          {
          throw e;
          }
        finally
          {
          if (fo != null)
            {
            try
              {
              fo.close();
              }
            catch (Exception e)
              {
              }
            }
          }
        }
      }

      // Returns the size of the file
      public long getSize()
      {
      return size;
      }

      public String readLine()
      {
      try
        {
        StringBuffer sb = new StringBuffer();

        // Advances the cursor over the line and its ending.
        cursor += readLineInto("UTF-16LE",sb);
        return sb.toString();
        }
      catch(Exception e)
        {
        Services.fileOptions.logError(1, "Unable to read the line", e);
        return null;
        }
      }

      /**
       * Closing only saves; the buffer stays usable.
       */
      public void close() throws IOException
      {
      save();
      }

      // Writes nCount bytes from pBuf at the current cursor position
      public void write(byte[] pBuf, int nOffset, int nCount)
      {
        modified = true;

      // If buffer is full, resize it
      if (cursor + nCount > buffer.length)
        {
        // Growth step is the current length capped at 50 KB, or nCount when that step is too
        // small; a 5120-byte buffer with cursor 5100 and 46 bytes to write grows to 10240, and a
        // 102400-byte one grows by 51200.
        int newsize = buffer.length;
  
        if (newsize > 1024 * 50)
          newsize = 1024 * 50;
  
        if (buffer.length + newsize < cursor + nCount)
          newsize = nCount;
  
        byte[] newbuffer = new byte[buffer.length + newsize];
        // Only the first size bytes hold content, so only they are copied.
        System.arraycopy(buffer, 0, newbuffer, 0, size);
        buffer = newbuffer;
        }
      // Copy the bytes into the buffer at the current cursor pos
      System.arraycopy(pBuf, nOffset, buffer, cursor, nCount);
      cursor += nCount;
      // Grow the size
      if (cursor > size)
        size = cursor;
      }

      /**
       * nFrom 0 sets an absolute position, 2 is relative to size and any other value is relative
       * to the cursor; positions are not checked here.
       */
      public void seek(long nPos, int nFrom)
      {
      if (nFrom == 0)
      {
      cursor = (int) nPos;
      } else if (nFrom == 2)
      cursor = size + (int) nPos;
      else
      cursor = cursor + (int) nPos;
      }


      // Truncates the file to the size parameter
      public void truncate(long dwSize)
      {
      // Sets the content length and moves the cursor to the new end; bytes past it are ignored by
      // read and save.
      modified = true;

      if (dwSize > buffer.length)
        {
        byte[] oldBuffer = buffer;
        buffer = new byte[(int)dwSize];
        System.arraycopy(oldBuffer, 0, buffer, 0, buffer.length);
        }

      size = (int)dwSize;
      cursor = size;
      }

      // Reads up to nCount bytes from the current cursor position into pBuf
      public int read(byte[] pBuf, int nOffset, int nCount)
      {
      // Reading past the content returns fewer bytes; at the end it returns 0, which findNext
      // treats as the end of the rows.
      if (cursor + nCount > size)
        {
        nCount = size - cursor;
        }
      System.arraycopy(buffer, cursor, pBuf, nOffset, nCount);
      cursor = cursor + nCount;
      return nCount;
      }

      private boolean matchesAt(byte[] buffer, int position, byte[] newWord)
      {
      // True only when newWord fits inside buffer at position and every byte matches.
      boolean flag = buffer.length >= position + newWord.length;
      
      if (flag)
        {
        for (int i = 0; i < newWord.length; i++)
          {
          if (buffer[position + i] != newWord[i])
            return false;
          }
        }

      return flag;
      }

      // Reads one line from the cursor into sb and returns the number of bytes consumed
      private int readLineInto(String encoding, StringBuffer sb) throws UnsupportedEncodingException
      {
      // len is the byte length of one encoded character, and the line is scanned in steps of that
      // length.
      byte[] r = StringUtils.toUtf16LeBytes("\r");
      byte[] n = StringUtils.toUtf16LeBytes("\n");
      
      int len = r.length;
      int z = cursor;
      int i = cursor;

      while (i + len <= size)
        {
        // A CR followed by LF ends the line; a CR on its own is kept in the text and scanning goes
        // on.
        if (matchesAt(buffer, i, r))
          {
          i = i+len;
          if (i + len <= size)
            {
            if (matchesAt(buffer, i, n))
              { // r & n
              i = i+len;
              break;
              }
            }
          sb.append("\r");
          continue;
          }

        // A bare LF also ends the line; neither ending is added to sb.
        if (matchesAt(buffer, i, n))
          {
          i = i+len;
          break;
          }

        String s = new String(buffer, i, len, encoding);
        i = i + len;
        sb.append(s);
        continue;
        }
      // Bytes consumed including the ending, so a line "ab" followed by CRLF consumes the bytes of
      // four characters while sb gets "ab".
      return i - z;
      }

      // Writes a string as UTF-16LE at the current cursor position
      public void writeString(String string)
      {
      // Advances the cursor past the encoded bytes, growing the buffer as needed.
      byte[] bArray = StringUtils.toUtf16LeBytes(string);
      write(bArray,0,bArray.length);
      }
      }
  }
