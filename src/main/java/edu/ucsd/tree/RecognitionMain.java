/*
 * Runs a configured speech decoder over a test corpus and reports word error rates, plus phone
 * error rates for the phone decoder. main reads a header file ending in REC, with optional
 * command-line overrides for the pruning settings. It loads the grammar network and builds one of
 * three decoders. It then sends the decoder to the TIMIT or TIDIGITS evaluation, chosen by the
 * SpeechRecognizer.Database key. The static fields hold the header, the root directories and the
 * edit-distance scorer that these methods share, so main must load m_headerProperties before
 * either evaluation runs.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.TIDigitsPathOrganizer;
import edu.ucsd.asr.TIMITPathOrganizer;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.util.EditDistance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This program lets evaluate different searching and pruning strategies
 */
    
public class RecognitionMain
{
    /**
     * The configuration file must carry this extension, with case ignored; main exits when it does
     * not.
     */
    public final static String FILE_EXTENSION = "REC";
    /**
     * Filled in main from the configuration header; every later property lookup in this class
     * reads from it.
     */
    private static HeaderProperties m_headerProperties;
	private static TableOfLabels m_sentences;
	private static TIMITPathOrganizer m_tIMITPathOrganizer;
	/**
	 * recognizeTIMIT swaps the m_rootdir prefix of a feature path for m_rootTIMIT to find the
	 * matching TIMIT wav, PHN and WRD files, so both values end with a slash.
	 */
	private static String m_rootdir, m_rootTIMIT;
	/**
	 * Re-created with unit insertion, deletion and substitution costs at the start of each
	 * evaluation; both evaluateWER overloads score with it.
	 */
	private static EditDistance m_editDistance;
    
