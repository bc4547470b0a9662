/*
 * Runs offline checks and word-error-rate experiments for a speech recognizer built from shared
 * continuous HMMs and a decoding network. main picks one test by name: the model test loads
 * acoustic models and cross-checks their transition matrices, label table and state tying against
 * the model text files. The feature test prints one utterance's first frame, and the decoder tests
 * recognize a list of feature files. Both decoder tests load the file list, the reference
 * transcriptions and the EWDecoder into static fields that recognitionRun then reads.
 * recognitionRun scores each hypothesis against its reference with an edit distance and reports
 * error counts and speed relative to real time.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.EWDecoder;
import edu.ucsd.tree.Network;
import edu.ucsd.util.EditDistance;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Class provides automated tests for various
 * parameters on EWDecoder.
 *  
 */
 
public class WSJDecoderTest
{
    /**
     * The internalized user's usage handler for identifying possible run
     * options for testing.
     */
    private static String m_usage =
        "Specify one option for testing: models mfcc decoder\n" ;
    /**
     * Pruning threshold passed to the decoder; starts at 170, and can be replaced by the second
     * command-line argument, by the interactive prompt, or reset to 170 by autoTestDecoder.
     */
    private static float m_fthreshold=(float)170.0;
    /**
     * Sentence precompute mode given to the acoustic models before a run; the prompt offers 0 to
     * 3, but any integer typed is passed on.
     */
    private static int m_nmode;
    /**
     * Numeric pruning choice read from the console; the switch in testDecoder maps 0 to 4 onto
     * m_pruningType.
     */
    private static int m_npruningType;
    private static Decoder.PruningType m_pruningType;
    /**
     * Upper limit on active hypotheses passed to setThresholdMode; autoTestDecoder sweeps it, and
     * testDecoder changes it only for pruning types 1 to 4.
     */
    private static int m_nmaxHyp=10000;
    /**
     * Lower hypothesis limit; nothing in this class assigns it, so every run passes 0.
     */
    private static int m_nminHyp=0;
    /**
     * Shared decoder, created by testDecoder or autoTestDecoder; recognitionRun assumes it already
     * exists.
     */
    private static EWDecoder m_decoder;
    /**
     * Edit distance with cost 1 for each substitution, deletion and insertion, so error counts map
     * directly onto word-error rate.
     */
    private static EditDistance m_edtDst=new EditDistance((float)1.0,(float)1.0,(float)1.0);
    /**
     * Feature file paths in list order, filled by getListOfFiles before any recognition run.
     */
    private static ArrayList m_files;
    /**
     * Maps an utterance key to its reference sentence; filled by getSentenceMapFromISIPFile.
     */
    private static Hashtable m_sentences;
    static{
    // The static block completes the usage text shown when the argument count is wrong.
    m_usage +="In case of decoder, optionally may specify the threshold param:\n";
    m_usage +="java -Xms128M -Xmx1024M debug.WSJDecoderTest decoder [fthreshold]";
    }

    /**
     * Runs the test selected by the first argument.
     * 
     * @param argin the test name and, for the decoder, an optional threshold
     */
    public static void main(String[] argin) 
    {
        // Only one or two arguments are accepted; any other count prints usage and ends the run.
        if ((argin.length!=1)&&(argin.length!=2))
        {
            Print.dialog(m_usage);
            End.exit(0);
        }
        // Names are matched without regard to case; a name matching no branch falls through, and
        // main returns without running anything.
        if(argin[0].equalsIgnoreCase("models")){
            testModels();
        }
        else if(argin[0].equalsIgnoreCase("decoder")){
            if(argin.length==2){
                // A non-numeric second argument makes parseFloat throw NumberFormatException
                // before any decoding starts.
                m_fthreshold=Float.parseFloat(argin[1]);
            }
            testDecoder();
        }
        else if(argin[0].equalsIgnoreCase("mfcc")){
            testMFCC();
        }
        else if(argin[0].equalsIgnoreCase("auto")){
            autoTestDecoder();
        }
    }
    
