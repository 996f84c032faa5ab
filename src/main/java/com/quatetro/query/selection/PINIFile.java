package com.quatetro.query.selection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Vector;

/**
 * PINIFile class provides methods for .INI file management. The file lines are loaded (trimmed)
 * into memory when the object is created; every change is written back to the file, unless
 * delayed write is enabled, in which case changes are written when delayed write is turned off.
 **/
public class PINIFile
{
    /**
     * Lines are held trimmed, one element per file line, in file order; all lookups are linear
     * scans over this vector.
     */
    private final File file;
    //buffer
    private PStringVector stringVector = new PStringVector();
    //When true, changes are kept in memory instead of being written at once.
    private boolean delayedWrite;
    //Flag indicates Modifications
    private boolean modified;
    //Read error of the file, if any; the file is then never rewritten from the empty buffer.
    private IOException loadError;

    /**
     * Rebuilds the text with the platform line separator after every line, including the last one.
     */
    public StringBuffer content()
    {
    	String[] all = stringVector.getElementArray();
    	StringBuffer buf = new StringBuffer();
    	for(int i=0;i<all.length;i++)
    		buf.append(all[i]+System.getProperty("line.separator"));
    	return buf;
    }

    /**
     * PINIFile constructor.
     * @param fileName Name of the file.
     **/
    public PINIFile(String fileName)
    {
        file = new File(fileName);
        loadFile();
    }

    /**
     * Sets the delayed write mode. If true, no commits are made and changes get buffered.
      * When turned back to false, buffered changes are written to the file.
    **/
    public void setDelayedWrite(boolean delayedWrite)
    {
       // Only a transition acts; turning delayed write off flushes pending changes once, and
       // turning it on changes nothing on disk.
       if(this.delayedWrite != delayedWrite)
        {
            this.delayedWrite = delayedWrite;
            if(!delayedWrite && modified)
                commitChanges(true);
        }
    }

    /**
     * Gets the string value of specified section and key.
     * @param section Section name whitout []
     * @param key Key name of value that is read.
     * @param def Default value, to ensure no null value at any point of execution.
     * @return the first value found in the file, if not found, return default.
     **/
     public String getStringValue(String section, String key, String def)
    {
		int sectionIndex = getSectionIndex(section);
		if(sectionIndex >= 0)
		{
			int keyIndex = getKeyIndex(sectionIndex, key);
			if(keyIndex >= 0)
			{
				String line = stringVector.elementAt(keyIndex);
				// The value starts right after "key="; for key "HOST" and line "HOST=abc" pos is 5
				// and the result is "abc". Text after '=' is not trimmed again, but the whole line
				// already was on load.
				int pos = key.length() + 1;
				// A present key with nothing after '=' returns "" rather than the default.
				if (line.length() > (pos))
				{
					return line.substring(pos, line.length());
				}
				else
				{
					return "";
				}
			}
		}
		return def;
    }

     /**
      * If the key appears several times in the section, return a list of the values.
      * @param section Section name whitout []
      * @param key Key name of value that is read.
      * @return All non-empty values of the same key found, never null.
      **/
     public String[] getStringValues(String section, String key)
     {
 		int sectionIndex = getSectionIndex(section);
 		if(sectionIndex >= 0)
 		{
 			int[] keyIndexes = getKeyIndexes(sectionIndex, key);
 			// getKeyIndexes never returns null, so this test is always true; entries with an empty
 			// value are left out of the result.
 			if (keyIndexes != null) {
 				Vector<String> v = new Vector<String>();
 				for (int i = 0; i < keyIndexes.length; i++) {
 					String line = stringVector.elementAt(keyIndexes[i]);
 					int pos = key.length() + 1;
 					if (line.length() > (pos)) {
 						String s = line.substring(pos, line.length());
 						v.addElement(s);
 					}
 				}
 				String[] res = new String[v.size()];
 				for (int i = 0; i < v.size(); i++) {
 					res[i] = v.elementAt(i);
 				}
 				return res;
 			}
 		}
 		return new String[0];
     }

    /**
     * Checks for the section existence in the file, like the others, the return value is case sensitive.
     * @param section The section to check, have not to have the [ ] around.
     * @return true, section exists, otherwise false.
     **/
    public boolean hasSection(String section)
    {
        if(getSectionIndex(section) == -1)
            return false;
        return true;
    }

    /**
     * An overload of local PINIFile.getStringValue() method.
     * @param section Name of the section to read.
     * @param key Key to read.
     * @return Returns an empty string if key reading fails, otherwise, returns the stored information.
     */
     public String getStringValue(String section, String key)
    {
        return getStringValue(section, key, "");
    }
     