    public static void main(String args[])
	{	 
		// These defaults stand only when the header fills them in below, which happens whenever
		// fewer than two arguments are given.
		int maxNumBest=0, minNumBest=0, thresholdMode=0;
		String decoderType="", outfilename="";
		float threshold=0;
		String filename="";

		if (args.length>0)
		{
			// A single argument is the configuration path. Any larger count must supply six values
			// in this order: decoder type, threshold mode, threshold, maximum table size, minimum
			// table size and output file.
			if (args.length==1)	// just a file name
				filename=args[0];
			else  // all the info
			{
				filename="./config/Recognition.REC";
				decoderType=args[0];
				thresholdMode=Integer.parseInt(args[1]);
				threshold=Float.parseFloat(args[2]);	
				maxNumBest=Integer.parseInt(args[3]);
				minNumBest=Integer.parseInt(args[4]);			 	
				outfilename=args[5];
			}
		}
		else
		{
			filename="./config/Recognition.REC";
		}
		
		// Collects the decoder name first and later one tab-separated result row, which may be
		// appended to the output file.
		String forWritingInFile="";
		
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( filename, FILE_EXTENSION );
        FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader( filename );
        // The header is used only if the file opened and its end-of-header marker was found;
        // otherwise the program exits.
        if( fileWithHeaderReader.wasFileOpenedSuccessfully() && fileWithHeaderReader.wasEndOfHeaderIdentifierFound() )
        {
            m_headerProperties = fileWithHeaderReader.getHeaderProperties();
        }
        else
        {
            Print.error("Could not read configuration header from "+filename);
            End.exit();
        }
        
		String phoneDirectory = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.ModelsDirectory" );
		// The trailing slash lets decoders append model file names directly to this directory.
		phoneDirectory=FileNamesAndDirectories.forceEndingWithSlash(phoneDirectory);

		String netFile = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.NetworkFile" );
		FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( netFile, "PND" );
			  
		float spread = m_headerProperties.getFloatPropertyAndExitIfKeyNotFound("SpeechRecognizer.Spread");
		double compensation = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("SpeechRecognizer.Compensation");

		// Pruning settings come from the header only when the command line did not give them. The
		// defaults are threshold 500.0, both table sizes 1000 and mode 0, while the decoder type
		// is required.
		if (args.length<=1)
        {
			threshold = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.Threshold", "500.0") );
			maxNumBest=Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.MaxTableSize", "1000") ); 
			minNumBest=Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.MinTableSize", "1000") );
			thresholdMode=Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.ThresholdMode", "0") ); 
			decoderType = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.Type" );
		}
		
	    // A missing word penalty gives 0.0, and a missing language model bias gives 1.0.
	    float wordPenalty = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.WordPenalty", "0.0") );			
	    float LMBias = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.LanguageModelBias", "1.0") );			
		
		// Set only for the Phone decoder; it enables reference alignment display, phone error
		// counting and the per-phone report.
		boolean ophoneShow=false;
		
		Network net = new Network(netFile,false);
		Print.dialog(" there is this many nodes in grammar: " + net.m_nvertices);

	    //todo: come up with a consistent format to pass parameters to the recgonizer either from the header file or
	    //todo: from the command line
     
		Print.dialog("Loaded grammar, starting recognition...");
		
		Decoder csr;
		// Decoder names are matched with case ignored; the Phone branch adds no line to
		// forWritingInFile.
		if (decoderType.equalsIgnoreCase("RBT"))
		{
			Print.dialog("RBT Frame recognizer");
			forWritingInFile+="RBT Frame recognizer\n";
			csr = new RBTDecoder(phoneDirectory, net);
		}
		else if (decoderType.equalsIgnoreCase("Frame"))
		{
			Print.dialog("Simple Frame recognizer");
			forWritingInFile+="Simple Frame recognizer\n";
			csr = new FrameDecoder(phoneDirectory, net);
		}
		else if (decoderType.equalsIgnoreCase("Phone"))
		{
			Print.dialog("Phone decoder; results will be aligned with phones");
			csr = new PhoneDecoder(phoneDirectory, net);
			ophoneShow=true;
		}
		else
		{
			// Assigned so csr is definitely assigned on every branch before End.exit is called.
			csr = null;
			Print.error("Unknown decoder type: "+decoderType);
			End.exit();
		}
		
		csr.setWordPenalty(wordPenalty);		
		csr.setLanguageModelBias(LMBias);		
		// The integer mode from the command line or header is mapped to a pruning type before the
		// table sizes and threshold are applied.
		Decoder.PruningType pruningType = Decoder.PruningType.getType(thresholdMode);		
	    csr.setThresholdMode(maxNumBest, minNumBest, pruningType, threshold);			
		csr.setERPConstants(compensation, spread );
		
		//todo: create branch and tree recognizers
		Print.dialog("Decoder type: "+decoderType.toString()+", mode: "+pruningType.toString());
		Print.dialog("threshold: "+csr.m_fgeneralThreshold+", Nmax: "+csr.m_nmaxNumBest+", Nmin: "+csr.m_nminNumBest );			
		Print.dialog("compensation: "+csr.m_dlogExtraNumber+", spread: "+csr.m_fspread );			
		// The bias and penalty are printed through Decoder's static fields, so they are shared by
		// every decoder instance.
		Print.dialog("lm bias: "+Decoder.m_flanguageModelBias+", wrd pnlty: "+Decoder.m_fwordPenalty );			

		// The database name is compared with exact case; an unmatched value ends the run after
		// setup without recognizing anything.
		String database = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.Database" );
		//--------------------------------------- Find out which tests we should run --------------------------------//
       
		if (database.equals("TIMIT"))
		{
			recognizeTIMIT(outfilename, csr, forWritingInFile, net, ophoneShow, threshold, thresholdMode, maxNumBest, minNumBest);
		}
		else if (database.equals("TIDIGITS"))
		{
			// The TIDIGITS path uses only the decoder; the pruning values and output file name are
			// not passed to it.
			recognizeTIDIGITS( csr );
		}
		else if (database.equals("WSJ"))
		{
			Print.dialog("WSJ not yet implemented.");
		}
	}
    
    
    /**
     * For each selected feature file: crops frames to the locator bounds, builds a reference
     * alignment from the TIMIT label files, decodes, and adds word and optional phone edit counts
     * to running totals. At the end it prints timing, pruning statistics and per-phone error
     * tables.
     */
    private static void recognizeTIMIT(String outfilename, Decoder csr, String forWritingInFile, Network net, boolean ophoneShow, float threshold, int thresholdMode, int maxNumBest, int minNumBest)
    {
    	// When true, only files that the path organizer reports as core test files are decoded.
    	boolean ocoreTestOnly = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound( "SpeechRecognizer.CoreTestSetOnly" );
		// The locator file maps each feature file path to an inclusive start and end frame pair;
		// getHashtable reads it.
		String locator = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.DataLocatorFile" );

		// get boundaries for each file
		Hashtable boundary = getHashtable(locator);		
		
		String recrootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.RecognitionRootDir" );
		recrootdir=FileNamesAndDirectories.forceEndingWithSlash( recrootdir );
		// get all fea files under this rootdirectory
	    DirectoryTree dt = new DirectoryTree( recrootdir, "FEA" );
	    Vector files = dt.getFiles();			 
	    
		// When false, files whose text type is SA are skipped.
		boolean oSA = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound( "SpeechRecognizer.orecognizeSA" );		

		m_rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.RootDir" );
		m_rootdir=FileNamesAndDirectories.forceEndingWithSlash( m_rootdir );
		m_rootTIMIT = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.RootTIMIT" );
		m_rootTIMIT=FileNamesAndDirectories.forceEndingWithSlash( m_rootTIMIT );		
		
		TIMITPathOrganizer m_tIMITPathOrganizer = new TIMITPathOrganizer();
		
		boolean oshouldSavehypotheses = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound( "SpeechRecognizer.ShouldSaveHypotheses" );
		
		String newLineCharacters=System.getProperty("line.separator");

		Print.dialog("Number of files is "+files.size());

		float errorsTotal=0;
		int wordsTotal=0,insertions=0, deletions=0, substitutions=0;
		int phonesTotal=0, phnIns=0, phnSub=0, phnDel=0;
		int phnErrors=0;		
		// Counters indexed by the network input index of a phone. phonesPlus counts insertions and
		// the part of substitution keys after "->". phonesMinus counts deletions and the part
		// before "->". phonesReal counts reference occurrences.
		int phonesPlus[] = new int[net.getTableOfLabels(true).getNumberOfEntries()];
		int phonesMinus[] = new int[phonesPlus.length];
		int phonesReal[] = new int[phonesPlus.length];
		long totalTime=0;
		m_editDistance = new EditDistance(1.0f,1.0f,1.0f);
		long totalFrames=0;
		
		for (int k=0; k<files.size (); k++)
		{
			String filename = (String) files.get (k);
			// Slashes are normalized so the prefix cut and the locator lookup see the same form;
			// locator keys must therefore use forward slashes.
			filename = FileNamesAndDirectories.replaceBackSlashByForward (filename);

			// find out if this is test file (otherwise skip)
			// this needs work!!!! The recognizer should not have to know about the database!!
			m_tIMITPathOrganizer.interpretTIMITFilePath(m_rootTIMIT+filename.substring(m_rootdir.length(),filename.length()-3)+"wav" );
			boolean testSet = false;
			if (ocoreTestOnly)
			{
				testSet = m_tIMITPathOrganizer.isTIMITCoreTestFile();
			}
			else
			{
				testSet = true;
			}
			
			if( ! oSA && m_tIMITPathOrganizer.getTextType().equalsIgnoreCase("SA") )
				testSet = false;
			
			if (testSet)
			{
    			Print.dialog("Recognizing file: " + filename);
    			
    			// With saving on, the decoder gets the feature path with extension bin as its
    			// hypotheses file; the flag stays set for later files.
    			if (oshouldSavehypotheses)
    			{
    				String datafile = FileNamesAndDirectories.substituteExtension( filename, "bin" );
    				csr.m_oshouldSaveHypotheses = true;
    				csr.m_hypothesesFileName = datafile;
    			}
			
				SetOfPatterns sop = new SetOfPatterns (filename);
				// Every decoded file needs a locator entry, since bounds is indexed right away.
				int[] bounds = (int[]) boundary.get (filename);
				Pattern p = sop.getPattern(0);
				float[][] fullpattern = p.getParameters();

				// An end bound at or past the last frame is clamped. For example, 300 frames and
				// bound 305 give 299. This changes the array stored in the table.
				if (p.getNumOfFrames()<=bounds[1])
				{
					Print.warning("boundaries are: "+bounds[0]+" and: "+bounds[1]+" and pattern has "+p.getNumOfFrames()+" frames");
					bounds[1]=p.getNumOfFrames()-1;
				}
				// The bounds are inclusive, so 10 and 299 give 290 frames; frame bounds[0] becomes
				// row 0 of data.
				int size = bounds[1]-bounds[0]+1;
				float[][] data = new float [size][p.getNumOfParametersPerFrame()];
					
				for (int i = 0; i < size; i++)
				{
					for (int j = 0; j < p.getNumOfParametersPerFrame(); j++)
						data[i][j] = fullpattern[i + bounds[0]][j];
				}
				
				// the reference alignment is built from the .PHN and .WRD files,
				// then the most likely path of the data file is evaluated
				Decoder.AlignedSentence originalAlignment = new Decoder.AlignedSentence();
				
				// From here on, filename points into the TIMIT tree so the PHN and WRD label files
				// can be found.
				filename = m_rootTIMIT + filename.substring(m_rootdir.length());
	    		
	    		// the wordtree has already an method to process the TIMIT labels.
	    		// produces the phones matrix
				filename = FileNamesAndDirectories.substituteExtension( filename, "PHN" );
				// The label reader yields flat triples of start, end and label, so every count
				// divides by three. The sequence leaves out the two h# entries at the start and
				// end.
				String[] phones = WordTree.readTIMITFile( filename );
				String sequence[]=new String[phones.length/3-2];							  	  // zero sil left and right h#
				// produces the word matrix
				filename = FileNamesAndDirectories.substituteExtension( filename, "WRD" );
		
				String[] words = WordTree.readTIMITFile( filename );

				// Holds each word's end frame, with -1 in front, so each word's start can be
				// checked against the previous word's end.
				int [] wordLimits= new int[words.length/3+1];
				wordLimits[0]=-1; //starting point
				
				String[] wsequence=new String[words.length/3];	// number of words
				originalAlignment.m_words = wsequence;

				originalAlignment.m_nwordStart=new int[wsequence.length];
				originalAlignment.m_nwordEnd=new int[wsequence.length];
				
	    		for (int i=0;i<wsequence.length;i++)
	    		{
	    			wsequence[i]=words[3*i+2];
					// Converts sample positions to frame indexes for 400-sample frames with a
					// 160-sample shift.
					int[] lmt=getLimits(Integer.parseInt(words[3*i]),Integer.parseInt(words[3*i+1]),400,160);
					
					// A gap or overlap between words is only reported; processing continues.
					if (wordLimits[i]>lmt[0]-bounds[0]-1)
					{
						Print.dialog("error in bounds at word# "+i+" "+wordLimits[i]+" "+(lmt[0]-bounds[0]-1));
					}
					// Word frames are shifted by bounds[0] so they index the cropped data passed
					// to the decoder.
					wordLimits[i+1]=lmt[1]-bounds[0]; 							
					originalAlignment.m_nwordStart[i] = lmt[0]-bounds[0];
					originalAlignment.m_nwordEnd[i] = wordLimits[i+1];
				}

	    		int seqIndex=0;
	    		float score=0, score2=0;

	    	    int numberOphones=phones.length/3;
	    		int[] phoneLimits= new int[numberOphones+1];
	    		phoneLimits[0]=-1; //starting point
				
				// Running total of the score after each scored non-silence phone.
				float[] partialScore = new float[numberOphones-2];

				originalAlignment.m_phones = new String[sequence.length];
				originalAlignment.m_nphoneStart = new int[sequence.length];
				originalAlignment.m_nphoneEnd = new int[sequence.length];
				
	    		// h# entries are skipped without moving seqIndex. The arrays sized phones/3-2
	    		// therefore fit only when the file has exactly two h# labels.
	    		for (int i=0;i<numberOphones;i++)
	    		{
	    			// do not add silence to the score bec. it is influenced by pruning parameters!
	    			if (phones[3*i+2].equalsIgnoreCase("h#")) continue;

					int[] lmt=getLimits(Integer.parseInt(phones[3*i]),Integer.parseInt(phones[3*i+1]),400,160);
					
					// A phone running past the last frame is clamped to it, as with the file
					// bounds.
					if (p.getNumOfFrames()<=lmt[1]) 
					{
						lmt[1]=p.getNumOfFrames()-1;
					}
	    			
    				// The label ax-h is renamed axh before scoring and conversion.
    				sequence[seqIndex] = phones[3*i+2].equalsIgnoreCase("ax-h")?"axh":phones[3*i+2];
    				// The converted label is the form later passed to getInput to index the
    				// per-phone counters.
    				originalAlignment.m_phones [seqIndex] = net.convertLabel2EquivalentInTOL( sequence[seqIndex],true );
					
					// Consecutive phones must meet exactly: each must start one frame after the
					// previous end; otherwise the mismatch is only printed.
					if (phoneLimits[seqIndex]!=lmt[0]-bounds[0]-1)
					{
						Print.dialog("error in bounds at phone# "+i+" "+phoneLimits[seqIndex]+" "+(lmt[0]-bounds[0]-1)+" "+phones[3*i]); 
					}
					originalAlignment.m_nphoneStart [seqIndex] = lmt[0]-bounds[0];
					originalAlignment.m_nphoneEnd [seqIndex] = lmt[1]-bounds[0];
					
					phoneLimits[seqIndex+1]=lmt[1]-bounds[0];

					// The segment copy reads absolute frames from fullpattern, not rows of the
					// cropped data.
					size=lmt[1]-lmt[0]+1;
					float[][] tempdata = new float[size][p.getNumOfParametersPerFrame()];
					
					for (int j = 0; j < size; j++)
					{
						for (int l = 0; l < p.getNumOfParametersPerFrame(); l++)
							tempdata[j][l] = fullpattern[j+lmt[0]][l];
					}
												        	
					Pattern tempp = new Pattern(tempdata);
	    
					// if the score is below threshold, the phone is skipped without adding to the score
					double buffer= csr.getProbability(sequence[seqIndex], tempp);
					double buffer2= csr.getProbability(sequence[seqIndex], tempdata);
					// A segment whose combined score falls to -1e10 or below adds nothing, but
					// seqIndex still advances, and its partialScore slot stays 0.
					if (buffer+buffer2 > -10000000000.0 ) 
					{
						score+= buffer;	
						score2+= buffer2;	
						partialScore[seqIndex++] = score;
					}
					else
					{
						seqIndex++;
					}
	    		} ///////////// END OF GETTING THE TRUE SEQUENCE PHONES

				// Joins the reference words with spaces and ends with a period, for example "she
				// had." It is printed only.
				String correct="";
				for (int i=0;i<wsequence.length;i++)
				{
					// recreate the sentence
					correct+=wsequence[i];
					if (i<wsequence.length-1) correct+=" ";
					else correct+=".";
				}
				 
				// Counts cropped frames; this total is the denominator for the real-time ratio and
				// the pruning averages.
				totalFrames+= data.length;
				Decoder.AlignedSentence resultAlignment = new Decoder.AlignedSentence();
                long start = System.currentTimeMillis();
                String result;

				// Only the phone decoder is given an alignment to fill; others receive null.
				if (ophoneShow)
				{
					result = csr.mostLikelySentence (data, resultAlignment);
				}
				else
				{
					result = csr.mostLikelySentence (data, null);
				}
            	
            	// The timing covers only the decoding call.
            	totalTime+=System.currentTimeMillis()-start;
            	// The phone comparison fills these tables with counts keyed by phone, and
            	// substitutions under keys of the form "a->b".
            	Hashtable ins=new Hashtable();
            	Hashtable del=new Hashtable();
            	Hashtable sub=new Hashtable();
            	
            	// Scores the decoded words against the reference words, using the decoder text up
            	// to its first period.
            	EditDistance.DistanceInfo info=evaluateWER(result,wsequence);
            	
            	deletions+=info.deletions;
            	substitutions+=info.substitutions;
            	insertions+=info.insertions;
            	
            	wordsTotal+=wsequence.length;		
            	errorsTotal+= info.score;
            				    			
            	if (ophoneShow)
                {
                	// This may rebuild the recognized phone arrays with h# inserted into gaps, and
                	// the comparison on the next line sees the rebuilt arrays.
                	displayPhoneticInformation(originalAlignment,resultAlignment);
                	info=m_editDistance.evaluateDistance(resultAlignment.m_phones, originalAlignment.m_phones,ins,sub,del); 
                	phnIns+=info.insertions;
                	phnSub+=info.substitutions;
                	phnDel+=info.deletions;
                	phonesTotal+=originalAlignment.m_phones.length;
                	phnErrors+=info.score;
                	
                	Enumeration e;
                	String phone;
                	if (ins.size()>0)
                	{
                		e=ins.keys();
                		while (e.hasMoreElements())
                		{
                			phone=(String)e.nextElement();
                			// Each inserted phone adds its count at its network input index.
                			phonesPlus[net.getInput( phone )]+=((Integer) ins.get(phone)).intValue();
                		}
                	}
                	
                	if (sub.size()>0)
                	{
                		e=sub.keys();
                		while (e.hasMoreElements())
                		{
                			String twophone=(String)e.nextElement();
                			int count=((Integer) sub.get(twophone)).intValue();
                			// The key is split at "->"; the first phone counts as a miss and the
                			// second as an extra.
                			phone=twophone.substring(0,twophone.indexOf("->"));
                			phonesMinus[net.getInput( phone )]+=count;
                			phone=twophone.substring(twophone.indexOf("->")+2);
                			phonesPlus[net.getInput( phone )]+=count;
                		}
                	}
                	
                	if (del.size()>0)
                	{
                		e=del.keys();
                		while (e.hasMoreElements())
                		{
                			phone=(String)e.nextElement();
                			phonesMinus[net.getInput( phone )]+=((Integer) del.get(phone)).intValue();
                		}
                	}
            
                	// Each reference phone is counted so relative deletion rates can be computed
                	// later.
                	for (short i=0;i<originalAlignment.m_phones.length;i++)
		    		{
		    			phonesReal[net.getInput(originalAlignment.m_phones[i])]++;
		    		}
                }
        		else
                {
        			Print.dialog(result);
        			Print.dialog("The corect sentence should be: "+correct+" "+score2);
                }
                					
                // WER uses float division and is printed cumulatively after every file.
                Print.dialog("words: "+wordsTotal+", INS: "+insertions+", DEL: "+deletions+", SUB: "+substitutions+", WER: "+(100*errorsTotal/wordsTotal)+"% error"); 			
                if (ophoneShow)
                {
                	// PER uses integer division, so 7 errors in 30 phones prints 23.
                	Print.dialog("phones: "+phonesTotal+", INS: "+phnIns+", DEL: "+phnDel+", SUB: "+phnSub+", PER: "+(100*phnErrors/phonesTotal)+"% error"); 			
                }
                		                
                Print.dialog(""); 			
			}
		}

		Print.dialog("Total number of frames recognized: "+totalFrames);
		Print.dialog("Total time needed in milliseconds: "+totalTime);
		// Milliseconds per frame divided by ten, so with 10 ms frames the value is decoding time
		// over audio time. For example, 5000 ms for 1000 frames gives 0.5.
		double rt=(double)totalTime/totalFrames/10.0;
		Print.dialog("Real time ratio: "+rt);			

		float avgErrMax=0, avgOverMax=0, peakOverMax=0, peakRelErrMax=0, avgErrMin=0, avgUnderMin=0, peakUnderMin=0, peakRelErrMin=0;
		// Statistics for the maximum table size are computed only if the decoder counted such
		// events; otherwise they stay 0. Averages divide by event counts, frames and table sizes.
		if (csr.m_ntotalWhenMax>0)
		{
			avgErrMax = (float)csr.m_nabsMaxDiff/csr.m_ntotalWhenMax;
			peakRelErrMax = (float)csr.m_nabsPeakMaxDiff/csr.m_nmaxNumBest;
			avgOverMax = (float)csr.m_noverMax/totalFrames/csr.m_nmaxNumBest;
			peakOverMax = (float)csr.m_npeakOverMax/csr.m_nmaxNumBest;
		}
		
		if (csr.m_ntotalWhenMin>0)
		{
			avgErrMin = (float)csr.m_nabsMinDiff/csr.m_ntotalWhenMin;
			peakRelErrMin = (float)csr.m_nabsPeakMinDiff/csr.m_nminNumBest;
			avgUnderMin = (float)csr.m_nunderMin/totalFrames/csr.m_nminNumBest; 
			peakUnderMin = (float)csr.m_npeakUnderMin/csr.m_nminNumBest; 
		}
		
		double wer=100*errorsTotal/wordsTotal;
		String tempStr = "";

		
		// One tab-separated row in a fixed column order: settings, real-time ratio, WER, pruning
		// statistics and repeated frames.
		forWritingInFile+=threshold+"\t"+thresholdMode+"\t"+maxNumBest+"\t"+minNumBest+"\t"+rt+"\t"+wer+"\t"+avgErrMax+"\t"+avgErrMin+"\t"+peakRelErrMax+"\t"+peakRelErrMin+"\t"+avgOverMax+"\t"+avgUnderMin+"\t"+peakOverMax+"\t"+peakUnderMin+"\t"+csr.m_ntotalRepeatedFrames+"\n";
		Print.dialog(forWritingInFile);
		
		Print.dialog("totalFrames: "+totalFrames+", totalRepeatedFrames:"+csr.m_ntotalRepeatedFrames);

		// The row is appended only for a name longer than four characters, so an empty name from
		// header mode writes nothing. The true flag opens the file in append mode.
		if (outfilename.length()>4)
		{
			try {
				FileWriter fw = new FileWriter(outfilename,true);
				fw.write(forWritingInFile);
				fw.close();
				} 
			catch (IOException e) 
				{
					e.printStackTrace();
				}
		}
		
		// Per-phone tables. Relative insertions are integer shares of all insertions, and relative
		// deletions are integer shares of that phone's reference count.
		if (ophoneShow)
		{
			tempStr="Insertions(absolute)  ";
			int total=0;
			for (short i=0;i<phonesPlus.length;i++)
			{
				tempStr+=net.getInput(i)+": "+phonesPlus[i]+" ";
				total+=phonesPlus[i];
			}
			Print.dialog(tempStr);
		    
			tempStr="Insertions(relative)  ";
			for (short i=0;i<phonesPlus.length;i++)
			{
				// The guard keeps the division away from zero when there were no insertions.
				tempStr+=net.getInput(i)+": "+(total>0 ? (int)(100*phonesPlus[i]/total) : 0)+"% ";
			}
			Print.dialog(tempStr);
		    
			tempStr="Deletions(absolute)  ";
			for (short i=0;i<phonesPlus.length;i++)
			{
				tempStr+=net.getInput(i)+": "+phonesMinus[i]+" ";
			}
			Print.dialog(tempStr);
		    
			tempStr="Deletions(relative)  ";
			for (short i=0;i<phonesPlus.length;i++)
			{
				// A phone with no reference occurrences prints 0%; if it still has deletions, that
				// is reported as an error.
				if (phonesReal[i]>0)
					tempStr+=net.getInput(i)+": "+(int)(100*phonesMinus[i]/phonesReal[i])+"% ";
				else
				{
					tempStr+=net.getInput(i)+": 0% ";
					if (phonesMinus[i]>0)
					{
						Print.error("deletion and phone did not exist on the first place: "+net.getInput(i));
					}
				}
			}
			Print.dialog(tempStr);
		}
	}

    
    /**
     * This method does the recognition for the TIDIGITS corpus (in the common test set).
     * 
     * @param csr recognizer
     */
    
