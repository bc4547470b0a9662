/*
 * Rewrites feature files found under a directory tree so that two floats, the pattern count and
 * space dimension read from the header, sit between the header and the original data. An extension
 * of exactly SOP routes to main2, which converts every file whose header end is found and writes
 * the result to a sibling with extension FEA, leaving the input as it is; any other extension
 * routes to main1, which converts only files whose PatternGenerator.Type is EMPTY, in place, after
 * moving the original aside to an .OLD name. Both relabel EMPTY as ALIEN in the rewritten header.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.FileWithHeaderWriter;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Convert FEA files to include a field with number of patterns
 */

public class ConvertToNewFeaturesFileFormat {


    public static void main ( String[] args ) {
        // check arguments
        if ( args.length != 2 ) {
            Print.dialog ( "Usage: ConvertToNewFeaturesFileFormat <root directory with old FEA files> <old extension (e.g. SOP or FEA)>" );
            System.exit ( 1 );
        }

        // The test is case-sensitive, so sop or Sop takes the main1 path.
        if ( args[1].equals ( "SOP" ) ) {
            main2 ( args );
        }
        else {
            main1 ( args );
        }
    }

    public static void main1 ( String[] args ) {
        // create extension for original FEA
        String     oldExtension = args[1];
        // get list of files with extension oldExtension
        DirectoryTree directoryTree = new DirectoryTree ( args[0], oldExtension );
        String[]   files = directoryTree.getFilesAsStrings();

        // No matching file, or a null list, ends the run with exit code 1 before any file is
        // touched.
        if ( files == null || files.length < 1 ) {
            Print.dialog ( "Could not find any file with extension " + oldExtension + " under directory " + args[0] );
            System.exit ( 1 );
        }

        // process each file
        for ( int i = 0; i < files.length; i++ ) {
            // for each file get FileWithHeaderReader (to strip off the header)
            // get an instance of FileWithHeaderReader
            FileWithHeaderReader fileWithHeaderReader = null;
            fileWithHeaderReader = new FileWithHeaderReader ( files[i] );
            // make sure it was opened
            if ( fileWithHeaderReader.wasFileOpenedSuccessfully () ) {
                // check that the header end was found
                if ( fileWithHeaderReader.wasEndOfHeaderIdentifierFound() ) {
                    // get associated HeaderProperties object
                    HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
                    // A missing type falls back to another, which fails the EMPTY test below, so
                    // such files are skipped.
                    String           temp = headerProperties.getProperty( "PatternGenerator.Type", "another" );
                    // The header is already held in headerProperties, so the reader is closed
                    // here; the file is reopened below under its .OLD name.
                    fileWithHeaderReader.closeFile ();
                    if ( temp.equalsIgnoreCase( "EMPTY" ) ) {
                        String newNameForOriginalFile =
                            FileNamesAndDirectories.substituteExtension ( files[i], "OLD" );
                        File     file = new File ( files[i] );
                        // If the rename fails the file is left untouched and the loop moves on.
                        if ( !file.renameTo ( new File ( newNameForOriginalFile ) ) ) {
                            Print.dialog ( "Skipped " + files[i] + " because could not rename it to " + newNameForOriginalFile );
                            continue;
                        }
                        // now, we need to regenerate the files
                        fileWithHeaderReader = new FileWithHeaderReader ( newNameForOriginalFile );
                        DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();
                        float nnumberOfPatterns = headerProperties.getFloatPropertyAndExitIfKeyNotFound ( "SetOfPatterns.nnumberOfPatterns" );
                        float nspaceDimension   = headerProperties.getFloatPropertyAndExitIfKeyNotFound ( "SetOfPatterns.nspaceDimension" );
                        // Since the rewritten header says ALIEN, a second run finds no EMPTY type
                        // and skips the file, so the two floats are not inserted twice.
                        headerProperties.setProperty ( "PatternGenerator.Type", "ALIEN" );
                        FileWithHeaderWriter fileWithHeaderWriter = new FileWithHeaderWriter ();
                        String header = FileWithHeaderWriter.formatHeader ( headerProperties, 2048 );
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream ( files[i] );
                            DataOutputStream dataOutputStream = new DataOutputStream ( fileOutputStream );
                            // Written in this order: the header text with writeBytes keeping the
                            // low byte of each char, the two values as 4-byte big-endian floats,
                            // then the rest of the old data copied as is.
                            dataOutputStream.writeBytes ( header );
                            dataOutputStream.writeFloat ( nnumberOfPatterns );
                            dataOutputStream.writeFloat ( nspaceDimension );
                            IO.copyStreams ( dataInputStream, dataOutputStream );
                            fileOutputStream.close ();
                            dataOutputStream.close ();
                        }
                        catch ( Exception e ) {
                            // Any I/O failure ends the whole run with exit code 1; by then the
                            // original already sits under its .OLD name.
                            e.printStackTrace ();
                            System.exit ( 1 );
                        }
                        fileWithHeaderReader.closeFile ();
                        Print.dialog ( "Converted " + files[i] );
                    } else
                        Print.dialog ( "Skipped " + files[i] + " because does not use old format" );
                    Print.dialog ( "Found " + files.length + " files." );
                } else
                    fileWithHeaderReader.closeFile ();
            }
        }
    }

    /**
     * Same rewrite as main1 but with no type filter and no rename: a/b.SOP becomes a/b.FEA, and
     * since input and output are different files the stream from one is copied straight into the
     * other.
     */
    public static void main2 ( String[] args ) {
        // create extension for original FEA
        String     oldExtension = args[1];
        // get list of files with extension oldExtension
        DirectoryTree directoryTree = new DirectoryTree ( args[0], oldExtension );
        String[]   files = directoryTree.getFilesAsStrings();

        if ( files == null || files.length < 1 ) {
            Print.dialog ( "Could not find any file with extension " + oldExtension + " under directory " + args[0] );
            System.exit ( 1 );
        }

        // process each file
        for ( int i = 0; i < files.length; i++ ) {
            // for each file get FileWithHeaderReader (to strip off the header)
            // get an instance of FileWithHeaderReader
            FileWithHeaderReader fileWithHeaderReader = null;
            fileWithHeaderReader = new FileWithHeaderReader ( files[i] );
            // make sure it was opened
            if ( fileWithHeaderReader.wasFileOpenedSuccessfully () ) {
                // check that the header end was found
                if ( fileWithHeaderReader.wasEndOfHeaderIdentifierFound() ) {
                    // get associated HeaderProperties object
                    HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
                    String           temp = headerProperties.getProperty( "PatternGenerator.Type", "another" );
                    String newName        = FileNamesAndDirectories.substituteExtension ( files[i], "FEA" );
                    // now, we need to regenerate the files
                    DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();
                    float nnumberOfPatterns = headerProperties.getFloatPropertyAndExitIfKeyNotFound ( "SetOfPatterns.nnumberOfPatterns" );
                    float nspaceDimension   = headerProperties.getFloatPropertyAndExitIfKeyNotFound ( "SetOfPatterns.nspaceDimension" );
                    // Unlike main1 this compare is case-sensitive, so only the exact string EMPTY
                    // is relabelled; any other type is written back unchanged.
                    if ( headerProperties.getProperty ( "PatternGenerator.Type", "another" ).equals ( "EMPTY" ) ) {
                        headerProperties.setProperty ( "PatternGenerator.Type", "ALIEN" );
                    }
                    String header = FileWithHeaderWriter.formatHeader ( headerProperties, 2048 );
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream ( newName );
                        DataOutputStream dataOutputStream = new DataOutputStream ( fileOutputStream );
                        dataOutputStream.writeBytes ( header );
                        dataOutputStream.writeFloat ( nnumberOfPatterns );
                        dataOutputStream.writeFloat ( nspaceDimension );
                        IO.copyStreams ( dataInputStream, dataOutputStream );
                        fileOutputStream.close ();
                        dataOutputStream.close ();
                    }
                    catch ( Exception e ) {
                        e.printStackTrace ();
                        System.exit ( 1 );
                    }
                    fileWithHeaderReader.closeFile ();
                    Print.dialog ( "Converted " + files[i] );
                } else
                    fileWithHeaderReader.closeFile ();
            }
        }
        // Printed once after all files, with the count found rather than the count converted.
        Print.dialog ( "Found " + files.length + " files." );
    }
}
