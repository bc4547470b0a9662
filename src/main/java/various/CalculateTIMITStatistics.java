/*
 * Computes statistics over TIMIT label-and-endpoint data locator (.DTL) files and writes them to
 * the console and to ASCII files. main stores a TIMIT48 label table in a static field and then
 * runs only estimateSpeechRate. Each other routine opens .DTL files through DatabaseManager, walks
 * their DataLocators, and adds counts and sample durations into arrays indexed by label-table
 * entries before printing them. generateWordFile and generatePhoneFile write trainwords.DTL and
 * trainphones.DTL, which countWordsAndPhones, estimateSpeechRate and countPhoneDuration read back.
 * createWAVDataLocatorsFileForCrossWordTriphoneSentences writes traintri.DTL, which countTriphones
 * reads.
 */
package various;

import edu.ucsd.asr.CrossWordTriphoneDataLocatorsFileCreator;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.DatabaseManager;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfSharedHMMsInitializer;
import edu.ucsd.asr.SimulationFilesAndDirectories;
import edu.ucsd.asr.TIMITDataLocatorsFileCreator;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Compute several statistics of the TIMIT training files.
 */
public class CalculateTIMITStatistics{
    /**
     * Set by main to the TIMIT48 table; countIsolatedSegments loops over its entries to build one
     * file name per label, so main must set it before that method runs.
     */
    private static TableOfLabels m_tableOfLabels;
    private static SimulationFilesAndDirectories m_simulationFilesAndDirectories;
    private static HeaderProperties m_headerProperties;
    /**
     * Used both as the TIMIT subdirectory and as the output-name prefix, so the generate methods
     * write exactly the "trainwords.DTL" and "trainphones.DTL" names that the counting methods
     * open.
     */
    private static final String type="train";
    /**
     * Main method of the class.
     *
     */
    public static void main(String[] args){
        // The table has to exist before any routine that reads m_tableOfLabels is run.
        m_tableOfLabels=new TableOfLabels(TableOfLabels.Type.TIMIT48);
        estimateSpeechRate();
    }