    private static void recognizeTIDIGITS( Decoder csr 	)
    {
		// WER stats for the total test set
		float errorsTotal=0;
		// Totals across the whole test set; no phone statistics are kept here.
		int wordsTotal=0,insertions=0, deletions=0, substitutions=0;

		m_editDistance = new EditDistance(1.0f,1.0f,1.0f);

		// Get data vectors from TIDIGITS test set
		m_rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound( "SpeechRecognizer.RootDir" );
		// Every FEA file under RootDir is decoded in full, with no core-test filter or locator
		// cropping.
		m_rootdir=FileNamesAndDirectories.forceEndingWithSlash( m_rootdir );
		// get all fea files under this rootdirectory
	    DirectoryTree dt = new DirectoryTree( m_rootdir, "FEA" );
	    Vector files = dt.getFiles();
	    // An empty directory tree stops the run, since the WER division needs at least one file.
	    if (files.size() < 1 )
		{
			End.throwError("No files with extension FEA were found under directory "+m_rootdir);
		}		    

		// Enumerate the vector of files and call the recognizer for each
	    Enumeration enumeration = files.elements();
	    while( enumeration.hasMoreElements() )
		{
			String filename = (String)enumeration.nextElement();
			Print.dialog(filename);
	    	
			SetOfPatterns sop = new SetOfPatterns (filename);
			Pattern p = sop.getPattern(0);
			float[][] data = p.getParameters();
			
			TIDigitsPathOrganizer tIDigitsPathOrganizer = new TIDigitsPathOrganizer( filename );
			// The reference digits come from the file path, already in table-of-labels form.
			String[] wsequence = tIDigitsPathOrganizer.getDigitsAsInTableOfLabels();
			
			String result = csr.mostLikelySentence (data, null);
			
			// groupStrings reads in[0], so the reference array must not be empty.
			Print.dialog( "LAB: " + groupStrings(wsequence));
			Print.dialog( "REC: " + result);
			
			EditDistance.DistanceInfo info=evaluateWER(result,wsequence);
			
        	deletions+=info.deletions;
        	substitutions+=info.substitutions;
        	insertions+=info.insertions;
			
        	wordsTotal+=wsequence.length;		
    		errorsTotal+= info.score;
		}
					
		// WER uses float division over all reference digits.
		Print.dialog("words: "+wordsTotal+", INS: "+insertions+", DEL: "+deletions+", SUB: "+substitutions+", WER: "+(100*errorsTotal/wordsTotal)+"% error"); 			
    }

    
	/**
	 * Returns true only if result begins with each word in turn, with case ignored and one
	 * separator character between words. For example, "one two." with {one, two} passes. An empty
	 * result returns false, and a result too short for the words throws.
	 */
	private static boolean evaluateClassification(String result, String[] words )
	{
		int index = 0;
		
		if( result.length() == 0 ) return false;
   
		for( int i = 0; i < words.length; i++)
		{
			String temp = result.substring(index, index+words[i].length());
			if( temp.equalsIgnoreCase(words[i]) == false ) return false;
			// The index skips the word and the single character that follows it.
			index += words[i].length() + 1;
		}
		return true;
	}
	
    
    /**
     * Takes the text before the first period, splits it on whitespace and returns the edit
     * distance to the reference words. The result must contain a period.
     */
    private static EditDistance.DistanceInfo evaluateWER(String result, String[] words )
    {
    	// I am having the dummy words on the beginning and at the end
    	int n = result.indexOf( "." );
    	
    	String sentence = result.substring(0, n);
    	StringTokenizer strtok = new StringTokenizer( sentence );
    	
    	String []recognized = new String[strtok.countTokens()];
    	for( int i = 0; i < recognized.length; i++ )
    	{
    		recognized[i] = strtok.nextToken();
    	}
    	return m_editDistance.evaluateDistance(recognized,words);
    }
    
    
    /**
     * Same as the overload above, but the scorer also records individual insertions, substitutions
     * and deletions in the given tables.
     */
    private static EditDistance.DistanceInfo evaluateWER(String result, String[] words, Hashtable ins, Hashtable sub, Hashtable del)
    {
    	// I am having the dummy words on the beginning and at the end
    	int n = result.indexOf( "." );
    	
    	String sentence = result.substring(0, n );
    	StringTokenizer strtok = new StringTokenizer( sentence );
    	
    	String []recognized = new String[strtok.countTokens()];
    	for( int i = 0; i < recognized.length; i++ )
    	{
    		recognized[i] = strtok.nextToken();
    	}
    	return m_editDistance.evaluateDistance(recognized, words,ins,sub,del);
    }    
	
	
	/**
	 * Converts a sample range to inclusive frame indexes. The division is integer before it
	 * becomes double, so it truncates toward zero. For start 2400, end 4800, size 400 and shift
	 * 160: (2400-200)/160=13 gives start 14, and (4800-200)/160=28 gives end 28.
	 */
	private static int[] getLimits(int start, int end, int frameSize, int frameShift)
    {
		int[] result= new int[2];
		int halfFrame=frameSize/2;
		double fraction=(start-halfFrame)/frameShift;
		
		// Only a start below 40 goes negative; for example, start 0 gives -1, hence frame 0, while
		// start 100 gives 0, hence frame 1.
		if (fraction <0) result[0]=0;
		else
		{
			result[0]=(int)fraction+1;
		}
		
		fraction=(end-halfFrame)/frameShift;
				
		// Ends below 360 samples map to frame 0.
		if (fraction <1) result[1]=0;
		else
		{
			result[1]=(int)fraction;
		}
		
		// A segment shorter than the step rounding would invert the range, so the start is pulled
		// back to the end.
		if (result[0]>result[1])
		{
			result[0]=result[1];
		}
		
		return result;
	}

