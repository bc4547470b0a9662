/*
 * Builds a merged network from a configuration file, whose path is the first argument or a default
 * TRN path. Its header names a root directory, a PND recurrent-network dictionary, a WND grammar
 * and an output PND file, plus an optional look-ahead mode. main loads both networks, merges them,
 * reports the memory growth, and waits for one line from standard input. It then converts the
 * merged network to log values and saves it. The static header properties are set before any key
 * is looked up.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** 
 * Reads a recurrent network from a file and merges it to the bigram grammar.
 * 
 */

public class Merge{

   private static final String FILE_EXTENSION = "TRN";
	
   public static void main(String[] argv){
   	
   	  String filename;
 	  if ( argv.length > 0 ) {
        filename = argv[0];
	  }
	  else {
        filename = "./config/Merg.TRN";
	  }
      FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError ( filename, FILE_EXTENSION );
      
      // read header of config file:
      FileWithHeaderReader fileWithHeaderReader =
         new FileWithHeaderReader ( filename );
      // Properties are taken only if the file opened and its end-of-header marker was found;
      // otherwise the program exits with status 1.
      if ( fileWithHeaderReader.wasFileOpenedSuccessfully() &&
      	   fileWithHeaderReader.wasEndOfHeaderIdentifierFound () ) {
         m_headerProperties = fileWithHeaderReader.getHeaderProperties();
      }
      else {
         Print.dialog ( "Could not read header of config file " + filename );
         System.exit ( 1 );
      }

      String dir = m_headerProperties.getPropertyAndExitIfKeyNotFound ( "Merge.RootDirectory" );
      // The trailing slash lets each file name below be appended directly to dir.
      dir = FileNamesAndDirectories.forceEndingWithSlash( dir );

      String PNDfile = m_headerProperties.getPropertyAndExitIfKeyNotFound ( "Merge.DictionaryFile" );
      FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( PNDfile, "PND" );

      String WNDfile = m_headerProperties.getPropertyAndExitIfKeyNotFound ( "Merge.GrammarFile" );
      FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( WNDfile, "WND" );

      String MergedFile = m_headerProperties.getPropertyAndExitIfKeyNotFound ( "Merge.MergedFile" );
      FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( MergedFile, "PND" );

      // This is the only optional key, falling back to MAXIMUM when absent.
      String LMlookAhead = m_headerProperties.getProperty ( "Merge.LMlookAhead", "MAXIMUM" );

      RecurrentNetwork dictionary = new RecurrentNetwork ( ( dir + PNDfile ) );
      Network grammar             = new Network ( ( dir + WNDfile), false );

      Print.dialog ( "Loaded structures... Please wait a few centuries; size of wnode is " + grammar.m_nvertices );
      long lbefore = ObjectScale.getUsedMemory();

      Network merged = Network.merge ( dictionary, grammar, LMlookAhead );
    
      long lafter = ObjectScale.getUsedMemory();
      // The difference of the two readings is reported as the merge's size, e.g. 350 minus 200
      // gives 150 bytes.
      long lsize = (lafter - lbefore);

      Print.dialog ( "Networks merged, size is: " + lsize + " bytes; now switching to log numbers" );

      BufferedReader bre = new BufferedReader ( new InputStreamReader(System.in));
      String input;
      // A read failure prints the stack trace and the program carries on.
      try{
        Print.dialog ( "Type your lucky line:" );
        input = bre.readLine();
        System.out.print(input);
        System.out.print(input);
      }catch(IOException ie){ie.printStackTrace(); System.out.println("Damn exception!");}

      // Conversion comes after merging and before saving, so the saved file holds log values.
      merged.changeToLogDomain();
      Print.dialog ( "computed log values" );

      merged.saveNetwork(dir + MergedFile);
      Print.dialog ("file saved ");

      Print.dialog ( "Total number of vertices is: " + merged.m_nvertices );

      }

   private static HeaderProperties m_headerProperties;
};