    /**
     * An overload of local PINIFile.getStringValue() method to get a char value.
     * @param section Name of the section to read.
     * @param key Key to read.
     * @return char - (Default to <b>def</b>, when no string found) the first character in the string
     */
     public char getCharValue(String section, String key, char def)
    {
        String s = getStringValue(section, key, "");
        return s.length() > 0 ? s.charAt(0) : def;
    }
     
    /**
     * An overload of local PINIFile.getStringValue() method to get an int value.
     * @param section Name of the section to read.
     * @param key Key to read.
     * @param def Default value.
     * @return the int value loaded from file, 0 on errors.
     */
     public int getIntValue(String section, String key, int def)
    {
        // A missing key parses the default's own text, so def comes back unchanged; a present but
        // non-numeric value returns 0, not def.
        String value = getStringValue(section, key, Integer.toString(def));
        try
        {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
        }
        return 0;
    }
     
    /**
     * An overload of local PINIFile.getStringValue() method to get an long value.
     * @param section Name of the section to read.
     * @param key Key to read.
     * @param def Default value.
     * @return the long value loaded from file, 0 on errors.
     */
     public long getLongValue(String section, String key, long def)
    {
        String value = getStringValue(section, key, Long.toString(def));
        try
        {
            return Long.parseLong(value);
        }
        catch(NumberFormatException e)
        {
        }
        return 0;
    }
     
    /**
     * An overload of local PINIFile.getStringValue() method to get a boolean value.
     * @param section Name of the section to read.
     * @param key Key to read.
     * @param def Default value.
     * @return true for true or 1, otherwise false.
     */
     public boolean getBooleanValue(String section, String key, boolean def)
    {
        String value = getStringValue(section, key, String.valueOf(def));
        try
        {
            // equalsIgnoreCase and equals never throw NumberFormatException; any value other than
            // "true" (any case) or "1" gives false.
            return ((value.equalsIgnoreCase("true")) || (value.equals("1")));
        }
        catch(NumberFormatException e)
        {
        }
        return false;
    }    

     /**
      * Writes a string value, creating the section or key if needed.
      * @param section Thhe section name whitout []
      * @param key Key name to write.
      * @param value Value to write at Key
      */
     public void setStringValue(String section, String key, String value)
     {
         int sectionIndex = getSectionIndex(section);
         // Only the first matching key is replaced; a rewrite of an identical line leaves the file
         // untouched.
         String line = key + '=' + value;
         if(sectionIndex >= 0){
             int keyIndex = getKeyIndex(sectionIndex, key);
             if(keyIndex >= 0){
                 if(!stringVector.elementAt(keyIndex).equals(line)){
                     stringVector.setElementAt(line, keyIndex);
                     commitChanges(false);
                 }
             }
             else{
                 // Insert before the trailing empty lines of the section
                 int sectionFinal=getNextSection(sectionIndex);
                 keyIndex = sectionFinal;
                 // Walks back over blank lines so the new key stays inside the section's block and
                 // the spacing before the next header is kept.
                 while(keyIndex > 0 && isStringEmpty(stringVector.elementAt(keyIndex - 1)))
                     keyIndex--;
                 stringVector.insertElementAt(line, keyIndex);
                 commitChanges(false);
             }
         }
         else
         {
        	 // A new section is appended at the end of the buffer, with no blank line before it.
        	 stringVector.addElement('[' + section + ']');
        	 stringVector.addElement(line);
        	 commitChanges(false);
         }
     }

     /**
      * An overload of local PINIFile.setStringValue() method to write an int value.
      * @param section Name of the section to write.
      * @param key Key to write.
      * @param value Int value to store.
      */
     public void setIntValue(String section, String key, int value)
    {
        setStringValue(section, key, String.valueOf(value));
    }
     
    /**
     * An overload of local PINIFile.setStringValue() method to write a long object.
     * @param section Thhe section name whitout []
     * @param key Key name to write.
     * @param value Value to write at Key.
     */
     public void setLongValue(String section, String key, long value)
    {
        setStringValue(section, key, String.valueOf(value));
    }

     /**
      * An overload of local PINIFile.setStringValue() method to write a boolean object.
      * @param section Thhe section name whitout []
      * @param key Key name to write.
      * @param value Value to write at Key
      */
     public void setBooleanValue(String section, String key, boolean value)
    {
        setStringValue(section, key, String.valueOf(value));
    }