	/**
	 * Reads the whole locator file, prints each line through END_OF_HEADER, then reads triples of
	 * path, start frame and end frame. Each path is a key to an int[2] value.
	 */
	private static Hashtable getHashtable(String filename)
	{
		File file = new File(filename);
		int length = (int) file.length();
		byte[] data = new byte [length];
		Hashtable result = new Hashtable();
		
		String temp,strTok;
		temp="";

	    FileInputStream fin = null;
	    try
	    {
	    	fin = new FileInputStream(file);
	    	// A short read is only reported; parsing continues on whatever bytes were read.
	    	if (fin.read(data)<length)
	    	{
	    		Print.error("Unexpected EOF encountered reading"+filename);
	    	}
	
	    	String strData = new String(data);
	    	StringTokenizer strTok2;
	    	
	    	// Header tokens are split on the characters of the line separator; a file without
	    	// END_OF_HEADER makes nextToken throw.
	    	strTok = System.getProperty("line.separator");
	    	// skim through the header
	    	strTok2 = new StringTokenizer(strData,strTok);
	    	
	    	while (!temp.equals("END_OF_HEADER"))
	    	{
	    		temp = strTok2.nextToken();
	    		Print.dialog(temp);
	    	}
	    	
	    	// actual start
	    	strTok=System.getProperty("line.separator");
	    	// nextToken with a new delimiter set keeps that set for the calls that follow, so a
	    	// space now separates path and numbers too.
	    	strTok=strTok.concat(" ");
	    	
	    	while (strTok2.hasMoreTokens())
	    	{
	    		int [] d = new int[2];
	    		temp=strTok2.nextToken(strTok);
				d[0]=Integer.parseInt(strTok2.nextToken());
				d[1]=Integer.parseInt(strTok2.nextToken());

				// A path listed twice keeps its last pair.
				result.put(temp,(Object)d);
	    	}
	  	}
	    catch(IOException e){
	      e.printStackTrace();
	      Print.error("Could not read locator file "+filename);
	      End.exit();
	    }
	    finally
	    {
	    	IO.close(fin);
	    }
	    return result;
	}

