/*
 * Reads, writes and edits text configuration files in which each line describes one typed
 * CMProperty as keyword/value pairs, and reopens or raises the CMWindow that edits them. Parsing
 * goes through PairGenerator: each line is pulled with getNextLine and its pairs are drained with
 * getNextKeyValuePair. The NAME and TYPE pairs pick or build the property, and setCMPropertyField
 * then applies every pair through setValue, setMin, setMax and the plain setters. Writing uses
 * each property's toString plus an end-of-line symbol, either into a new file or by rewriting an
 * existing file through a renamed backup. The flags display, fileOverridesProperty and save, set
 * in bulk here, decide which properties are listed, whether file fields replace current ones, and
 * which properties are written back.
 */
package garnotro;

import edu.ucsd.asr.End;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import javax.swing.JOptionPane;

//+
//     CMUtilities.java
//
//=====================================================================
public class CMUtilities
//=====================================================================
{

//=====================================================================
//     public static methods
//=====================================================================

//*********************************************************************
public static boolean saveCMPropertiesAs(String filePath,
                                         CMProperty[] properties,
                                         String EOLsymbol)
//
//  Saves "properties" to "filePath" with newline character EOLsymbol.
//
//*********************************************************************
{
    // Any null argument fails before the disk is touched.
    if(filePath == null || properties == null || EOLsymbol == null)
	return false;
    // ================================================================
    //  Construct a File object and ask before overwriting an existing
    //  file.
    // ================================================================
    File file = new File(filePath);
    if( file.exists() ) {
	// showOptionDialog returns YES_OPTION for Yes, which has the same value as OK_OPTION, so Yes
	// deletes the old file. No, or closing the dialog, returns false and leaves the file
	// untouched.
	int result = JOptionPane.showOptionDialog(
	    null, "'" + filePath + "' already exists. Overwrite?",
	    "Warning", JOptionPane.YES_NO_OPTION,
	    JOptionPane.WARNING_MESSAGE, null, null, null);
	if(result == JOptionPane.OK_OPTION)
	    file.delete();
	else
	    return false;
    }
    // ================================================================
    //  Create a Writer.
    // ================================================================
    FileWriter fileWriter = null;
    try {
	// FileWriter creates the file anew; a failure here leaves no writer to close.
	fileWriter = new FileWriter(file);
    }
    catch(IOException e) {
	System.err.println("Error creating file writer for new file '" +
                           filePath + "'.");
	return false;
    }
    // Entries are written in array order, one per line, each as toString followed by EOLsymbol;
    // null entries are skipped rather than failing the save.
    for(int i = 0; i < properties.length; i++) {
	CMProperty currentProp = properties[i];
	if(currentProp != null) {
	    try {
		fileWriter.write(currentProp.toString());
		fileWriter.write(EOLsymbol);
	    }
	    catch(IOException e) {
		System.err.println("Error writing new data to '" + filePath +
				   "'.");
		// The writer is closed before returning so the handle is released; whatever was already
		// written stays in the file.
		closeWriter(fileWriter);
		return false;
	    }
	}
    }
    try {
	// Closing flushes buffered data, so a failure here also counts as a failed save.
	fileWriter.close();
    }
    catch(IOException e) {
	System.err.println("Error writing new data to '" + filePath +
			   "'.");
	return false;
    }
    return true;
}

//*********************************************************************
public static void setDefaultCMPropertyBooleanFields(CMProperty[] properties)
//*********************************************************************
{
    // Sets display and allowUpdate true, isRequired and fileOverridesProperty false, and save
    // true. As used in this class, such properties are listed by getVisiblePropertiesFrom, may be
    // left empty by setValue, take file fields only where those fields are null, and are written
    // out by setFileFromCMProperties.
    setCMPropertyBooleanFields(properties, true, true, false, false, true); 
}

//*********************************************************************
public static void setCMPropertyBooleanFields(CMProperty[] properties,
                                              boolean display,
                                              boolean allowUpdate,
                                              boolean isRequired,
                                              boolean fileOverridesProperty,
                                              boolean save)
//*********************************************************************
{
    // A null array is ignored, but every element must be non-null; each field gets a fresh Boolean
    // wrapper.
    if( properties == null )
	return;
    for(int i=0; i < properties.length; i++) {
	properties[i].display               = new Boolean(display);
        properties[i].allowUpdate           = new Boolean(allowUpdate);
        properties[i].isRequired            = new Boolean(isRequired);
        properties[i].fileOverridesProperty = new Boolean(fileOverridesProperty);
        properties[i].save                  = new Boolean(save);
    }
}

//*********************************************************************
public static void setCMPropertyBooleanFields(CMProperty oneProperty,
                                              boolean display,
                                              boolean allowUpdate,
                                              boolean isRequired,
                                              boolean fileOverridesProperty,
                                              boolean save)
//*********************************************************************
{
    // Single-property form of the loop above; a null property is ignored.
    if( oneProperty == null )
	return;
    oneProperty.display               = new Boolean(display);
    oneProperty.allowUpdate           = new Boolean(allowUpdate);
    oneProperty.isRequired            = new Boolean(isRequired);
    oneProperty.fileOverridesProperty = new Boolean(fileOverridesProperty);
    oneProperty.save                  = new Boolean(save);
}

//*********************************************************************
public static CMWindow openOrEnableCMWindow(CMWindow inputWindow,
				            ConfigurationManipulator CM)
//*********************************************************************
{
    CMWindow outputWindow;
    // A window is reused only if it exists and isValid reports true. An invalid one is disposed
    // first, releasing its resources, before a replacement is built from CM.
    if( inputWindow == null )
	outputWindow = new CMWindow(CM);
    else if ( !inputWindow.isValid() ) {
        inputWindow.dispose();
	outputWindow = new CMWindow(CM);
    }
    else {
	outputWindow = inputWindow;
	// setEnabled(true) re-enables input on a reused window.
	inputWindow.setEnabled(true);
    }
    // Restoring from an iconified state before toFront makes the window show; callers should keep
    // the returned window in place of the one they passed.
    if( outputWindow.getState() != Frame.NORMAL )
	outputWindow.setState(Frame.NORMAL);
    outputWindow.toFront();
    return outputWindow;
}

//*********************************************************************
public static boolean containsNullValue(Object[] objects)
//*********************************************************************
{
    // A null array counts as containing a null; an empty array gives false.
    if(objects == null)
	return true;
    for(int i = 0; i < objects.length; i++)
	if(objects[i] == null)
	    return true;
    return false;
}

//*********************************************************************
public static CMProperty[] getAllCMPropertiesFromFile(String filePath)
//*********************************************************************
{
    // Uses the ConfigurationManipulator delimiter as the line-break symbol, plus its keyword list,
    // so files written with those same settings parse back here.
    final String EOLsymbol = ConfigurationManipulator.DELIMITER;
    final String[] keywords = ConfigurationManipulator.KEYWORDS;
    return getAllCMPropertiesFromFile(filePath,EOLsymbol,keywords);
}
    

//*********************************************************************
public static CMProperty[] getAllCMPropertiesFromFile(String filePath,
                                                      String EOLsymbol,
                                                      String[] keywords)
//
//  Scans "filePath" to find CMProperty objects.  CMProperty objects
//  represent keyword/value relationships in "filePath" where newline characters
//  are represented by "EOLsymbol", and "keywords" is the array of keys
//  recognized by the parser.  The NAME and TYPE keys of each line determine
//  the type of object to create.
//
//*********************************************************************
{
    Vector allCMProperties = new Vector();
    // A null path yields null, the same result as a missing file or a file with no usable lines.
    if( filePath == null )
	return null;
    // ================================================================
    //  Create a reader to parse "filePath".
    // ================================================================
    FileReader fileReader;
    try {
	fileReader = new FileReader( new File(filePath) );
    }
    catch(FileNotFoundException e) {
	System.err.println("'" + filePath +
			   "' cannot be found in the current directory.");
	return null;
    }
    // As used here, getNextLine advances to the next line, and getNextKeyValuePair then yields
    // that line's pairs until it returns null.
    PairGenerator pairGen = new PairGenerator(fileReader, EOLsymbol, keywords);
    Vector v = new Vector();
    CMProperty currentProperty;
    KeyValuePair currentPair;
    while( (pairGen.getNextLine()) != null ) {
	// The pair buffer is reused for each line; clearing it keeps pairs from the previous line from
	// being applied to this one.
	v.setSize(0);
	String newName = null;
	String propType = null;
	// All pairs are buffered first because the property can be built only once both NAME and TYPE
	// are known, and they may appear anywhere in the line. If a key repeats, its last value wins.
	while( (currentPair = pairGen.getNextKeyValuePair()) != null ) {
	    if( currentPair.key.equals("NAME") )
		newName = currentPair.value;
	    else if( currentPair.key.equals("TYPE") )
		propType = currentPair.value;
	    v.addElement(currentPair);
	}
	// A line without a non-empty NAME, or with a missing or unknown TYPE, gives null and is
	// dropped silently. Example: NAME=rate TYPE=double VALUE=0.5 builds a DoubleCMProperty and
	// then sets its value to 0.5.
	currentProperty = getNewCMProperty(newName, propType);
	if(currentProperty != null) {
	    for(int i = 0; i < v.size(); i++) {
		currentPair = (KeyValuePair) v.elementAt(i);
		// Pairs are applied in file order. A VALUE placed before MIN or MAX on the same line is
		// checked against bounds not yet set; one placed after them is checked against the new
		// bounds.
		setCMPropertyField(currentPair, currentProperty);
	    }
	    allCMProperties.addElement(currentProperty);
	}
    }
    pairGen.close();
    // No properties gives null, not an empty array, so callers must check for null.
    if(allCMProperties.size() == 0)
       return null;
    // Copies the Vector into a typed array, keeping file order.
    CMProperty[] allCMProps = new CMProperty[allCMProperties.size()];
    for(int i = 0; i < allCMProps.length; i++)
        allCMProps[i] = (CMProperty) allCMProperties.elementAt(i);
    return allCMProps;
}

//*********************************************************************
public static CMProperty getNewCMProperty(String name, String type)
//
//  Returns a new subclass object of CMProperty based on "type".
//  Returns null if "type" does not correspond to one of the supported
//  CMProperty subclasses.
//
//*********************************************************************
{
    // A null name, a null type or an empty name all yield null before any type is tried.
    if( name == null )
        return null;
    if( type == null )
	return null;
    if( name.equals("") )
        return null;

    CMProperty newProperty = null;
    // Type names match ignoring case, so "integer", "INTEGER" and "Integer" all give an
    // IntegerCMProperty; any other text leaves newProperty null.
    if( type.equalsIgnoreCase("Integer") )
        newProperty = new IntegerCMProperty(name);
    else if( type.equalsIgnoreCase("Long") )
        newProperty = new LongCMProperty(name);
    else if( type.equalsIgnoreCase("Float") )
        newProperty = new FloatCMProperty(name);
    else if( type.equalsIgnoreCase("Double") )
        newProperty = new DoubleCMProperty(name);
    else if( type.equalsIgnoreCase("Boolean") )
        newProperty = new BooleanCMProperty(name);
    else if( type.equalsIgnoreCase("String") )
        newProperty = new StringCMProperty(name);
    else if( type.equalsIgnoreCase("PathString") )
        newProperty = new PathStringCMProperty(name);
    else if( type.equalsIgnoreCase("ComboBox") ){
        newProperty = new ComboBoxCMProperty(name);
    }
    return newProperty;
}

//*********************************************************************
public static void setFileFromCMProperties(String filePath,
                                           CMProperty[] properties,
                                           String EOLsymbol,
                                           String[] keywords)
//
//  Writes "properties" to "filePath".  The original file is renamed to
//  a temporary backup and parsed line by line.  Each line is copied to
//  the new "filePath" unless it names a CMProperty in "properties" with
//  save == true.  Afterwards every CMProperty in "properties" with
//  save == true is appended, and the backup is deleted.
//
//*********************************************************************
{
    // Any null argument makes the call a silent no-op.
    if( filePath == null || properties == null ||
        EOLsymbol == null || keywords == null )
	return;
    String origFilePath = filePath;
    // The backup name is checked only against the names listed for the directory of filePath.
    String tmpFilePath = getUniqueFileName(filePath + "." + "bak");
    // The file must already exist; this method edits an existing file and never creates one from
    // scratch.
    File origFile = new File(origFilePath);
    if( !origFile.exists() ) {
	System.err.println("'" + origFilePath +
			   "' cannot be found in the current directory.");
	return;
    }
    // Renaming moves the old contents aside so the new file can be written at filePath while the
    // old one is read. Once this succeeds, every early return below leaves the old contents only
    // under tmpFilePath. Example: config.txt becomes config.txt.bak, or config.txt.bak0 if that
    // name is taken.
    boolean renamed = origFile.renameTo( new File(tmpFilePath) );
    if( renamed == false ) {
	System.err.println("Error renaming '" + origFilePath + "' to '" 
			   + tmpFilePath + "'.");
	return;
    }
    // From here origFile refers to the backup, which is both read and, at the end, deleted.
    origFile = new File(tmpFilePath);
    FileReader fileReader = null;
    try {
	fileReader = new FileReader(origFile);
    }
    catch(FileNotFoundException e) {
	System.err.println("'" + tmpFilePath +
			   "' cannot be found in the current directory.");
        // fileReader is still null here; closeReader accepts null.
        closeReader(fileReader);
	return;
    }
    File newFile = new File(origFilePath);
    // After a successful rename nothing should occupy filePath; if something does, the method
    // stops rather than overwrite it.
    if( newFile.exists() ) {
	System.err.println("'" + origFilePath +
			   "' should not exist... " +
			   "it has already been renamed.");
        closeReader(fileReader);
	return;
    }
    FileWriter fileWriter = null;
    try {
	fileWriter = new FileWriter(newFile);
    }
    catch(IOException e) {
	System.err.println("Error creating file writer for '" +
			   origFilePath + "'.");
        closeReader(fileReader);
	return;
    }
    PairGenerator pairGen = new PairGenerator(fileReader, EOLsymbol, keywords);
    KeyValuePair currentPair;
    String currentString;
    // Each backup line is read in turn. Its pairs are drained only to find NAME, and the raw line
    // text in currentString is what gets copied.
    while( (currentString = pairGen.getNextLine()) != null ) {
        String propertyName = null;
        CMProperty propInEitherFile = null;
        while( (currentPair = pairGen.getNextKeyValuePair()) != null )
            if( currentPair.key.equals("NAME") )
                propertyName = currentPair.value;
        // A line naming a property whose save flag is true is dropped, because that property is
        // appended in full after the loop; this replaces the entry rather than duplicating it.
        // Lines with no NAME, or naming a property that is absent or not saved, are copied
        // unchanged.
        if(propertyName != null) {
            propInEitherFile = getCMPropertyFromArray(propertyName,properties);
            if(propInEitherFile != null)
                if(propInEitherFile.save != null) 
                    if(propInEitherFile.save.booleanValue())
                        continue;
	}
	try {
	    fileWriter.write(currentString);
	    fileWriter.write(EOLsymbol);
	}
	catch(IOException e) {
	    System.err.println("Error writing data to '" + origFilePath + "'.");
	    // The generator and both streams are closed before returning; the partly written filePath
	    // and the backup both remain.
	    pairGen.close();
            closeReaderAndWriter(fileReader,fileWriter);
	    return;
	}
    }
    pairGen.close();
    // Every element of properties must be non-null here. Saved properties are appended after all
    // copied lines, in array order, so an edited property moves to the end of the file.
    for(int i = 0; i < properties.length; i++) {
	if(properties[i].save != null)
	    if(properties[i].save.booleanValue()) {
		try {
		    fileWriter.write(properties[i].toString());
		    fileWriter.write(EOLsymbol);
		}
		catch(IOException e) {
		    System.err.println("Error writing data to '" +
				       origFilePath + "'.");
                    closeReaderAndWriter(fileReader,fileWriter);
		    return;
		}
	    }
    }
    // The reader is closed before the writer. The backup is deleted only after the writer closes
    // without error, so a failed close keeps the old contents in tmpFilePath.
    closeReader(fileReader);
    try {
	fileWriter.close();
    }
    catch(IOException e) {
	System.err.println("Error writing data to '" + origFilePath + "'.");
	return;
    }
    boolean deletedTemp;
    // A failed delete is only reported; the new file is already complete at this point.
    deletedTemp = origFile.delete();
    if(deletedTemp == false){
	System.err.println("Error trying to delete '" +
			   tmpFilePath + "'.");
    }
}

//*********************************************************************
private static String getUniqueFileName(String originalName)
//
//  Returns "originalName" if it is not a filename within its own
//  directory.  If it is a filename within its own directory, then
//  returns a variant of "originalName" that is not a filename within
//  that directory.
//
//*********************************************************************
{
    // Only the last path component is tested against the parent directory's listing, while newName
    // keeps the full path that was passed in.
    String newName = originalName;
    // getAbsoluteFile resolves a bare name such as "a.bak" against the working directory, so
    // getParentFile does not return null for it.
    File f = new File(originalName).getAbsoluteFile().getParentFile();
    String[] allFiles = f.list();
    int num = 0;
    // Suffixes count up from 0. Example: if x.bak and x.bak0 exist, the checks go x.bak (taken),
    // x.bak0 (taken), x.bak1 (free), and x.bak1 is returned. A null listing makes the first check
    // false, so the original name is returned.
    while( stringInArray(new File(newName).getName(), allFiles) ) {
	newName = originalName + String.valueOf(num);
        num++;
    }
    return newName;
}

//*********************************************************************
private static boolean stringInArray(String str, String[] allStrings)
//*********************************************************************
{
    // A null string or array never matches; the comparison is exact and case-sensitive.
    if(allStrings == null || str == null)
	return false;
    for(int i = 0; i < allStrings.length; i++)
	if(str.equals(allStrings[i]))
	    return true;
    return false;
}
	
//*********************************************************************
public static void setCMPropertiesFromFile(String filePath,
                                           CMProperty[] properties,
                                           String EOLsymbol,
                                           String[] keywords)
//
//  Parses "filePath" looking for CMProperty objects, and maps
//  any CMProperty objects found in "filePath" to objects in "properties".
//
//*********************************************************************
{
    // Any null argument makes this a silent no-op. Unlike getAllCMPropertiesFromFile, no
    // properties are created here; only members of properties are updated.
    if( filePath == null || properties == null ||
        EOLsymbol == null || keywords == null )
	return;
    FileReader fileReader;
    try {
	fileReader = new FileReader( new File(filePath) );
    }
    catch(FileNotFoundException e) {
	System.err.println("'" + filePath +
			   "' cannot be found in the current directory.");
	return;
    }
    PairGenerator pairGen = new PairGenerator(fileReader, EOLsymbol, keywords);
    Vector v = new Vector();
    CMProperty currentProperty;
    KeyValuePair currentPair;
    while( (pairGen.getNextLine()) != null ) {
	v.setSize(0);
	String propertyName = null;
	// Pairs are buffered for the whole line because NAME, which picks the target, may come after
	// the pairs to apply.
	while( (currentPair = pairGen.getNextKeyValuePair()) != null ) {
	    v.addElement(currentPair);
            if(currentPair.key.equals("NAME"))
                propertyName = currentPair.value;
	}
	// Lines without NAME, or naming nothing in properties, are skipped. Matching uses
	// getCMPropertyFromArray, so the first element with that exact name gets the update, and every
	// element must be non-null.
	if(propertyName != null) { 
            currentProperty = getCMPropertyFromArray(propertyName,
                                                     properties);
	    if(currentProperty != null) {
		Boolean override = currentProperty.fileOverridesProperty;
		// With fileOverridesProperty true, every pair in the line is applied, replacing current
		// values; setCMPropertyField ignores keys it does not know.
		if(override != null && override.booleanValue() == true) {
		    for(int i = 0; i < v.size(); i++) {
			currentPair = (KeyValuePair) v.elementAt(i);
			setCMPropertyField(currentPair, currentProperty);
		    }
		}
		else {
		    // Otherwise the file only fills gaps: a pair is applied only when fieldIsNull reports
		    // its target field empty. Example: a property holding VALUE 5, read against a line
		    // with VALUE=7, keeps 5, while a null DESCRIPTION is filled from the line. In this
		    // branch an unrecognized key reaches End.throwError through fieldIsNull.
		    for(int i = 0; i < v.size(); i++) {
			currentPair = (KeyValuePair) v.elementAt(i);
			if( fieldIsNull(currentPair.key, currentProperty) )
			    setCMPropertyField(currentPair, currentProperty);
		    }
		}
	    }
	}
    }
    pairGen.close();
}

//*********************************************************************
private static boolean fieldIsNull(String key, CMProperty property)
//
//  If key is a field of property and this field is currently null,
//  then this method returns true.  Otherwise, returns false.  For
//  example, if key is "NAME" and property.name == null, then
//  this method returns true.  An unexpected key is reported through
//  End.throwError.
//
//*********************************************************************
{
    // For a property matched by name in setCMPropertiesFromFile, the name is never null, so on
    // that path the NAME pair is never reapplied.
    if( key.equals("NAME") ) {
	if( property.name == null )
	    return true;
	else
	    return false;
    }
    else if( key.equals("DESCRIPTION") ) {
	if( property.description == null )
	    return true;
	else
	    return false;
    }
    else if( key.equals("MIN") ) {
	// For MIN, numeric types test minValue and StringCMProperty tests minLength, and the first
	// matching instanceof branch wins. Any other property type reports true, and setMin then
	// ignores the pair.
	if( property instanceof IntegerCMProperty ) {
	    IntegerCMProperty iProperty = (IntegerCMProperty) property;
	    if(iProperty.minValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof LongCMProperty ) {
	    LongCMProperty lProperty = (LongCMProperty) property;
	    if(lProperty.minValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof FloatCMProperty ) {
	    FloatCMProperty fProperty = (FloatCMProperty) property;
	    if(fProperty.minValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof DoubleCMProperty ) {
	    DoubleCMProperty dProperty = (DoubleCMProperty) property;
	    if(dProperty.minValue == null)
		return true;
	    else
		return false;
	}
        else if( property instanceof StringCMProperty ) {
	    StringCMProperty strProperty = (StringCMProperty) property;
	    if(strProperty.minLength == null)
		return true;
	    else
		return false;
	}
	else
	    return true;
    }
    else if( key.equals("MAX") ) {
	// MAX mirrors MIN using maxValue and maxLength; property types with no upper bound report
	// true, and setMax then ignores the pair.
	if( property instanceof IntegerCMProperty ) {
	    IntegerCMProperty iProperty = (IntegerCMProperty) property;
	    if(iProperty.maxValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof LongCMProperty ) {
	    LongCMProperty lProperty = (LongCMProperty) property;
	    if(lProperty.maxValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof FloatCMProperty ) {
	    FloatCMProperty fProperty = (FloatCMProperty) property;
	    if(fProperty.maxValue == null)
		return true;
	    else
		return false;
	}
	else if( property instanceof DoubleCMProperty ) {
	    DoubleCMProperty dProperty = (DoubleCMProperty) property;
	    if(dProperty.maxValue == null)
		return true;
	    else
		return false;
	}
        else if( property instanceof StringCMProperty ) {
	    StringCMProperty strProperty = (StringCMProperty) property;
	    if(strProperty.maxLength == null)
		return true;
	    else
		return false;
        }
	else
	    return true;
    }
    else if( key.equals("COMMENT") ) {
	if( property.comment == null )
	    return true;
	else
	    return false;
    }
    else if( key.equals("VALUE") ) {
	if( property.getValue() == null )
	    return true;
	else
	    return false;
    }
    else if( key.equals("TYPE") ) {
	if( property.getType() == null )
	    return true;
	else
	    return false;
    }
    else {
	// Any key other than the seven handled above is reported through End.throwError; the false
	// return applies only if that call returns.
	End.throwError("Problem parsing " + property.toString() + 
                       ". Field = " +key + " is not expected");
	return false;
    }
}

//*********************************************************************
public static CMProperty getCMPropertyFromArray(String name,
                                                CMProperty[] array)
//
//  If "name" is found in "array", then this method returns the
//  CMProperty in "array" with "name".  If "name" is not found,
//  then this method returns null.
//
//*********************************************************************
{
    // A null name or array gives null. Every element must be non-null, since its name is read.
    if(array == null || name == null)
	return null;
    // Matching is exact and case-sensitive; with duplicate names the earliest element wins.
    for(int i = 0; i < array.length; i++)
	if(name.equals(array[i].name))
	    return array[i];
    return null;
}

//*********************************************************************
public static void setCMPropertyField(KeyValuePair pair,
                                      CMProperty property)
//
//  Modifies the associated field of "property" based on "pair.key".
//
//*********************************************************************
{
    // Keys not listed here are ignored without notice. The string returned by setValue is dropped,
    // so a VALUE that is invalid, out of bounds or missing for a required property leaves the
    // current value as it was.
    if( pair.key.equals("NAME") )
	setName(property, pair.value);
    else if( pair.key.equals("DESCRIPTION") )
	setDescription(property, pair.value);
    else if( pair.key.equals("VALUE") )
	setValue(property, pair.value);
    else if( pair.key.equals("TYPE") )
        ; // the type is fixed when the property is created
    else if( pair.key.equals("MIN") )
	setMin(property, pair.value);
    else if( pair.key.equals("MAX") )
	setMax(property, pair.value);
    else if( pair.key.equals("COMMENT") )
	setComment(property, pair.value);
}

//*********************************************************************
public static void setName(CMProperty property, String name)
//*********************************************************************
{
    property.name = name;
}

//*********************************************************************
public static void setDescription(CMProperty property,String description)
//*********************************************************************
{
    property.description = description;
}

//*********************************************************************
public static String setValue(CMProperty property, String value)
//
//  Changes the value of "property" to "value".  If "value" does not
//  represent a valid value for "property", then the value of "property"
//  is unchanged, and an error message string is returned, else null is
//  returned.
//
//*********************************************************************
{
    // Null is treated as the empty string, so passing null and clearing a field behave the same.
    if(value == null)
        value = "";
    // A required property refuses an empty value before any type handling, returning "REQUIRED"
    // and leaving the value unchanged; a null isRequired counts as not required.
    if(property.isRequired != null)
        if(property.isRequired.booleanValue() && value.equals(""))
            return "REQUIRED";
    // ================================================================
    //  Set the value of "property".
    // ================================================================
    String retVal = null;
    // Results are null on success, "OUT OF BOUNDS" or "INVALID" from the branches below, or
    // "REQUIRED" from the check above.
    String outOfBounds = "OUT OF BOUNDS";
    String invalid = "INVALID";
    // The first instanceof branch that matches decides the handling. A property of none of these
    // types is left unchanged, and null is returned.
    if(property instanceof IntegerCMProperty) {
        IntegerCMProperty iProperty = (IntegerCMProperty) property;
        // An empty string clears a numeric value to null instead of failing to parse.
        if(value.equals(""))
            iProperty.value = null;
	else {
            Integer valueInt = null;
	    try {
                // Bounds are inclusive, and each is skipped when null. Example: with min 1 and max
                // 10, "10" is stored and "11" gives OUT OF BOUNDS. "2.5" and "3000000000" fail to
                // parse as an int and give INVALID. In each failure the old value stays.
                valueInt = new Integer(value);
		if( iProperty.minValue != null )
		    if( valueInt.intValue() < iProperty.minValue.intValue() )
			retVal = outOfBounds;
                if(iProperty.maxValue != null)
		    if( valueInt.intValue() > iProperty.maxValue.intValue() )
			retVal = outOfBounds;
		// The value is stored only after both bound checks pass.
		if( retVal == null )
                    iProperty.value = valueInt;
	    }
	    catch(NumberFormatException e) {
		System.err.println("Error parsing Integer for VALUE field.");
                retVal = invalid;
	    }
        }
    }
    else if(property instanceof LongCMProperty) {
        LongCMProperty lProperty = (LongCMProperty) property;
        if(value.equals(""))
            lProperty.value = null;
	else {
	    Long valueLong = null;
	    try {
		// Same rules as the Integer branch, over the long range.
		valueLong = new Long(value);
		if(lProperty.minValue != null)
		    if(valueLong.longValue() < lProperty.minValue.longValue())
			retVal = outOfBounds;
		if(lProperty.maxValue != null)
		    if(valueLong.longValue() > lProperty.maxValue.longValue())
			retVal = outOfBounds;
		if(retVal == null)
		    lProperty.value = valueLong;
	    }
	    catch(NumberFormatException e) {
		System.err.println("Error parsing Long for VALUE field.");
                retVal = invalid;
	    }
	}
    }
    else if(property instanceof FloatCMProperty) {
        FloatCMProperty fProperty = (FloatCMProperty) property;
        if(value.equals(""))
            fProperty.value = null;
	else {
	    Float valueFloat = null;
	    try {
		// Float and Double parsing also accept forms such as "1e3". The string "NaN" parses and,
		// since every comparison with NaN is false, passes both bound checks.
		valueFloat = new Float(value);
		if(fProperty.minValue != null)
		    if(valueFloat.floatValue() < fProperty.minValue.floatValue())
			retVal = outOfBounds;
		if(fProperty.maxValue != null)
		    if(valueFloat.floatValue() > fProperty.maxValue.floatValue())
			retVal = outOfBounds;
		if(retVal == null)
		    fProperty.value = valueFloat;
	    }
	    catch(NumberFormatException e) {
		System.err.println("Error parsing Float for VALUE field.");
                retVal = invalid;
	    }
	}
    }
    else if(property instanceof DoubleCMProperty) {
        DoubleCMProperty dProperty = (DoubleCMProperty) property;
        if(value.equals(""))
            dProperty.value = null;
	else {
	    Double valueDouble = null;
	    try {
		// Same rules as the Float branch, in double precision.
		valueDouble = new Double(value);
		if(dProperty.minValue != null)
		    if(valueDouble.doubleValue() < dProperty.minValue.doubleValue())
			retVal = outOfBounds;
		if(dProperty.maxValue != null)
		    if(valueDouble.doubleValue() > dProperty.maxValue.doubleValue())
			retVal = outOfBounds;
		if(retVal == null)
		    dProperty.value = valueDouble;
	    }
	    catch(NumberFormatException e) {
		System.err.println("Error parsing Double for VALUE field.");
                retVal = invalid;
	    }
	}
    }
    else if(property instanceof BooleanCMProperty) {
        BooleanCMProperty booleanProperty = (BooleanCMProperty) property;
        // Accepted spellings, ignoring case, are true/yes and false/no. Empty clears the value to
        // null; anything else gives INVALID and leaves the value unchanged.
        if(value.equals("") )
	    booleanProperty.value = null;
	else if(value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("yes"))
	    booleanProperty.value = new Boolean(true);
	else if(value.equalsIgnoreCase("false") ||
                value.equalsIgnoreCase("no"))
	    booleanProperty.value = new Boolean(false);
	else {
	    System.err.println("'" + value +
			       "' is not a valid Boolean expression.");
	    retVal = invalid;
	}
    }
    else if( property instanceof StringCMProperty ) {
        StringCMProperty stringProperty = (StringCMProperty) property;
	// For strings, MIN and MAX bound the length, inclusive. Example: with minLength 3, "ab" gives
	// OUT OF BOUNDS. An empty string whose length fits the bounds is stored as "" rather than
	// null.
	if(stringProperty.minLength != null)
	    if(value.length() < stringProperty.minLength.intValue())
		retVal = outOfBounds;
	if(stringProperty.maxLength != null)
	    if(value.length() > stringProperty.maxLength.intValue())
		retVal = outOfBounds;
	if(retVal == null)
	    stringProperty.value = value;
    }
    else if( property instanceof ComboBoxCMProperty ){
        ComboBoxCMProperty cProperty = (ComboBoxCMProperty)property;
        // retVal is still null at this point, so the combo box always receives the value; whether
        // it accepts the value is up to ComboBoxCMProperty.setValue, and the outcome is not
        // reported here.
        if(retVal == null)
            cProperty.setValue(value);
    }
    return retVal;
}

//*********************************************************************
public static void setMin(CMProperty property, String minStr)
//*********************************************************************
{
    // Parses the MIN text into the property's bound type: minValue for the numeric types,
    // minLength for StringCMProperty. Text that does not parse is logged and leaves the current
    // bound; other property types are ignored.
    if(property instanceof IntegerCMProperty) {
        IntegerCMProperty iProperty = (IntegerCMProperty) property;
	Integer minValue = null;
	try {
	    // For example, "-5" sets minValue to -5, while "1.5" or "abc" throws NumberFormatException
	    // and keeps the old bound.
	    minValue = new Integer(minStr);
            iProperty.minValue = minValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Integer for MIN field.");
	}
    }
    else if(property instanceof LongCMProperty) {
        LongCMProperty lProperty = (LongCMProperty) property;
	Long minValue = null;
	try {
	    minValue = new Long(minStr);
            lProperty.minValue = minValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Long for MIN field.");
	}
    }
    else if(property instanceof FloatCMProperty) {
        FloatCMProperty fProperty = (FloatCMProperty) property;
	Float minValue = null;
	try {
	    minValue = new Float(minStr);
            fProperty.minValue = minValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Float for MIN field.");
	}
    }
    else if(property instanceof DoubleCMProperty) {
        DoubleCMProperty dProperty = (DoubleCMProperty) property;
	Double minValue = null;
	try {
	    minValue = new Double(minStr);
            dProperty.minValue = minValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Double for MIN field.");
	}
    }
    else if(property instanceof StringCMProperty) {
        StringCMProperty strProperty = (StringCMProperty) property;
	Integer minValue = null;
	try {
	    // A string's minimum length must parse as an int, so "2.0" fails here even though the
	    // Float and Double branches accept it.
	    minValue = new Integer(minStr);
	    strProperty.minLength = minValue;
	}
	catch( NumberFormatException e) {
	    System.err.println("Error parsing Integer for MIN field.");
	}
    }
    // else do nothing
}

//*********************************************************************
public static void setMax(CMProperty property, String maxStr)
//*********************************************************************
{
    // Mirror of setMin for the upper bound. Neither method rechecks the stored value, so a value
    // set earlier may lie outside the new bounds until setValue is next called.
    if(property instanceof IntegerCMProperty) {
        IntegerCMProperty iProperty = (IntegerCMProperty) property;
	Integer maxValue = null;
	try {
	    maxValue = new Integer(maxStr);
            iProperty.maxValue = maxValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Integer for MAX field.");
	}
    }
    else if(property instanceof LongCMProperty) {
        LongCMProperty lProperty = (LongCMProperty) property;
	Long maxValue = null;
	try {
	    maxValue = new Long(maxStr);
            lProperty.maxValue = maxValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Long for MAX field.");
	}
    }
    else if(property instanceof FloatCMProperty) {
        FloatCMProperty fProperty = (FloatCMProperty) property;
	Float maxValue = null;
	try {
	    maxValue = new Float(maxStr);
            fProperty.maxValue = maxValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Float for MAX field.");
	}
    }
    else if( property instanceof DoubleCMProperty) {
        DoubleCMProperty dProperty = (DoubleCMProperty) property;
	Double maxValue = null;
	try {
	    maxValue = new Double(maxStr);
            dProperty.maxValue = maxValue;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing Double for MAX field.");
	}
    }
    else if(property instanceof StringCMProperty) {
        StringCMProperty strProperty = (StringCMProperty) property;
	Integer maxLength = null;
	try {
	    maxLength = new Integer(maxStr);
	    strProperty.maxLength = maxLength;
	}
	catch(NumberFormatException e) {
	    System.err.println("Error parsing int for MAX field.");
	}
    }
    // else do nothing
}

//*********************************************************************
public static void setComment(CMProperty property, String comment)
//*********************************************************************
{
    property.comment = comment;
}

//*********************************************************************
public static CMProperty[] getVisiblePropertiesFrom(CMProperty[] properties)
//
//  From "properties", this method returns an array consisting of all
//  CMProperty objects p such that p.display == true.
//
//*********************************************************************
{
    // A null input gives null, while input with no displayed properties gives an empty array.
    if(properties == null)
        return null;
    // ================================================================
    //  Get the number of visible properties.
    // ================================================================
    int numVisibleProperties = 0;
    // The first pass counts and the second fills, so the result is sized exactly. Both passes must
    // use the same test, or the fill would overrun or leave null slots. Null elements and a null
    // display flag count as hidden.
    for(int i = 0; i < properties.length; i++)
        if( properties[i] != null )
            if( properties[i].display != null )
                if( properties[i].display.booleanValue() )
                    numVisibleProperties++;
    // ================================================================
    //  Make the new array.
    // ================================================================
    CMProperty[] visibleProperties =
        new CMProperty[numVisibleProperties];
    int currentIndex = 0;
    for(int i = 0; i < properties.length; i++)
        if( properties[i] != null )
            if( properties[i].display != null )
                if( properties[i].display.booleanValue() )
                    visibleProperties[currentIndex++] = properties[i];
    return visibleProperties;
}

//*********************************************************************
public static void removeNullCMPropertiesFrom(CMProperty[] properties)
//*********************************************************************
{
    if(properties == null)
	return;
    // Replaces each null slot in place with a new CMProperty built with a null argument, so
    // methods here that read every element, such as getCMPropertyFromArray and
    // setCMPropertyBooleanFields, meet no null entry. Non-null entries are untouched, and the
    // array length stays the same.
    for(int i = 0; i < properties.length; i++)
	if(properties[i] == null)
	    properties[i] = new CMProperty(null);
}

//*********************************************************************
private static void closeReaderAndWriter(Reader reader, Writer writer)
//*********************************************************************
{
    // Closes the reader first, then the writer; a failure closing one does not stop the other,
    // because each helper catches its own IOException.
    closeReader(reader);
    closeWriter(writer);
}

//*********************************************************************
private static void closeReader(Reader reader)
//*********************************************************************
{
    // Null is tolerated, and an IOException on close is discarded, so this can run on error paths
    // without raising a second failure.
    try {
        if( reader != null )
            reader.close();
    }
    catch( IOException e ) {
        ;
    }
}

//*********************************************************************
private static void closeWriter(Writer writer)
//*********************************************************************
{
    // Closing a Writer flushes it first, so an IOException from that flush is also discarded here.
    try {
        if( writer != null )
            writer.close();
    }
    catch( IOException e ) {
        ;
    }
}

//=====================================================================
//    end of CMUtilities class
}
//=====================================================================