     /**
      * Removes an entry if it exists.
      * @param section Name of the section containing the key.
      * @param key Key to remove.
      */
     public void removeValue(String section, String key)
     {
        int sectionIndex = getSectionIndex(section);
        if(sectionIndex >= 0){
            int keyIndex = getKeyIndex(sectionIndex, key);
            if(keyIndex >= 0){
            	stringVector.removeElementAt(keyIndex);
            	commitChanges(false);
            }
        }
     }
     /**
      * Removes a section if it exists.
      * @param section Name of section to be removed.
      **/
     public void removeSection(String section)
     {
        int sectionIndex = getSectionIndex(section);
        if(sectionIndex >= 0)
        {
            int nextSection = getNextSection(sectionIndex);
            // Removes the header and every line up to the next header, including trailing blank
            // lines and comments.
            stringVector.removeItems(sectionIndex, nextSection - sectionIndex);
            commitChanges(false);
        }
     }
     
     /**
      * Removes all sections and data.
      **/
     public void removeAll()
     {
    	 if(stringVector.size() > 0)
    	 {
    		 stringVector.removeAllElements();
    		 commitChanges(false);
    	 }
     }
     
     /**
      * Gets all sections in the file using a string array.
      * @return String array, built with all sections names. NULL if no sections were found.
      **/
     public String[] getSections()
     {
        int nSections = getSections(null);
        if(nSections > 0){
            String []sections = new String[nSections];
            getSections(sections);
            return sections;
        }
        return null;
     }

     /**
      * Counts the sections in the file and, if the array is not null, fills it with their names.
      * Called once with null to get the count, then with an array of that size.
      * @param sections String array to fill, or null.
      * @return The number of sections found.
      **/
     private int getSections(String []sections)
     {
        int nSections = 0;
        for(int i=0; i<stringVector.size(); i++){
            String line = stringVector.elementAt(i);
            // Any line wrapped in '[' and ']' counts, so the count and the fill pass must see the
            // same vector for the array to be exactly sized.
            if(line.length() >= 2 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']'){
                if(sections != null)
                    sections[nSections] = line.substring(1, line.length() - 1);
                nSections++;
            }
        }
        return nSections;
     }

     /**
      * Gets all key names for the specified section.
      * @param section Name of section to extract keys.
      * @return String [] array of keys of the section, null if section not found.
      **/
     public String[] getSectionEntries(String section)
     {
        int sectionIndex = getSectionIndex(section);
        if(sectionIndex >= 0){
            int nextSection = getNextSection(sectionIndex);
            int nEntries = getEntries(sectionIndex, nextSection, null);
            String []entries = new String[nEntries];
            getEntries(sectionIndex, nextSection, entries);
            return entries;
        }
        return null;
     }

     /**
      * Counts the key names between a section header and the next section and, if the array is
      * not null, fills it with them. Lines starting with ';', '#' or '=' and lines without '=' are skipped.
      * @param sectionIndex Index of the section header in the string vector.
      * @param nextSection Index of the next section header, or the vector size.
      * @param entries Array to fill, or null.
      * @return Number of entries found.
      **/
     private int getEntries(int sectionIndex, int nextSection, String []entries)
     {
        int nEntries = 0;
        for(int i=sectionIndex + 1; i<nextSection; i++){
            String line = stringVector.elementAt(i);
            if(line.length() > 0){
                char firstChar = line.charAt(0);
                // Skips comment lines and lines starting with '='
                if(firstChar==';' || firstChar == '#' || firstChar == '=')
                    continue;
                // The key is everything before the first '=', so "a=b=c" yields key "a".
                int equalsPos = line.indexOf('=');
                if(equalsPos >= 0){
                    if(entries != null)
                        entries[nEntries] = line.substring(0, equalsPos);
                    nEntries++;
                }
                else
                    continue;
            }
        }
        return nEntries;
     }

     /**
	  * Find a section in the string vector.
	  * @param section Section name without [].
	  * @return Index of the section header, -1 if none.
	  **/
	 private int getSectionIndex(String section)
    {
        for(int i=0; i<stringVector.size(); i++){
            String line = stringVector.elementAt(i);
            // The match is exact and case sensitive on the whole header; "[ GENERAL ]" with inner
            // spaces does not match "GENERAL".
            if(line.length() == section.length() + 2){
                if(line.charAt(0) == '[' && line.charAt(section.length() + 1) == ']'){
                	if(line.startsWith(section, 1)){
                		return i;
                	}
                }
            }
        }
        return -1;
    }