    /**
     * Rewrites sentence monophone transcriptions as cross-word triphone transcriptions, with "sil"
     * and "h#" given as context-independent labels; the output traintri.DTL is the file
     * countTriphones reads.
     */
    private static void createWAVDataLocatorsFileForCrossWordTriphoneSentences(){
        String sentenceMonophoneTranscriptionsSpeechDataFileName="D:/Temp/timit/monophones/sentences/train.DTL";
        String sentenceTriphoneTranscriptionsSpeechDataFileName="D:/Temp/timit/monophones/sentences/traintri.DTL";
        String[] lcontextIndependentLabels={"sil","h#"};
        CrossWordTriphoneDataLocatorsFileCreator crossWordTriphoneDataLocatorsFileCreator=new CrossWordTriphoneDataLocatorsFileCreator(lcontextIndependentLabels,null);
        crossWordTriphoneDataLocatorsFileCreator.convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(sentenceMonophoneTranscriptionsSpeechDataFileName,sentenceTriphoneTranscriptionsSpeechDataFileName);
    }
    /**
     * Returns, in their original order, the phones whose segment lies wholly inside [nbegin,nend].
     * A phone that crosses either boundary is left out. Example: for a word spanning 100-500 and
     * phones at [90,120], [120,300] and [300,500], only the last two are returned; the result is
     * empty if no phone fits.
     */
    private static String[] getPhones(int nbegin, int nend, String[] lphones, int[][] lphonesIndx){
        ArrayList arrayList=new ArrayList();
        for(int i=0;i<lphones.length;i++)
            if(lphonesIndx[i][0]>=nbegin&&lphonesIndx[i][1]<=nend)
                arrayList.add(lphones[i]);
        // The raw ArrayList gives back Object[], so each element is cast into a new String[].
        Object[] lout=arrayList.toArray();
        String[] lphones2=new String[lout.length];
        for(int i=0;i<lout.length;i++)
            lphones2[i]=(String)lout[i];
        return lphones2;
    }
    /**
     * Reads the word and phone files in step, one sentence from each, and requires both to name
     * the same audio file. For each word it builds histograms of words per sentence and phones per
     * word, records the longest sentence, the longest word and the shortest word, stores every
     * word's duration, and keeps the 1000 shortest words.
     */
    private static void countWordsAndPhones(){
        String wordsInputFileName="trainwords.DTL";
        String phonesInputFileName="trainphones.DTL";
        DatabaseManager wordsDatabaseManager=new DatabaseManager(wordsInputFileName);
        DatabaseManager phonesDatabaseManager=new DatabaseManager(phonesInputFileName);
        int nmaxWordsPerSentence=-1;
        int nmaxPhonesPerWord=-1;
        // Both histograms are indexed directly by a count, so only counts from 0 to 18 have a
        // slot.
        int[] lhistPhones=new int[19];
        int[] lhistWords=new int[19];
        long lnumberOfWords=0;
        // One slot per word across the whole file, filled in reading order through ncurrentWord.
        int[] lduration=new int[30132];
        int ncurrentWord=0;
        String longestWord=null;
        String longestSentence=null;
        String shortestWord=null;
        int nminNumberOfSamplesInWord=Integer.MAX_VALUE;
        // Filling the list with Integer.MAX_VALUE makes every positive duration smaller than the
        // last slot, so the first 1000 words always go in and later ones replace larger values.
        int nnumberOfElementsForShortestWords=1000;
        int[] nlistValues=new int[nnumberOfElementsForShortestWords];
        for(int i=0;i<nlistValues.length;i++)//initialize short list
            nlistValues[i]=Integer.MAX_VALUE;
        String[] listLabels=new String[nnumberOfElementsForShortestWords];
        while(wordsDatabaseManager.isThereDataToRead()){
            // Every word sentence needs a matching phone sentence.
            if(!phonesDatabaseManager.isThereDataToRead())
                End.throwError("Phones ended before words");
            DataLocator wordsLocator=wordsDatabaseManager.getNextDataLocator();
            DataLocator phonesLocator=phonesDatabaseManager.getNextDataLocator();
            String[] lwords=wordsLocator.getAllLabels();
            int[][] lwordsEndpoints=wordsLocator.getAllEndpoints();
            String[] lphones=phonesLocator.getAllLabels();
            int[][] lphonesEndpoints=phonesLocator.getAllEndpoints();
            // Word and phone records are paired by position, so a file-name mismatch means the two
            // files are out of step.
            if(!(wordsLocator.getFileName()).equals(phonesLocator.getFileName()))
                End.throwError("Problem with "+wordsLocator.getFileName());
            lhistWords[lwords.length]++;
            // The strict comparison keeps the first sentence that reaches the maximum; later ties
            // don't replace it.
            if(lwords.length>nmaxWordsPerSentence){
                nmaxWordsPerSentence=lwords.length;
                longestSentence="'"+concatenateStrings(lwords)+"' at "+wordsLocator.getFileName();
            }
            lnumberOfWords+=lwords.length;
            for(int i=0;i<lwords.length;i++){
                // Phones are taken from the word's own endpoints, so a phone that crosses a word
                // boundary counts for neither word.
                String[] lphonesForThisWord=getPhones(lwordsEndpoints[i][0],lwordsEndpoints[i][1],lphones,lphonesEndpoints);
                lhistPhones[lphonesForThisWord.length]++;
                if(lphonesForThisWord.length>nmaxPhonesPerWord){
                    nmaxPhonesPerWord=lphonesForThisWord.length;
                    longestWord=lwords[i]+" '"+concatenateStrings(lphonesForThisWord)+"', file: "+wordsLocator.getFileName();
                }
                // Word length in samples, end minus start.
                int nnumberOfSamples=lwordsEndpoints[i][1]-lwordsEndpoints[i][0];
                lduration[ncurrentWord++]=nnumberOfSamples;
                // Words with zero or negative length still go into lduration, but they are only
                // warned about and kept out of the shortest-word tracking.
                if(nnumberOfSamples>0){
                    if(nnumberOfSamples<nminNumberOfSamplesInWord){
                        nminNumberOfSamplesInWord=nnumberOfSamples;
                        shortestWord=lwords[i]+" '"+concatenateStrings(lphonesForThisWord)+"', file: "+wordsLocator.getFileName();
                    }
                    int ncandidateValue=nnumberOfSamples;
                    String candidateLabel=lwords[i];
                    tryToInsertInNSmallestList(nlistValues,listLabels,ncandidateValue,candidateLabel);
                }else
                    Print.warning(nnumberOfSamples+" samples: "+lwords[i]+" '"+concatenateStrings(lphonesForThisWord)+"', file: "+wordsLocator.getFileName());
            }
        }
        // Phones left over after the last word sentence are treated as the same mismatch as the
        // opposite case.
        if(phonesDatabaseManager.isThereDataToRead())
            End.throwError("Words ended before phones");
        wordsDatabaseManager.finalizeDataReading();
        phonesDatabaseManager.finalizeDataReading();
        Print.dialog("number of words "+lnumberOfWords);
        Print.dialog("nmaxWordsPerSentence "+nmaxWordsPerSentence);
        Print.dialog("nmaxPhonesPerWord "+nmaxPhonesPerWord);
        Print.dialog("nminNumberOfSamplesInWord "+nminNumberOfSamplesInWord);
        Print.dialog("longestWord "+longestWord);
        Print.dialog("longestSentence "+longestSentence);
        Print.dialog("shortestWord "+shortestWord);
        // The histograms, the per-word durations and the 1000 shortest values with their labels
        // are saved to separate files, plus one file that pairs values and labels.
        IO.writeVectortoASCIIFile("wordshist.txt",lhistWords);
        IO.writeVectortoASCIIFile("phonehist.txt",lhistPhones);
        IO.writeVectortoASCIIFile("duration.txt",lduration);
        IO.writeVectortoASCIIFile("shortWordValues.txt",nlistValues);
        IO.writeVectortoASCIIFile("shortWordLabels.txt",listLabels);
        IO.writeVectorstoASCIIFile("tableWithShortWords.txt",nlistValues,listLabels," ");
    }
    /**
     * For each sentence, divides the total number of segments by the time from the start of the
     * second segment to the end of the next-to-last segment, at 16000 samples per second. Example:
     * 40 segments over a 48000-sample span give 3 s and 13.33 phones per second. The printed
     * figure is the mean of these per-sentence rates, not total phones over total time.
     */
    private static void estimateSpeechRate(){
        String phonesInputFileName="trainphones.DTL";
        DatabaseManager phonesDatabaseManager=new DatabaseManager(phonesInputFileName);
        double dtotalAveragePhonesPerSecond=0;
        long lnumberOfSentences=0;
        try{
            BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter("phonesPerSecond.txt"));
            while(phonesDatabaseManager.isThereDataToRead()){
                DataLocator phonesLocator=phonesDatabaseManager.getNextDataLocator();
                phonesLocator.getAllLabels();
                int[][] lphonesEndpoints=phonesLocator.getAllEndpoints();
                int nnumberOfSamples=lphonesEndpoints[lphonesEndpoints.length-2][1]-lphonesEndpoints[1][0];
                double dtime=nnumberOfSamples/16000.0;
                double daveragePhonesPerSecond=lphonesEndpoints.length/dtime;
                dtotalAveragePhonesPerSecond+=daveragePhonesPerSecond;
                lnumberOfSentences+=1;
                // Writes one rate per line, in sentence reading order.
                bufferedWriter.write(daveragePhonesPerSecond+IO.m_NEW_LINE);
            }
            bufferedWriter.close();
        }catch(IOException exception){
            // A write failure prints the stack trace and ends the program through End.exit.
            exception.printStackTrace();
            End.exit();
        }
        // Double division, so an empty file gives NaN instead of throwing.
        Print.dialog("dtotalAveragePhonesPerSecond = "+dtotalAveragePhonesPerSecond/lnumberOfSentences);
        Print.dialog("lnumberOfSentences = "+lnumberOfSentences);
    }
    /**
     * Joins the strings with single spaces, for example {"h","ae"} gives "h ae". It returns null
     * for an empty array, so a word with no phones shows up as "null" inside the built messages.
     */
    private static String concatenateStrings(String[] linput){
        if(linput.length==0)
            return null;
        StringBuffer lout=new StringBuffer(linput[0]);
        for(int i=1;i<linput.length;i++)
            lout.append(" "+linput[i]);
        return lout.toString();
    }
    /**
     * The creator calls run in a fixed order: list the WAV files under the train root, drop the
     * "sa" text type, copy the initial list to the final list, attach labels and endpoints from
     * the WRD files, then write trainwords.DTL with a LABELS_AND_ENDPOINTS header.
     */
    private static void generateWordFile(){
        TIMITDataLocatorsFileCreator tIMITDataLocatorsFileCreator=new TIMITDataLocatorsFileCreator();
        String rootDir="d:/timit/timit/"+type+"/";
        tIMITDataLocatorsFileCreator.getListOfFilesBelowGivenDirectory(rootDir,"WAV");
        tIMITDataLocatorsFileCreator.excludeTextTypeFromInitialList("sa");
        tIMITDataLocatorsFileCreator.copyInitialToFinalList();
        tIMITDataLocatorsFileCreator.compileTableAndAddAllLabelsAndEndpointsUsingPath("WRD",true);
        String outputFileName=type+"words.DTL";
        String header=
            "DataLocator.Type = LABELS_AND_ENDPOINTS"+IO.m_NEW_LINE+
            "END_OF_HEADER"+IO.m_NEW_LINE;
        tIMITDataLocatorsFileCreator.writeDataLocatorsFile(outputFileName,header);
    }
    /**
     * Follows the same file selection steps as generateWordFile, but reads PHN labels and writes
     * trainphones.DTL; the shared selection is why countWordsAndPhones expects the two files to
     * pair up record by record.
     */
    private static void generatePhoneFile(){
        TIMITDataLocatorsFileCreator tIMITDataLocatorsFileCreator=new TIMITDataLocatorsFileCreator();
        String rootDir="d:/timit/timit/"+type+"/";
        tIMITDataLocatorsFileCreator.getListOfFilesBelowGivenDirectory(rootDir,"WAV");
        tIMITDataLocatorsFileCreator.excludeTextTypeFromInitialList("sa");
        tIMITDataLocatorsFileCreator.copyInitialToFinalList();
        tIMITDataLocatorsFileCreator.compileTableAndAddAllLabelsAndEndpointsUsingPath("PHN",true);
        String outputFileName=type+"phones.DTL";
        String header=
            "DataLocator.Type = LABELS_AND_ENDPOINTS"+IO.m_NEW_LINE+
            "END_OF_HEADER"+IO.m_NEW_LINE;
        tIMITDataLocatorsFileCreator.writeDataLocatorsFile(outputFileName,header);
    }
    /**
     * Count triphones in a TIMIT data locators file.
     */
    private static void countTriphones(){
        // Reads the cross-word triphone transcriptions. For each of the 61 TIMIT phones it counts
        // occurrences and average duration by central phone, counts the distinct triphones, and
        // keeps the 10 most frequent triphones.
        String dataLocatorFileName="D:/Temp/timit/monophones/sentences/traintri.DTL";
        Print.dialog("Reading "+dataLocatorFileName);
        // The triphone table holds every distinct label found in the transcription, so each label
        // read below has an entry.
        SetOfSharedHMMsInitializer setOfSharedHMMsInitializer=new SetOfSharedHMMsInitializer(dataLocatorFileName);
        TableOfLabels triphoneTable=setOfSharedHMMsInitializer.getTableWithAllLabelsInTranscription();
        TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
        Print.dialog("finished building triphone table");
        long ltotalNumberOfPhones=0;
        long[] lduration=new long[61];
        double[] ldduration=new double[61];
        int[] locc=new int[61];
        int[] ltrioccurrences=new int[triphoneTable.getNumberOfEntries()];
        DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
        while(databaseManager.isThereDataToRead()){
            DataLocator dataLocator=databaseManager.getNextDataLocator();
            String[] lallLabels=dataLocator.getAllLabels();
            int[][] lallEndpoints=dataLocator.getAllEndpoints();
            //extract the central phone
            for(int j=0;j<lallLabels.length;j++){
                // Per-triphone occurrence count, indexed by the triphone table.
                int ntriindex=triphoneTable.getEntry(lallLabels[j]);
                ltrioccurrences[ntriindex]++;
                // The statistics are grouped by central phone through the TIMIT61 table.
                String centralPhone=TableOfLabels.getCentralPhoneIfTriphone(lallLabels[j]);
                int nindex=tableOfLabels61.getEntry(centralPhone);
                lduration[nindex]+=(lallEndpoints[j][1]-lallEndpoints[j][0]);
                locc[nindex]++;
            }
        }
        databaseManager.finalizeDataReading();
        // Average duration in samples per phone; phones never seen keep 0, which avoids dividing
        // by zero.
        for(int j=0;j<locc.length;j++){
            if(locc[j]==0)
                continue;
            ldduration[j]=lduration[j]/(double)locc[j];
        }
        int N=10;
        int[][] toptriphones=new int[61][N];
        String[][] toptrilabels=new String[61][N];
        int[] lnumberOfTriphones=new int[61];
        int ntri=triphoneTable.getNumberOfEntries();
        // For each phone, checks every triphone whose central phone matches it and adds that
        // triphone to a descending top-10 list, with the same steps as tryToInsertInNLargestList.
        for(int i=0;i<61;i++){
            String centralPhone=tableOfLabels61.getFirstLabel(i);
            for(int j=0;j<ntri;j++){
                String trilabel=triphoneTable.getFirstLabel(j);
                String label=TableOfLabels.getCentralPhoneIfTriphone(trilabel);
                if(label.equals(centralPhone)==false)
                    continue;
                lnumberOfTriphones[i]++;
                int ncandidate=ltrioccurrences[j];
                // The list starts at zero, so triphones with no occurrences never enter. Example:
                // the list [9,7,5,...] with candidate 7: the scan stops at index 1, the 5 moves
                // down and 7 goes into index 2, after the equal value.
                if(toptriphones[i][N-1]<ncandidate){
                    int ninsertPoint;
                    for(ninsertPoint=N-1;ninsertPoint>=0&&toptriphones[i][ninsertPoint]<ncandidate;ninsertPoint--)
                        ;
                    for(int k=N-1;k>ninsertPoint+1;k--){
                        toptriphones[i][k]=toptriphones[i][k-1];
                        toptrilabels[i][k]=toptrilabels[i][k-1];
                    }
                    toptriphones[i][ninsertPoint+1]=ncandidate;
                    toptrilabels[i][ninsertPoint+1]=trilabel;
                }
            }
        }
        IO.writeVectortoASCIIFile("occur.txt",locc);
        IO.writeVectortoASCIIFile("duration.txt",ldduration);
        IO.writeVectortoASCIIFile("triocc.txt",ltrioccurrences);
        StringBuffer lstringBuffer=new StringBuffer();
        // Each line holds the phone label, its occurrence count and its number of distinct
        // triphones, followed by 10 label-count pairs; unfilled slots print as "null 0".
        for(int i=0;i<61;i++){
            lstringBuffer.append(tableOfLabels61.getFirstLabel(i)+" "+locc[i]+" "+lnumberOfTriphones[i]);
            for(int j=0;j<N;j++)
                lstringBuffer.append(" "+toptrilabels[i][j]+" "+toptriphones[i][j]);
            lstringBuffer.append(IO.m_NEW_LINE);
        }
        IO.writeStringToFile("summary.txt",lstringBuffer.toString());
    }
    /**
     * Insert a value in a short list of values ordered from bigger to smaller.
     *
     *@param nlistValues Short list of values.
     *@param listLabels Short list of labels.
     *@param ncandidateValue Value to insert.
     *@param candidateLabel Label to insert in case this occurs.
     *@return Insertion index. -1 if no insertion occurs. 
     */
    private static int tryToInsertInNLargestList(int[] nlistValues,String[] listLabels,int ncandidateValue,String candidateLabel){
        // Only runs when the candidate beats the last, smallest kept value. The backward scan
        // stops at the last index whose value is at least the candidate, or at -1; the entries
        // below that point shift down one place and the old last entry is dropped. Example:
        // [10,8,5,3] with 6 gives [10,8,6,5] and returns 2. A tie puts the new value after the
        // existing equal one.
        if(nlistValues[nlistValues.length-1]<ncandidateValue){
            int N=nlistValues.length;
            int ninsertPoint;
            for(ninsertPoint=N-1;ninsertPoint>=0&&nlistValues[ninsertPoint]<ncandidateValue;ninsertPoint--)
                ;
            for(int k=N-1;k>ninsertPoint+1;k--){
                nlistValues[k]=nlistValues[k-1];
                listLabels[k]=listLabels[k-1];
            }
            nlistValues[ninsertPoint+1]=ncandidateValue;
            listLabels[ninsertPoint+1]=candidateLabel;
            return ninsertPoint+1;
        }
        return -1;
    }
    /**
     * Insert a value in a short list of values ordered from smaller to bigger.
     *
     *@param nlistValues Short list of values.
     *@param listLabels Short list of labels.
     *@param ncandidateValue Value to insert.
     *@param candidateLabel Label to insert in case this occurs.
     *@return Insertion index. -1 if no insertion occurs. 
     */
    private static int tryToInsertInNSmallestList(int[] nlistValues,String[] listLabels,int ncandidateValue,String candidateLabel){
        // The mirror of tryToInsertInNLargestList for an ascending list. Example: [2,4,7,9] with 5
        // stops at index 1, becomes [2,4,5,7] and returns 2. Seeding the list with
        // Integer.MAX_VALUE makes it fill from the front; label slots that were never filled stay
        // null.
        if(nlistValues[nlistValues.length-1]>ncandidateValue){
            int N=nlistValues.length;
            int ninsertPoint;
            for(ninsertPoint=N-1;ninsertPoint>=0&&nlistValues[ninsertPoint]>ncandidateValue;ninsertPoint--)
                ;
            for(int k=N-1;k>ninsertPoint+1;k--){
                nlistValues[k]=nlistValues[k-1];
                listLabels[k]=listLabels[k-1];
            }
            nlistValues[ninsertPoint+1]=ncandidateValue;
            listLabels[ninsertPoint+1]=candidateLabel;
            return ninsertPoint+1;
        }else
            return -1;
    }
    /**
     * Count the duration of each phoneme (time the phoneme actually occurs) in a
     * TIMIT data locators file.
     *
     */
    private static void countPhoneDuration(){
        // Adds up the duration and occurrence count of each TIMIT61 phone, writes every duration
        // except silence and pause to a file, keeps the 1000 shortest of them, and reports the
        // average duration in milliseconds rounded down to two decimals.
        TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
        new TableOfLabels(TableOfLabels.Type.TIMIT48);
        long ltotalNumberOfPhones=0;
        long[] lduration=new long[61];
        long[] locc=new long[61];
        double[] ldduration=new double[61];
        String shortestPhone=null;
        int nminNumberOfSamplesInPhone=Integer.MAX_VALUE;
        int nnumberOfElementsForShortestPhones=1000;
        int[] nlistValues=new int[nnumberOfElementsForShortestPhones];
        for(int i=0;i<nlistValues.length;i++)//initialize short list
            nlistValues[i]=Integer.MAX_VALUE;
        String[] listLabels=new String[nnumberOfElementsForShortestPhones];
        String dataLocatorFileName="trainphones.DTL";
        DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
        // "h#" and "pau" still count toward the averages, but they are kept out of the per-segment
        // file and the shortest list.
        int nsilenceIndex=tableOfLabels61.getEntry("h#");
        int npauseIndex=tableOfLabels61.getEntry("pau");
        try{
            BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter("allPhonesDuration.txt"));
            while(databaseManager.isThereDataToRead()){
                DataLocator dataLocator=databaseManager.getNextDataLocator();
                String[] lallLabels=dataLocator.getAllLabels();
                int[][] lallEndpoints=dataLocator.getAllEndpoints();
                for(int j=0;j<lallLabels.length;j++){
                    int nindex=tableOfLabels61.getEntry(lallLabels[j]);
                    int ndurationInSamples=(lallEndpoints[j][1]-lallEndpoints[j][0]);
                    lduration[nindex]+=ndurationInSamples;
                    locc[nindex]+=1;
                    if(nindex==nsilenceIndex||nindex==npauseIndex)
                        continue;
                    bufferedWriter.write(ndurationInSamples+IO.m_NEW_LINE);
                    int ncandidateValue=ndurationInSamples;
                    String candidateLabel=lallLabels[j];
                    tryToInsertInNSmallestList(nlistValues,listLabels,ncandidateValue,candidateLabel);
                }
            }
            bufferedWriter.close();
        }catch(IOException exception){
            exception.printStackTrace();
            End.exit();
        }
        databaseManager.finalizeDataReading();
        for(int j=0;j<locc.length;j++){
            if(locc[j]==0)
                continue;
            ldduration[j]=lduration[j]/(16.0*locc[j]);
            lduration[j]=(long)(100.0*ldduration[j]);
            ldduration[j]=lduration[j]/100.0;
        }
        for(int i=0;i<61;i++){
            Print.dialog(i+"\t"+tableOfLabels61.getFirstLabel(i)+"\t"+ldduration[i]);
        }
        IO.writeVectortoASCIIFile("phndura.txt",ldduration);
        IO.writeVectortoASCIIFile("shortPhnValues.txt",nlistValues);
        IO.writeVectortoASCIIFile("shortPhnLabels.txt",listLabels);
        // The occurrence histogram is paired with the TIMIT61 labels in table order.
        IO.writeVectorstoASCIIFile("phnHistogram.txt",locc,tableOfLabels61.getAllFirstLabels()," ");
        IO.writeVectorstoASCIIFile("tableWithShortPhn.txt",nlistValues,listLabels," ");
    }
    /** Compute average duration and occurrences of isolated monophone segments
     * listed in the data locators files of the isolated monophones.
     */
    private static void countIsolatedSegments(){
        // Reads one isolated-segment file per entry of m_tableOfLabels, found under the isolated
        // train directory; a missing file raises an error. Labels are looked up in the TIMIT61
        // table, and results are printed as occurrences and as average durations in samples.
        TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
        long ltotalNumberOfPhones=0;
        long[] lduration=new long[61];
        long[] locc=new long[61];
        int nnumberOfEntries=m_tableOfLabels.getNumberOfEntries();
        for(int i=0;i<nnumberOfEntries;i++){
            String dataLocatorFileName=SimulationFilesAndDirectories.getPrefferedName(m_tableOfLabels,i,"DTL");
            dataLocatorFileName=FileNamesAndDirectories.getAbsolutePath(dataLocatorFileName,"D:/Temp/timit/monophones/isolated/train/");
            if(!(new File(dataLocatorFileName)).exists())
                End.throwError("Could not find file "+dataLocatorFileName);
            DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
            while(databaseManager.isThereDataToRead()){
                DataLocator dataLocator=databaseManager.getNextDataLocator();
                String[] lallLabels=dataLocator.getAllLabels();
                int[][] lallEndpoints=dataLocator.getAllEndpoints();
                for(int j=0;j<lallLabels.length;j++){
                    int nindex=tableOfLabels61.getEntry(lallLabels[j]);
                    lduration[nindex]+=(lallEndpoints[j][1]-lallEndpoints[j][0]);
                    locc[nindex]+=1;
                }
            }
            databaseManager.finalizeDataReading();
        }
        for(int j=0;j<locc.length;j++){
            if(locc[j]==0)
                continue;
            // Long division, so each average is truncated to whole samples and replaces the total
            // in place.
            lduration[j]=lduration[j]/locc[j];
        }
        Print.dialog("occur");
        IO.DisplayVector(locc);
        Print.dialog("duration");
        IO.DisplayVector(lduration);
    }
}