    protected static void testModels() 
    {
        // read model files
        String folder="/software/isip/srstw02_session_11/models_srstw02_session11";
        folder+="/train/baum_welch/xwrd_tri/";
        // Memory use is the difference in used memory measured just before and just after
        // constructing the models.
        long lmem=ObjectScale.getUsedMemory();
        SetOfSharedContinuousHMMs setOfHMMs1=
            new SetOfSharedContinuousHMMs(folder,SetOfSharedContinuousHMMs.ExternalFormatType.ISIP);
        lmem=ObjectScale.getUsedMemory()-lmem;
        Print.dialog("Models use about "+lmem+" bytes.");
        // Matrix 15 is printed first, then lookup speed is timed, then every logical model's state
        // tying is checked against the text files in the same folder.
        writeOutTransitionMatrix(setOfHMMs1,15);
        testHashtableAccessTime(setOfHMMs1);
        testLogicalModels(setOfHMMs1,folder);
        End.exit(0);
    }

    protected static void testMFCC()
    {
        // compute parameter statistics for the first file and print its first frame
        String testFiles=
            "/software/isip/srstw02_session_11/data_srstw02_session_11/lists/";
        testFiles+="devtest_0006_v1.4.1.clean_mfcc.list";
        m_files=getListOfFiles(testFiles);
        // The loop bound is 1, so only the first file in the list is read.
        for(int i=0;i<1;i++){
            String sentence=(String)m_files.get(i);
            Print.dialog("Reading file: "+sentence);
            // MFCC and E, dE, d2E.
            SetOfPatterns sop=new SetOfPatterns(sentence,13,39,2,SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            Pattern p=sop.getPattern(0);
            Print.dialog("Sentence has "+p.getNumOfFrames()+" frames.");
            float[][] fO=p.getParameters();
            float[] fmean=new float[fO[0].length];
            float[] fvar=new float[fO[0].length];
            for(int l=0;l<fmean.length;l++){
                fmean[l]=(float)0.0;
                fvar[l]=(float)0.0;
            }
            // Sums each column and its squares over all frames in one pass; the next loop turns
            // these into mean and variance.
            for(int t=0;t<fO.length;t++){
                for(int l=0;l<fmean.length;l++){
                    fmean[l]+=fO[t][l];
                    fvar[l]+=fO[t][l]*fO[t][l];
                }
            }
            String line0="",line1="",line2="",line3="";
            for(int l=0;l<fmean.length;l++){
                fmean[l]/=fO.length;
                // Variance is the mean of squares minus the squared mean, e.g. column values 1 and
                // 3 give mean 2, mean of squares 5, variance 5-4=1.
                fvar[l]=fvar[l]/fO.length-fmean[l]*fmean[l];
                line0+=l+"\t";
                line1+=fmean[l]+"\t";
                line2+=fvar[l]+"\t";
                line3+=fO[0][l]+"\n";
            }
            // Only line3 is printed: the first frame's 39 values, one per line.
            Print.dialog(line3);
            
        }
    }
    /**
     * Non-interactive sweep: the same settings are decoded once for each hypothesis limit, and
     * each run's summary line is collected in a file.
     */
    protected static void autoTestDecoder()
    {

        String simFolder="/data1/simulations/wsj/";
        String netFile=simFolder+"wsj_merged.PND";
        
        String modelsDir="/software/isip/srstw02_session_11/models_srstw02_session11";
        modelsDir+="/train/baum_welch/xwrd_tri/";
        
        // create a list of files to use for testing
        String testFiles="/software/isip/srstw02_session_11/data_srstw02_session_11";
        testFiles+="/lists/devtest_0006_v1.4.1.clean_mfcc.list";
        m_files=getListOfFiles(testFiles);
        
        // create a list with correct transcriptions
        String transcr="/software/isip/asr_wsj_tutorial_v1.4.2/data/decode/reference.score";
        m_sentences=getSentenceMapFromISIPFile(transcr);

        Network net=new Network(netFile,true);
        // The decoder is built from the network and the model folder, and its acoustic models are
        // then fetched back from it so that the precompute mode can be set.
        m_decoder=new EWDecoder(3,2,net,modelsDir);
        SetOfSharedContinuousHMMs hmms=(SetOfSharedContinuousHMMs)m_decoder.getAcousticModels();
        float lmBias=(float)18.0;
        float wrdPen=(float)10.0;
        m_nmode=0;
        m_npruningType=0;
        // The threshold is fixed at 170 here, so a threshold given on the command line has no
        // effect on the sweep.
        m_fthreshold=(float)170.0;
        hmms.setSentencePrecomputeMode(m_nmode);
        // select one of the pruning types, or add some additional types...       
        int[] ncounts={250,300,350,400,450,500,550};
        // Custom pruning is used for every count, so only m_nmaxHyp varies between runs.
        m_pruningType=Decoder.PruningType.CUSTOM;
        String out1="",out2="";
        for(int i=0;i<ncounts.length;i++){
            m_nmaxHyp=ncounts[i];
            // Each run returns "threshold, max hypotheses, xRT, WER" as one tab-separated line,
            // and the lines are concatenated in sweep order.
            out1+=recognitionRun(lmBias,wrdPen,m_fthreshold);
        }
        // The whole sweep is appended to the text file at once, after all seven runs finish.
        IO.appendStringToEndOfTextFile("custom1.txt",out1);
    }
    /**
     * Interactive loop: it asks for threshold, precompute mode, pruning type and hypothesis limit,
     * then decodes the full file list with them. It repeats until the user answers n.
     */
    protected static void testDecoder()
    {

        String simFolder="/data1/simulations/wsj/";
        String netFile=simFolder+"wsj_merged.PND";
        
        String modelsDir="/software/isip/srstw02_session_11/models_srstw02_session11";
        modelsDir+="/train/baum_welch/xwrd_tri/";
        
        // create a list of files to use for testing
        String testFiles="/software/isip/srstw02_session_11/data_srstw02_session_11";
        testFiles+="/lists/devtest_0006_v1.4.1.clean_mfcc.list";
        m_files=getListOfFiles(testFiles);
        
        // create a list with correct transcriptions
        String transcr="/software/isip/asr_wsj_tutorial_v1.4.2/data/decode/reference.score";
        m_sentences=getSentenceMapFromISIPFile(transcr);

        Network net=new Network(netFile,true);
        m_decoder=new EWDecoder(3,2,net,modelsDir);
        SetOfSharedContinuousHMMs hmms=(SetOfSharedContinuousHMMs)m_decoder.getAcousticModels();
        float lmBias=(float)18.0;
        float wrdPen=(float)10.0;
        
        m_nmode=0;
        m_npruningType=0;
        boolean ovalidc;
        BufferedReader brin;
        try{
            // The console reader wraps System.in and stays open for the whole loop.
            brin= new BufferedReader(new InputStreamReader(System.in));
            while(true){
                String line=null;
                // Empty answers are ignored and the question is asked again.
                while((line==null)||(line.length()==0)){
                    Print.dialogWithoutNewLineOnlyToConsole("Another run? [y/n]");
                    line=brin.readLine();
                }
                char c=line.charAt(0);
                // Only the first character counts, so an answer such as "yes" counts as y and "no"
                // as n.
                ovalidc=(c=='n')||(c=='N')||(c=='y')||(c=='Y');
                if(ovalidc){
                    if((c=='n')||(c=='N'))
                        break;
                }
                else{
                    Print.dialog("Please enter one of the choices only: y,Y,n,N");
                    // Any other answer goes back to the "Another run?" question.
                    continue;
                }
                Print.dialogWithoutNewLineOnlyToConsole("Enter threshold: ");
                line=brin.readLine();
                // A blank answer keeps the previous threshold, so values carry over from one run
                // to the next.
                if(line.length()>0){
                    m_fthreshold=Float.parseFloat(line);
                }
                Print.dialog("threshold = "+m_fthreshold);
                Print.dialog("lmBias = "+lmBias);
                Print.dialog("wrdPen = "+wrdPen);
                Print.dialogWithoutNewLineOnlyToConsole("Enter precompute mode[0-3]: ");
                line=brin.readLine();
                if(line.length()>0){
                    m_nmode=Integer.parseInt(line);
                }
                Print.dialog("precompute mode = "+m_nmode);
                // The mode is applied to the acoustic models before decoding, not passed with the
                // threshold settings.
                hmms.setSentencePrecomputeMode(m_nmode);
                // select one of the pruning types, or add some additional types...       
                Print.dialog("Available pruning types:\n0: Probability\n1: ERP Conservative");
                Print.dialog("2: ERP Efficient\n3: Histogram\n4: Custom");
                Print.dialogWithoutNewLineOnlyToConsole("Please enter pruning type: ");
                line=brin.readLine();
                if(line.length()>0){
                    m_npruningType=Integer.parseInt(line);
                }
                // Maps the typed number onto the decoder's pruning enum.
                switch(m_npruningType){
                    case 0: m_pruningType=Decoder.PruningType.PROBABILITY;
                            break;
                    case 1: m_pruningType=Decoder.PruningType.ERP_CONSERVATIVE;
                            break;
                    case 2: m_pruningType=Decoder.PruningType.ERP_EFFICIENT;
                            break;
                    case 3: m_pruningType=Decoder.PruningType.HISTOGRAM;
                            break;
                     case 4: m_pruningType=Decoder.PruningType.CUSTOM;
                            break;
                    default:
                            Print.dialog("Please enter one of the pruning types only: 0-4");
                            // An out-of-range number restarts the loop at the "Another run?"
                            // question, skipping this run.
                            continue;
                }
                Print.dialog("Selected pruning type: "+m_pruningType.toString());
                // Probability pruning (0) skips the hypothesis prompt, but the current m_nmaxHyp
                // is still passed to setThresholdMode.
                if(m_npruningType>0){
                    Print.dialogWithoutNewLineOnlyToConsole("Enter the maximum number of hypotheses: ");
                    line=brin.readLine();
                    if(line.length()>0){
                        m_nmaxHyp=Integer.parseInt(line);
                    }
                    Print.dialog("Maximum number of hypotheses used: "+m_nmaxHyp);
                }
                // The returned summary line is dropped here; the full results are printed inside
                // recognitionRun.
                recognitionRun(lmBias,wrdPen,m_fthreshold);
            }
        }
        catch(IOException e){
                e.printStackTrace();
                End.throwError("IO exception occured while reading the input...");
        }
    }

    /**
     * Sets the decoder's bias, penalty and pruning, decodes every file in m_files, and compares
     * each result with its reference. It returns one tab-separated line: threshold, max
     * hypotheses, xRT and WER. m_files, m_sentences and m_decoder must all be set before calling.
     */
    private static String recognitionRun(float lmBias, float wrdPen,
            float fthreshold) 
    {
        String out=fthreshold+"\t"+m_nmaxHyp+"\t";
        Print.dialog("Setting LMbias.");
        m_decoder.setLanguageModelBias(lmBias);
        Print.dialog("Setting wrdPen and thresholdMode.");
        m_decoder.setWordPenalty(wrdPen);
        // Pruning settings come from the static fields, apart from the threshold, which the caller
        // passes in.
        m_decoder.setThresholdMode(m_nmaxHyp,m_nminHyp,m_pruningType,fthreshold);
        int nwords=0;
        int sub=0;
        int del=0;
        int ins=0;
        double actualTime=(double)0.0,recognitionTime=(double)0.0,mixtureTime=(double)0.0;
        for(int i=0;i<m_files.size();i++){
            String sentence=(String)m_files.get(i);
            // The key is the file name between the last "/" and the last ".", upper-cased, e.g.
            // "/d/ab12cd34.raw" gives "AB12CD34".
            String key=sentence.substring(sentence.lastIndexOf("/")+1,sentence.lastIndexOf("."));
            key=key.toUpperCase();
            Print.dialog("Recognizing file: "+sentence+
                    " with key: "+key);
            // If the key is missing from the map, correct is null, and building the tokenizer from
            // it below throws NullPointerException.
            String correct=(String)m_sentences.get(key);
            // MFCC and E, dE, d2E.
            SetOfPatterns sop=new SetOfPatterns(sentence,13,39,2,SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            Pattern p=sop.getPattern(0);
            float[][] fO=p.getParameters();
            // Audio length is counted as frames divided by 100, so each frame counts as one
            // hundredth of a second; e.g. 5000 frames add 50 seconds.
            actualTime+=((double)fO.length)/((double)100.0);
            // Only the mostLikelySentence call is timed, so feature loading is left out of
            // recognition time.
            long ltime=System.currentTimeMillis();
            String output=m_decoder.mostLikelySentence(fO,null); 
            ltime=(System.currentTimeMillis()-ltime);
            recognitionTime+=(((double)ltime)/((double)1000.0));
            // The decoder's mixture time is read after each sentence, converted from milliseconds
            // like the wall-clock time, and summed.
            mixtureTime+=(((double)m_decoder.m_dmixtureTime)/((double)1000.0));
            Print.dialog("Recognition results:\n"+output);
            Print.dialog("Correct: "+correct);
            // now compare the strings
            // first prep the output
            output=output.substring(0,output.lastIndexOf("-"));
            output=output.substring(0,output.lastIndexOf("."));
            StringTokenizer strtok=new StringTokenizer(output);
            String[] recognized=new String[strtok.countTokens()];
            for(int j=0;j<recognized.length;j++){
                recognized[j]=strtok.nextToken();
                // Both word lists are upper-cased so that case differences never count as errors.
                recognized[j]=recognized[j].toUpperCase();
            }
            strtok=new StringTokenizer(correct);
            String[] target=new String[strtok.countTokens()];
            for(int j=0;j<target.length;j++){
                target[j]=strtok.nextToken();
                target[j]=target[j].toUpperCase();
            }
            EditDistance.DistanceInfo di=m_edtDst.evaluateDistance(recognized,target);
            // The word total counts reference words only, which is the WER denominator.
            nwords+=target.length;
            sub+=di.substitutions;
            del+=di.deletions;
            ins+=di.insertions;
            Print.dialog("target length:"+target.length+" recog len:"+recognized.length+
                " ins:"+di.insertions+" sub:"+di.substitutions+
                " del:"+di.deletions);
        }
        String results="INS = "+ins+"\tSUB = "+sub+"\tDEL = "+del+"\tTOTAL = "+nwords+"\n";
        // WER is (ins+sub+del)/reference words, e.g. 2+5+3 errors over 100 words gives 0.1; zero
        // reference words gives NaN or infinity.
        double dWER=((double)ins+(double)sub+(double)del)/((double)nwords);
        results+="Overall WER = "+dWER+"\n";
        // Times are divided by total audio seconds to get real-time factors, e.g. 25 s of decoding
        // over 50 s of audio is 0.5 xRT.
        mixtureTime/=actualTime;
        results+="Mixture computation time (xRT): "+mixtureTime+"\n";
        double xRT=recognitionTime/actualTime;
        results+="Overall real time (xRT): "+xRT+"\n";
        // The returned line uses overall xRT taken before mixture time is subtracted, so this line
        // must stay above the subtraction.
        out+=xRT+"\t"+dWER+"\n";
        // Clean decoder time is overall xRT minus mixture xRT, e.g. 0.5-0.2=0.3.
        xRT-=mixtureTime;
        results+="Clean decoder operation (xRT): "+xRT+"\n";
        results+="Average number of hypotheses is: "+m_decoder.getAverageNumberOfTokens()+"\n";
        // Rank statistics are appended only when the decoder reports that ranks were estimated.
        if(m_decoder.isRankEstimated()){
            results+=m_decoder.getRankEstimationStatistics(); 
        }
        Print.dialog(results);
        return out;
    }

    /**
     * Returns the non-blank lines of a list file, trimmed and in file order. A missing or
     * unreadable file ends the run; a read error prints the trace and returns the lines read up to
     * that point.
     */
    private static ArrayList getListOfFiles(String filename)
    {
        File file=new File(filename);
        if((!file.isFile())||(!file.canRead())){
            Print.error("Can not read file: "+filename);
            End.exit(0);
        }
        BufferedReader bre=null;
        ArrayList al=new ArrayList();
        try{
            bre=new BufferedReader(new FileReader(file));
            String line=bre.readLine();
            if(line!=null){
                line=line.trim();
            }
            while(line!=null){
                // Trimming also strips a trailing carriage return from files with Windows line
                // endings.
                line=line.trim();
                if(line.length()>0){
                    al.add(line);
                }
                line=bre.readLine();
            }
            bre.close();
        }catch(IOException e){
            e.printStackTrace();
            Print.dialog("Reading exception... UNIX/WINDOWS end of line issue?");
        }
        return al;
    }

    /**
     * Builds the key-to-sentence map from a reference file in which each line ends with an
     * eight-character key in parentheses. Keys are stored as written, and recognitionRun looks
     * them up in upper case. Any malformed line ends the run.
     */
    private static Hashtable getSentenceMapFromISIPFile(String filename)
    {
        File file=new File(filename);
        // The whole file is read with a single buffer sized from its length.
        int length=(int)file.length();
        byte[] data=new byte[length];
        try{
            FileInputStream fin=new FileInputStream(file);
            // A short read is only reported; parsing goes on with the unread tail left as zero
            // bytes.
            if(fin.read(data)<length){
                Print.error("Unexpected EOF encountered reading"+
                        filename);
            }
            fin.close();
        }catch(IOException e){
            e.printStackTrace();
            Print.error("Can not read file: "+filename);
            End.exit(0);
        }
        // Bytes are decoded with the platform default charset.
        String strData=new String(data);
        // With "\n" as the only delimiter, blank lines yield no token and are skipped.
        StringTokenizer strTok=new StringTokenizer(strData,"\n");
        // Capacity is the line count times 4/3 plus 1, so the default 0.75 load factor is never
        // exceeded, e.g. 300 lines give capacity 401.
        int capacity=strTok.countTokens()*4/3+1;
        Hashtable hash=new Hashtable(capacity);
        while(strTok.hasMoreTokens()){
            // parse a line
            String line=strTok.nextToken();
            // trim white space around the line-just in case
            line=line.trim();
            int lastLP=line.lastIndexOf("(");
            // "(" must sit ten characters from the end and ")" must be last, which leaves exactly
            // eight key characters, e.g. a 30-character line needs "(" at 20 and ")" at 29.
            if(lastLP!=(line.length()-10)){
                Print.error("Not the proper position for last '('");
                Print.error("Line length: "+line.length()+", last index: "+lastLP);
                Print.error(line);
                End.exit(0);
            }
            int lastRP=line.lastIndexOf(")");
            if(lastRP!=(line.length()-1)){
                Print.error("Not the proper position for last ')'");
                Print.error("Line length: "+line.length()+", last index: "+lastRP);
                Print.error(line);
                End.exit(0);
            }
            // The sentence is everything before "(", including any space before it, which the word
            // tokenizer later ignores.
            String sentence=line.substring(0,lastLP);
            String key=line.substring(lastLP+1,lastRP);
            if(key.length()!=8){
                Print.error("Unexpected length for the key: "+key.length());
                End.exit(0);
            }
            // A duplicate key replaces the earlier sentence.
            hash.put(key,sentence);
        }
        return hash;
    }

    /**
     * Prints how many transition matrices there are, then matrix nmatr twice, tab-separated row by
     * row. The first copy shows the stored log values, the second their exponentials from
     * LogDomainCalculator.
     */
    private static void writeOutTransitionMatrix(SetOfSharedContinuousHMMs setOfHMMs, int nmatr)
    {
        Print.dialog("There are "+setOfHMMs.getNumberOfTransitionMatrices()+
            " transition matrices.");
        float[][] trmat=setOfHMMs.getTransitionMatrix(nmatr);
        Print.dialog("Displaying log-matrix "+nmatr);
        for(int i=0;i<trmat.length;i++){
            // Each row is assumed to have at least one column, since column 0 starts the line.
            String line=String.valueOf(trmat[i][0]);
            for(int j=1;j<trmat[i].length;j++){
                line+="\t"+trmat[i][j];
            }
            Print.dialog(line);
        }
        Print.dialog("Displaying matrix "+nmatr);
        for(int i=0;i<trmat.length;i++){
            String line=String.valueOf(LogDomainCalculator.calculateExp(trmat[i][0]));
            for(int j=1;j<trmat[i].length;j++){
                line+="\t"+LogDomainCalculator.calculateExp(trmat[i][j]);
            }
            Print.dialog(line);
        }
    }
    /**
     * Times three kinds of label lookup and prints the average milliseconds per query for each: a
     * million random name lookups, one pass over all names, and a walk over the physical index
     * table. It then prints the entries for "sp" and "sil" and the labels of entries 0 to 9.
     */
    private static void testHashtableAccessTime(SetOfSharedContinuousHMMs setOfHMMs)
    {
        Print.dialog("\nThe access time per query to the hashtable is: ");
        TableOfLabels triphones=setOfHMMs.getTableOfLabels();
        String[] everything=triphones.getAllLabels();
        int nnumberOfEntries=everything.length;
        int ntrials=1000000;
        long time=System.currentTimeMillis();
        // Seeded with the start time, so each run draws a different sequence; nextInt throws if
        // the table has no labels.
        Random r=new Random(time);
        for(int i=0 ;i<ntrials;i++){
            // get a random index between 0 and numofentries-1
            int index=r.nextInt(nnumberOfEntries);
            triphones.getEntry(everything[index]);
        }
        time=System.currentTimeMillis()-time;
        // Milliseconds divided by query count; fast lookups often give a total of 0 ms, hence an
        // average of 0.
        double answer=(double)time/(double)ntrials;
        Print.dialog("Access time in the first test with random sample was: "+answer);
        time=System.currentTimeMillis();
        for(int i=0;i<nnumberOfEntries;i++){
            triphones.getEntry(everything[i]);
        }
        time=System.currentTimeMillis()-time;
        answer=(double)time/(double)nnumberOfEntries;
        Print.dialog("Access time in the second sequential test was: "+answer);
        int total=0;
        // Reads the table's index field directly; a row of length 1 holds a single-index entry,
        // and other rows are walked by context indices starting at 1.
        short[][][] physicalIndex=triphones.m_physicalIndex;
        time=System.currentTimeMillis();
        for(short i=0;i<physicalIndex.length;i++){
            if(physicalIndex[i].length!=1){
                for(short j=1;j<physicalIndex[i].length;j++){
                    for(short l=1;l<physicalIndex[i][j].length;l++){
                        // The outer index i is passed as the middle argument, with j first and l
                        // last.
                        triphones.getTriphoneEntry(j,i,l);
                        total++;
                    }
                }
            }
            else{
                triphones.getTriphoneEntry(i);
                total++;
            }
        }
        time=System.currentTimeMillis()-time;
        answer=(double)time/(double)total;
        Print.dialog("Access time in the third table access test was: "+answer);
        int nsp=triphones.getEntry("sp");
        int nsil=triphones.getEntry("sil");
        Print.dialog(" sp is Entry #"+nsp+"\nsil is Entry# "+nsil);
        for(int i=0;i<10;i++){
            Print.dialog("Entry #"+i+"\t is: "+triphones.getFirstLabel(i));
        }
    }
    /**
     * Loads the first listed feature file, sets the models up for that sentence and then for frame
     * nframe, and dumps the mixtures. initializeSentence must run before initializeFrame.
     */
    private static void writeOutStateScores(SetOfSharedContinuousHMMs setOfHMMs, int nframe)
    {
        // read a sentence
        String testFiles=
            "/software/isip/srstw02_session_11/data_srstw02_session_11/lists/";
        testFiles+="devtest_0006_v1.4.1.clean_mfcc.list";
        ArrayList files=getListOfFiles(testFiles);
        for(int i=0;i<1;i++){
            String sentence=(String)files.get(i);
            Print.dialog("Reading file: "+sentence);
            // MFCC and E, dE, d2E.
            // 13 input columns per frame
            int columns=13;
            // number of columns should be 39 after deltas and double deltas
            int ncolumns=39;
            int deltaWindow=2;
            SetOfPatterns sop=new SetOfPatterns(sentence,columns,ncolumns,deltaWindow,SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            Pattern p=sop.getPattern(0);
            Print.dialog("Sentence has "+p.getNumOfFrames()+" frames.");
            float[][] fO=p.getParameters();
            // The sentence's observations are given to the models first, so the frame set next can
            // refer to them.
            setOfHMMs.initializeSentence(fO);
            setOfHMMs.initializeFrame(nframe);
            setOfHMMs.dumpMixtures();
        }
    }   
    /**
     * Cross-checks every logical model against the tying files. It first reads each physical
     * model's emitting-state indices, then resolves each listed monophone or triphone through the
     * label tables. The run ends at the first mismatch in labels, state counts or state indices.
     */
    private static void testLogicalModels(SetOfSharedContinuousHMMs setOfHMMs, String folder)
    {
        // create the physical model map
        String physicalFile=folder+"state_tying/tied_models.text";
        BufferedReader bre=IO.openBufferedReader(physicalFile);
        String line=IO.readLine(bre);
        // The header is split on spaces and "=", and its second token is taken as the model count.
        StringTokenizer strtok=new StringTokenizer(line," =");
        strtok.nextToken();
        // total number of "models"=distributions+initial+final states
        int nmodels=Integer.parseInt(strtok.nextToken());
        int[][] phindices=new int[nmodels][];
        for(int i=0;i<nmodels;i++){
            // Three lines of each model block are skipped before the state-count line.
            line=IO.readLine(bre);
            line=IO.readLine(bre);
            line=IO.readLine(bre);
            //number of states and their entries into the model
            line=IO.readLine(bre);
            strtok=new StringTokenizer(line);
            // total number of states
            strtok.nextToken();
            // number of emitting states
            int nstates=Integer.parseInt(strtok.nextToken())-2;
            if(nstates!=3)
                Print.dialog("For model: "+i+" nstates is: "+nstates);
            phindices[i]=new int[nstates];
            line=IO.readLine(bre);
            line=IO.readLine(bre);
            strtok=new StringTokenizer(line);
            // Two leading tokens are skipped before the state indices.
            strtok.nextToken();
            //total number of entries
            strtok.nextToken();
            for(int j=0;j<nstates;j++){
                phindices[i][j]=Integer.parseInt(strtok.nextToken());
            }
            // One more token must follow the indices, or nextToken throws NoSuchElementException;
            // its value is not used.
            line=strtok.nextToken();
        }
        IO.closeBufferedReader(bre);
        Print.dialog("Loaded physical model map. Proceed with testing...");
        // now create monophones
        TableOfLabels monophones=new TableOfLabels(TableOfLabels.Type.ISIP41);
        TableOfLabels triphones=setOfHMMs.getTableOfLabels();
        // now read the logical models and test each one
        String logicalFile=folder+"state_tying/tied_phones.text";
        bre=IO.openBufferedReader(logicalFile);
        line=IO.readLine(bre);
        strtok=new StringTokenizer(line," =");
        strtok.nextToken();
        int nphones=Integer.parseInt(strtok.nextToken());
        Print.dialog("There is "+nphones+" logical models to test.");
        // One line after the count header is skipped before the phone entries begin.
        line=IO.readLine(bre);
        for(int i=0;i<nphones;i++){
            line=IO.readLine(bre);
            strtok=new StringTokenizer(line);
            // get the triphone
            String triphone=strtok.nextToken();
            int size=Integer.parseInt(strtok.nextToken());
            if(size==1){
                // monophone
                int nlabel1=monophones.getEntry(triphone);
                int nlabel2=Integer.parseInt(strtok.nextToken());
                if(nlabel1!=nlabel2){
                    Print.error("Different monophone labels: "+nlabel1+" and "+nlabel2);
                    End.exit(0);
                }
                // The monophone number is mapped to a model entry through the single-index lookup,
                // and its states are compared with the physical map.
                nlabel2=triphones.getTriphoneEntry((short)nlabel1);
                // junk num of entries
                strtok.nextToken();
                // nph indexes phindices, so it must be below the model count read from the first
                // file.
                int nph=Integer.parseInt(strtok.nextToken());
                int[] states=setOfHMMs.getStateIndices(nlabel2);
                if(states.length!=phindices[nph].length){
                    Print.error("Wrong sizes for arrays: "+states.length+" and "+
                            phindices[nph].length);
                    End.exit(0);
                }
                for(int j=0;j<states.length;j++){
                    if(states[j]!=phindices[nph][j]){
                        Print.error("Wrong state alignment!");
                        End.exit(0);
                    }
                }
            }
            else if(size==3){
                // read the table modifier information
                String l=triphone.substring(0,triphone.indexOf("-"));
                int nl=monophones.getEntry(l);
                int nl1=Integer.parseInt(strtok.nextToken());
                if(nl!=nl1){
                    Print.error("Wrong left context.");
                    End.exit(0);
                }
                String c=triphone.substring(triphone.indexOf("-")+1,
                        triphone.indexOf("+"));
                int nc=monophones.getEntry(c);
                int nc1=Integer.parseInt(strtok.nextToken());
                if(nc!=nc1){
                    Print.error("Wrong  central context.");
                    End.exit(0);
                }
                String r=triphone.substring(triphone.indexOf("+")+1);
                int nr=monophones.getEntry(r);
                int nr1=Integer.parseInt(strtok.nextToken());
                if(nr!=nr1){
                    Print.error("Wrong  right context.");
                    End.exit(0);
                }
                // compare the indices
                int nlabel1=triphones.getTriphoneEntry((short)nl,(short)nc,(short)nr);
                // junk the num of entries
                strtok.nextToken();
                int nph=Integer.parseInt(strtok.nextToken());
                int[] states=setOfHMMs.getStateIndices(nlabel1);
                if(states.length!=phindices[nph].length){
                    Print.error("Wrong sizes for arrays3: "+states.length+" and "+
                            phindices[nph].length);
                    End.exit(0);
                }
                // Every state index must equal the physical map entry at the same position.
                for(int j=0;j<states.length;j++){
                    if(states[j]!=phindices[nph][j]){
                        Print.error("Wrong state alignment!!!");
                        End.exit(0);
                    }
                }
            }
            else{
                // Only sizes 1 and 3 are handled; any other size ends the run.
                Print.error("Wrong triphone size: "+size);
                End.exit(0);
            }
        }
        IO.closeBufferedReader(bre);
    }
}