	/**
	 * Prints the recognized and reference phone alignments, with "|" after each word's last phone,
	 * then each word list with start and end frames. A recognized word ending inside a phone trims
	 * the phone to the word end and counts one extra slot. When any slots are counted, the
	 * recognized arrays are rebuilt with h# filling each gap between phones, and the caller's
	 * object changes.
	 */
	private static void displayPhoneticInformation(Decoder.AlignedSentence original, Decoder.AlignedSentence recognized)
	{
		
		int xtr=0;
		String rcg,rcgW;
		String org,orgW;
    	rcg="|"; 
    	int curW=0;
		for(int i=0;i<recognized.m_phones.length;i++)
		{
			if (curW<recognized.m_words.length)
			{
    			if (recognized.m_nwordEnd[curW]<recognized.m_nphoneEnd[i])
	    		{
	    			xtr++;
	    			Print.dialog("this does happen!");
	    			// Trims the phone in the caller's alignment, not just in the printed text.
	    			recognized.m_nphoneEnd[i]=recognized.m_nwordEnd[curW]; // make sure it's the same	
	    			rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones [i]+" "+recognized.m_nphoneEnd[i]+" | silence |";
	    			curW++;	    			
	    			if (i+1<recognized.m_phones.length && recognized.m_phones[i+1].equals("h#"))
    				{
    					Print.dialog("this does happen! 2");
    					// No new slot is needed when an h# already follows; it is moved to start
    					// just after the trimmed phone.
    					xtr--;
    					recognized.m_nphoneStart[i+1]=recognized.m_nphoneEnd[i] +1;
    				}
	    			if (curW<recognized.m_words.length)
	    				recognized.m_nwordStart[curW]=recognized.m_nphoneStart[i+1];
	    		}
	    		else if (recognized.m_nwordEnd[curW]==recognized.m_nphoneEnd[i])
	    		{
	    			rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i]+" |";
	    			curW++;
	    		}
	    		else
	    			rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i];
			}
    		else
    			rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones [i]+" "+recognized.m_nphoneEnd[i];
		}
		Print.dialog(rcg);
		rcgW="";
		for (int i=0;i<recognized.m_words.length;i++)
		{
			rcgW+=" "+recognized.m_nwordStart[i]+" "+recognized.m_words[i]+" "+recognized.m_nwordEnd[i];
		}
		Print.dialog(rcgW);
		
		if (xtr>0)
		{
			// Each gap wider than one frame gets an h# entry. For example, a phone ending at 40
			// and the next starting at 45 gives h# from 41 to 44.
			String [] phones=new String[recognized.m_phones.length+xtr];
			int [] start=new int[recognized.m_phones.length+xtr];
			int [] end=new int[recognized.m_phones.length+xtr];
			phones[0]=recognized.m_phones[0];
			start[0]=recognized.m_nphoneStart[0];
			end[0]=recognized.m_nphoneEnd[0];
			int mark=1;
			
			for (int i=0;i<recognized.m_phones.length-1;i++)
			{
				if (recognized.m_nphoneEnd[i]<recognized.m_nphoneStart[i+1]-1)
				{
					phones[mark]="h#";
					start[mark]=end[mark-1]+1;
					end[mark++]=recognized.m_nphoneStart[i+1]-1;
				
					phones[mark]=recognized.m_phones[i+1];
					start[mark]=recognized.m_nphoneStart[i+1];
					end[mark++]=recognized.m_nphoneEnd[i+1];
				}
				else
				{
					phones[mark]=recognized.m_phones[i+1];
					start[mark]=recognized.m_nphoneStart[i+1];
					end[mark++]=recognized.m_nphoneEnd[i+1];
				}
			}
			recognized.m_phones=phones;
			recognized.m_nphoneStart=start;
			recognized.m_nphoneEnd=end;
		}
		
		org="|";
		curW=0;
		for(int i=0;i<original.m_phones.length;i++)
		{
			if (curW<original.m_words.length)
			{
    			// Reference words close on the first phone whose end reaches or passes the word
    			// end; no trimming is done here.
    			if (original.m_nwordEnd[curW]<=original.m_nphoneEnd[i])
	    		{
	    			org+=" "+original.m_nphoneStart[i]+" "+original.m_phones[i]+" "+original.m_nphoneEnd[i]+" |";
	    			curW++;
	    		}
	    		else
	    			org+=" "+original.m_nphoneStart[i]+" "+original.m_phones [i]+" "+original.m_nphoneEnd[i];
			}
    		else
    			org+=" "+original.m_nphoneStart[i]+" "+original.m_phones[i]+" "+original.m_nphoneEnd[i];
					
		}
		Print.dialog(org);
		orgW="";
		for (int i=0;i<original.m_words.length;i++)
		{
			orgW+=" "+original.m_nwordStart[i]+" "+original.m_words[i]+" "+original.m_nwordEnd[i];
		}
		Print.dialog(orgW);
	}
	
	
    /**
     * This method returns a single string from the elements of an array of strings.
     * 
     * @param in the array of strings with the collection of words that get grouped
     * @return a string - the collection of words grouped together
     */
    
    private static String groupStrings( String []in )
    {
    	// Joins the words with single spaces; the array must not be empty.
    	StringBuffer out= new StringBuffer( in[0] );
    	for( int i = 1; i < in.length; i++ ) out.append( " " + in[i] );
    	return out.toString();
    }

}