	 /**
	  * Gets the start position of the next section.
	  * @param sectionIndex Start index in the string vector to read, numeric index of the section called.
	  * @return The start index of the next section, or the end of the file if this is the last section.
	  **/
	 private int getNextSection(int sectionIndex)
    {
        for(int i=sectionIndex + 1; i<stringVector.size(); i++){
            String line = stringVector.elementAt(i);
            // Any line starting with '[' ends a section, even one without a closing ']', while
            // getSections requires both brackets.
            if(line.length() > 0 && line.charAt(0) == '['){
                return i;
            }
        }
        return stringVector.size();
    }

    /**
      * Gets index of the key in the string vector. Only reads the first index.
      * @param sectionIndex Start index in the string vector to read, numeric index of the section called.
      * @param key Name of key for identiy the values.
      * @return Index of the value in the string vector, -1 KeyNotFound.
      **/
     private int getKeyIndex(int sectionIndex, String key)
    {
        //Down the string vector.
        for(int i=sectionIndex + 1; i<stringVector.size(); i++){
            String line = stringVector.elementAt(i);
            if(line.length() > 0){
                //Stop searching at the next section.
                if(line.charAt(0) == '[')
                    return -1;
                //If lingth greater than current key, and match key=....
                if((line.length() >= key.length() + 1) && (line.startsWith(key)) && (line.charAt(key.length()) == '=')){
                    return i;
                }
            }
        }
        return -1;
    }
     
     /**
       * Gets all index of the key in the string vector.
       * @param sectionIndex Start index in the string vector to read, numeric index of the section called.
       * @param key Name of key for identiy the values.
       * @return Index of the values in the string vector, contains the list of all numbers for the key.
       **/
      private int[] getKeyIndexes(int sectionIndex, String key)
     {
    	 Vector<Integer> v = new Vector<Integer>();
    	 for(int i=sectionIndex + 1; i<stringVector.size(); i++){
             String line = stringVector.elementAt(i);
             if(line.length() > 0){
                 //Stop searching at the next section.
                 if(line.charAt(0) == '[')
                     break;
                 //If lingth greater than current key, and match key=....
                 if((line.length() >= key.length() + 1) && (line.startsWith(key)) && (line.charAt(key.length()) == '=')){
                     v.addElement(new Integer(i));
                 }
             }
         }
         int[] res = new int[v.size()];
         for (int i = 0; i < v.size(); i++) {
        	 res[i] = v.elementAt(i).intValue();
         }
         return res;
     }

    /**
     * Writes the lines to the file. If not forced and delayedWrite is true, the changes are only
     * marked as modified and written later.
     * @param force If true, changes will not be delayed. If false, delayed write will defer commit.
     **/
    private void commitChanges(boolean force)
    {
        // A write failure, or a file that could not be read, is thrown as UncheckedIOException.
        if(force || !delayedWrite){
            if(loadError != null)
                throw new UncheckedIOException(loadError);
            FileOutputStream fs;
			try {
				 // The file is rewritten in full from the buffer on every commit.
				 fs = new FileOutputStream(file);
			     PrintWriter printwriter = new PrintWriter(fs);
			     try {
	                for(int i=0; i<stringVector.size(); i++){
	                    printwriter.println(stringVector.elementAt(i));
	                }
			     }
			     finally {
	                 printwriter.flush();
	                 printwriter.close();
			     }
			     // PrintWriter keeps write errors, such as a full disk, to itself.
			     if(printwriter.checkError())
			         throw new IOException("Cannot write " + file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
        }
        else
            modified = true;
    }
	
    /**
     * Discards all data in memory, reads the file again.
     **/
	private void loadFile()
	{
		modified = false;
		stringVector.removeAllElements();
		if(!file.exists())
			return;
		try{
           FileReader fr = new FileReader(file);
           BufferedReader br = new BufferedReader(fr);
		   try{
               String line = br.readLine();
               while(line != null){
            	   // Leading and trailing whitespace is dropped, so a rewrite normalizes every
            	   // line, comments included.
            	   line = line.trim();
                   stringVector.addElement(line);
                   line = br.readLine();
               }
		   }
		   finally{
               br.close();
               fr.close();
		   }
		}
        catch(IOException e){
            // A read error leaves an empty buffer, so every lookup then returns its default.
            stringVector.removeAllElements();
            loadError = e;
        }
	}


	/**
	  * Gets the directory of the file.
	  * @return Directory of the file.
	  **/
     public final String getFileDirectory()
    {
        // Returns null when the path has no parent directory part.
        return file.getParent();
    }
    
    /**
     * Gets the Name of the file
     * @return Name of the file.
     **/
    public final String getFileName()
    {
        return file.getName();
    }
    
    /**
     * Checks the emptyness of a string.
     * @return true, null or lenght is zero.
     **/
    private boolean isStringEmpty(String s)
    {
        return s == null || s.length() == 0; 
    }
}
