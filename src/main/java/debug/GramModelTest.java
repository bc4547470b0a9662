/*
 * Builds a word network from a stored bigram model, reports roughly how much memory the build
 * took, then saves the network and loads it back. The header properties set up front make words
 * both the input and the output class. A line typed on standard input, echoed twice, acts as a
 * pause before saving. Further code loads an ARPA-format model and saves its gram probabilities,
 * and it also trains a STANDARD and a KNESSERNEY model on three short token sequences.
 */
package debug;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.GramModel;
import edu.ucsd.tree.Network;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GramModelTest
{

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        String dir = "/data1/simulations/wsj/tmp/";
        GramModel gm0 = new GramModel(dir+"wsj_devel_bigram.ngp");
        
        HeaderProperties hp = new HeaderProperties();
        hp.setProperty("Network.InputClass", "WORDS");
        hp.setProperty("Network.OutputClass","WORDS");
        hp.setProperty("Network.InputWordsAndOutputWordsAreSame", "true");
        Network network = new Network(hp);
        Print.dialog("Generating Network");
        // Used memory is sampled before and after generateNetwork and the difference is reported
        // as the network size, so anything else allocated in between is counted too.
        long memoryUsed = ObjectScale.getUsedMemory();
        gm0.generateNetwork(network);
        memoryUsed = ObjectScale.getUsedMemory() - memoryUsed;
        Print.dialog("Network Created, total size about: "+memoryUsed);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
     if (true==true)
        {
            try
            {
                String input = reader.readLine();
                System.out.print(input);
                System.out.print(input);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.out.println("Damn exception!");
            }
        }
        // The output hashtable file name is set on the header only now, after the network has been
        // generated and just before it is saved.
        network.m_headerProperties.setProperty("Network.OutputHashtableFileName", "wsj5K.WRD");
        network.saveNetwork(dir+"wsj_devel_bigram.WND");
        Network network1 = new Network(dir+"wsj_devel_bigram.WND", false);
        System.exit(0);
  GramModel gm = new GramModel(2, GramModel.BackoffType.STANDARD);
        
        String test="/home/researcher/research/tests/wsj_devel_bigram2.arpa";
        gm.loadARPAFormat(test);
        System.out.println("File read!");
        
     BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        if(true==true)
        {
            try
            {
                String input = in.readLine();
                System.out.print(input);
                System.out.print(input);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.out.println("Damn exception!");
            }
        }
        gm.saveGramProbabilities("/home/researcher/research/tests/wsj_devel_bigram.ngp");
        System.exit(0);
        GramModel gm1 = new GramModel(2, GramModel.BackoffType.STANDARD);
        GramModel gm2 = new GramModel(2, GramModel.BackoffType.KNESSERNEY);
  
        // Each sentence is added to both models in turn, so gm1 and gm2 see the same 14 tokens and
        // differ only in backoff type before gm1 is transformed.
        String[] sent1 = {"a","b","c","a"};
        String[] sent2 = {"b","a","c","c","b"};
        String[] sent3 = {"c","a","a","b","a"};
  gm1.addText(sent1);
  gm2.addText(sent1);
  gm1.addText(sent2);
  gm2.addText(sent2);
  gm1.addText(sent3);
  gm2.addText(sent3);
        gm1.transformBackoff2KnesserNey();
        // Prints 5, the length of the third sentence.
        System.out.println(sent3.length);
    }

}
